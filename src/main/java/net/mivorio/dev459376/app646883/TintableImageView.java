/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList attribute,
 * using SRC_IN by default. It picks the color again whenever its drawable state changes.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintColors;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if(tintColors != null)
            setColorFilter(tintColors.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // When the context is null, attributes are not read and tintColors stays null, so no
            // filter is applied.
            if(context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource reference is resolved through AppCompatResources; otherwise an inline
                // color is read directly from the attribute.
                int colorId = a.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                if(colorId != 0)
                    tintColors = AppCompatResources.getColorStateList(context, colorId);
                else
                    tintColors = a.getColorStateList(R.styleable.TintableImageView_tintColors);

                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) { }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can change color between states, so a static list is not applied
        // again.
        if(tintColors != null && tintColors.isStateful())
            applyTint();
    }
}
