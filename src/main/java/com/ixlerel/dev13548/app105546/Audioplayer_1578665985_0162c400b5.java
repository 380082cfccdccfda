/*
 * Shows one audio playlist under a transport bar and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps each track's download state. The list is
 * built from resource arrays or, when those arrays need expanding, loaded, expanded and saved by
 * the playlist manager service, which answers by local broadcast. onStart binds both services and
 * registers three receivers, and onStop undoes this, so updates reach the screen only in between.
 * Player broadcasts change the title, seek bar and buttons only while the service plays this list.
 * Row menus set sounds through permission steps, share, download, and open a fetched track-info
 * dialog.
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
 * The activity is its own click listener for the transport buttons and the adapter's row-click and
 * context-menu listener, which is why refreshAdapter passes this three times to PlaylistAdapter.
 */
public class Audioplayer_1578665985_0162c400b5 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; isAdsEnabled asks it whether ads
     * are on.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour of the transport bar, set by applyColors only when it receives a value
     * other than -1.
     */
    private int themeColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide when a title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected and cleared only in onDestroy, so it is null before the first
     * connection and most controls do nothing until then.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the bindService return value in onStart and again on connection; onStop unbinds the
     * cache connection only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciliation task for cache states; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Root of the track-info dialog layout, made in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, a scroll offset and texts; all are written to the saved
     * state and read back in onCreate so a recreated dialog shows the same text at the same scroll
     * position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; a non-null value in saved state makes onCreate
     * treat the progress dialog as being restored and forces a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch currently running for the track-info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the live stream whose last metadata fetch failed with code -1 or -3; volatile because
     * the fetch callback writes it, and hasNewHtml compares against it so that stream is not
     * fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a list that the manager must expand; it selects the
     * loading, saving and refresh paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the playlist and the service are present;
     * onServiceConnected and refreshAdapter clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been built or the refresh item was
     * removed; showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; both ways of dismissing it reset it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows and plays; manager broadcasts replace it, and onServiceConnected
     * may swap it for the service's own instance when both are the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /**
     * Views cached on first lookup; onStop nulls seekBar and trackTitleView so the next refresh
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the label id used for the app name in share text.
     */
    int appLabelId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs, the write-settings screen and the runtime permission result; -1 in both
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Replaced in onStart from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Control colours until applyToolbarColors derives them from the toolbar theme or an explicit
     * colour.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is raised before bindService so a second onStart, or playTrack, does not bind
     * again before onServiceConnected sets serviceBound; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked when building and handling the row context menu and the share
     * option.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility the next blink tick applies to the current-time view; flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; fetch callbacks post dialog changes through it
     * so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 if no display was found.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or refreshAdapter, whichever first sees both playlist and service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service; its callback adopts or hands over the playlist and then
     * performs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference whose get may give null, which is why later steps
            // test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the seek bar, times, title and buttons from the service's current state as
            // soon as it is known.
            refreshPlayerUi();
            // Resumes the blinking time if the service is already paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // When the service already holds a non-empty list that isSameAs ours, this screen
            // takes the service's instance so both share its current index and state; when the
            // service has no tracks, ours is handed to it; an unrelated non-empty list is left in
            // the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // keep the playlist instance the service is already using
                        playlist = serviceList;
                        // 0 is the streaming player type, as the START intent in onStart marks it;
                        // auto play in the service is turned off so only this screen starts
                        // tracks.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: launched with AutoPlayTrack 2 while the service is playing another
                // list, neither condition holds, so nothing plays, yet autoPlayTrack is reset to
                // -1 so the request never fires later.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Without an explicit track, a pending auto play starts from the first track
                    // regardless of the service's state.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs after the playlist question is settled because the mode getters fall back to
            // the playlist or the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service that holds per-track download state.
     */
    private ServiceConnection cacheConnectionListener = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes out of the binder the same way as for the player.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Sets the shared cache file before asking the service to load this screen's own data
            // file.
            String cacheFile = "audio_cache.dat";
            audioCacheService.setCurrentFile(cacheFile);
            String dataFile = "Audioplayer_1578665985_0162c400b5_cache.dat";
            audioCacheService.requestLoad(dataFile);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Loss of the cache service also drops the playlist loader reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Timer callback that toggles the current-time view between visible and invisible on each
     * tick, giving the paused blink; startBlink and stopBlink drive it.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes consecutive ticks alternate, starting from
                // invisible because blinkVisible begins false.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: each run writes the position to the seek bar
     * and time view and re-posts itself only if still playing, so the loop stops by itself on
     * pause, stop, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the time then reads 0:00.
                    if (pos != -1) {
                        // The bar and the time label are set together so they show the same
                        // position.
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ads are on when the shared helper's check passes for this screen with the "none" argument.
     */
    @Override
    protected final boolean isAdsEnabled() {
        return adHelper.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1578665985_0162c400b5_activity_title);
    }

    /**
     * The base activity calls this to install the layout holding the controls stub, the list and
     * the ad region.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: controls are inflated before buttons are looked up, the RecyclerView and its
     * layout manager exist before any playlist reaches refreshAdapter, and saved state is read
     * before choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1578665985_0162c400b5_activity_title);

        // controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the transport layout; NO_ID as inflated id lets the inflated
        // root keep the id from its own layout, and a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null tests let a view found earlier be kept; updatePlayPauseButtons uses the same
        // lazy lookup.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to the adapter contents do not change its
        // own size, so it skips re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelId(this);
        }

        // restore the track info dialog state
        boolean restartTrackInfoDialog = false;
        // Keys here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was being fetched when the activity was destroyed means the
            // progress dialog is being restored.
            restartTrackInfoDialog = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start so recreation after rotation does not
        // trigger auto play again.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent means no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made here.
        if (!Audioplayer_1578665985_0162c400b5_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable or not is judged from the track-type and track-file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578665985_0162c400b5_track_types, R.array.Audioplayer_1578665985_0162c400b5_track_files);
            if (playlistExpandable) {
                // An expandable list always offers the refresh action.
                needRefreshAction = true;
                long maxAgeMillis;
                // A maximum age of 0 forces a fresh load while the track info dialog is shown or
                // being restored; otherwise a saved playlist up to a day old is accepted.
                if (showingTrackInfo || restartTrackInfoDialog) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // leads to expandPlaylist.
                loadPlaylistFile(maxAgeMillis);
            } else {
                // create playlist with static tracks
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Static tracks: the folder prefixes asset paths, the four arrays give files,
                // titles, descriptions and types, and the saved modes are applied before building.
                builder.folder = "Audioplayer_1578665985_0162c400b5/playlist_4";
                Playlist.PlaylistBuilder resBuilder = builder.addTracks(this, R.array.Audioplayer_1578665985_0162c400b5_track_files, R.array.Audioplayer_1578665985_0162c400b5_track_titles, R.array.Audioplayer_1578665985_0162c400b5_track_descriptions, R.array.Audioplayer_1578665985_0162c400b5_track_types);
                resBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resBuilder.playOrder = getPlaylistMode();
                resBuilder.repeatMode = getRepeatMode();
                resBuilder.id = getClass().getName(); // used by downloader for auto play
                // The built list carries the class name as id, the same id expandPlaylist gives,
                // so lists from both paths share one id.
                playlist = resBuilder.build();
                // With the service usually not yet bound here, refreshAdapter only creates the
                // adapter and restores the scroll position.
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; on
            // recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578665985_0162c400b5_track_types, R.array.Audioplayer_1578665985_0162c400b5_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Keeps the refresh spinner visible while an expansion started earlier is running.
            if (Audioplayer_1578665985_0162c400b5_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the region below the list.
        LinearLayout contentAdRegion = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLayoutHelper.loadAd(this, contentAdRegion);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    // -1 takes the control colors from the toolbar theme
    private void applyToolbarColors(int toolbarColor) {
        // With -1 the primary colour comes from the toolbar theme; if that theme attribute is
        // unresolved (id 0) the previous primary colour, first 0xdfffffff, stays.
        if (toolbarColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, resId));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // Secondary defaults to primary and is replaced by the theme's secondary colour when the
        // theme resolves.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, resId), primaryColor);
        }
        // Playback buttons, title and times use the primary colour; the shuffle and repeat
        // indicators use the secondary one here, and updateShuffleIcon and updateRepeatIcon later
        // recolour them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * -1 for themeColor leaves the transport bar background alone; the toolbar colour is always
     * passed on, where -1 again means "from the theme".
     */
    @Override
    protected final void applyColors(int themeColor, int toolbarColor) {
        if (themeColor != -1) {
            this.themeColor = themeColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(this.themeColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Order: player type, service binding, receiver registration, then a UI refresh from whatever
     * service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on each start so a changed preference takes effect when returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor already binding prevents a duplicate bind on
        // repeated starts.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START action with player type 0, the streaming player.
            Intent intent = new Intent("com.ixlerel.dev13548.app105546.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0); // streaming
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            // bindService returns true when binding is under way, so cacheBound already guards the
            // unbind in onStop before the connection callback runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnectionListener, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start registers each exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.ERROR");
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
            // process arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Manager results arrive here: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a restart audioService still holds the earlier reference, since onStop does not
        // clear it, so the UI is redrawn from it before the new connection arrives.
        refreshPlayerUi();
    }

    /**
     * Runs only when returning from a stopped state, before onStart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expanded playlist is taken from the manager at once, and a
        // saved one is reloaded if it is at most a day old.
        if (playlistExpandable) {
            // Ad layout state is reset before the playlist is refreshed.
            AdLayoutHelper.reset();
            // EXPANDED leads to a new expansion request, SAVED to a reload of a file up to a day
            // old; other statuses do nothing here.
            PlaylistStatus status = Audioplayer_1578665985_0162c400b5_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
     * Saving on every pause stores the list scroll position, the playlist state and current index;
     * restoreListPosition reads the position back when the adapter is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Any retained-instance mark ends here.
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdLayoutHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, stops the blink, unregisters all
     * receivers and forgets views that must be looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1578665985_0162c400b5_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the background pass, and a cancelled AsyncTask does not run
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // unbindService is also needed while still binding, since bindService has already
            // registered the connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Blinking stops before the service goes away so the time is left visible.
        stopBlink();
        if (cacheBound) {
            unbindService(cacheConnectionListener);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar also ends the progress loop, which stops when it finds no seek bar.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears any pending spinner request.
        hideRefreshItem();
    }

    /**
     * Cancels any running fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Dropping trackInfoItem means a later save will not restore the progress dialog.
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The fetch item is written only while a fetch runs, and the scroll offset only while the
     * dialog shows and its view exists; onCreate reads all keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view, so the value saved is the one on screen now.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the transport bar; every action is ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // only process for this activity
            if (!isPlayingThisPlaylist()) {
                // Broadcasts about other playlists leave this screen untouched.
                return;
            }
            if ("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant, since
                // Enum.valueOf throws otherwise.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button and a zeroed time so the bar reacts before
                    // audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    // Stopped zeroes the bar and shows play; the title is blanked unless it
                    // already shows the no_track text.
                    case Stopped: {
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only while a seek bar is cached.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Otherwise, when the service is stopped
                // and the title shows anything but no_track, the title is blanked: stopped with
                // "Song A" shown and "Song B" arriving gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev13548.app105546.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with this playlist; the result
     * is a Boolean telling whether rows need redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audioplayer_1578665985_0162c400b5 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean updateUi = false;
            // Does nothing unless both the playlist and the cache service are present.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass: whether downloads are kept, and whether queued downloads may
                // resume.
                final boolean preserveDownloads = CachePrefs.downloadAllowed();
                final boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service bound, each track's cache state is also matched against
                    // what the service plays.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in so no track here
                    // counts as the one playing.
                    AudioItem audioPlaying = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each track so a cancel stops the pass between
                    // items.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isAudioPlaying = item.isSameAs(audioPlaying);
                        // Tracks without a cache record are skipped.
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // unpin downloads that are no longer kept or whose file is gone
                            if (cacheItem.pinned) {
                                // A pinned download keeps its pin only while downloads are kept
                                // and its cached file name is non-empty and the file exists;
                                // otherwise it is unpinned.
                                boolean allowPinned = preserveDownloads;
                                if (allowPinned && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    allowPinned = true;
                                } else {
                                    allowPinned = false;
                                }
                                if (!allowPinned) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unpinned file is pinned under the same rule,
                                // else its state falls back to NONE; with downloads not kept,
                                // every such file goes to NONE.
                                boolean allowPinned = preserveDownloads;
                                if (allowPinned && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    allowPinned = true;
                                } else {
                                    allowPinned = false;
                                }
                                if (allowPinned) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                            // Reads the state as it was fetched, before the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart only when auto download is on and the track
                            // is downloadable and not live.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // playing becomes STOPPED.
                                if (!isPlayingPlaylist || !isAudioPlaying) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                        }
                        // mirror the state of the track the service is playing
                        if (isPlayingPlaylist && isAudioPlaying) {
                            // The playing track's state is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped service
                            // changes nothing here.
                            if (activity.audioService.isPlaying()) {
                                // isStreaming chooses between STREAMING and PLAYING.
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updateUi = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and download rules run.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // unpin downloads that are no longer kept or whose file is gone
                            if (cacheItem.pinned) {
                                boolean allowPinned = preserveDownloads;
                                if (allowPinned && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    allowPinned = true;
                                } else {
                                    allowPinned = false;
                                }
                                if (!allowPinned) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean allowPinned = preserveDownloads;
                                if (allowPinned && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    allowPinned = true;
                                } else {
                                    allowPinned = false;
                                }
                                if (allowPinned) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean for onPostExecute.
            return updateUi;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only if the pass changed something and was not cancelled.
            Boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Tells the ringtone success action from the error action; no screen change follows either.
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
     * Applies playlist manager results: a loaded or expanded list replaces the current one, a
     * missing list starts an expansion, and errors may hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, since afterwards isSameAs would compare
                // against the new list; a service with no list counts as playing this one.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // carry the current modes over to the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playlistMode = getPlaylistMode();

                // The manager hands the list over through a static slot rather than in the
                // broadcast.
                Playlist newPlaylist = Audioplayer_1578665985_0162c400b5_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    // Order: the service gets the new list with its index kept, the adapter shows
                    // it, icons follow the modes, and savePlaylist writes the loaded list back.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    // When this list was playing, the service is given the new list again after
                    // the sync.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist absent or expired, request expansion
                expandPlaylist();
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving, since the expand request already
                // asks the manager to save after expanding, and ending with the spinner hidden.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // carry the current modes over to the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playlistMode = getPlaylistMode();

                // The static slot now holds the expanded list.
                Playlist newPlaylist = Audioplayer_1578665985_0162c400b5_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING hides the
                // spinner.
                String statusMessage = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        // Saving and loading errors return early, leaving the spinner as it is.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the new playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service whenever one is bound. If the service holds a list
        // equal to this screen's, only its state is copied; if it holds one that is not isSameAs
        // the new list, the method returns and the service keeps it; otherwise the current index
        // moves to the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.sync();
                if (!playing.equals(playlist)) {
                    if (!playing.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first with
                    // indexOf and then by URI: a service on item X at index 3, with X at index 5
                    // in the new list, yields 5.
                    int playingIndex = playing.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(playing.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index untouched.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copies the service's playback state so the list rows show it.
                newPlaylist.state = audioService.getState();
            }
            // The service receives the new list even when only the state was copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Refreshes both indicators from the effective modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Asks the manager to expand the list from the resource arrays. A fresh playlist carrying
     * folder, modes and id is placed in the manager's static slot first, then the intent passes
     * the array ids, the JSON file name and a save-after-expanding flag; the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1578665985_0162c400b5_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1578665985_0162c400b5/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1578665985_0162c400b5_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1578665985_0162c400b5_track_files);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1578665985_0162c400b5_track_titles);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578665985_0162c400b5_track_descriptions);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1578665985_0162c400b5_track_types);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Audioplayer_1578665985_0162c400b5_playlist.json");
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or records the request if the menu does not exist yet.
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then, with both playlist and service present, runs any one-shot auto play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1578665985_0162c400b5));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean playingThisPlaylist;
            // autoPlayTrack is consumed even when the play condition fails; pendingAutoPlay is
            // cleared only after one of the two branches ran.
            if (autoPlayTrack >= 0) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto play only starts when the service is stopped, or is paused on
                // another playlist; a session already on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audioplayer_1578665985_0162c400b5_activity_title);
    }

    /**
     * Sets the current index first, then looks the item up through the adapter, so the adapter
     * must hold this playlist; without an adapter or a service nothing starts.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Without an adapter the item cannot be found and nothing plays, although the index was
        // already set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            // The play request goes to the service with startService so it keeps running after
            // unbinding; the track index travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces refreshPlayerUi to take the title from the service.
            trackTitleView = null;
            // If not bound, the same intent is used to bind; the UI then updates in
            // onServiceConnected instead of here.
            if (!serviceBound) {
                // bind and create service
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Private preferences file holding the repeat and play-order modes; the list position lives in
     * the activity's own preferences instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ixlerel.dev13548.app105546.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and stores it
     * synchronously with commit so a later getSavedRepeatMode reads it; a non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reshuffles this playlist, and also the service's list unless it already has the same
     * order as ours, which avoids a second shuffle when both are one list; SEQUENTIAL only changes
     * the order flag.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String toastMessage) {
        if (playlist != null) {
            playlist.playOrder = mode;
            // The reshuffle happens each time SHUFFLE is chosen, even when it was already on.
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                if (playlist == null || !playing.hasSameOrder(playlist)) {
                    playing.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored mode wins. Because getSavedRepeatMode returns OFF when nothing is stored, the
     * fallbacks to the playlist, the service and OFF apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: the stored order, defaulting to SEQUENTIAL, wins, and the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playMode = getSavedPlaylistMode();
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playOrder;
            } else if (audioService != null) {
                playMode = audioService.getPlayOrder();
            } else {
                playMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        // The stored string must be the name of a RepeatMode constant, since valueOf throws
        // otherwise.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlayOrder getSavedPlaylistMode() {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first visible row, row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current index are stored beside the scroll position when
                    // a playlist exists.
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
     * Share is shown as an always-visible action with its icon, or removed; the refresh item is
     * kept only when needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the item is known.
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu from the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio items matching the effective modes each time the menu opens. Any order
     * other than SEQUENTIAL checks shuffle on; repeat modes other than one-track and all-tracks
     * check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleModeMenu = shuffleMode != null ? shuffleMode.getSubMenu() : null;
        if (shuffleModeMenu != null) {
            itemId = getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem selected = shuffleModeMenu.findItem(itemId);
            if (selected != null) {
                selected.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeMenu = repeatMode != null ? repeatMode.getSubMenu() : null;
        if (repeatModeMenu != null) {
            itemId = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                default: break;
            }
            MenuItem selected = repeatModeMenu.findItem(itemId);
            if (selected != null) {
                selected.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave optionHandled false, so they also reach the base class; repeat items do
     * the same when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionHandled = false;      // default to the 'not handled' state
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or says there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                optionHandled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before asking for a fresh expansion.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audioplayer_1578665985_0162c400b5_activity_title);
                optionHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    optionHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    optionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    optionHandled = true;
                }
                break;
            case R.id.share:
                // With the service holding a track, the text is the listening-to string around its
                // now-playing title, plus the item's URI when it has a link; otherwise it comes
                // from this playlist's current item.
                String selectedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        selectedText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URI is added only for items with a link, after a space when a title is
                    // already there.
                    if (currentItem != null && currentItem.hasLink()) {
                        if (selectedText.length() > 0) {
                            selectedText += " ";
                        }
                        selectedText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText already wraps its text in the listening-to string.
                    selectedText = buildShareText(playlist.getCurrentItem());
                }
                // Both paths may leave the text empty, in which case the app name fills in.
                if (selectedText.length() == 0) {
                    selectedText = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, selectedText);
                startActivity(intent);
                optionHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes to the service as a start request.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                optionHandled = true;
                break;
            default:
                break;
        }
        if (!optionHandled) {
            optionHandled = super.onOptionsItemSelected(item);
        }
        return optionHandled;
    }

    /**
     * True only when both exist and this playlist isSameAs the one the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Menu entries encode the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the track index in the item id; onContextItemSelected decodes them.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only with an item; otherwise the generic header shows.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony, as hasTelephony reports.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 and unknown groups go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int subtype = item.getGroupId();
        if (subtype == 6) {
            // track info
            if (playlist != null) {
                // Setting trackInfoItem before showDialog(3) matters: onPrepareDialog reads it to
                // start the fetch.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (subtype) {
            // Groups 1 to 3 walk the same chain: the write-settings permission first when missing,
            // then storage permission, then setSound with the matching ringtone type.
            case 1: {
                // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;
            case 4: {
                // Share
                if (contextShareEnabled) {
                    // A missing playlist or item is reported by toast; otherwise the share text,
                    // or the app-name fallback, is sent as plain text.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String selectedText = buildShareText(track);
                            if (selectedText.length() == 0) {
                                selectedText = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, selectedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Groups 11 to 19 are added by PlaylistAdapter's row menu, after this screen's entries.
            case 11: {
                // download, then play
                if (playlist != null) {
                    // Only downloadable, non-live tracks. A PLAY intent for the service is wrapped
                    // in a PendingIntent for the download to fire when done; it carries the index,
                    // streaming type, playlist id, manager prefix, title and a nested
                    // PendingIntent that reloads the saved playlist JSON.
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Fresh request codes keep each PendingIntent distinct, since the system
                        // reuses an existing PendingIntent with the same request code and an equal
                        // intent.
                        int autoDownloadRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String autoPlayStreamTitle = track.title;
                        Intent autoPlayIntent = new Intent("com.ixlerel.dev13548.app105546.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0); // streaming
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1578665985_0162c400b5_PlaylistManager.getActionPrefix());
                        if (autoPlayStreamTitle != null && !autoPlayStreamTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TITLE", autoPlayStreamTitle);
                        }
                        Intent loadPlaylistIntent = Audioplayer_1578665985_0162c400b5_PlaylistManager.createLoadIntent(this, "Audioplayer_1578665985_0162c400b5_playlist.json");
                        // The nested PendingIntent takes its own fresh request code for the same
                        // reason.
                        autoPlayIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoDownloadRequestCode, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // DOWNLOAD action is sent to it with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audioplayer_1578665985_0162c400b5_activity_title);
                        } else {
                            // A null PendingIntent is reported instead of queuing a download.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: {
                // download only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Download without play: direct when bound, else a DOWNLOAD action with
                    // AUTOPLAY false.
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs the bound cache service; there is no intent route here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;
            case 14: {
                // Groups 14 and 15 both play the row.
                playTrack(position);
                getEventName();
                getString(R.string.Audioplayer_1578665985_0162c400b5_activity_title);
            }
            break;
            case 15: {
                playTrack(position);
                getEventName();
                getString(R.string.Audioplayer_1578665985_0162c400b5_activity_title);
            }
            break;
            case 16: {
                // Pause acts only on the row that is current in the list the service is playing.
                if ((audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position)))) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case 17: {
                // Stop has the same guard as pause.
                if ((audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position)))) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case 18: {
                // rewind to the start
                if (audioService != null && playlist != null) {
                    // If the row is the service's current track, playback jumps to 0 and its saved
                    // progress is reset; any other row only has its saved progress reset. Rows are
                    // redrawn when something changed.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletes the cached file directly when bound, else through the DELETE
                        // action.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then either asks for storage permission, with a rationale
     * dialog first when the platform advises one, and continues in onRequestPermissionsResult, or,
     * when already granted, sets the sound at once and clears the pending values.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the recorded type as request code, equal to
                                        // requestCode above.
                                        ActivityCompat.requestPermissions(Audioplayer_1578665985_0162c400b5.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the pending request.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system permission dialog opens directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; other codes set nothing.
            switch (requestCode) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path so a later result cannot reuse them.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Continues the chain after the storage request: a grant sets the sound for the recorded
     * index. The pending values are cleared afterwards on grant and denial alike, and for codes
     * not handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Explains the need for write-settings access, then opens the system screen for this package
     * with request code 50; onActivityResult resumes the chain.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev13548.app105546"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API level M there is no per-app check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the task and item first, so saved state no longer restores the progress dialog, then
     * posts the rest to the main thread because callers may run elsewhere.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog so dialog 3 is rebuilt for the next fetch.
                    removeDialog(3);
                    // Without stream info, the title is the item title and the stream-status
                    // section stays empty. With a song title, the title becomes item title, two
                    // line separators, then the song: "News" and "Song" give "News", a blank line,
                    // "Song".
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the lines of the title and of the
                        // status text.
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when status is non-zero, else offline, then current
                        // and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked here, so those sections stay hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // reset scroll for new track

                    // Marks the dialog shown before showing it so state saving records it.
                    showingTrackInfo = true;
                    showDialog(2); // track info

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last failed one.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows track information and is closed by its button or by cancelling, both of which
     * clear showingTrackInfo; dialog 3 is the indeterminate progress dialog shown during a fetch.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // A new view is inflated each time the dialog is created, replacing the previous
                // reference.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable();
                dialog = builder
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
            }
            break;

            case 3: {
                // The progress dialog has no bound, so it spins until the fetch ends or is
                // cancelled.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item;
                        // removeDialog discards the dialog so the next showDialog(3) builds a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the fields each time it is shown; dialog 3 starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section, artist, album, year, stream status and description, appears with
                // its heading and divider only for non-empty text and is otherwise GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until the new text is laid out, so the
                            // saved offset is not lost to a view that is not yet measured.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Live tracks are resolved by URI, asset tracks from the asset file and all others by
            // HTML lookup; every path ends in onTrackInfoLoaded or shows the dialog directly.
            case 3: {
                // Live tracks are fetched as stream metadata unless the URI failed last time;
                // other tracks load through the asset or remote task.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // The last failed URI is not fetched again; the dialog then shows the item
                        // fields without stream status.
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            // Successful stream info is routed to onTrackInfoLoaded with this
                            // item.
                            MetadataFetchTask.MediaCallback callback = new MetadataFetchTask.MediaCallback() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    onTrackInfoLoaded(item, result);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -1 and -3 mark the URI as failed; other codes are
                                    // not recorded.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            MetadataFetchTask resolveTask = new MetadataFetchTask(callback);
                            trackInfoTask = resolveTask;
                            resolveTask.execute(new String[]{item.uri});
                        } else {
                            // show the last known status
                            onTrackInfoLoaded(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Whatever the task finds, the dialog is filled from the item itself
                        // through onTrackInfoLoaded with empty stream info.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                onTrackInfoLoaded(item, StreamInfo.empty());
                            }
                        };

                        // Asset tracks open a file descriptor from the app's assets and hand it to
                        // the asset task.
                        if (item.isAsset()) {
                            AssetLoadTask assetTask = new AssetLoadTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // Asset paths are relative to the playlist folder: folder F and
                                // URI "t.mp3" give "F/t.mp3"; a null or empty folder leaves the
                                // URI unchanged.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is dropped and the
                                // dialog shows the item fields at once.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // remove progress dialog
                                            removeDialog(3);
                                            // Same field values as onTrackInfoLoaded gives with no
                                            // stream info.
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";

                                            showingTrackInfo = true;
                                            showDialog(2); // track info
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remaining tracks are looked up remotely by URI.
                            RemoteMetadataTask htmlTask = new RemoteMetadataTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed and an error shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // remove progress dialog
                                removeDialog(3);
                                Toast.makeText(Audioplayer_1578665985_0162c400b5.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Request 50 returns from the write-settings screen. With access now granted and a pending
     * request, the chain moves on to storage permission; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // returned from the write settings screen
            if (canWriteSettings()) {
                // Both pending values must be set to continue.
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as telephony; only a phone type of NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and telephony for ringtones; each failure shows its own toast.
     */
    private void setSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    // Live streams cannot become ringtone, notification or alarm sounds.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, its folder and the type; results come back as
                    // the RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Mounted means the shared external storage is available for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Forms "title (album, artist, year)" with only the parts present, adds the URI for streams,
     * and wraps the result in the listening-to string. Example: title "A", artist "B", no album
     * and year gives "A (B)". Without a title the URI is used, and with neither the text stays
     * empty.
     */
    private String buildShareText(AudioItem item) {
        // An empty string results when the item is null.
        String selectedText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Fields come in fixed order album, artist, year, comma-separated: all three give
                // "T (Al, Ar, Y)", album and year give "T (Al, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.hasLink()) {
                    // The title is non-empty on this path, so the URI always follows a space.
                    selectedText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    selectedText = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                selectedText = item.uri;
            }
        }
        // Empty input stays empty so callers can substitute the app-name text.
        return selectedText.length() > 0 ? getString(R.string.listening_to, selectedText) : selectedText;
    }

    /**
     * Transport buttons dispatch on view id; unknown ids do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0); // streaming
                startService(intent);
                getEventName();
                getString(R.string.Audioplayer_1578665985_0162c400b5_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service when it plays this list; otherwise only the list's
            // cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, anything else becomes SEQUENTIAL, each
            // with a toast.
            Playlist.PlayOrder mode = getPlaylistMode();
            if (mode == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (mode) {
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
     * Expands the refresh action view when the item exists and clears the pending flag; otherwise
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without an item so no spinner is replayed later.
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call, then shows either the live state of the service
     * when it plays this list, or an idle bar: disabled, zeroed, play button, no_track title, no
     * blink.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values share units with
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view is not cached, no
                    // title is known, or the no_track text shows, so a title set by a broadcast is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // sync view with player
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener on each refresh; user drags seek only while the service plays
                // this list, and the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from progress set by code, which must not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                // Buttons follow the service's play state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The idle branch also redraws rows so their play markers clear.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager loads the saved JSON if it is not older than maxAgeMillis and answers by
     * broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.action.LOAD", null, this, Audioplayer_1578665985_0162c400b5_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Audioplayer_1578665985_0162c400b5_playlist.json");
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, which carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.action.SAVE", null, this, Audioplayer_1578665985_0162c400b5_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Audioplayer_1578665985_0162c400b5_playlist.json");
        Audioplayer_1578665985_0162c400b5_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when playing and the service is on this playlist; in every other case play
     * shows. Example: while another screen's list plays, this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentStream = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentStream) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentStream) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolours to primary and keeps the current drawable; other modes set the
     * shuffle drawable in the secondary colour.
     */
    private void updateShuffleIcon(Playlist.PlayOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the same drawable as OFF and differs
     * only by the primary colour, the second colour filter replacing the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused so a new message replaces the text of the previous one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Both time setters look their view up lazily; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // blinks the current time while paused
    private void startBlink() {
        // Starting the timer makes the current time blink while paused.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopBlink() {
        // Restores visibility after stopping so the time is not left hidden mid-blink; nothing
        // happens before the time view has been found.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Type string the base activity receives for this screen.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
