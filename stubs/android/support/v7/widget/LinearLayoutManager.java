// Stand-in for the support library's LinearLayoutManager, reading and moving the ListView behind RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Position of the first row shown whole, or -1 when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= recyclerView.getPaddingTop()
                    && child.getBottom() <= recyclerView.getHeight() - recyclerView.getPaddingBottom()) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        recyclerView.setSelection(position);
    }
}
