/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND rebuilds the last loaded playlist with tracks from four string-array resources. SAVE
 * writes the last loaded playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so the static getStatus and is* helpers can report progress from any
 * context. Results go out as local broadcasts carrying the file name, playlist id or status name.
 * CANCEL is caught on the main thread in onStartCommand, which flags the running job so the worker
 * stops after it returns.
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
public class Audioplayer_1578655560_28bcdfac6d_PlaylistManager extends IntentService {
	/**
	 * Action strings and broadcast names are built on this prefix, so a receiver must match the
	 * full concatenated string.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev13548.app105546.Audioplayer_1578655560_28bcdfac6d.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

	/**
	 * The preferences file is named after the action prefix with its trailing '.' removed.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX        = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR         = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Extra keys use their own prefix, separate from the action prefix, so senders and receivers
	 * must use these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX              = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME            = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS              = EXTRA_PREFIX + "STATUS";

	/* Last playlist that was loaded or expanded. */
	static private Playlist loadedPlaylist = null;
	/**
	 * The static slot is shared by every instance of the service and by anyone calling
	 * getLoadedPlaylist; a successful load or expand overwrites it, and SAVE and EXPAND read it as
	 * their input.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Mirrors the value last written to SharedPreferences; sendErrorBroadcast and the not-loaded
	 * broadcast report this field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read by the worker in onHandleIntent, which
	 * is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
	 * the job the worker is currently running.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1578655560_28bcdfac6d_PlaylistManager() {
		super("Audioplayer_1578655560_28bcdfac6d_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that every broadcast sent from onHandleIntent reuses this instance.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a running file operation is left alone so a save can finish;
		// otherwise a load or save in progress is marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
			this.playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
		}

		if ((this.expander != null) && (this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one at a time, so a CANCEL sent through
		// the queue would wait until the current job ends; handling it here lets it take effect
		// while the job runs.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// On LOAD the order is: status LOADING, then validate the name, read the file, check
			// for cancellation, and finally broadcast either loaded or not loaded.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms is the default age limit when the caller
				// sets none; a value of 0 or less turns the age check off in loadPlaylist.
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); /* 24 hours */

				Playlist playlist = null;
				// A null or empty name gives ERROR_LOADING and an error broadcast without touching
				// any file.
				if ((fileName != null) && !("").equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}

				// A cancellation is checked before the result is used, so even a playlist that was
				// read is dropped and reported as CANCELLED_LOADING.
				if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}

				// On success the playlist becomes the shared loaded playlist before the broadcast
				// goes out, so receivers can fetch it through getLoadedPlaylist.
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						loadedPlaylist = playlist;

						// Intent Extras
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// A null playlist carries the status that loadPlaylist set, for example STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Intent Extras
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The static is read once into a local, so the rest of the expand works on one
				// playlist even if the slot changes.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;

					// A missing resource id reads as 0 here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving after the expand; a null name keeps the
					// flag, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = ("").equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This check catches a CANCEL that arrived before the build started.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						return;
					}

					if (currentPlaylist != null) {
						/* Read resources */
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder is stored in the field before tracks are added, so a
							// CANCEL during addTracks can reach it through onStartCommand.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								// The four arrays are read by index as parallel lists of file,
								// title, description and track type.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = this.expander;
								// Folder, description, author and artwork are copied from the
								// current playlist, so the expanded playlist differs from it only
								// in its tracks.
								builder.folder = currentPlaylist.folder;
								builder.description = currentPlaylist.description;
								builder.author = currentPlaylist.author;
								builder.artwork = currentPlaylist.artwork;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A second check after the build catches a cancel that arrived while tracks
					// were being added.
					if ((expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylistId);
						return;
					}

					// AudioService is told before the shared slot is replaced and the expanded
					// broadcast is sent.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						/* Send broadcast of playlist expanded */
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;

							// Intent Extras
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving happens on the same worker call, so a SAVED or ERROR_SAVING
						// broadcast follows the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, currentPlaylistId);
					}
				} else {
					// With no loaded playlist there is nothing to expand, and the error broadcast
					// carries neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The playlist saved is whatever the shared slot holds when this intent is
				// handled; a null slot ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		/* Read the playlist file and check its age */
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// The time is taken before the read, so the time the read takes does not count
				// toward the file's age.
				final long currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, fileName);
				// A cancelled read that did not fail returns null and leaves the status at
				// LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					if (this.playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Worked example with the default limit: a file stamped 25 hours ago gives
				// 90,000,000 ms, which is above 86,400,000, so it is STALE and null is returned. A
				// timestamp in the future gives a negative difference and is also STALE.
				final long difference = currentTime - this.playlistFile.timestamp;
				if ((maxAgeMilliSeconds > 0) && ((difference < 0) || (difference > maxAgeMilliSeconds))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists; a stale one is never turned
					// into a Playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// or it would never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty name, skips the write and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (fileName != null) && !("").equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}

			try {
				this.playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
				// Returning here is the only way to avoid the error path below; an IOException
				// also falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a broadcast sent right after this call reports the new
		// status.
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes the value synchronously, so getStatus called from another context
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS)) {
				// The stored string always comes from status.name() in saveStatus, so valueOf maps
				// it back to the same constant.
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and in isSaving it also counts as saving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578655560_28bcdfac6d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check, so a load started from this intent never reports
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Intent Extras
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Intent Extras
		intent.putExtra(EXTRA_STATUS, this.status.name());
		// The status is always included; the file name and playlist id are added only when they
		// are known.
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
