/*
 * Theme lookups used for tinting: resolve an attribute to a resource id, read that style's primary
 * colour, and choose near-opaque white or black to draw over a colour.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the toolbar theme (attribute toolbar_theme) for the tint of the player controls.
 */
public class ThemeUtils {

    /**
     * The resource the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary (toolbar) colour of the theme style resId; 0 when it sets none.
     */
    public static int getThemeColor(Context context, int resId) {
        TypedArray a = context.obtainStyledAttributes(resId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        // After recycle the TypedArray goes back to the framework and must not be used again.
        a.recycle();
        return color;
    }

    /**
     * Mostly opaque white on dark colours, mostly opaque black on light ones.
     */
    public static int getContrastingColor(int color) {
        // A weighted channel sum in the range 0..255 that ignores alpha. Pure red (255,0,0) gives
        // 76 and gets white; white gives 255 and gets black.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance < 160 ? 0xDFFFFFFF : 0xDF000000;
    }
}
