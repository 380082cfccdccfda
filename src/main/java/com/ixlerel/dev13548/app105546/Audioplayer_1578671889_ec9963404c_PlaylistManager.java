/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file
 * with an age check, expands the current playlist with tracks from string-array resources, and
 * saves a playlist to a file. Results go out as local broadcasts that carry the filename, the
 * playlist id or the status name. Each step's status is kept in a volatile field and also written
 * to SharedPreferences, so the static helpers can read it from other components. A cancel intent
 * is handled on the main thread in onStartCommand, which sets flags that the worker checks after
 * loading or expanding. The static current playlist is set by load and expand, and read by save
 * and expand.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578671889_ec9963404c_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getPrefix hands out; the
     * extra keys below use a different stem.
     */
    private static final String	PREFIX = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.";

    private static final String	ACTION_LOAD = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.action.LOAD";
    private static final String	ACTION_EXPAND = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.action.EXPAND";
    private static final String	ACTION_SAVE = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.action.SAVE";
    private static final String	ACTION_CANCEL = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.action.CANCEL";

    private static final String	BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String	BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String	BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String	BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String	BROADCAST_ERROR = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Audioplayer segment, so senders and receivers must use these constants
     * rather than build keys from PREFIX.
     */
    private static final String	EXTRA_FILENAME = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME";
    private static final String	EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String	EXTRA_PLAYLIST_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.PLAYLIST_ID";
    private static final String	EXTRA_STATUS = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS";
    private static final String	EXTRA_FILES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID";
    private static final String	EXTRA_TITLES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID";
    private static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that holds the last status under the STATUS key; saveStatus writes it
     * and readStatus reads it.
     */
    private static final String	PLAYLIST_MANAGER_PREFS_FILE_NAME = "com.ixlerel.dev13548.app105546.Audioplayer_1578671889_ec9963404c.PlaylistManager";
    private static final String	STATUS = "STATUS";

    	public Audioplayer_1578671889_ec9963404c_PlaylistManager() {
        super("Audioplayer_1578671889_ec9963404c_PlaylistManager");
		}

	    // Current playlist.

    private static Playlist	currentPlaylist;

    /**
     * The field is static, so the playlist outlives this service instance and is shared across the
     * process; load and expand replace it, and save reads it.
     */
    static void	setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist	getCurrentPlaylist() {

        return currentPlaylist;
    }

	    /**
	     * These fields are volatile because the worker thread writes them while onStartCommand and
	     * onDestroy read them on the main thread.
	     */
	    private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistFile		playlistFile;
    private volatile Playlist.PlaylistBuilder	playlistExpander;

    /**
     * Only a cancel intent sets this flag and nothing clears it, so it stays true for the life of
     * this instance.
     */
    private volatile boolean			cancelled;

	    /**
	     * LocalBroadcastManager delivers broadcasts only to receivers inside this app's process.
	     */
	    private android.support.v4.content.LocalBroadcastManager	broadcastManager;

    @Override
    public void		onCreate() {

        super.onCreate();

        // It is created here so it exists before onHandleIntent, which runs only after onCreate,
        // sends anything.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void		onDestroy() {

        // While the status is SAVING, a file write in progress is left to finish; otherwise a load
        // or save in progress is cancelled by switching its mode.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {

                playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
            }
        }

        // An expansion that has started or is running is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int		onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would see this intent only after the current job finishes.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistFile != null) {

                    playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();
                }

                // The intent still reaches super below and is queued, but onHandleIntent ignores
                // ACTION_CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void	onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 60*60*1000*24 = 86,400,000 ms, which is one day; the
            // product fits in an int before it widens to long.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // This check runs after loadPlaylist returns, so a cancel wins over any result,
                // even one AudioService has already heard of, and is reported as
                // CANCELLED_LOADING.
                if (cancelled ||
                   (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent resultIntent = new Intent();

                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    final Intent resultIntent = new Intent();

                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else {
                // A null or empty filename fails without creating a PlaylistFile.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Expansion builds on whatever playlist is current; when there is none, it fails at
            // once with ERROR_EXPANDING and sends no playlist id.
            final Playlist oldPlaylist = currentPlaylist;
            String sourcePlaylistId = null;

            if (oldPlaylist != null) {
                sourcePlaylistId = oldPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the extra asks for it and the filename is not empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Only the flag is checked before building; a cancel that arrives during the build
                // is caught by the expander check further down.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                else if (oldPlaylist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // The new playlist keeps the old id, title, author, artwork, description
                        // and folder, and adds the tracks from the four resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            final Playlist.PlaylistBuilder expander = playlistExpander;

                            expander.author = oldPlaylist.author;
                            expander.artwork = oldPlaylist.artwork;
                            expander.description = oldPlaylist.description;
                            expander.folder = oldPlaylist.folder;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is told about the new playlist, before it replaces the old one
                    // as current.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent resultIntent = new Intent();

                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is made current before broadcasting, so receivers that call
                        // getCurrentPlaylist see the expanded one.
                        setCurrentPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // The save runs in this same worker call, after the expanded broadcast, and
                    // uses the filename from the expand intent.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever playlist is current; a null playlist or a missing filename ends
            // in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

	    private Playlist	loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // The PlaylistFile is kept in the field rather than a local, so onStartCommand and
        // onDestroy can cancel the load while it runs.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {

            try {
                // The time is read before load, so the time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    long	age = now - playlistFile.timestamp;

                    // A maxAge of 0 or less turns the check off, and a future timestamp (negative
                    // age) counts as stale. For example, with maxAge 86,400,000 and a file written
                    // 90,000,000 ms earlier, age exceeds maxAge, so the status is STALE and null
                    // is returned.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for a cancel or makes the playlist current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.hasFailed()) {

                    // A load that was cancelled but did not fail sets no status here; the caller's
                    // cancel check reports it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {

                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	    private void	savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The PlaylistFile is held in the shared field, so onDestroy can see the save, though
            // it leaves the save running while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {

                return;
            }

            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
                // Returning here skips the shared error path below, which every other outcome
                // reaches: bad arguments or an IOException.
                return;
            }
            catch (IOException e) {

                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	    private void	setStatus(PlaylistStatus status) {

        // The field feeds this instance's broadcasts, and the stored copy feeds readStatus in
        // other components.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void	saveStatus(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously on the calling thread, so the stored status is
                // current before the next step runs.
                editor.commit();
            }
        }
    }

	    static PlaylistStatus	readStatus(ContextWrapper context) {

        // The result stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE_NAME, MODE_PRIVATE);

        if (settings != null) {

            if (settings.contains(STATUS)) {

                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean	isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean	isLoadingOrExpanding(ContextWrapper context) {

        // Only LOADING and EXPANDING count as busy; every other status, UNKNOWN included, gives
        // false.
        switch (readStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    static boolean	isSavingOrExpanding(ContextWrapper context) {

        switch (readStatus(context)) {
            case SAVING:
            case EXPANDING:
                return true;
        }
        return false;
    }

	    static Intent	createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578671889_ec9963404c_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	    private void	broadcastSaved(String filename) {

        final Intent resultIntent = new Intent();

        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

	    private void	broadcastError(String filename, String playlistId) {

        final Intent resultIntent = new Intent();

        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Cancel and failure use this one action, so the status name is how receivers tell them
        // apart.
        resultIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(resultIntent);
    }

	    public static String	getPrefix() { return PREFIX; }

    }
