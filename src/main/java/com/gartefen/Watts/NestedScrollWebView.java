/*
 * A WebView that acts as a nested-scrolling child, so a vertical drag is offered to a scrolling
 * parent both before and after the page scrolls itself. The overridden nested-scrolling methods
 * all delegate to a NestedScrollingChildHelper created in each constructor. onTouchEvent starts
 * nested scrolling on down and splits each move between the parent and the page. It stops on up,
 * cancel or a pointer change, and passes WebView a shifted copy of each event so the page sees
 * coordinates corrected for how far the parent moved this view.
 */
package com.gartefen.Watts;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;

    /**
     * Y of the previous event, adjusted by parent offsets so the next delta is measured relative
     * to the moved view.
     */
    private int lastY;

    /**
     * Reused out-parameters whose index 1 receives the vertical distance the parent moved this
     * view in the window, or the vertical distance the parent consumed.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Running total of parent offsets since ACTION_DOWN, added to every later event copy.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        // Enabled at construction so startNestedScroll can look for a cooperating parent.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // Copy that takes the parent's offset shifts, leaving the caller's event untouched.
        MotionEvent shiftedEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int eventY = (int) event.getY();
        // Shifts the copy by the total distance the parent has moved this view during the
        // gesture.
        shiftedEvent.offsetLocation(0, nestedOffsetY);

        switch(action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastY 500 and eventY 480 give deltaY
                // 20, a request to scroll the content down by 20.
                int deltaY = lastY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Only the part the parent did not consume is left for the page and for
                    // dispatchNestedScroll.
                    deltaY -= scrollConsumed[1];
                    shiftedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // The parent's shift is removed from the new baseline, because moving the view
                // shifts the finger's view-relative Y by the same amount.
                lastY = eventY - scrollOffset[1];
                // The page can't scroll above 0. Example: at scrollY 10 with deltaY -30,
                // newScrollY is 0, dyConsumed is -10 and dyUnconsumed is -20, which is offered to
                // the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    // The parent may move the view again after the page scroll, so the baseline
                    // and the copy are adjusted a second time.
                    lastY -= scrollOffset[1];
                    shiftedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // The shifted copy is handed over, so WebView scrolls using coordinates corrected
                // for the parent's movement.
                returnValue = super.onTouchEvent(shiftedEvent);
                break;

            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                // Starts a vertical nested scroll so the parent receives the pre-scroll and scroll
                // dispatches of later moves.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(shiftedEvent);
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the nested scroll on lift, cancel or a pointer change. Actions not listed
                // skip WebView and return false.
                stopNestedScroll();
                returnValue = super.onTouchEvent(shiftedEvent);
                break;
        }
        // Returns the copy made by obtain to the pool, so it must not be used after this.
        shiftedEvent.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
