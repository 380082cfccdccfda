/*
 * Lists one playlist that is built at start-up from four resource arrays, binds to AudioService to
 * play a tapped row, and looks up a row's track info from its context menu. The lookup runs in
 * three steps. The menu choice stores the item and shows progress dialog 3. Preparing that dialog
 * starts a background task chosen by the item's kind. A result is then written into the trackInfo
 * fields and shown in dialog 2, whose view the static helpers fill. Cancelling dialog 3 or
 * destroying the screen cancels the task.
 */
package com.ixlerel.dev13548.app105546;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Player screen for one playlist: it lists the tracks, plays a tapped row through AudioService and
 * shows a row's track info (dialog 3 while the lookup runs, dialog 2 with the result).
 */
public class Audioplayer_1578674537_2d98e1c836
        extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** The url of the last stream whose status page could not be read; it is not looked up again. */
    volatile String lastBadHtml;

    /**
     * Set true when showStreamInfo opens dialog 2 and false when that dialog's button is pressed
     * or it is cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by applyTrackInfo; an empty or null title falls back to the no-title string, and
     * an empty or null value in another field hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item that dialog 3's prepare step fetches info for; cleared by cancelInfoLookup.
     */
    private AudioItem gettingItem;
    /**
     * Kept so the lookup can be cancelled; null when none runs.
     */
    private TrackInfoLoader trackInfoTask;
    /**
     * Inflated with dialog 2; null before that, which turns applyTrackInfo and resetInfoDialog
     * into no-ops.
     */
    private View trackInfoView;
    /**
     * Made on the main thread with the activity, so posted runnables run there once the current
     * call returns.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Null before the connection callback and after a disconnect; onItemClick ignores taps then.
     */
    private AudioService audioService;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference is taken from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1578674537_2d98e1c836_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Binding only starts the connection; audioService is filled in by the callback above.
        bindService(new Intent(this, AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1578674537_2d98e1c836/playlist_1";
        // The playlist is complete before the adapter is set, so it is never null after onCreate.
        playlist = builder.addTracks(this,
                R.array.Audioplayer_1578674537_2d98e1c836_track_files,
                R.array.Audioplayer_1578674537_2d98e1c836_track_titles,
                R.array.Audioplayer_1578674537_2d98e1c836_track_descriptions,
                R.array.Audioplayer_1578674537_2d98e1c836_track_types).build();
        // This screen serves as context and both listeners of the adapter.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audioplayer_1578674537_2d98e1c836, false));
    }

    @Override
    public void onDestroy() {
        // Stops any pending lookup before unbinding and before the activity is torn down.
        cancelInfoLookup(this);
        unbindService(audioServiceConnection);
        super.onDestroy();
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // The tap is ignored until the service is bound, and for an index outside the playlist.
        if (audioService != null && playlist != null && playlist.isValidIndex(itemIndex)) {
            playlist.setCurrentIndex(itemIndex);
            // The playlist and its current index are handed to the service before the play
            // request, which repeats the index as an extra.
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", itemIndex));
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            menu.setHeaderTitle(playlist.getItem(itemIndex).title);
            // The row index becomes the menu item id and group 6 tags the entry;
            // onContextItemSelected relies on both.
            menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    /** Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup for gettingItem. */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // Must be set before showDialog(3), since that dialog's prepare step reads it.
        gettingItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Stored so the static helpers can fill the dialog's view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable()
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The button and a cancel both clear the flag.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Cancelling the progress dialog cancels the lookup, so its result cannot open dialog 2.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancelInfoLookup(Audioplayer_1578674537_2d98e1c836.this);
                        // The next showDialog(3) then builds a fresh dialog.
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 3 picks the lookup by the item's kind: a stream's status page, a remote file's tags or
     * a bundled file's tags. A stream that failed before and a missing file show the item's own
     * title and description; no item at all reports the failure.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Refreshes dialog 2 from the fields on every showing; on the first showing this is
            // what fills it, since the view did not exist before.
            applyTrackInfo(this);
        } else if (id == 3) {
            // The item itself goes to the runnables and callbacks, since cancelInfoLookup clears
            // the field.
            final AudioItem item = gettingItem;
            if (item == null) {
                // Posted so it runs after dialog 3 is on screen, not inside showDialog.
                handler.post(new Audioplayer_1578674537_2d98e1c836_TrackInfoErrorRunnable(this));
            } else if (item.type.isLive()) {
                // A match with the last failed status page skips the fetch.
                if (item.uri.equals(lastBadHtml)) {
                    handler.post(new Audioplayer_1578674537_2d98e1c836_ShowTrackInfoRunnable(this, item));
                } else {
                    final MetadataFetchTask task = new MetadataFetchTask(new Audioplayer_1578674537_2d98e1c836_TrackInfoMediaCallback(this, item));
                    // Stored before execute so a cancel of dialog 3 reaches it.
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else if (!item.isAsset()) {
                final RemoteMetadataTask task = new RemoteMetadataTask(new Audioplayer_1578674537_2d98e1c836_TrackInfoCallbackImpl(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                try {
                    // The asset path is the playlist folder, a slash and the uri: folder f with
                    // uri a.mp3 opens f/a.mp3.
                    final AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                    final AssetLoadTask task = new AssetLoadTask(new Audioplayer_1578674537_2d98e1c836_TrackInfoCallbackImpl(this, item));
                    trackInfoTask = task;
                    task.execute(descriptor);
                } catch (IOException e) {
                    // No task is stored here, so there is nothing to cancel afterwards.
                    handler.post(new Audioplayer_1578674537_2d98e1c836_ShowTrackInfoRunnable(this, item));
                }
            }
        }
    }

    /** Shows a stream's status: the song playing in the title, the status page in the shoutcast text. */
    static void showStreamInfo(final Audioplayer_1578674537_2d98e1c836 player, final AudioItem item, final StreamInfo info) {
        // Closes and discards the progress dialog and clears the finished lookup before dialog 2
        // opens.
        player.removeDialog(3);
        cancelInfoLookup(player);
        final String crlf = System.getProperty("line.separator");
        // The song playing is appended after a blank line: "Radio" and "Song" give "Radio", two
        // line breaks, "Song"; an empty song title keeps just the item title.
        player.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
        // Streams carry no tags, so these sections are hidden.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        // A reference match with StreamInfo.empty() hides the section; otherwise five lines
        // follow, where a non-zero status reads online and zero reads offline.
        player.trackInfoShoutcast = info == StreamInfo.empty() ? "" :
                player.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                + player.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                + player.getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                + player.getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                + player.getString(R.string.metadata_bitrate, info.bitrate);
        player.trackInfoDescription = item.description;
        // A no-op while dialog 2 is not yet created; its prepare step fills it then.
        applyTrackInfo(player);
        player.showingTrackInfo = true;
        resetInfoDialog(player);
        player.showDialog(2);
    }

    /** Puts the info fields into dialog 2; a section whose text is empty is hidden. */
    static void applyTrackInfo(final Audioplayer_1578674537_2d98e1c836 player) {
        // Null until dialog 2 is first created.
        if (player.trackInfoView != null) {
            ((TextView) player.trackInfoView.findViewById(R.id.title_text)).setText(
                    player.trackInfoTitle != null && player.trackInfoTitle.length() > 0 ? player.trackInfoTitle : player.getString(R.string.track_has_no_title));
            player.showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, player.trackInfoArtist);
            player.showSection(R.id.album_heading, R.id.album_line, R.id.album_text, player.trackInfoAlbum);
            player.showSection(R.id.year_heading, R.id.year_line, R.id.year_text, player.trackInfoYear);
            player.showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, player.trackInfoShoutcast);
            player.showSection(R.id.description_heading, R.id.description_line, R.id.description_text, player.trackInfoDescription);
        }
    }

    /** Ends the lookup: a running one is cancelled so it calls back no more. */
    static void cancelInfoLookup(final Audioplayer_1578674537_2d98e1c836 player) {
        if (player.trackInfoTask != null) {
            player.trackInfoTask.cancel(true);
            // Dropping the reference makes a second call cancel nothing.
            player.trackInfoTask = null;
        }
        // Cleared even without a task, so dialog 3 without a new selection posts the error
        // runnable.
        player.gettingItem = null;
    }

    /** A new track's info starts at the top of dialog 2. */
    static void resetInfoDialog(final Audioplayer_1578674537_2d98e1c836 player) {
        if (player.trackInfoView != null) {
            // Puts a long earlier text's scroll position back to the top.
            player.trackInfoView.scrollTo(0, 0);
        }
    }

    private void showSection(final int headingId, final int lineId, final int textId, final String text) {
        // Null or empty text hides the heading, the line view and the text at once; non-empty text
        // shows all three. This needs trackInfoView, which applyTrackInfo checks first.
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
