/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through local broadcasts. A load reads
 * a file through Playlist.PlaylistFile, rejects it if it is older than a maximum age, and keeps
 * the result in a static field. An expand builds a fuller playlist from four string-array
 * resources on top of that stored playlist, replaces it, and can save it afterwards. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can query progress from other components. Cancel requests are acted on in
 * onStartCommand on the main thread by flagging the in-flight loader or builder, which the worker
 * checks before broadcasting a cancellation.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1578673297_2ca748ee5a_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every result and error is sent through it, so receivers must be
     * registered with the same LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError sends its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL request and never cleared within this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the reader or writer currently in use, so the main thread can set its mode to
     * CANCELLED while the worker is inside load or save.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so the playlist outlives a single service instance and can be read by other classes
     * through getLoadedPlaylist; a successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    public Audioplayer_1578673297_2ca748ee5a_PlaylistManager() {
        super("Audioplayer_1578673297_2ca748ee5a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the writer is left alone, so a save in progress is not marked
        // cancelled by teardown; a running load is flagged instead.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.mode = Playlist.PlaylistFile.Mode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because the worker thread is
            // busy with the current request and would see the cancel intent only after that
            // request finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistFile.Mode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, a cancel one included, is still queued for onHandleIntent, which ignores
        // cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxPlaylistAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A missing or empty filename fails at once with ERROR_LOADING and no read is
                // attempted.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // when cancelled, do not store the playlist or continue
                final boolean cancelledByLoader = playlistLoader != null && playlistLoader.isCancelled();
                final boolean cancelledByExpander = playlistExpander != null && playlistExpander.isCancelled();
                // Checked after loadPlaylist returns, so a playlist read before the cancel arrived
                // is discarded rather than stored.
                if (cancelled || cancelledByLoader || cancelledByExpander) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // broadcast
                        Intent receiver = new Intent();
                        receiver.setAction(BROADCAST_PLAYLIST_LOADED);
                        receiver.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent so a receiver that calls
                        // getLoadedPlaylist finds the new playlist.
                        setLoadedPlaylist(playlist);
                        receiver.putExtra(EXTRA_FILENAME, filename);
                        receiver.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(receiver);
                    }
                } else {
                    // broadcast
                    Intent receiver = new Intent();
                    receiver.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    receiver.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
                    // no playlist was produced.
                    receiver.putExtra(EXTRA_STATUS, status.name());
                    receiver.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(receiver);

                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on whatever the static field holds, so a load or
                // setLoadedPlaylist must have happened first.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // Each resource id is passed straight to getStringArray, so callers are
                    // expected to supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null one still reaches savePlaylist,
                    // which rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before building starts ends the request without
                    // touching the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        // expand the loaded playlist from the resource arrays
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] res_files = resources.getStringArray(filesResId);
                                String[] res_titles = resources.getStringArray(titlesResId);
                                String[] res_descs = resources.getStringArray(descriptionsResId);
                                String[] res_track_types = resources.getStringArray(trackTypesResId);
                                // The builder starts from the loaded playlist's id and title and
                                // copies its artwork, folder, description and author, so only the
                                // track list comes from the resource arrays.
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.artwork = loadedPlaylist.artwork;
                                expander.folder = loadedPlaylist.folder;
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expandedPlaylist = expander
                                .addTracks(
                                        res_files,
                                        res_titles,
                                        res_descs,
                                        res_track_types)
                                 .build();
                            }
                        }
                    }

                    // The builder may be cancelled from the main thread during addTracks or build;
                    // its result is then discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before any receiver hears of
                        // it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // broadcast
                            Intent receiver = new Intent();
                            receiver.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            receiver.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE writes the expanded version.
                            setLoadedPlaylist(expandedPlaylist);
                            receiver.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(receiver);

                            // Saving happens after the expanded broadcast, so the stored status
                            // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, neither cancelled nor failed, and fresh
     * enough; every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null) {
            long now;
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the playlist's age.
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancel without failure leaves status at LOADING; onHandleIntent then notices
                // isCancelled and reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // cancelled or failed
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long ageMillis = now - playlistLoader.timestamp;
                    // With maxAgeMillis 86400000 and a file timestamp two days old, ageMillis is
                    // 172800000 and the playlist is STALE; a timestamp in the future also counts
                    // as stale, and a maxAgeMillis of 0, as createLoadIntent sends, skips the
                    // check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // preconditions
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The writer replaces the loader field, so a cancel or teardown during the save reaches it
        // through the same reference.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Success returns here; only the IOException path falls through to the error broadcast
            // below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored preference together, so in-process code and readStatus
     * callers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(SETTING_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SETTING_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components check for work in progress without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends a maximum age of 0, so loadPlaylist skips the staleness check for requests built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent requestIntent = new Intent(Audioplayer_1578673297_2ca748ee5a_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1578673297_2ca748ee5a_PlaylistManager.class);
        requestIntent.putExtra(Audioplayer_1578673297_2ca748ee5a_PlaylistManager.EXTRA_FILENAME, filename);
        requestIntent.putExtra(Audioplayer_1578673297_2ca748ee5a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return requestIntent;
    }

    private void broadcastSaved(String filename) {
        // broadcast
        Intent receiver = new Intent();
        receiver.setAction(BROADCAST_PLAYLIST_SAVED);
        receiver.addCategory(Intent.CATEGORY_DEFAULT);
        receiver.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(receiver);
    }

    /**
     * The status name is always included; the filename and playlist id are added only when they
     * are non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast
        Intent receiver = new Intent();
        receiver.setAction(BROADCAST_ERROR);
        receiver.addCategory(Intent.CATEGORY_DEFAULT);
        receiver.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            receiver.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            receiver.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(receiver);
    }

    public static final String BASE_ACTION = "com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.";
    public static final String ACTION_PREFIX = BASE_ACTION + "PlaylistManager.";

    /**
     * Preference file shared by persistStatus and readStatus; both must use it for status queries
     * to work.
     */
    private static final String PREFERENCES_NAME = BASE_ACTION + "PlaylistManager";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev13548.app105546.PlaylistManager.";
    
    public static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // GENERAL
    public static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =  EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME= EXTRA_PREFIX + "extra.FILENAME";

    // EXPANDER
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // BROADCASTER
    public static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Key under which the status name is stored in that preference file.
     */
    private static final String SETTING_STATUS = "STATUS";

}
