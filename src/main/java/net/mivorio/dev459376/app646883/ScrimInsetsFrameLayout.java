/*
 * FrameLayout that paints a drawable over the system-window inset bands at its edges, on top of
 * its children. The constructor reads the drawable from the insetForeground attribute and turns
 * drawing off; fitSystemWindows stores the insets, turns drawing on when a drawable exists and
 * schedules a redraw; draw then fills the top, bottom, left and right bands. Returning true from
 * fitSystemWindows marks the insets as consumed.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private OnInsetsCallback insetsCallback;
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Drawing stays off until fitSystemWindows supplies insets.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            this.scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim lands above them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.scrim != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // Example: width 1080, height 1920, top inset 63, bottom inset 126, side insets 0. The
            // top band is (0,0,1080,63) and the bottom band (0,1794,1080,1920); the side bands
            // span y 63 to 1794 but have zero width, so they draw nothing.
            this.tempRect.set(0, 0, width, this.insets.top);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            this.tempRect.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            this.tempRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            this.tempRect.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes the caller makes to its Rect do not move the bands.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            // With this view as its callback, an animated or state-changing drawable can
            // invalidate it; the callback is cleared on detach so the drawable stops referring to
            // the view.
            this.scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
