/*
 * Loads, expands and saves a playlist in response to LOAD, EXPAND and SAVE intents, which run one
 * after another on the IntentService worker thread. CANCEL is handled as soon as it arrives, on
 * the main thread, in onStartCommand. It marks the current file loader and playlist builder as
 * cancelled, and the worker checks those marks. Each step is recorded in the status field and also
 * in SharedPreferences, where readStatus and its helpers let other components query it. The latest
 * loaded or expanded playlist is kept in the static loadedPlaylist, shared across instances.
 * EXPAND builds on that playlist and SAVE writes it out. Results go out as local broadcasts
 * carrying the file name, playlist id or status name.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev13548.app105546.Playlist.PlaylistBuilder;
import com.ixlerel.dev13548.app105546.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager extends IntentService
{
	/* AUDIO PLAYLIST MANAGEMENT OPERATIONS */
	private static final String ACTION_LOAD = "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.action.LOAD";
	/**
	 * CANCEL is acted on in onStartCommand before it is queued. Its branch in onHandleIntent does
	 * nothing.
	 */
	private static final String ACTION_CANCEL = "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.action.SAVE";

	/* BROADCAST EVENTS */
	private static final String BROADCAST_PLAYLIST_LOADED
		= "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR
		= "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.ERROR";

	/* INTENT EXTRAS */
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra keys use the shorter package prefix, which getActionPrefix does not cover.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This extra holds PlaylistStatus.name(), which is the status field at the moment the
	 * broadcast is built.
	 */
	private static final String EXTRA_STATUS = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.PLAYLIST_ID";

	/* PREFERENCE KEYS */
	private static final String PREF_KEY_STATUS = "STATUS";

	/* INSTANCE VARIABLES */
	private volatile PlaylistStatus status;

	/* INTERNALS */
	private static Playlist loadedPlaylist;
	/**
	 * This is set in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * It is volatile because the worker thread replaces it, while onStartCommand and onDestroy
	 * read it on the main thread. The same field holds the reader during a load and the writer
	 * during a save.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Once set by CANCEL, this flag is never cleared on this instance.
	 */
	private volatile boolean cancelled;

	/* CONSTRUCTORS/INITIALIZERS */
	public Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager() {
		super("Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager");
		// The status starts as UNKNOWN in memory only. Nothing is stored until the first setStatus
		// call.
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		// LOAD, CANCEL, EXPAND, SAVE and every broadcast action start with this prefix. Receivers
		// can match on it.
		return "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.";
	}

	/**
	 * The playlist is static, so it outlives any one service instance. EXPAND and SAVE read it.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so that the file is not cut short. A load, or a save that
		// still shows another status, gets its mode set to CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) { // NOT saving
			if (loader.isLoading() || loader.isSaving()) {
				loader.mode = PlaylistFile.Mode.CANCELLED; // cancel
			}
		}
		if (expander != null) {
			// Only a builder that has started or is running gets cancelled.
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag, the loader mode and the builder cancel are all read by the worker
				// thread, which is running the current intent.
				cancelled = true;
				if (loader != null) {
					loader.mode = PlaylistFile.Mode.CANCELLED; // cancel
				}
				if (expander != null) { // cancel
					expander.cancel();
				}
				// stopSelf() with no id stops the service at once, without waiting for intents
				// already queued. onDestroy then runs its own cancellation checks.
				stopSelf();
			}
		}
		// The CANCEL intent itself is still queued, and later reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the age limit is 24 h (86,400,000 ms). createLoadIntent
				// instead passes 0, which means no limit.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty name fails at once with ERROR_LOADING, before any file is
				// opened.
				if (null != fileName && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeInMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Any cancel mark takes precedence over a playlist that loaded. The expander check
				// also sees a builder left over from an earlier EXPAND on this instance.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is updated before the broadcast goes out, so a
						// receiver calling getLoadedPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// No playlist was returned. The STATUS extra gives the reason, for example
					// STALE or NOT_FOUND from loadPlaylist.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy is read once, so the rest of this branch works on a single playlist
				// even if the static changes.
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// Each of the four ids should name a string array. If an extra is absent, the
					// id defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A save is only considered when fileName is not "". A null name still reads
					// the flag, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the old playlist's id and title. The remaining
							// fields are copied from the old playlist just below.
							expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.folder = oldPlaylist.folder;
								expander.artwork = oldPlaylist.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived while the tracks were being added wins over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
						// The save comes after the EXPANDED broadcast, so receivers hear SAVED or
						// ERROR later.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// There is no loaded playlist to expand, so the error carries neither a file
					// name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist was last loaded or expanded. If there is none, the
				// result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				/* handled in onStartCommand() */
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled, and is fresh enough. In
	 * every other case it returns null, leaving the reason in status. A cancelled load that did
	 * not fail keeps the LOADING status, and the caller's cancel check reports it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		loader = new PlaylistFile();
		long now = 0;
		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured from the start of the
				// load, not its end.
				now = System.currentTimeMillis();
				loader.load(this, fileName);
				long timestamp = loader.timestamp;
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - timestamp;
					// A limit of 0 or less turns the check off. With the 24 h default, a file
					// written 2 days ago gives an age of 172,800,000 ms, which is over the limit,
					// so the result is STALE. A timestamp in the future gives a negative age,
					// which also counts as stale.
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) { /* stale */
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before IOException, which it extends. A missing file is
				// reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Invalid input is reported here, without creating a writer.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds the writer. While the status is SAVING, onDestroy leaves this
		// writer alone.
		loader = new PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so broadcastError, which reads it, reports the new value.
		status = newStatus;
		storeStatus(PREF_KEY_STATUS, newStatus);
	}

	private void storeStatus(String prefKey, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(
			"com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(prefKey, newStatus.name());
				// commit() writes synchronously, so a readStatus call made right after this one
				// sees the new value.
				edit.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// If no status was ever stored, the result stays UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
			"com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(
					prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus st = readStatus(wrapper);
		return st == PlaylistStatus.LOADING
			|| st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus st = readStatus(wrapper);
		return st == PlaylistStatus.SAVING
			|| st == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Because loadPlaylist only checks the age when the limit is above 0, a file of any age
		// loads as FRESH.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); /* no age limit */
		return loadIntent;
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers have to call setStatus before
		// broadcastError.
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(playlistErrorIntent);
	}
}
