// Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview v7): a vertical list of
// the RecyclerView's rows, scrolled and measured through the RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Scrolls once the rows are laid out, as the real one does on its next layout. */
    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view == null) return;
        view.post(new Runnable() {
            @Override
            public void run() {
                View row = view.getRow(position);
                if (row != null) {
                    view.scrollTo(0, row.getTop());
                }
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) return RecyclerView.NO_POSITION;
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getRowCount(); i++) {
            View row = recyclerView.getRow(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
