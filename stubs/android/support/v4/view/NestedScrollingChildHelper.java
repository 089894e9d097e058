// Stand-in for the support library's NestedScrollingChildHelper, dispatching through the framework ViewParent nested scrolling calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    private final View view;
    private ViewParent parent;

    private boolean nestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            stopNestedScroll();
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent() {
        return parent != null;
    }

    /** Finds the first ancestor that accepts the axes. */
    public boolean startNestedScroll(int axes) {
        if (hasNestedScrollingParent()) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    /**
     * offsetInWindow must not be null here, as both branches write to it; the support library's
     * helper accepts null and then skips the offset.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (nestedScrollingEnabled && parent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                view.getLocationInWindow(offsetInWindow);
                int startX = offsetInWindow[0];
                int startY = offsetInWindow[1];
                parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                view.getLocationInWindow(offsetInWindow);
                offsetInWindow[0] -= startX;
                offsetInWindow[1] -= startY;
                return true;
            }
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
        return false;
    }

    /**
     * consumed and offsetInWindow must not be null here; the support library's helper uses its own
     * array when consumed is null and skips a null offset.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (nestedScrollingEnabled && parent != null) {
            if (dx != 0 || dy != 0) {
                view.getLocationInWindow(offsetInWindow);
                int startX = offsetInWindow[0];
                int startY = offsetInWindow[1];
                consumed[0] = 0;
                consumed[1] = 0;
                parent.onNestedPreScroll(view, dx, dy, consumed);
                view.getLocationInWindow(offsetInWindow);
                offsetInWindow[0] -= startX;
                offsetInWindow[1] -= startY;
                return consumed[0] != 0 || consumed[1] != 0;
            }
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (nestedScrollingEnabled && parent != null) {
            return parent.onNestedFling(view, velocityX, velocityY, consumed);
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (nestedScrollingEnabled && parent != null) {
            return parent.onNestedPreFling(view, velocityX, velocityY);
        }
        return false;
    }
}
