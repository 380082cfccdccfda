/*
 * Runs an audio playlist screen that builds or loads its playlist from resource arrays, shows it
 * in a RecyclerView and drives playback through a bound AudioService, with a bound
 * AudioCacheService handling downloads. onStart binds both services and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields and receivers
 * are live only between those calls. On connection the activity either adopts the service's
 * matching playlist object or hands its own over, and the receivers then keep the seek bar, times,
 * title and buttons in step. Expandable playlists go through a playlist manager service that
 * answers with broadcasts.
 */
package com.ixlerel.dev13548.app105546;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both the item click and the context
 * menu listener of the playlist adapter, which is why refreshPlaylistView passes this three times
 * to the PlaylistAdapter constructor.
 */
public class Audioplayer_1578673297_2ca748ee5a extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isAdsEnabled asks it whether ads apply to this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Request codes for the three sound targets. The same value is stored in pendingRequestType,
	 * passed to requestPermissions and matched again in onRequestPermissionsResult and
	 * requestRingtonePermission to pick the RingtoneManager type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_PERMISES_REQUEST = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

	/**
	 * Request code of the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the pending sound request.
	 */
	private static final int RESULT_WRITE_SETTINGS = 50;
	/**
	 * Ids of the managed dialogs; onCreateDialog and onPrepareDialog switch on them, and showing
	 * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids: the group picks the branch in onContextItemSelected, while the item
	 * id carries the playlist position.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DOWNLOAD_QUEUE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_DOWNLOAD_PLAY = 14;
	private static final int MENU_GROUP_DOWNLOAD_PLAY_CACHED = 15;
	private static final int MENU_GROUP_MEDIA_PAUSE = 16;
	private static final int MENU_GROUP_MEDIA_STOP = 17;
	private static final int MENU_GROUP_DOWNLOAD_SEEK = 18;
	private static final int MENU_GROUP_DOWNLOAD_REMOVE = 19;

	/**
	 * Background color of the music controls, set only when applyColors receives a matched color.
	 */
	private int musicControlsColor;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists; it is saved across
	 * recreation and compared with the no_track string to decide whether the title needs
	 * refreshing.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and dropped in onDestroy; handlers check it for
	 * null because binding completes asynchronously.
	 */
	private AudioService audioService;
	private ServiceConnection audioServiceConnection;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding is set by onStart and playTrack when a bind is requested and cleared only in
	 * onStop, so onStart does not bind again while a connection is pending; onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection;
	/**
	 * Takes the return value of bindService in onStart and is set again on connection, so onStop
	 * only unbinds a binding that was accepted.
	 */
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; every receiver here is registered with this local manager rather than
	 * with the system.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheTask loadTask;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's ScrollView; it is saved only while the dialog is showing, so a
	 * restore without it reads the default 0.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the dialog sections; a null or empty value hides that section's heading, divider
	 * and text in onPrepareDialog, except the title, which falls back to a placeholder.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; it is parcelled into the saved state and cleared when the
	 * result arrives, on cancel and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoLoader metadataTask;
	/**
	 * Value reported by the live stream fetch with error code -3 or -1; isNewHtml compares an
	 * item's uri with it so a repeat request skips the fetch. volatile makes a write from any
	 * thread visible to the UI thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be visible; onPrepareDialog fills the dialog only
	 * then, and the dialog's button and cancel both clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * True when the resource arrays need expanding by the playlist manager; the playlist is then
	 * loaded, expanded and saved through that service instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the playlist and the service are present, and the flag
	 * is cleared after use; onCreate sets it to false.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Set when the instance is retained for a configuration change and cleared in onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item of the options menu, or null when the menu has none or has not been created
	 * yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner requested before refreshMenuItem existed; onCreateOptionsMenu
	 * starts it then. It is also saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	private boolean shareActionEnabled = true;

	/**
	 * Playlist shown in the list; after onServiceConnected it can be the very object the service
	 * holds.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingCacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Resolved in onCreate, -1 meaning not resolved yet; it selects the app name used in the
	 * default share text.
	 */
	int appThemeIndex = -1;
	/**
	 * Request code and row waiting on a permission step; -1 in either means nothing is pending,
	 * and each outcome of the dialogs and callbacks resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * activeColor tints enabled controls and inactiveColor the off shuffle and repeat indicators.
	 * applyToolbarColors always overwrites inactiveColor, and replaces activeColor unless it is
	 * called with -1 and no toolbar theme resolves.
	 */
	private int activeColor = (0x20000000 - 0x40000000 - 1);
	private int inactiveColor = (0x20000000 - 0x40000000 - 1);

	private boolean ringtoneEnabled = true; // switch to enable/disable actions
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Visibility to apply to the current time view on the next blink tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Bound to the looper of the thread that constructs the activity; background results are
	 * posted through it before they touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate, -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Track to play once the service and playlist are ready, taken from the launching intent's
	 * AutoPlayTrack extra; -1 means none, and it is reset to -1 after one attempt.
	 */
	private int autoPlayTrackIndex = -1;

	private BlinkTimer titleBlinkTask;
	private Runnable progressUpdater;

	/**
	 * The connections and runnables are created here, before onStart can bind and before any view
	 * exists, so each one reads fields at run time instead of capturing views.
	 */
	public Audioplayer_1578673297_2ca748ee5a() {
		super();

		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				// The service instance is read from the ServiceBinder's serviceRef; later uses
				// check audioService for null.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;

				// The controls are redrawn at once, since broadcasts sent before the binding were
				// not received.
				updateControls();
				refreshProgress();

				// Reconnecting to a paused service on this playlist restarts the blink of the
				// current time that onStop stopped.
				if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
					// start blinking
					startTitleBlink();
				}

				// If the service holds a non-empty playlist that isSameAs the local one, the local
				// field switches to the service's object so both share one current index and
				// state; if the service has no tracks, it receives the local playlist. A non-empty
				// but different playlist in the service is left alone.
				if (playlist != null && audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() != 0) {
						if (playlist.isSameAs(p)) {
							playlist = p;
							audioService.playerType = 0;
							// refreshCacheStates returns false, so the service's autoplay is
							// switched off here.
							audioService.setAutoPlay(refreshCacheStates());
							refreshCacheStates();

							PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(p);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setAutoPlay(refreshCacheStates());
					}
					refreshCacheStates();

					// An intent track index takes precedence over autoPlayOnLoad. The track plays
					// only if the service is stopped, or paused on a different playlist, because
					// && binds before ||; a service paused on this same playlist is left as is.
					// The index is cleared either way, so the request runs at most once.
					if (autoPlayTrackIndex >= 0) {
						if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
							playTrack(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayOnLoad = false;
					}
					else if (autoPlayOnLoad) {
						playTrack(0);
						autoPlayOnLoad = false;
					}
				}

				// Shuffle and repeat indicators are redrawn from getShuffleMode and getRepeatMode.
				updateModeIcons();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag changes; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};


		audioCacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;

				// The cache service is told which data file to use and asked to load this
				// activity's own cache file before cache states are refreshed.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.requestLoad("Audioplayer_1578673297_2ca748ee5a_cache.dat");
				refreshCacheStates();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// A lost cache connection leaves nothing to compute cache states against, so the
				// pending task is dropped.
				pendingCacheTask = null;
				refreshCacheStates();
			}
		};

		// blinks the current time while playback is paused
		titleBlinkTask = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Each tick flips currentTimeView between visible and invisible; nothing happens
				// until setCurrentTime has found the view.
				if (currentTimeView != null) {
					if (titleBlinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkOn = !titleBlinkOn;
				}
			}
		});

		// Reads the service position into the seek bar and time, and reposts itself on the seek
		// bar every second only while the service is playing, so a pause or stop ends the loop by
		// itself. A position of -1 shows 0:00. Once onStop has cleared seekBar, a queued run falls
		// through to refreshProgress.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int p = audioService.getPosition();
						if (p != -1) {
							seekBar.setProgress(p);
							setCurrentTime(TimeFormatter.format(p));
						}
						else {
							seekBar.setProgress(p);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
						return;
					}
					refreshProgress();
				}
			}
		};
	}

	/**
	 * Asks the shared helper, with the argument none, whether ads are shown here.
	 */
	@Override
	protected final boolean isAdsEnabled() {
		return activityHelper.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audioplayer_1578673297_2ca748ee5a_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the listeners, sets up the list, restores saved state, and then
	 * either builds the playlist at once or asks the playlist manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1578673297_2ca748ee5a_activity_title);

		// With NO_ID the inflated root keeps the id set in its own layout instead of taking one
		// from the stub; if inflation yields no view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
		// other buttons only need this listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// playlistView is used without null checks in playTrack, updateControls, onClick and the
		// receivers, so the layout must contain this RecyclerView.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appThemeIndex == -1) {
			appThemeIndex = AppUtils.getAppLabelId(this);
		}

		// true if a track info dialog is shown or being prepared
		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote, under the same keys. A saved
		// pendingTrackInfoItem marks track info as pending even if the dialog was not yet showing,
		// which changes the max age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title is shown again before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation after a rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;

		// When the manager is already loading or expanding, its result broadcast will supply the
		// playlist, so only the expandable flags are restored or recomputed here.
		if (!Audioplayer_1578673297_2ca748ee5a_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audioplayer_1578673297_2ca748ee5a_track_types,
				R.array.Audioplayer_1578673297_2ca748ee5a_track_files);
			// The max age travels in the LOAD intent as milliseconds: 86400000 is 24 × 60 × 60 ×
			// 1000.
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 hours, or force a reload while track info is pending
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// get play list
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Non-expandable playlists are built at once from four parallel resource arrays of
				// files, titles, descriptions and types; the folder is joined with an asset
				// track's uri when its tags are read and is passed to the ringtone service.
				playlistBuilder.folder = "Audioplayer_1578673297_2ca748ee5a/playlist_7";
				Playlist.PlaylistBuilder builder = playlistBuilder.addTracks(this,
					R.array.Audioplayer_1578673297_2ca748ee5a_track_files,
					R.array.Audioplayer_1578673297_2ca748ee5a_track_titles,
					R.array.Audioplayer_1578673297_2ca748ee5a_track_descriptions,
					R.array.Audioplayer_1578673297_2ca748ee5a_track_types);

				// The stored shuffle and repeat modes are applied, and the class name becomes the
				// playlist id, as expandPlaylist also does.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// check saved state
			if (savedInstanceState == null) {
				// Both flags receive the same result, since the refresh item is needed only for an
				// expandable list.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1578673297_2ca748ee5a_track_types,
					R.array.Audioplayer_1578673297_2ca748ee5a_track_files);
			}

			// The spinner shows while an expansion started earlier is still running.
			if (Audioplayer_1578673297_2ca748ee5a_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// volume settings
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLayoutHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Run last so the inflated controls exist when they are tinted.
		applyToolbarColors(-1);
	}

	/**
	 * Resolves activeColor and inactiveColor, then tints play, pause, previous, next, the title
	 * and both times with the active color and the shuffle and repeat indicators with the inactive
	 * one; updateShuffleIcon and updateRepeatIcon later retint the indicators per mode.
	 */
	private void applyToolbarColors(int color) {
		// -1 takes the color from the toolbar theme
		if (color == -1) {
			int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (t != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, t));
			}
		}
		else {
			activeColor = color;
		}

		// Without a toolbar theme the inactive color equals the active one; with one, the theme's
		// secondary color derived from activeColor is used.
		inactiveColor = activeColor;
		int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (t != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, t), activeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}

	/**
	 * A matchedColor of -1 leaves the controls background unchanged; legibleColor is passed
	 * straight on, so -1 there falls back to the theme colors.
	 */
	@Override
	protected final void applyColors(int matchedColor, int legibleColor) {
		// use the matched color to theme the background of music controls
		if (matchedColor != -1) {
			musicControlsColor = matchedColor;

			// music controls in the bottom of the activity
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(musicControlsColor);
			}
		}

		// use the legible color to theme toolbar labels and icons
		applyToolbarColors(legibleColor);
	}

	/**
	 * Gives audio_event: Audio lower-cased is audio, followed by the _event suffix.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the player type, binds both services once per start, and registers the three local
	 * receivers, each only when the previous onStop has cleared it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The START action and player type 0 go with the bind; the same connection object is
			// unbound in onStop.
			Intent intent = new Intent("com.ixlerel.dev13548.app105546.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// cacheBound records whether the bind was accepted, so onStop unbinds only a real
			// binding.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// get notified about song changes
		if (audioServiceReceiver == null) {
			// service intent filter
			IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev13548.app105546.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Covers playback state, now-playing text, position, track changes and errors sent by
			// the audio service.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// get notified about ringtone events
		if (ringtoneReceiver == null) {
			// service intent filter
			IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Covers the RINGTONE_SET and ERROR results of SetRingtoneService.
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// get notified about playlist manager events
		if (playlistManagerReceiver == null) {
			// service intent filter
			IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Covers the loaded, not loaded, saved, expanded and error results of the playlist
			// manager.
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Controls are drawn before the service connects; without a service they show the stopped
		// state.
		updateControls();
	}


	/**
	 * On return from the stopped state an expandable playlist is refreshed from the manager's
	 * stored status: EXPANDED leads to a new expansion, SAVED to a load with a 24-hour max age,
	 * and any other status to nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLayoutHelper.reset();

			// check saved state
			PlaylistStatus state = Audioplayer_1578673297_2ca748ee5a_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scroll position and playlist state are written to preferences whenever the screen is left.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlayerState();
		retainedInstance = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();

		AdLayoutHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
	 * stops the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// save the playlist if it is expandable and the manager is not already saving it
		if (playlistExpandable && !Audioplayer_1578673297_2ca748ee5a_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// unbind audio service
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onServiceConnected starts the blink again after the next bind.
		stopTitleBlink();

		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
		}

		// unregister broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these views makes updateControls look them up again and reload the title, and
		// makes a progress update still queued on the old seek bar fall through to
		// refreshProgress.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata fetch and drops the service reference before the base class tears the
	 * activity down.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog scroll offset is stored only while the
	 * track info dialog is showing and its ScrollView is found.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// get the scrollY from the ScrollView in the dialog
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager a playlist shell with folder, modes and id through its static slot, then
	 * starts EXPAND with the resource ids of the four arrays and the json file name; the result
	 * returns as a PLAYLIST_EXPANDED broadcast, whose handler stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audioplayer_1578673297_2ca748ee5a_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audioplayer_1578673297_2ca748ee5a/playlist_7";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audioplayer_1578673297_2ca748ee5a_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audioplayer_1578673297_2ca748ee5a_track_files);
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audioplayer_1578673297_2ca748ee5a_track_titles);
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audioplayer_1578673297_2ca748ee5a_track_descriptions);
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audioplayer_1578673297_2ca748ee5a_track_types);
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME",
			"Audioplayer_1578673297_2ca748ee5a_playlist.json");

		// The manager is asked to write the expanded list to the json file afterwards.
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}


	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the stored
	 * scroll position, and then runs any pending autoplay against the service.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1578673297_2ca748ee5a);
			playlistView.setAdapter(mAdapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// check current service play list
		if (playlist != null && audioService != null) {
			// Reached only with both a playlist and a service; if the service has not connected
			// yet, the pending autoplay waits for onServiceConnected.
			if (autoPlayTrackIndex >= 0) {
				// isCurrentPlaylist is true when the service already plays this playlist; then a
				// paused service is not restarted from a new track.
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Without any autoplay request the method returns before autoPlayOnLoad is
				// touched.
				if (!autoPlayOnLoad) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Negative positions, such as a row without a valid adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// play directly
		playTrack(position);

		getEventPrefix();
		getString(R.string.Audioplayer_1578673297_2ca748ee5a_activity_title);
	}

	/**
	 * The local current index moves first, so the chosen row is marked even when no item or
	 * service is available. The item comes from the adapter, and playback starts only if both it
	 * and the service exist.
	 */
	private void playTrack(int trackIndex) {
		// adjust playlist index to new position
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// check track
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		// get item and play
		if (item != null && audioService != null) {
			// The service is handed the playlist and player type 0 before the play intent, so
			// the intent's track index refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// Playback is requested through startService with the track index, so it runs in the
			// service independently of this binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// A null title view makes updateControls reload the title from the service.
			trackTitleView = null;
			// If the service is not bound, the same play intent is used to bind, and
			// onServiceConnected redraws the controls, so updateControls is skipped here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * These player preferences hold REPEAT_MODE and PLAYLIST_MODE; list position and player state
	 * go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.ixlerel.dev13548.app105546.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and the stored
	 * preference; a null or empty message means no toast, as for menu choices. commit writes
	 * synchronously, so getRepeatMode sees the new value at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the order on the local playlist, shuffling it for SHUFFLE, then gives the service's
	 * playlist the same order; that one is shuffled again only when there is no local playlist or
	 * hasSameOrder reports a different order.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String msg) {
		if (playlist != null) {
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.playOrder = mode;
			// reshuffle the service playlist only if it differs from the local one
			if (mode == Playlist.PlayOrder.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The stored preference wins. Since readSavedRepeatMode defaults to OFF when nothing is
	 * stored, the playlist, service and OFF fallbacks are reached only if getPlayerPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same rule for the play order, with SEQUENTIAL as the stored default.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			}
			else if (audioService != null) {
				mode = audioService.getPlayOrder();
			}
			else {
				mode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a string that names no constant; setRepeatMode
	 * stores name(), so its values read back.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.PlayOrder readSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null
			? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row saved by savePlayerState, or to the top when none was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Records the first fully visible row; NO_POSITION, as on an empty list, is stored as 0. The
	 * playlist's state name and current index are stored in the same file.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is forced into the toolbar with its icon when enabled and removed otherwise; the
	 * refresh item stays only when needRefreshAction is set, and a spinner requested before the
	 * menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * On each menu show, checks the submenu entries of the current modes: any order other than
	 * SEQUENTIAL checks shuffle on, and an unlisted repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set active menu modes
		MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
		if (groupItem != null) {
			SubMenu subMenu = groupItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		groupItem = menu.findItem(R.id.repeat_mode);
		if (groupItem != null) {
			SubMenu subMenu = groupItem.getSubMenu();
			if (subMenu != null) {
				int idx;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						idx = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idx = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						idx = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(idx);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// option menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled records whether a case consumed the item; otherwise the base class decides.
		boolean handled = false;
		switch (item.getItemId()) {
			// A current index of -1 means no selected track, which shows a toast instead of
			// scrolling.
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// The scroll position is saved before the list is expanded again.
			case R.id.refresh:
				savePlayerState();
				expandPlaylist();

				getEventPrefix();
				getString(R.string.Audioplayer_1578673297_2ca748ee5a_activity_title);
				handled = true;
				break;

			// Repeat choices are consumed only when a playlist exists; otherwise they fall through
			// to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The text comes from the first source that yields one: the service's now-playing
			// text, ignoring the no_track placeholder, followed by the item's link; else the local
			// current item through buildShareText; else the app name. In the first case the link
			// sits outside the listening_to wrapper, so title T with link u gives the wrapped T, a
			// space, then u.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					// check track title
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasLink()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appThemeIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			// Shuffle choices leave handled false, so the returned value comes from the base
			// class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever the service and the local playlist exist and the service's playlist isSameAs
	 * the local one, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id. The track
	 * info entry needs a real item, and the ringtone entry needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// context menu selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position; -1 marks an item not added by this activity.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Only stores the item and shows the progress dialog; onPrepareDialog starts the
			// fetch.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Each sound target first needs the write-settings grant, which from Android 6.0 is a
			// separate settings screen, then the storage permission, then setRingtone.
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, position);
					}
					else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
					}
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_SOUND_PERMISES_REQUEST, position);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISES_REQUEST, position);
					}
				}
				break;
			case MENU_GROUP_SET_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_SOUND_PERMISSION_REQUEST, position);
					}
					else {
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, position);
					}
				}
				break;
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appThemeIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Queues a download that starts playback when finished: a PLAY intent with position,
			// player type, playlist id, manager prefix and title, plus a pending intent that makes
			// the manager load the saved json, is wrapped in a PendingIntent for the cache
			// service. Live and non-downloadable items are skipped.
			case MENU_GROUP_DOWNLOAD_QUEUE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// the audio service is started through a pending intent once the download is done
						int requestId = IdGenerator.next();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ixlerel.dev13548.app105546.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1578673297_2ca748ee5a_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1578673297_2ca748ee5a_PlaylistManager.createLoadIntent(this,
							"Audioplayer_1578673297_2ca748ee5a_playlist.json");
						playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						// An existing PendingIntent with the same request code and intent is
						// reused; FLAG_IMMUTABLE, as Android 12 asks of a target of 31 or more.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carrying the same uri and autoplay data starts it.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent intent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventPrefix();
							getString(R.string.Audioplayer_1578673297_2ca748ee5a_activity_title);
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download without autoplay, through the bound service or a DOWNLOAD intent.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the choice does nothing.
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_PLAY:
			case MENU_GROUP_DOWNLOAD_PLAY_CACHED: {
				playTrack(position);

				getEventPrefix();
				getString(R.string.Audioplayer_1578673297_2ca748ee5a_activity_title);
				break;
			}
			// Pause and stop apply only when the chosen row is the current track of the service's
			// playlist, and autoplay is switched off first.
			case MENU_GROUP_MEDIA_PAUSE: {
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case MENU_GROUP_MEDIA_STOP: {
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Rewinding the current track seeks the service to 0 and resets its cache progress;
			// any other row only has its cache progress reset, which needs the bound cache
			// service. Rows are redrawn when either happened.
			case MENU_GROUP_DOWNLOAD_SEEK: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						// refresh progress of list item
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service or a DELETE intent.
			case MENU_GROUP_DOWNLOAD_REMOVE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed.
		return true;
	}

	/**
	 * Records the pending request, then runs setRingtone at once when storage access is granted,
	 * or asks for it, through a rationale dialog when Android suggests one; the answer arrives in
	 * onRequestPermissionsResult. The direct path clears the pending fields itself.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		pendingRequestType = requestCode;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingRequestType is sent as the request code,
									// so the result callback maps back to the same sound type.
									ActivityCompat.requestPermissions(Audioplayer_1578673297_2ca748ee5a.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;
								default:
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingItemIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PERMISES_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PERMISSION_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by which; cancelling the dialog goes
	 * to onCancel.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(onClick)
			.setNegativeButton(onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Uses the row stored in pendingItemIndex. An empty grantResults counts as a denial, and the
	 * pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_PERMISES_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// for other requests
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package, and the pending
	 * fields stay set until onActivityResult decides; the negative button or a cancel clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestType = requestCode;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev13548.app105546"));
						startActivityForResult(intent, RESULT_WRITE_SETTINGS);
						break;
					}
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Before Android 6.0 the grant is implied; from 6.0 it holds only if the user allowed this app
	 * to modify system settings.
	 */
	private boolean canWriteSettings() {
		// Android 6.0 requires additional permissions for write settings
		boolean grantPermission = true; // for earlier versions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				grantPermission = false;
			}
		}
		return grantPermission;
	}

	/**
	 * Receives the live stream result, possibly off the UI thread; the task fields are cleared at
	 * once and the dialog work is posted to the handler.
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// StreamInfo.empty() stands for no metadata, and is also what arrives when the
					// uri matches lastBadHtml; both cases fall back to the plain title with an
					// empty stream section.
					if (info != null && info != StreamInfo.empty()) {
						// The title is the item title, a blank line, then the song title when
						// there is one, so Radio and Tune give Radio, two line separators, then
						// Tune. The stream section lists status, current and unique listeners,
						// peak, maximum and bitrate, one per line, with a non-zero status shown as
						// online.
						String lineSeparator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator +
								info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// A live stream supplies no tags, so artist, album and year are emptied to
					// hide their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true; // needed to trigger prepareDialog
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for null and for the uri last recorded as failing; with lastBadHtml null, any non-null
	 * uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Creates each managed dialog once; the track info content is filled on every showDialog by
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Both the button and a cancel clear showingTrackInfo, so the dialog is not shown
				// again after recreation.
				dialog = new AlertDialog.Builder(this)
					.setCancelable()
					.setView(trackInfoView)
					.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and removes the dialog,
				// so the next request creates a fresh one; with no task running nothing more
				// happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true); // request cancellation
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each section and hides it when its text is empty; for the
	 * progress dialog, starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Filling only while showingTrackInfo is set keeps stale texts out of the dialog.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView view;
			// show title
			view = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty title shows the track_has_no_title text rather than hiding the row.
			if (view != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					view.setText(trackInfoTitle);
				}
				else {
					view.setText(getString(R.string.track_has_no_title));
				}
			}

			// show artist if there
			View header = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			view = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// show album if there
			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			view = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// show year if there
			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			view = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// show shoutcast if there
			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// show description if there
			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			view = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoDescription);
					view.setVisibility(View.VISIBLE);

					// restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text is laid out and the
						// ScrollView knows its content height.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingTrackInfoItem; // save as local variable !
			// The callbacks use this final local copy because the field is cleared by
			// onTrackInfoLoaded, by the cancel listener and in onDestroy.
			if (audioItem != null) {
				// Live streams get stream metadata instead of file tags; a uri recorded in
				// lastBadHtml skips the fetch and goes straight to the empty result.
				if (audioItem.type.isLive()) {
					// live stream: fetch the stream metadata
					if (isNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.MediaCallback() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								onTrackInfoLoaded(audioItem, info);
							}

							@Override
							public void onError(String html, int code) {
								// Only these two error codes record the reported value; other
								// codes leave lastBadHtml unchanged.
								if (code == -3 || code == -1) {
									lastBadHtml = html;
								}
							}
						});
						metadataTask = task;
						task.execute(audioItem.uri);
						return;
					}
					onTrackInfoLoaded(audioItem, StreamInfo.empty());
					return;
				}

				pendingTrackInfoItem = audioItem;
				// Shared by asset and remote tag reads: it clears the task fields, then on the UI
				// thread removes the progress dialog and, if tags arrived, shows them.
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo tags) {
						metadataTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									if (tags == null) {
										return;
									}

									// An empty tag title falls back to the playlist title; the
									// stream section is emptied since files have none.
									trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : audioItem.title;
									trackInfoAlbum = tags.album;
									trackInfoArtist = tags.artist;
									trackInfoYear = tags.year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true; // needed to trigger prepareDialog
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				// Asset tracks are read through an AssetFileDescriptor, and every other non-live
				// track goes through RemoteMetadataTask by uri.
				if (audioItem.isAsset()) {
					AssetLoadTask task = new AssetLoadTask(listener);
					metadataTask = task;
					try {
						String uri = audioItem.uri;
						String assetDir = playlist.folder;
						// The asset path is folder, slash, uri, or only the uri when the folder is
						// null or empty; folder f and uri a.mp3 give f/a.mp3.
						String path = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + uri : uri;
						task.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the pending state is cleared and the
						// progress dialog removed so the wait ends.
						e.printStackTrace();

						metadataTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Every other track is read by uri in the background.
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				metadataTask = task;
				task.execute(audioItem.uri);
				return;
			}

			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// straight away.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Returning from the write-settings screen resumes the storage permission step when the grant
	 * is now present, else drops the pending request; the decision rests on canWriteSettings, not
	 * on resultCode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingRequestType, pendingItemIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
	 * present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order mounted external storage, a playlist, a valid row, a non-live track and, for
	 * the ringtone type only, telephony, toasting the first failure; otherwise SetRingtoneService
	 * gets the item, the folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLive()) {
						// Notification and alarm sounds don't need telephony; only a ringtone does.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; anything else throws.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * True only for MEDIA_MOUNTED, so read-only storage also counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the title plus a parenthesised list of the present album, artist and year in that
	 * order, then the link; without a title only the uri. Title T, album A and year Y without
	 * artist give T (A, Y), and only artist R gives T (R).
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean validAlbum = (album != null && album.length() > 0);
				boolean validArtist = (artist != null && artist.length() > 0);
				boolean validYear = (year != null && year.length() > 0);

				if (validAlbum || validArtist || validYear) {
					shareText = title + " (";
					if (validAlbum) {
						shareText += album;
						if (validArtist) {
							shareText += ", " + artist;
						}
						if (validYear) {
							shareText += ", " + year;
						}
					}
					else if (validArtist) {
						shareText += artist;
						if (validYear) {
							shareText += ", " + year;
						}
					}
					else if (validYear) {
						shareText += year;
					}

					shareText += ")";
				}
				else {
					shareText = title;
				}
				// always add the link if there
				if (audioItem.hasLink()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else {
				// only the link
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}

		// The text is wrapped in the listening_to string; with nothing to share it stays empty.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
	}

	/**
	 * Routes the control buttons; previous and next go to the service only when it holds this
	 * playlist, otherwise they just move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts from the local playlist's current index, or 0 without a playlist.
				intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getString(R.string.Audioplayer_1578673297_2ca748ee5a_activity_title);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle with a toast naming the new state.
			if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// cycle: off -> one track -> all tracks -> off
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the spinner, or remembers the request until
	 * onCreateOptionsMenu provides the item.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		// start once the menu item exists
		startProgressWhenReady = true;
	}

	/**
	 * Collapses the spinner and drops any remembered request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on each call, since onStop clears it. When the service holds this
	 * playlist the bar is enabled with duration and position and the one-second updater starts if
	 * playing; otherwise the bar is reset with zero times, the no_track title and no blink.
	 * Without a seek bar nothing changes.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// check if the title was reset
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is reloaded when the view was cleared, nothing was shown yet,
						// or the placeholder is showing.
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					// -1 from the service means no position yet and shows 0:00, as a duration of
					// -1 does below.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this
						// playlist; the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							// update position
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved json with maxAge as its maximum age in milliseconds;
	 * PLAYLIST_LOADED brings the list, PLAYLIST_NOT_LOADED leads to an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.action.LOAD",
			null, this, Audioplayer_1578673297_2ca748ee5a_PlaylistManager.class);

		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME",
			"Audioplayer_1578673297_2ca748ee5a_playlist.json");
		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The current playlist reaches the manager through its static slot before the SAVE request
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.action.SAVE",
			null, this, Audioplayer_1578673297_2ca748ee5a_PlaylistManager.class);

		intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME",
			"Audioplayer_1578673297_2ca748ee5a_playlist.json");

		Audioplayer_1578673297_2ca748ee5a_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows exactly one of play and pause; playback counts only when the service holds this
	 * playlist, so another playlist playing leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it active; any other order resets the
	 * drawable and tints it inactive.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One-track repeat switches to the repeat-one drawable; all tracks and off use the plain
	 * repeat drawable, tinted active and inactive respectively.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced for each message.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; if the layout lacks it, the call changes
	 * nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded before the view check, so the text is kept for saving even without a
	 * title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stops the timer and makes the time visible again, since a tick may have left it hidden;
	 * without a found time view nothing is done.
	 */
	private void stopTitleBlink() {
		if (titleBlinkTask != null && currentTimeView != null) {
			titleBlinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if (titleBlinkTask != null) {
			titleBlinkTask.start();
		}
	}

	/**
	 * True only with the bound cache service, a non-empty name, and an existing file at the path
	 * the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// hands the given playlist to the audio service, keeping its current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a playlist that is not the same as the new one, nothing changes. If
		// it holds an earlier copy, its track is found in the new list by the service's index when
		// that row still matches the current item, else by item, else by uri, and applied only
		// when valid. The playback state is then copied before handing over.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				if (!current.equals(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// align selection with new list if possible
					int selectedIndex = current.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.areSame(current.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedIndex = newPlaylist.indexOf(currentItem);
							if (selectedIndex == -1) {
								// if all else fails match the url
								selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							selectedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Redraws both indicators from the current modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// the following hooks currently do nothing but return a fixed value
	private static boolean refreshActionButtons() {
		return true;
	}

	private static boolean refreshProgress() {
		return false;
	}

	private static boolean refreshNowPlaying() {
		return true;
	}

	private static boolean refreshCacheStates() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the local one under the
	 * current shuffle and repeat modes, a failed load triggers an expansion, and an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service counts as following this playlist when it is bound and holds none or
				// a matching one; a bound service with no playlist yields true, so the new list is
				// handed over below.
				boolean isCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isCurrentPlaylist = false;
				}

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlayOrder currentMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1578673297_2ca748ee5a_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					// The stored modes override whatever the loaded list carries.
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playOrder = currentMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded list is saved again through the manager; the expanded branch below
					// skips this, as the expand request already asked for saving.
					savePlaylist();

					if (isCurrentPlaylist) {
						// update service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshActionButtons();
					updateControls();
					refreshProgress();

					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// start blinking
						startTitleBlink();
					}
					refreshCacheStates();
				}
				return;
			}
			if ("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// could not load saved version
				expandPlaylist();
				return;
			}
			if ("com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isCurrentPlaylist = false;
				}

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlayOrder currentMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1578673297_2ca748ee5a_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playOrder = currentMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (isCurrentPlaylist) {
						// update service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshCacheStates();
				}
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts with a STATUS extra are examined; PlaylistStatus.valueOf
			// throws for a string that names no constant.
			if (!"com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.ixlerel.dev13548.app105546.Audioplayer_1578673297_2ca748ee5a.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheStates();
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist, then updates the controls
	 * according to the action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// otherwise.
				String stateString = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the new title and the pause button at position 0 without
					// blinking; Stopped resets progress and blanks a real title; Playing redraws
					// the controls; Paused shows play and starts the blink.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// refresh title if needed
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshActionButtons();
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						// start blinking
						startTitleBlink();
						break;
					}
					default:
						break;
				}

				// refresh playlist
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Rows are redrawn after every state change so each one reflects the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Positions move the seek bar and time directly; without a seek bar, refreshProgress
			// is called.
			if ("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				refreshProgress();
				return;
			}
			if ("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				refreshNowPlaying();
				String title = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.NOW_PLAYING_TEXT");
				// A stopped player keeps the title blank, and an empty text shows the no_track
				// placeholder.
				if (title != null && title.length() != 0) {
					// a stopped player may still report text; keep the title cleared then
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// Only ERROR broadcasts that carry a message replace the title with it.
			if (!"com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED".equals(action)
				&& "com.ixlerel.dev13548.app105546.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// checks the cache state of every playlist item against the files and the player state
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be assigned before execute, since every step reads the playlist and services
		 * through it.
		 */
		Audioplayer_1578673297_2ca748ee5a activity;

		/**
		 * Redraws the list only when the run was not cancelled and changed some cache state.
		 */
		@Override
		protected final void onPostExecute(Boolean needsUpdate) {
			if (!isCancelled() && needsUpdate && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Runs off the UI thread and reconciles each item's cache entry: a pinned entry is
		 * unpinned when downloads are not allowed or its file is gone, and a downloaded unpinned
		 * entry is pinned if its file exists, else reset to NONE. With a service, queued entries
		 * download when auto download is on, stale PLAYING or STREAMING entries become STOPPED,
		 * and the current item takes the live state.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePrefs.downloadAllowed();
				boolean autoDownloadAllowed = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean currentIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, each item is compared with an empty
					// item instead.
					AudioItem activeItem = currentIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsActive = item.isSameAs(activeItem);
							// check current state
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;
								if (autoDownloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
									&& (!currentIsActive || !itemIsActive)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// update cache item to current state
							if (currentIsActive && itemIsActive) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// A service that is neither playing nor paused leaves the
									// active item's state unchanged and does not count as a
									// change.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								result = true;
							}
						}
					}
				}
				else {
					// Without the audio service only pinning is reconciled; a pinned entry whose
					// file still exists with downloads allowed is skipped and not counted.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
