/*
 * Binds a Playlist's tracks to RecyclerView rows that show each track's title and description, and
 * sends taps and long presses back to the screen by row index. setPlaylist swaps the list and
 * redraws every row. On a long press the screen's listener adds its own entries first, then the
 * adapter appends play, transport and download entries. The menu group says which action was
 * chosen and the item id carries the row index, which the screen reads back.
 */
package com.ixlerel.dev13548.app105546;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track rows of a screen: each row shows a track's title and description. A tap goes to the
 * screen's ItemClickListener, a long press builds the row menu through its ContextMenuListener and
 * adds the playback and download entries (groups 11 to 19) that the screen's onContextItemSelected
 * handles.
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
    /**
     * When false, only the screen's own menu entries appear.
     */
    private final boolean rowActions;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this(context, clickListener, menuListener, playlist, rowLayout, true);
    }

    /** rowActions false leaves out groups 11 to 19, for a screen that handles none of them. */
    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout, boolean rowActions) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.rowActions = rowActions;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is redrawn rather than single changes reported.
        notifyDataSetChanged();
    }

    /** The track at index, null when there is none. */
    AudioItem getItem(int index) {
        // Guards both a missing playlist and an index out of range, so callers get null instead of
        // an exception.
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
        // A row with no track shows empty text rather than keeping the text of a recycled view.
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
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed; that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            final int index = getAdapterPosition();
            // The screen's entries come first and are added even when the row has no track.
            menuListener.onCreateItemContextMenu(menu, index);
            final AudioItem item = getItem(index);
            if (!rowActions || item == null) {
                return;
            }
            // Group 14, play, is offered for every track; each entry's item id is the row index.
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
            // Resume, pause, stop and restart (groups 15 to 18) only make sense for the track now
            // selected in the playlist.
            if (playlist.isCurrent(index)) {
                menu.add(15, index, Menu.NONE, R.string.audio_context_menu_resume);
                menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
            }
            // Download entries (groups 11, 12, 13 and 19) appear only for downloadable tracks
            // whose type is not live.
            if (item.isDownloadable() && !item.type.isLive()) {
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
