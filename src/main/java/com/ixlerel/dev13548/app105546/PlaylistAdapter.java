package com.ixlerel.dev13548.app105546;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track rows of a screen: each row shows a track's title and description. A tap goes to the
 * screen's ItemClickListener, a long press builds the row menu through its ContextMenuListener.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int itemIndex);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at index, null when there is none. */
    AudioItem getItem(int index) {
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
