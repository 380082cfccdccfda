// Stand-in for android.support.v7.widget.RecyclerView (recyclerview v7): a scrolling column that
// creates and binds one ViewHolder per adapter item (no recycling) and keeps each holder's position.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Every row is laid out anyway, so the size hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        fillRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    View getRow(int position) {
        return rows.getChildAt(position);
    }

    int getRowCount() {
        return rows.getChildCount();
    }

    @SuppressWarnings("unchecked")
    void fillRows() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each holder is created with view type 0, where RecyclerView passes getItemViewType
            // for the item; this stub's Adapter has no such method.
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilds every row at once with new holders, where RecyclerView rebinds on its
                // next layout pass.
                recyclerView.fillRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
