/*
 * A WebView that acts as a support-library nested-scrolling child, so a scrolling parent can share
 * its vertical drags. Every NestedScrollingChild call is passed to a NestedScrollingChildHelper
 * created in init. onTouchEvent starts a vertical nested scroll on ACTION_DOWN. On each move it
 * offers the drag to the parent first, then reports what the page's own scroll did and did not
 * take. It stops the nested scroll on up, cancel or pointer changes. While the parent moves the
 * view in the window, totalOffset collects those shifts and is added back to later events, so
 * WebView sees steady coordinates.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {

	/**
	 * Set by init, which every constructor calls, so the delegating methods below never see it
	 * null.
	 */
	private android.support.v4.view.NestedScrollingChildHelper helper;
    
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous event in raw view coordinates, corrected by the parent's window shifts;
     * the base for the next move delta.
     */
    private int lastTouchY;

    /**
     * Scratch arrays reused on every move; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Sum of the window offsets the parent reported during the current gesture; cleared on
     * ACTION_DOWN.
     */
    private int totalOffset;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        helper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
            offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return helper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean retVal = false;
        // Copy passed to super on ACTION_MOVE; it is recycled at the end on every path, including
        // actions no case handles.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        int action = android.support.v4.view.MotionEventCompat.getActionMasked(event);

        // Reset before the offset is applied, so a new gesture does not inherit the previous
        // gesture's shift.
        if (action == MotionEvent.ACTION_DOWN) totalOffset = 0;

        // Read before offsetLocation, so deltas are worked out in raw coordinates, not shifted
        // ones.
        int eventY = (int) event.getY();
        // Shift the event by the offset accumulated from nested scrolling
        event.offsetLocation(0, totalOffset);

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                retVal = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up: lastTouchY 500, eventY 480 gives deltaY 20.
                int deltaY = lastTouchY - eventY;

                // The parent consumes first; if it takes 8 of 20, only 12 is left for the page.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    totalOffset += scrollOffset[1];
                }

                int oldY = getScrollY();

                lastTouchY = eventY - scrollOffset[1];

                // Only the top bound is applied here: oldY 5 with deltaY -20 gives newScrollY 0,
                // so 5 is consumed and -15 is handed to the parent as unconsumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                deltaY -= newScrollY - oldY;
                int unConsumed = deltaY;

                if (dispatchNestedScroll(
                	    0, newScrollY - oldY, 
                	    0, unConsumed, 
                	    scrollOffset))
                {
                    // The parent moved the view, so the reference point shifts by the same amount
                    // to keep the next delta correct.
                    lastTouchY -= scrollOffset[1];

                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    totalOffset += scrollOffset[1];
                }

                // Super gets the copy shifted by this move's parent offsets, not the original
                // event.
                retVal = super.onTouchEvent(trackedEvent);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                retVal = super.onTouchEvent(event);
                break;
        }
        trackedEvent.recycle();
        return retVal;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        helper.stopNestedScroll();
    }
}
