/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a playlist
 * file and checks its age, EXPAND rebuilds the shared playlist from four string-array resources,
 * and SAVE writes the shared playlist to a file. Results pass between components through the
 * static shared playlist and are announced by local broadcasts that carry a filename, a playlist
 * id or a status name. Each status change is also written to private shared preferences, so the
 * static is... helpers can read it from other components. Cancel requests skip the queue and flag
 * the current loader and expander, and onHandleIntent checks those flags after the work returns.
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

// loads, expands and saves playlists in the background and reports the results as local broadcasts
public class Audioplayer_1578650393_1239174b56_PlaylistManager extends IntentService
{

	/**
	 * Prefix for both the request actions and the broadcast actions sent back; getActionPrefix
	 * returns it so receivers can match them.
	 */
	public final static String ACTION_PREFIX = "com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.";
	public final static String EXTRA_PREFIX = "com.ixlerel.dev13548.app105546.PlaylistManager.";

	/**
	 * Requests handled by onHandleIntent; CANCEL does its work earlier, in onStartCommand.
	 */
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Local broadcasts sent by this service; NOT_LOADED and ERROR also carry EXTRA_STATUS with the
	 * status name at the moment of sending.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * EXTRA_MAX_AGE_MILLISECS defaults to one day when absent, and 0 or less turns off the
	 * staleness check in loadPlaylist. The *_RES_ID extras name the string-array resources read by
	 * expandPlaylist.
	 */
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Name of the preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PERSISTENT_STATE = "com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Set in onCreate; every broadcast helper sends through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest status, mirrored to preferences by setStatus; onDestroy and the broadcast helpers
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * File helper of the current load or save and builder of the current expansion. Each new
	 * request replaces them, and cancel and onDestroy reach them from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static hand-over slot: the loaded and expanded broadcasts set it before sending, EXPAND and
	 * SAVE take their input from it, and receivers fetch results through getSharedPlaylist. It
	 * holds whatever was set last.
	 */
	private static Playlist sharedPlaylist;

	/* package */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/* package */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	public Audioplayer_1578650393_1239174b56_PlaylistManager()
	{
		super("Audioplayer_1578650393_1239174b56_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed; otherwise an
		// unfinished load or save is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.mode = Playlist.PlaylistFile.Mode.CANCELLED;
			}
		}

		// Expansion is cancelled whether it is already running or only started.
		if (expander != null && (expander.isRunning() || expander.isStarted())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// cancel requests are handled here, before they are queued, so that running work can be interrupted
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is never cleared, so later LOAD and EXPAND requests handled by this
				// same instance also end as cancelled.
				cancelled = true;

				if (loader != null) {
					loader.mode = Playlist.PlaylistFile.Mode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop; onDestroy then cancels any load or expansion still in
				// progress.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename fails at once with ERROR_LOADING; for null,
				// broadcastError leaves the filename extra out.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the outcome status itself: STALE, FRESH, NOT_FOUND or
				// ERROR_LOADING.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Any cancel signal outranks the result: the service flag, a cancelled loader, or
				// an expander left cancelled by an earlier expand in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastLoaded(playlist, filename);
				}
				else {
					// A null playlist here means stale, missing or failed, and the NOT_LOADED
					// broadcast tells which through EXTRA_STATUS.
					broadcastNotLoaded(playlist, filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion input is the playlist currently in the shared slot, for example one
				// set by an earlier LOADED broadcast.
				final Playlist origPlaylist = sharedPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String origPlaylistId = origPlaylist.id;
				// Each id names a string-array resource; the four arrays are read in
				// expandPlaylist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the flag and a filename that is not empty; a null
				// filename still passes here and is then rejected by savePlaylist with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPlaylist;

				// A cancel that arrived before expansion started skips the work and ends the
				// request.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else {
					expandedPlaylist = expandPlaylist(origPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}

				// Only the builder's cancel flag is checked after the work, because a cancel
				// arriving mid-expansion reaches the builder through onStartCommand.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
				else if (expandedPlaylist != null) {
					// Order is status EXPANDED, then the AudioService callback, then the broadcast
					// that puts the result in the shared slot, then the optional save, which moves
					// the status on to SAVING and SAVED.
					setStatus(PlaylistStatus.EXPANDED);

					// The callback receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					broadcastExpanded(expandedPlaylist);

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the shared playlist as it stands; savePlaylist rejects a missing playlist
				// or filename.
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// see onStartCommand()
			}
		}
	}

	/**
	 * Reads the file through a new loader kept in the field so cancel can reach it, and returns a
	 * playlist only when the file is fresh enough. Example: with maxAgeMillis 86400000 and a file
	 * stamped 90000000 ms before now, the age exceeds the limit, the status becomes STALE and null
	 * is returned. A timestamp in the future gives a negative age and counts as stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return null;
		}

		try {
			// now is taken before load, so the time spent reading does not count toward the file's
			// age.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);

			// A cancelled load sets no status here and stays LOADING; onHandleIntent then reports
			// it as CANCELLED_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = now - loader.timestamp;
				// A maxAgeMillis of 0 or less accepts any age, and createLoadIntent passes 0.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist before this method returns; the LOADED
					// broadcast follows later in onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			// A missing file gets its own status, separate from other read errors; this catch has
			// to stay before the IOException one because FileNotFoundException is a subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Builds a new playlist with the original's id and title, copies over its description, folder,
	 * author and artwork, and fills it with the tracks named by four string-array resources. The
	 * builder is kept in the expander field so cancel and onDestroy can stop it.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		if (playlist == null) {
			return null;
		}

		final Resources resources = getResources();
		if (resources == null) {
			return null;
		}

		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		if (expander == null) {
			return null;
		}

		// The arrays go to addTracks in the order files, titles, descriptions, types.
		final String[] tracks = resources.getStringArray(filesResId);
		final String[] titles = resources.getStringArray(titlesResId);
		final String[] descriptions = resources.getStringArray(descriptionsResId);
		final String[] trackTypes = resources.getStringArray(trackTypesResId);

		// carry the settings of the original playlist over to the expanded one
		expander.description = playlist.description;
		expander.folder = playlist.folder;
		expander.author = playlist.author;
		expander.artwork = playlist.artwork;

		return expander
				.addTracks(tracks, titles, descriptions, trackTypes)
				.build();
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is written through a new loader stored in the field, and SAVED is
	 * broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set again because the expand path calls here directly while the status is
		// EXPANDED, and onDestroy relies on SAVING to let the save finish.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, updating both the volatile field read by the
	 * broadcasts and the persisted copy read by the static helpers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		// The status is kept across process restarts so that the static
		// is... checks work from other components.
		final SharedPreferences prefs = getSharedPreferences(PERSISTENT_STATE, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the broadcast that follows
		// is sent.
		editor.commit();
	}

	/* package */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status was ever stored; the stored value is the enum name
		// written by persistStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PERSISTENT_STATE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/* package */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/* package */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so the result reflects the last setStatus call of any
		// instance, not only of a running one.
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/* package */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/* package */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit LOAD intent with max age 0, which turns off the staleness check so a saved file
		// of any age loads.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578650393_1239174b56_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename)
	{
		if (playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// receivers pick the playlist up through getSharedPlaylist()
		setSharedPlaylist(playlist);

		// Receivers get only the filename and id here; the playlist itself goes through the static
		// slot set above.
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// receivers pick the playlist up through getSharedPlaylist()
		setSharedPlaylist(playlist);

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers set the failure status before calling
		// here.
		intent.putExtra(EXTRA_STATUS, status.name());
		// A null filename or id leaves that extra out entirely.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
