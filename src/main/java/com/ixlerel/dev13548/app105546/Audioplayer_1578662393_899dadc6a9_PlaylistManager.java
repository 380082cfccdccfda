/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every status change is stored in the
 * volatile field and also written to private SharedPreferences, so other components can read it
 * through readStatus and its helpers. The static currentPlaylist is shared state: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE read it, so they need a prior LOAD or
 * setCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread, which flags
 * the in-flight file or builder and stops the service.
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

public class Audioplayer_1578662393_899dadc6a9_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is reachable from other classes through
	 * the package-level accessors.
	 */
	private static Playlist						currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus				status					= PlaylistStatus.UNKNOWN;
	/**
	 * The file and builder of the operation in progress are held in fields so the main thread can
	 * cancel them mid-operation.
	 */
	private volatile Playlist.PlaylistFile		playlistFile;
	private volatile Playlist.PlaylistBuilder	playlistBuilder;
	private LocalBroadcastManager				broadcastManager;
	/**
	 * Set only by a CANCEL intent and not reset within this instance.
	 */
	private volatile boolean					cancelled;

	/**
	 * Actions and broadcasts are this prefix plus a suffix, for example prefix + "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev13548.app105546.Audioplayer_1578662393_899dadc6a9.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running it is left to finish; otherwise a load or save still in progress
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isStarted())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so CANCEL acts at once instead of
		// waiting behind the intent being handled; the intent is still passed to super, and
		// onHandleIntent ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audioplayer_1578662393_899dadc6a9_PlaylistManager() {
		super("Audioplayer_1578662393_899dadc6a9_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMilliseconds = intent.getLongExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty file name fails as ERROR_LOADING without touching any file.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation is checked after the load returns, so a playlist that did load
					// is discarded and reported as CANCELLED_LOADING if any of the three flags is
					// set.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", fileName);
								broadcastIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra carries the reason loadPlaylist recorded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once; if it is null the result is ERROR_EXPANDING
				// with no playlist id.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids must be supplied; a missing one stays 0, and
					// Resources.getStringArray throws for an id it cannot find.
					final int filesResId = intent.getIntExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME");
					// An empty name disables saving, but a null name passes this test and later
					// ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before addTracks runs so a CANCEL arriving
							// during the build can reach it.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								final String[] fileUrls = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the old playlist, while the tracks come
								// from the four parallel string arrays.
								final Playlist.PlaylistBuilder builder = playlistBuilder;
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.artwork = playlist.artwork;
								builder.folder = playlist.folder;
								newPlaylist = builder.addTracks(fileUrls, trackTitles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder wins over any playlist it may still have returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so
						// after a successful expand-and-save the stored status is SAVED, not
						// EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME");
				// A null current playlist or a null or empty name ends in ERROR_SAVING with an
				// error broadcast.
				savePlaylist(currentPlaylist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only for fresh data; in every other case it returns null and leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted toward its age.
				final long timeStamp = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with maxAge 86400000 and a file stamped 90000000 ms earlier,
					// timeSpan is 90000000, which is greater than maxAge, so the data is STALE and
					// null is returned. A negative span means a future stamp and is also stale,
					// and a maxAge of 0 or less skips the check.
					final long timeSpan = timeStamp - playlistFile.timestamp;
					if (maxAgeMilliseconds > 0 && (timeSpan < 0 || timeSpan > maxAgeMilliseconds)) {
						// Stale data.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Fresh data.
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a CANCEL from onStartCommand mark this save, while
			// onDestroy leaves it alone because status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(fileName);
				} catch (final IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the stored preference stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.ixlerel.dev13548.app105546.Audioplayer_1578662393_899dadc6a9.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus in another
				// component sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.ixlerel.dev13548.app105546.Audioplayer_1578662393_899dadc6a9.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 turns off the staleness check, so a load started from this intent never ends as
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audioplayer_1578662393_899dadc6a9_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void sendSavedBroadcast(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name is always included, while the file name and playlist id are added
	 * only when non-null.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
