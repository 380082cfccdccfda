/*
 * Lists one playlist's tracks in a RecyclerView, plays a tapped row through the bound AudioService
 * and looks up a long-pressed row's track info. onCreate either builds the playlist at once from
 * the resource arrays or, when Playlist.isExpandable says so, registers for the playlist manager's
 * broadcasts and asks it to load a saved JSON file, with expansion as the fallback when that load
 * fails. The info lookup runs through managed dialogs: a context menu pick stores gettingItem and
 * opens dialog 3, whose onPrepareDialog starts a task kept in trackInfoTask. For a stream,
 * onResolved fills the track fields from its status and opens dialog 2, whose view applyTrackInfo
 * refills on every show.
 */
package com.ixlerel.dev13548.app105546;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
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
public class Audioplayer_1578655560_28bcdfac6d
        extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix shared with the playlist manager; the three broadcast actions registered in onCreate
     * and the EXPAND action in expandPlaylist are all built by appending to it, so both sides must
     * agree on this value.
     */
    private static final String MANAGER_PREFIX = Audioplayer_1578655560_28bcdfac6d_PlaylistManager.getActionPrefix();
    /**
     * Prefix of every extra key sent with the EXPAND request, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.";

    /** The url of the last stream whose status page could not be read; it is not looked up again. */
    volatile String resolveErrorMessage;

    /**
     * Set true by onResolved as dialog 2 opens, and back to false when that dialog is closed by
     * its button or cancelled.
     */
    boolean trackInfoShown;
    /**
     * Text for dialog 2; applyTrackInfo hides any section whose field is null or empty, and shows
     * track_has_no_title in place of an empty title.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;

    /**
     * Row picked from the context menu, waiting for dialog 3 to start its lookup; cancelInfoLookup
     * clears it.
     */
    private AudioItem gettingItem;
    /**
     * The running lookup, kept so cancelInfoLookup can cancel it; null when none runs.
     */
    private TrackInfoLoader trackInfoTask;
    /**
     * Inflated when dialog 2 is first created and null before that, which is why the methods that
     * fill or scroll it check it first.
     */
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so a posted runnable runs there after the
     * current callback has returned.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Null until the bind in onCreate connects and again after a disconnect; onItemClick ignores
     * taps while it is null.
     */
    private AudioService audioService;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be this app's ServiceBinder, whose serviceRef leads to the running
            // AudioService; any other binder makes the cast fail.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** A playlist that could not be loaded from its file is expanded from the resource arrays. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch, where the manager
            // already holds a ready playlist that is read from it and shown.
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = Audioplayer_1578655560_28bcdfac6d_PlaylistManager.getLoadedPlaylist();
                showPlaylist();
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1578655560_28bcdfac6d_activity_title);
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
        // Binding is asynchronous: audioService stays null until onServiceConnected runs, so a tap
        // made right after start is ignored.
        bindService(new Intent(this, AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);

        // The receiver is registered before the load request is started, so the manager's result
        // broadcast cannot arrive before anyone listens.
        if (Playlist.isExpandable(this, R.array.Audioplayer_1578655560_28bcdfac6d_track_types,
                R.array.Audioplayer_1578655560_28bcdfac6d_track_files)) {
            final IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
            startService(Audioplayer_1578655560_28bcdfac6d_PlaylistManager.createLoadIntent(this,
                    "Audioplayer_1578655560_28bcdfac6d_playlist.json"));
        } else {
            // Otherwise the playlist is built in place from the four parallel resource arrays and
            // shown at once, with no service round trip.
            playlist = newPlaylistBuilder().addTracks(this,
                    R.array.Audioplayer_1578655560_28bcdfac6d_track_files,
                    R.array.Audioplayer_1578655560_28bcdfac6d_track_titles,
                    R.array.Audioplayer_1578655560_28bcdfac6d_track_descriptions,
                    R.array.Audioplayer_1578655560_28bcdfac6d_track_types).build();
            showPlaylist();
        }
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled first so that no callback reaches this activity once it is being
        // torn down.
        cancelInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        unbindService(audioServiceConnection);
        super.onDestroy();
    }

    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Asset folder of this playlist; onPrepareDialog opens a bundled file at folder + "/" +
        // uri, so a uri of intro.mp3 gives Audioplayer_1578655560_28bcdfac6d/playlist_1/intro.mp3.
        builder.folder = "Audioplayer_1578655560_28bcdfac6d/playlist_1";
        return builder;
    }

    private void expandPlaylist() {
        // The manager is first given a playlist that carries only the folder, then asked to expand
        // the same resource arrays used in onCreate and save the result under the file name the
        // load request used; the PLAYLIST_EXPANDED broadcast brings the outcome back through the
        // receiver.
        Audioplayer_1578655560_28bcdfac6d_PlaylistManager.setLoadedPlaylist(newPlaylistBuilder().build());
        startService(new Intent(MANAGER_PREFIX + "action.EXPAND", null, this,
                Audioplayer_1578655560_28bcdfac6d_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1578655560_28bcdfac6d_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1578655560_28bcdfac6d_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578655560_28bcdfac6d_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1578655560_28bcdfac6d_track_types)
                .putExtra(EXTRA + "FILENAME", "Audioplayer_1578655560_28bcdfac6d_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        // A new adapter is set each time a playlist arrives; this activity serves as context, row
        // click listener and context menu listener.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audioplayer_1578655560_28bcdfac6d, false));
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // A tap does nothing unless the service is bound, a playlist is loaded and the index lies
        // inside it.
        if (audioService != null && playlist != null && playlist.isValidIndex(itemIndex)) {
            // The current index is set and the playlist handed to the service before the play
            // intent is sent, and the intent carries the same index as an extra.
            playlist.setCurrentIndex(itemIndex);
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", itemIndex));
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
        // Group 6 marks the info entry and the item id carries the row index, so
        // onContextItemSelected can find the row again; row 4 adds an item with id 4.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            menu.setHeaderTitle(playlist.getItem(itemIndex).title);
            menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    /** Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup for gettingItem. */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Any item outside group 6 belongs to another menu and goes to the superclass.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        gettingItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // A managed dialog is created once and then reused, so its view is kept in
                // trackInfoView and refilled on each show by onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable()
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                trackInfoShown = false;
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
                        cancelInfoLookup();
                        // Drops the cached progress dialog, so the next showDialog(3) builds a new
                        // one.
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
            // The fields may have been set while the view did not yet exist, as on the first
            // onResolved, so they are applied here on every show.
            applyTrackInfo();
        } else if (id == 3) {
            final AudioItem item = gettingItem;
            if (item == null) {
                // Posted rather than run inline, so it runs only after showDialog(3) has returned.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.type.isLive()) {
                // A url equal to the last failed status page skips the network request and falls
                // through to the item's own data at once.
                if (item.uri.equals(resolveErrorMessage)) {
                    handler.post(new ItemPlaybackRunnable(this, item));
                } else {
                    final MetadataFetchTask task = new MetadataFetchTask(new ItemResolveListener(this, item));
                    // Stored before execute, so a cancel at any later point can reach the task.
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else if (!item.isAsset()) {
                final RemoteMetadataTask task = new RemoteMetadataTask(new ItemInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                try {
                    // openFd throws IOException when the asset is missing or cannot be opened as a
                    // descriptor, which leads to the catch below.
                    final AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                    final AssetLoadTask task = new AssetLoadTask(new ItemInfoCallback(this, item));
                    trackInfoTask = task;
                    task.execute(descriptor);
                } catch (IOException e) {
                    handler.post(new ItemPlaybackRunnable(this, item));
                }
            }
        }
    }

    /** Shows a stream's status: the song playing in the title, the status page in the comment. */
    void onResolved(final AudioItem item, final StreamInfo info) {
        // The progress dialog is removed and the finished task and pending item cleared before
        // dialog 2 opens.
        removeDialog(3);
        cancelInfoLookup();
        final String crlf = System.getProperty("line.separator");
        // The song playing goes below a blank line: item title "Radio One" and song "Tune" give
        // "Radio One", two line separators, then "Tune"; an empty song title leaves only the item
        // title.
        trackTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
        // A stream's status carries no tags, so artist, album and genre are emptied and their
        // sections are hidden in dialog 2.
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        // Compared by reference, so only the shared empty instance yields no status text; any
        // other info gives five lines, reporting online when status is nonzero and offline when it
        // is zero.
        trackComment = info == StreamInfo.empty() ? "" :
                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                + getString(R.string.metadata_bitrate, info.bitrate);
        trackDescription = item.description;
        // This fills an already created dialog; on the first show trackInfoView is still null, and
        // onPrepareDialog(2) fills the view once showDialog creates it.
        applyTrackInfo();
        trackInfoShown = true;
        resetInfoDialog();
        showDialog(2);
    }

    /** Puts the info fields into dialog 2; a section whose text is empty is hidden. */
    void applyTrackInfo() {
        // Before dialog 2 exists there is no view to fill.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
        }
    }

    /** Ends the lookup: a running one is cancelled so it calls back no more. */
    void cancelInfoLookup() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing gettingItem means that dialog 3 shown without a new pick reports the failure
        // instead of repeating the old lookup.
        gettingItem = null;
    }

    /** A new track's info starts at the top of dialog 2. */
    void resetInfoDialog() {
        if (trackInfoView != null) {
            // Before dialog 2 exists there is nothing to scroll.
            trackInfoView.scrollTo(0, 0);
        }
    }

    private void showSection(final int headingId, final int lineId, final int textId, final String text) {
        // Null and an empty string both hide the heading, line and text views together; a stream's
        // empty genre hides the whole genre section.
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
