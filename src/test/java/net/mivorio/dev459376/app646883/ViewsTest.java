/*
 * Checks the app's custom views and helpers one at a time inside a plain Activity. Native graphics
 * mode is on, so drawing into a Bitmap gives real pixels. Views are built straight from code, with
 * Robolectric attribute sets carrying the one custom attribute each test needs. Some tests call
 * members such as hideOnAnimationEnd or fitSystemWindows directly instead of going through the
 * full framework path.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit makes a new test instance per method, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /**
     * Casts to each concrete class to call its fitSystemWindows; anything that is neither of the
     * first two is treated as a ScrimInsetsRelativeLayout.
     */
    private static boolean fitSystemWindows(ViewGroup layout, Rect insets) {
        if (layout instanceof ScrimInsetsFrameLayout) return ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        if (layout instanceof ScrimInsetsLinearLayout) return ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        return ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
    }

    @Test
    public void scrimLayoutsPaintTheInsetStripsOverTheirChildren() {
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs(R.attr.insetForeground, "#ffff0000")),
                new ScrimInsetsLinearLayout(activity, attrs(R.attr.insetForeground, "#ffff0000")),
                new ScrimInsetsRelativeLayout(activity, attrs(R.attr.insetForeground, "#ffff0000"))};
        for (ViewGroup layout : layouts) {
            // Insets are 10 at the top and 20 at the bottom; each layout must report them as
            // consumed and switch drawing on.
            assertTrue(fitSystemWindows(layout, new Rect(0, 10, 0, 20)));
            assertFalse(layout.willNotDraw());
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // At 100 by 100, y 5 lies in the top 10-pixel strip and y 90 in the bottom strip
            // starting at 80, while y 50 between them stays transparent.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(0, bitmap.getPixel(50, 50));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
        }
    }

    @Test
    public void scrollingTextViewAlwaysReportsFocus() {
        // hasFocus is false while isFocused is true, so isFocused answers true even though the
        // view holds no focus.
        TextView view = new ScrollingTextView(activity);
        assertFalse(view.hasFocus());
        assertTrue(view.isFocused());
    }

    @Test
    public void textureLayoutStopsDrawingAfterASoftwareDrawAndRecordsNothing() {
        // Drawing into a software Canvas makes the layout set willNotDraw and leaves
        // TextureLimits.maxTextureWidth at 0.
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        layout.layout(0, 0, 10, 10);
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
        assertEquals(0, TextureLimits.maxTextureWidth);
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.animationDuration, "100"));
        // The listener is fired with a null animation, so it must not use its argument.
        panel.hideOnAnimationEnd.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsWithItsColour() {
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.tintColors, "#ff00ff00"));
        assertEquals(new PorterDuffColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN),
                view.getColorFilter());
    }

    @Test
    public void webViewStartsANestedScrollInItsParentOnTouchDown() {
        NestedScrollView parent = new NestedScrollView(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity);
        parent.addView(web);
        activity.setContentView(parent);
        assertTrue(web.isNestedScrollingEnabled());
        // A down event on its own must start a nested scroll with the NestedScrollView parent.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(web.hasNestedScrollingParent());
    }

    @Test
    public void webViewReportsTheDistanceItScrolledToItsParent() {
        final int[] consumed = new int[1];
        // The parent accepts any nested scroll and records only the vertical distance reported as
        // consumed.
        FrameLayout parent = new FrameLayout(activity) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
            @Override public void onNestedScroll(View target, int dxC, int dyC, int dxU, int dyU) { consumed[0] = dyC; }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity);
        parent.addView(web);
        activity.setContentView(parent);
        // Scrolling to 100 first gives the page room to move; the move from y 500 to 480 is a
        // 20-pixel drag upward, which the parent must see as consumed.
        web.scrollTo(0, 100);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 500, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 480, 0));
        assertEquals(20, consumed[0]);
    }

    /**
     * Every row reports that it wants a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        Holder(View v) { super(v); }
        @Override public boolean hasDivider() { return true; }
    }

    @Test
    public void dividerDecorationPadsTheListEndsAndMakesRoomForDividers() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup p, int t) { return new Holder(new TextView(activity)); }
            @Override public void onBindViewHolder(Holder h, int i) { }
            @Override public int getItemCount() { return 4; }
        });
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 1000);
        // Offsets for rows 0, 1 and 3 are read with a null state; with four rows, row 3 is the
        // last one and gets the end padding below it.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect first = new Rect(), second = new Rect(), last = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(0), list, null);
        decoration.getItemOffsets(second, list.getChildAt(1), list, null);
        decoration.getItemOffsets(last, list.getChildAt(3), list, null);
        assertEquals(new Rect(), first);
        assertTrue(second.top >= 2 * padding);
        assertEquals(padding, last.bottom);
        assertTrue(last.top >= padding && last.top < 2 * padding);
    }

    @Test
    public void glideModulePrefersArgb8888() {
        final DecodeFormat[] set = new DecodeFormat[1];
        // The anonymous builder records the format applyOptions sets while still passing it on.
        new GlideConfiguration().applyOptions(activity, new GlideBuilder(activity) {
            @Override public GlideBuilder setDecodeFormat(DecodeFormat format) {
                set[0] = format;
                return super.setDecodeFormat(format);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, set[0]);
    }
}
