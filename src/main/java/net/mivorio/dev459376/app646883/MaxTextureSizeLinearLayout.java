/*
 * Layout that copies the canvas's maximum bitmap size into TextureLimits on its first draw and
 * then stops drawing itself.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Detect hardware maximum texture size and write it to static variables.
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // LinearLayout skips onDraw by default; this enables it for the single measuring draw.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The getMaximumBitmap calls need API 14, and only a hardware canvas reports the GPU
        // limits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxTextureWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxTextureHeight = canvas.getMaximumBitmapHeight();
        }
        // Applied after the first draw whatever its outcome, so a software canvas leaves
        // TextureLimits unchanged and is not retried.
        setWillNotDraw(true);
    }

}
