/*
 * Runs a radio playlist screen that binds to AudioService for playback and to AudioCacheService
 * for cached files, and mirrors playback state in its buttons, title text and time text. On create
 * it either builds the playlist from parallel resource arrays or asks the playlist manager service
 * to load or expand a saved JSON playlist; the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which swaps in the playlist, reconciles it with the service and
 * refreshes the RecyclerView. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, so those two methods must stay paired. Per-item context menu groups
 * drive track info dialogs, ringtone setting through a settings-then-storage permission chain,
 * sharing, and download or cache commands.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Shoutcastradio_1578681422_e0ad79d6bd extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it; isAdsEnabled asks it whether ads
     * apply.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * Passed to AppUtils.getAppName when a share text falls back to the app name; nothing in this
     * class assigns it, so it stays -1.
     */
    int lastTrackIndex = -1;

    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and cleared in onStop, so it
     * is re-found after a restart.
     */
    private SeekBar seekBar;
    /**
     * Cleared by playTrack and onStop; updatePlayerState writes the service's now-playing text
     * only while this is null, so clearing it forces that text to be shown again.
     */
    private TextView titleView;
    /**
     * Found lazily by setCurrentTime; the blink timer toggles its visibility while playback is
     * paused.
     */
    private TextView timeCurrentView;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Reused by showToast so a new message replaces the text of the one on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * only clears serviceBound, so this can still point at the old service.
     */
    private AudioService audioService;
    /**
     * When this is null, the download, download-and-play and clear-cache menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Item whose details the progress dialog 3 is fetching; kept in the saved state as
     * "GettingTrackInfo" so a recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the track info dialog, read in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for dialog 2; they are saved and restored so the dialog
     * can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Loader for the track info now running; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoLoader pendingTask;
    /**
     * Written from the metadata fetch error callback and read by isNewTrack; when a live item's
     * uri equals this value, dialog 3 shows the item without starting a fetch.
     */
    volatile String lastBadHtml;

    /**
     * True only between onServiceConnected and onStop or a disconnect; checked in onStart and
     * playTrack to avoid binding twice.
     */
    private boolean serviceBound;
    /**
     * Set from bindService's return value at once, not in onServiceConnected, so onStop unbinds
     * even when the connection never completed.
     */
    private boolean cacheBound;
    /**
     * Chooses how the playlist is obtained: true goes through the playlist manager service, false
     * builds it here from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first refresh or service connection that has both a playlist and a service
     * plays track 0, then clears it.
     */
    private boolean needsInitialPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows; replaced wholesale by manager broadcasts and by the service's
     * own instance when both describe the same list.
     */
    private Playlist playlist;
    private PlaylistLoader playlistStore;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setStatusText; kept even when the title view is absent so it survives in
     * the saved state.
     */
    private String statusText;
    private int backgroundColor;
    /**
     * Initial color values that applyToolbarColors replaces.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Pending ringtone request: the menu group (1, 2 or 3) and the track index, kept across the
     * permission dialog and the system settings screen; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Gate the context menu entries; only shareEnabled and shareActionEnabled start true and this
     * class never changes them, so by default an item's menu offers track info and share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Refresh menu item, set only when onCreateOptionsMenu keeps it; the progress spinner is its
     * expanded action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it once the item is available.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
     */
    private boolean needsRefresh;

    private boolean titleBlinkVisible = false;
    /**
     * Each tick shows the time text when the flag is true and hides it otherwise, then flips the
     * flag, so the text blinks while paused; from false the sequence is hide, show, hide.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created with the main thread's looper, since the activity builds it there, so callbacks from
     * loaders can post dialog changes back to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or by cancelling, and
     * saved so a recreated activity shows it again.
     */
    boolean showingTrackInfo;
    /**
     * Self-rescheduling one-second update of the seek bar and time text; it posts itself again
     * only while the service is playing, so after a pause the loop ends until updatePlayerState
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the bar still gets -1, which
                    // ProgressBar clamps to its minimum, and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each successful bind: takes the service from the binder, refreshes the controls,
        // then reconciles playlists and consumes any pending auto-play.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerState();

            // Restarts the blink that onStop stopped when the service is paused on this same list.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlistInService = audioService.getPlaylist();

                    // A service with no list, or an empty one, receives this activity's list
                    // without starting playback.
                    if (playlistInService == null || playlistInService.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(playlistInService)) {
                        playlist = playlistInService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistInService);
                    }

                    // Auto-play plays only if the service is stopped or paused on another list;
                    // the index is cleared either way, so a later reconnect does not play it
                    // again.
                    if (autoPlayIndex >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        needsInitialPlay = false;
                    } else if (needsInitialPlay) {
                        playTrack(0);
                        needsInitialPlay = false;
                    }
                }
            }
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Gives the cache service its current file name first, then asks it to load this
        // activity's own cache file.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Shoutcastradio_1578681422_e0ad79d6bd_cache.dat");
        }

        // Also drops playlistStore along with the bound flag.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistStore = null;
        }
    };

    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play
     * request.
     */
    private int autoPlayIndex = -1;

    @Override
    protected final boolean isAdsEnabled() {
        return sharedHelper.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Shoutcastradio_1578681422_e0ad79d6bd_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1578681422_e0ad79d6bd_activity_title);

        // The music_controls stub is replaced by the radio_controls layout; with
        // setInflatedId(View.NO_ID) the inflated root keeps whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The fields are still null here, so each button is found once and its clicks go to
        // onClick.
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

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list gets its adapter later, in refreshList, once a playlist exists.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        Intent intent = getIntent();
        // Fields restored from the bundle; each key must match the one written in
        // onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restored so a refresh spinner requested before the rotation shows again once the
            // menu is created.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read only on a fresh start, so a configuration change does not trigger the same
        // auto-play twice.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsInitialPlay = false;

        // When the manager is already loading or expanding, its result will arrive by broadcast,
        // so no new request is made here.
        if (!Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_types,
                    R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_files);

            // The age limit goes to the manager as MAX_AGE_MILLISECS; DateUtils.DAY_IN_MILLIS is
            // 86,400,000 ms, and a PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
            if (playlistExpandable) {
                needsRefresh = true;
                // a track info dialog being restored loads the saved playlist regardless of its age
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The non-expandable path builds the list at once from four parallel arrays of
                // files, titles, descriptions and types, with assets under the given folder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Shoutcastradio_1578681422_e0ad79d6bd/radio_playlist_10";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_files,
                        R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_titles,
                        R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_descriptions,
                        R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playOrder = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which the download-and-play action
                // passes on as PLAYLIST_ID.
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the saved expandable flag is kept; only a fresh start recomputes it
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_types,
                        R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_files);
                needsRefresh = playlistExpandable;
            }

            // Shows the spinner for an expansion already running in the manager.
            if (Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLayoutHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyToolbarColors take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Resolves the accent and toolbar colors and tints the play, pause and stop buttons and the
     * title and time text; when the theme attribute is missing and -1 is passed, the accent keeps
     * its previous value.
     */
    private void applyToolbarColors(int accentColor) {
        // -1 takes the accent color from the toolbar theme
        if (accentColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // The toolbar color starts equal to the accent and is replaced by the theme's secondary
        // color when a toolbar theme exists.
        toolbarColor = this.accentColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.accentColor);
        }

        // Views are looked up by id here rather than taken from the fields, so tinting works even
        // before the fields are set.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int toolbarColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    private static String getEventPrefix() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true from here until onStop, so a second onStart before the
        // connection arrives does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.ixlerel.dev13548.app105546.audio.action.START", null,
                    this, AudioService.class);

            // Player type 3 is the same value this class writes to audioService.playerType
            // wherever it hands the service a playlist.
            serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach them; the null checks stop a second registration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's load, not-loaded, saved, expanded and error results for this
        // activity's playlist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLayoutHelper.reset();

            PlaylistStatus status = Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdLayoutHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also counts, so a bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts the blink again after the next bind.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // cacheBound came from bindService's return value, so this also releases a cache bind that
        // never connected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes them be found again after a restart, and makes updatePlayerState
        // rewrite the status text.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist with its settings but no tracks added here, then sends the
     * resource array ids so the manager builds the tracks itself, asks it to save afterwards, and
     * shows the spinner.
     */
    private void expandPlaylist() {
        // set up the playlist manager for expansion
        Intent expandIntent = new Intent(
                "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Shoutcastradio_1578681422_e0ad79d6bd/radio_playlist_10";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_files);
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_titles);
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_types);
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1578681422_e0ad79d6bd_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    void refreshList() {
        // Creates the adapter once and later only swaps its playlist, restores the saved scroll,
        // then consumes a pending auto-play or initial play if a service is connected.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1578681422_e0ad79d6bd);

            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each refresh scrolls back to the index saved by saveListState, so a reloaded list keeps
        // its place.
        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean playingSame = playlist.isSameAs(audioService.getPlaylist());

                    // Starts the requested track only if the service is stopped, or paused on a
                    // different list; a paused service on this same list keeps its position.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                        playTrack(autoPlayIndex);
                    }

                    // Both requests are cleared even when nothing was played, so each is used at
                    // most once.
                    needsInitialPlay = false;
                    autoPlayIndex = -1;
                } else if (needsInitialPlay) {
                    boolean playingSame = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                        playTrack(0);
                    }

                    needsInitialPlay = false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventPrefix = getEventPrefix();
        String title = getString(R.string.Shoutcastradio_1578681422_e0ad79d6bd_activity_title);
    }

    /**
     * Sets the current index, looks the item up through the adapter, hands the playlist to the
     * service and sends its play action with the index; without an adapter item or a connected
     * service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when nothing is sent, so saveListState records it as
            // currentTrack.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing the title view makes the following updatePlayerState show the new
                // now-playing text.
                titleView = null;

                // Reuses the play intent to bind when not yet bound, so onServiceConnected
                // refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerState();
                }
            }
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named preferences file for the repeat and shuffle modes, separate from getPreferences,
        // which holds the list scroll and track.
        return getSharedPreferences("com.ixlerel.dev13548.app105546.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, then commits it synchronously under
     * REPEAT_MODE; playlists built or loaded here still start with RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msgIfDefined) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msgIfDefined != null && msgIfDefined.length() > 0) {
            showToast(msgIfDefined);
        }
    }

    /**
     * Sets the order on the local list and on the service's list, which may be the same object,
     * and commits it under PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String msgIfDefined) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }

        Playlist current = null;

        if (audioService != null) {
            current = audioService.getPlaylist();
        }

        if (current != null) {
            current.playOrder = mode;
        }

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msgIfDefined != null && msgIfDefined.length() > 0) {
            showToast(msgIfDefined);
        }
    }

    /**
     * The saved mode wins (SEQUENTIAL by default), so the fallbacks inside the null check never
     * run.
     */
    private Playlist.PlayOrder getShuffleMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no PlayOrder
        // constant.
        Playlist.PlayOrder playlistMode = Playlist.PlayOrder.valueOf(getActivityPreferences().getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playOrder;
            } else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            } else {
                playlistMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void restoreListScroll() {
        // Reads the saved index from this activity's own preferences, defaulting to the top of the
        // list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's state
     * name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Repeats the null check and adds the share icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldUpdatePlaylistAdapter = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll first so the expanded list returns to the same place.
                saveListState();
                expandPlaylist();

                String eventPrefix = getEventPrefix();
                String title = getString(R.string.Shoutcastradio_1578681422_e0ad79d6bd_activity_title);
                shouldUpdatePlaylistAdapter = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                shouldUpdatePlaylistAdapter = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // Without a playlist or a current track, a toast says there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                shouldUpdatePlaylistAdapter = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    shouldUpdatePlaylistAdapter = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    shouldUpdatePlaylistAdapter = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    shouldUpdatePlaylistAdapter = true;
                }
                break;
            case R.id.share:
                // Builds share text from the service's now-playing text plus the item's uri when
                // it has a link; for example "Song A" with a linked item gives the listening_to
                // text for "Song A", a space, then the uri.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // Now-playing text equal to the no_track string is treated as no title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasLink()) {
                            if (text.length() > 0)
                                text = text + " ";

                            text = text + audioItem.uri;
                        }
                    }
                } else {
                    // With no track in the service, the local list's current item is described
                    // instead.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = describeItem(audioItem);
                        }
                    }
                }

                // Empty text falls back to the listening_to text with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                shouldUpdatePlaylistAdapter = true;
                break;
            default:
                break;
        }

        return shouldUpdatePlaylistAdapter || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the local list is the same as the one the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null)
            return playlist.isSameAs(audioService.getPlaylist());

        return false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the flag; notification and alarm entries
        // need only their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int position = item.getItemId();
        if (position != -1) {
            Intent shareIntent = null;

            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: the write-settings permission
                // first, then storage, then setRingtoneOfType.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            ensureWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            ensureWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            ensureWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // Empty item text falls back to the app-name text, like the
                                // toolbar share.
                                String text = describeItem(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item, then shows progress dialog 3, whose onPrepareDialog starts
                    // the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                // Builds a play intent for the track, wraps it in a PendingIntent, and gives it to
                // the cache service to fire once the download allows playback; live or
                // non-downloadable items are skipped.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // A new request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one with an equal intent.
                            int code = IdGenerator.next();
                            Playlist playlistCopy = playlist;

                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.ixlerel.dev13548.app105546.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 3);
                            if (playlistCopy != null) {
                                playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            // The manager prefix and a pending LOAD intent let the play intent
                            // refer back to this activity's saved playlist.
                            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TITLE", title);
                            }

                            Intent loadIntent = Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1578681422_e0ad79d6bd_playlist.json");

                            PendingIntent operation = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);

                            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_LOAD_INTENT", operation);
                            PendingIntent pi = PendingIntent.getService(this, code, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes by a DOWNLOAD intent carrying the URI, autoplay
                                // flag and pending play intent.
                                if (audioCacheService != null) {
                                    boolean autoPlay = true;

                                    audioCacheService.enqueueDownload(audioItem.uri, false, autoPlay, pi);
                                } else {
                                    Intent serviceIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT", pi);
                                    startService(serviceIntent);
                                }

                                String eventPrefix = getEventPrefix();
                                String title2 = getString(R.string.Shoutcastradio_1578681422_e0ad79d6bd_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Plain download, with autoplay false on the intent path.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14: // play
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(position);

                    String eventPrefix = getEventPrefix();
                    String title = getString(R.string.Shoutcastradio_1578681422_e0ad79d6bd_activity_title);
                    break;
                case 15:
                    playTrack(position);

                    eventPrefix = getEventPrefix();
                    title = getString(R.string.Shoutcastradio_1578681422_e0ad79d6bd_activity_title);
                    break;
                case 16: // pause
                    // Pauses only when the service holds this list and the chosen track is its
                    // current one.
                    if (audioService != null && playlist != null) {
                        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());

                        if (playingSame && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }

                    break;
                case 17: // stop
                    // Same guard as pause, sending the stop action.
                    if (audioService != null && playlist != null) {
                        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());

                        if (playingSame && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // seek to beginning
                    // Seeks the playing track to 0 and resets its cached progress; for any other
                    // track only the cached progress is reset, and the list redraws if either
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean changed = false;

                        if (playingSame && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19: // clear cache
                    // A bound cache service deletes the entry directly; otherwise a DELETE intent
                    // carries the URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Records the request, then either asks for the storage permission, with a rationale dialog
     * when the platform suggests one, or sets the sound at once if it is already granted.
     */
    private void ensureStoragePermission(final int type, final int position) {
        permissionRequestCode = type;
        permissionItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The type doubles as the permission request code, so onRequestPermissionsResult maps
            // 1, 2 and 3 back to the ringtone kind.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1578681422_e0ad79d6bd.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // menu groups 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (type) {
                case 1:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after a direct set; a pending request stays recorded until the permission
            // result arrives.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Positive and negative buttons share one listener that tells them apart by the button
     * argument; dismissing the dialog runs the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Records the request and asks whether to open the system write-settings screen for this
     * package; onActivityResult picks up request code 50.
     */
    private void ensureWriteSettings(final int type, final int position) {
        permissionRequestCode = type;
        permissionItemIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev13548.app105546"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime check, so writing settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Called from the loaders' callbacks: clears the pending load, then on the handler removes the
     * progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // StreamInfo.empty() is compared by identity and acts as the "no stream data"
                    // value.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A song title is added under the item title after a blank line; "Station"
                        // with song "Song" becomes "Station", two line separators, "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream details form five lines: online or offline by whether status is
                        // nonzero, current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    private boolean isNewTrack(String uri) {
        // False for a null uri, and false when the uri equals lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable()
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner cancels the running load and drops the dialog so the next
                // request builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider line and text are shown or hidden together, so an empty field
                // leaves no stray heading; the album, year, stream and description sections follow
                // the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream section appears only for live items whose fetch returned data, since
                // showTrackInfo sets it empty otherwise.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted rather than applied directly, so it runs after
                            // the new description text has been handled by the view.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live items fetch stream metadata; other items load through an asset or remote task,
            // and a missing item closes the spinner with a toast.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewTrack(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.MediaCallback onTrackInfo = new MetadataFetchTask.MediaCallback() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // For error codes -3 and -1 only, the returned html is stored in
                                // lastBadHtml.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(onTrackInfo);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // A live item whose uri matches lastBadHtml is shown from its own fields
                        // without a fetch.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback onTrackInfo = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The TrackInfo result is not read; the dialog shows the item's own
                            // title and description with empty stream data.
                            showTrackInfo(item, StreamInfo.empty());
                        }

                        public void onError(int code, int subcode, String description) {
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are joined with the playlist folder, so uri "a.mp3" opens
                    // "Shoutcastradio_1578681422_e0ad79d6bd/radio_playlist_10/a.mp3".
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(onTrackInfo);
                        pendingTask = task;

                        try {
                            String filepath = item.uri;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                filepath = folder + "/" + filepath;
                            }

                            AssetFileDescriptor rawFD =
                                    getAssets().openFd(filepath);

                            task.execute(rawFD);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Shoutcastradio_1578681422_e0ad79d6bd.this,
                                                R.string.error_unable_to_find_selected_resource,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(onTrackInfo);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Shoutcastradio_1578681422_e0ad79d6bd.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as lacking
        // it.
        return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, index and that the item is not live, then starts
     * SetRingtoneService with the item, folder and type; a phone ringtone also needs telephony,
     * and each failed check shows its own toast.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the ringtone, notification and alarm types have names; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are present, then adds the uri
        // for linked items; "T" with album "A" and year "Y" gives "T (A, Y)". An empty title falls
        // back to the uri, and the text is wrapped in listening_to unless empty.
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text = text + item.uri;
                }
            } else {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, play starts at index 0.
                    intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventPrefix = getEventPrefix();
                    String title = getString(R.string.Shoutcastradio_1578681422_e0ad79d6bd_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles the order stored in preferences and shows the matching toast.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the list's mode on: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is kept in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private void updatePlayerState() {
        // Does nothing unless the service holds this list; otherwise it sets the status and time,
        // starts the one-second updater when playing, and shows play or pause.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    // Only writes the status when titleView is null, which playTrack and onStop
                    // arrange.
                    setStatusText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist no older than the given age; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.action.LOAD",
                null, this,
                Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1578681422_e0ad79d6bd_playlist.json");
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager before the SAVE intent, so the service writes that
     * list.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.action.SAVE",
                null, this,
                Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1578681422_e0ad79d6bd_playlist.json");

        Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping its current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.sync();
                // When the service already holds the activity's current list object, the index
                // reconciliation is skipped; a service list that is not the same as the new one
                // ends the method without handing it over.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrack = currentPlaylist.getCurrentIndex();

                    // If the service list's current index no longer points at the item the service
                    // is playing, that item is looked up in the new list, first as an item and
                    // then by uri; no match leaves the new list's index unchanged.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOf(serviceItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes the service's playback state, so the rows show the right
                // status.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateControlButtons(boolean isPlaying) {
        // Play is hidden and pause shown only while the service is playing this list; the stop
        // button is not touched.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // The text is stored before the view lookup, so it is saved even when the title view
        // cannot be found.
        this.statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Set when a bind starts and cleared in onStop; together with serviceBound it decides whether
     * onStart binds and onStop unbinds.
     */
    private boolean bindRequested;

    /**
     * Background check that keeps the cache service's entries in line with files on disk and with
     * the service's playback state; activity must be set before execute, since every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1578681422_e0ad79d6bd activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            Boolean dataChanged = (Boolean) result;

            if (!isCancelled() && dataChanged) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean dataChanged = false;

            // Needs both a playlist and a cache service; with a playback service each track's
            // state is also matched to playback, without one only file checks run.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePrefs.downloadAllowed();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisChannel = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in for the
                    // current item so no track matches.
                    AudioItem currentAudioItem = isPlayingThisChannel ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int trackId = 0; trackId < size && !isCancelled(); trackId++) {
                        AudioItem audioItem = activity.playlist.getItem(trackId);
                        if (audioItem == null) continue;

                        String audioUri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                        if (activity.audioCacheService.isAvailable(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            // A pinned entry loses its pin when caching is not allowed or its file
                            // is gone.
                            if (cacheItem.pinned) {
                                boolean isAvailableInCache = false;

                                if (keepCached) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);

                                            if (file.exists()) {
                                                isAvailableInCache = true;
                                            }
                                        }
                                    }
                                }

                                if (!isAvailableInCache) {
                                    activity.audioCacheService.setPinned(audioUri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isAvailableInCache = false;

                                if (keepCached) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);

                                            if (file.exists()) {
                                                isAvailableInCache = true;
                                            }
                                        }
                                    }
                                }

                                if (isAvailableInCache) {
                                    activity.audioCacheService.setPinned(audioUri, true);
                                } else {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on and
                            // the item is downloadable and not live.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThisChannel || !isCurrent) {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlayingThisChannel && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                }

                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin and file checks run.
                    int size = activity.playlist.size();
                    for (int trackId = 0; trackId < size && !isCancelled(); trackId++) {
                        AudioItem audioItem = activity.playlist.getItem(trackId);
                        if (audioItem == null) continue;

                        String audioUri = audioItem.uri;
                        if (activity.audioCacheService.isAvailable(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.pinned) {
                                boolean isAvailableInCache = false;

                                if (keepCached) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);

                                            if (file.exists()) {
                                                isAvailableInCache = true;
                                            }
                                        }
                                    }
                                }

                                if (!isAvailableInCache) {
                                    activity.audioCacheService.setPinned(audioUri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isAvailableInCache = false;

                                if (keepCached) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                isAvailableInCache = true;
                                            }
                                        }
                                    }
                                }

                                if (isAvailableInCache) {
                                    activity.audioCacheService.setPinned(audioUri, true);
                                } else {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataChanged;
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Playing:
                        // Playing refreshes the controls and stops the blink with the time left
                        // visible.
                        updatePlayerState();
                        updateControlButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updateControlButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops the blink, and
                        // blanks the status unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updateControlButtons(false);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                        }

                        break;
                    case Preparing:
                        // Preparing shows the now-playing text and the pause button and zeroes the
                        // time.
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so each item shows its new status.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the broadcast seek position whether or not a seek bar
                // exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, any status other than no_track is
                // blanked.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setStatusText(title);
            } else if (!"com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev13548.app105546.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives nothing here; this class never registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies manager results: a loaded or expanded list replaces the local one, a not-loaded
         * reply starts an expansion, and an expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old local one; a service with no list counts as the same.
                boolean playingSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded list always starts with repeat off and the saved shuffle order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playlistMode = getShuffleMode();

                Playlist newPlaylist = Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;

                    // Reconcile with the service, redraw, then save the loaded list back through
                    // the manager.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerState();

                    // Restarts the blink when the service is paused on the newly loaded list.
                    if (audioService != null && (isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt through an expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as a load, without the save, since the expand request set
                // SAVE_AFTER_EXPANDING; the spinner is hidden whether or not a list arrived.
                boolean playingSame = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playlistMode = getShuffleMode();

                Playlist newPlaylist = Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if (!"com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev13548.app105546.Shoutcastradio_1578681422_e0ad79d6bd.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it
         * reads the action and changes no screen state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
