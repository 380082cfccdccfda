/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE read as their input, so a successful LOAD,
 * EXPAND or setCurrentPlaylist must come first.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1578680818_46428338e6_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy and the broadcast methods; volatile so
     * each thread sees the latest value.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker between steps; it is not
     * reset within an instance, so every later LOAD or EXPAND in the same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The file operation and builder now in flight, kept in fields so cancellation from the main
     * thread can reach them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared across instances and threads; set when a LOAD or EXPAND succeeds, and read as the
     * input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Shoutcastradio_1578680818_46428338e6_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name passed to super names the worker thread; status starts as UNKNOWN only in memory,
     * because preferences are not touched until setStatus runs.
     */
    public Shoutcastradio_1578680818_46428338e6_PlaylistManager() {
        super("Shoutcastradio_1578680818_46428338e6_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    private static final String PACKAGE_NAME = "com.ixlerel.dev13548.app105546";
    /**
     * Broadcast actions are this prefix plus "broadcast.NAME", so receivers build their filters
     * with getActionPrefix.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Shoutcastradio_1578680818_46428338e6.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    /**
     * Preferences file that holds the last status under PREF_STATUS and is shared with the static
     * readers below.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".Shoutcastradio_1578680818_46428338e6.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file write is left to finish; in any other status an
        // unfinished load or save is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
        }
        // The builder is cancelled whatever the status.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isStarted()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // The cancel intent is still handed to super below and queued, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, but createLoadIntent always sends 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, through the flag or the file
                    // or builder state; a cancelled load is reported as an error even if a
                    // playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled()) ) {
                        // A null result is reported with whatever status loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) broadcastLoaded(filename, loadedPlaylist);
                        } else broadcastNotLoaded(filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base is the playlist from an earlier LOAD or EXPAND; if there is none, the
                // branch ends in ERROR_EXPANDING with no ids.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // Each of the four ids must name a string-array resource; each falls back to 0
                    // when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here; a null filename passes, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist loadedPlaylist = null;
                    // A CANCEL that arrived before this point ends the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the base id and title, so receivers see
                                // the same id before and after expanding.
                                playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                                if (playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // use settings from original playlist
                                    playlistBuilder.folder = basePlaylist.folder;
                                    playlistBuilder.author = basePlaylist.author;
                                    playlistBuilder.description = basePlaylist.description;
                                    playlistBuilder.artwork = basePlaylist.artwork;
                                    
                                    loadedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked again after build, since a cancel from the main thread can arrive
                    // while tracks are being added.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (loadedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Listeners get the expanded playlist, whose id the broadcast below
                            // carries.
                            AudioService.onPlaylistExpanded(loadedPlaylist);

                            broadcastExpanded(filename, loadedPlaylist);

                            // Saving runs only after the expanded broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(loadedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; if it holds none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without failing, is not cancelled and is fresh
     * enough; otherwise returns null and leaves the reason in status. Age is measured from the
     * time taken before the load starts. With maxAgeMs of one day (86,400,000 ms), a file stamped
     * two hours earlier has age 7,200,000 and is FRESH, one stamped 25 hours earlier is STALE, and
     * one stamped in the future has a negative age and is STALE. A maxAgeMs of 0 or less accepts
     * any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL on the main thread can mark it.
        playlistFile = new Playlist.PlaylistFile();
        long loadAt = System.currentTimeMillis();
        if (playlistFile != null) try {
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long age = loadAt - playlistFile.timestamp;
                if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else setStatus(PlaylistStatus.STALE);
            } else if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // file doesn't exist
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Ends in exactly one broadcast: PLAYLIST_SAVED after a successful write, or an error for a
     * null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy and CANCEL can reach the write.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps memory and preferences in step; commit writes synchronously, so the stored status is
     * current before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise returns the last name written
     * by storeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1578680818_46428338e6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * currentPlaylist is set before sending, so a receiver can fetch the playlist with
     * getCurrentPlaylist; the broadcast itself carries only the filename and id.
     */
    private void broadcastLoaded(String fileName, Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastNotLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Like broadcastLoaded, this stores the playlist first, and only its id goes in the broadcast.
     */
    private void broadcastExpanded(String fileName, Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Filename and playlist id are added only when they are not null, so receivers must allow for
     * either to be missing; the status extra is always present.
     */
    private void broadcastError(String fileName, String basePlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        if (basePlaylistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
