/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation. It holds a listener that hides the panel, and a SavedState that carries a visibility
 * value through a Parcel after the superclass state.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300; // Read from the SlidingPanel styled attributes
    private boolean animating = false;

    private Animation fadeAnimation = null;

    // Hides the panel once an animation finishes
    Animation.AnimationListener hideOnAnimationEnd = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel stops taking up layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };


    /**
     * The visibility int is written after the superclass state and read back in that same order;
     * if the order changed, the fields would be misread.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcel uses this creator to rebuild SavedState instances and their arrays.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is absent.
        duration = array.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        // Recycled only after the duration has been read, because a recycled TypedArray must not
        // be used.
        array.recycle();

        // Loads the fade animation from R.anim.fade once, when the panel is built.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
