/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService handles downloads, cached copies and saved positions. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by the PlaylistManager service, which passes the list back through its static
 * cached playlist and a local broadcast. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters, so service-driven UI updates arrive only
 * between those calls. Shuffle and repeat modes live in shared preferences and are pushed to both
 * this activity's playlist and the service's. Row context menus lead to sharing, downloads, a
 * track-info dialog filled by background metadata tasks, or setting a track as a ringtone,
 * notification or alarm sound after a write-settings check and then a storage-permission check.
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

import com.ixlerel.dev13548.app105546.Playlist.PlayOrder;
import com.ixlerel.dev13548.app105546.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and also receives the playlist adapter's row
 * clicks and row context-menu requests, so every control on the screen ends in one of the methods
 * below.
 */
public class Audioplayer_1578668413_df07786c5f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppLabelId; the share paths pass it to
     * AppUtils.getAppName for the fallback text when a track yields no description.
     */
    int themeId = -1;

    /**
     * Static, so every instance of this activity shares one helper for the ad check.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isAdsEnabled() {
        // The ad decision is delegated to the shared helper with this activity and a fixed key;
        // nothing here caches the answer.
        return helper.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1578668413_df07786c5f_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must provide the music_controls stub, the recycler and contentAdLayout;
        // onCreate calls methods on the recycler without a null check, so the layout has to
        // contain it.
        setContentView(R.layout.audio_main);
    }

    /**
     * These three codes go to requestPermissions, are kept in pendingRequestCode across the
     * permission and settings detours, and are mapped back to a RingtoneManager type in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM = 3;

    /**
     * Ids passed to showDialog, built in onCreateDialog and filled in onPrepareDialog; they share
     * values with the permission codes but belong to a separate id space, so the overlap does no
     * harm.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from 1 to 3 so the two result paths cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * -1 in either field means no pending ringtone request. Both are set before any dialog or
     * permission request because the later callbacks carry no row index, and every ending path
     * resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private static boolean firstLaunch = true;

    /**
     * The activity's own playlist; it may be replaced by the service's instance when both describe
     * the same list, or by the PlaylistManager's cached list after a load or expand.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private PlayerType playerType = PlayerType.STREAM;
    private int controlsBackgroundColor;
    /**
     * Tint for active controls, the title and both time labels; applyToolbarColors recomputes it
     * from the theme at the end of onCreate.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for shuffle and repeat while they are off; applyToolbarColors first makes it equal to
     * primaryColor and then replaces it with the theme's secondary colour when the toolbar theme
     * resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called, so onStart and onStop can tell a finished bind from one still in
     * flight.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart, so it is true once binding has started, even
     * before cacheConnection reports the connection.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Both service references come from the binders in the connections below and are used
     * directly; null means no connection has arrived yet or, for audioService, that onDestroy has
     * run.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null check in onStart keeps each registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    private boolean showShareAction = true;

    /**
     * Flipped on every blinker tick; true means the next tick makes the current-time view visible
     * again.
     */
    private boolean blinkState = false;
    /**
     * One Toast is reused so quick repeated taps on shuffle or repeat replace the text rather than
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the main thread; the metadata callbacks use it to
     * touch dialogs and info fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate and then used without null checks in playTrack, the receivers and
     * refreshPlayerState, so none of those may run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Saved and restored with the instance state; when true the list goes through PlaylistManager
     * load, expand and save, and the refresh menu item is offered.
     */
    private boolean playlistExpandable;
    /**
     * True only from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none; it is used once, by
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and the
     * service, and then cleared.
     */
    private int autoPlayIndex = -1;
    /**
     * When set while autoPlayIndex is -1, the first track is started once the playlist and the
     * service are both available.
     */
    private boolean autoPlayPending;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service is reached through the binder's serviceRef; the result may be null,
            // which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            //get service
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled so the seek bar, times and buttons show the
            // service's state as soon as the connection exists.
            refreshPlayerState();

            // A service already paused on this playlist gets the blinking time display at once,
            // matching what a Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists: a service with no tracks receives this list, a service
            // holding the same list lends its instance to this activity, and a service on a
            // different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistEmpty = servicePlaylist == null || servicePlaylist.size() == 0;
                if (servicePlaylistEmpty) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                    if (isCurrentPlaylist) {
                        // Taking the service's instance keeps the current index and playback state
                        // in one object, so changes made by the service show in the adapter
                        // without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayIndex >= 0) {

                    // The requested track starts only when the service is stopped or paused on a
                    // different list; for example with AutoPlayTrack 3 and the service paused on
                    // this same playlist, nothing starts and the index is still cleared, so a
                    // paused session is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    // Cleared even when nothing was played, so a later reconnect or view refresh
                    // does not act on the same launch request again.
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    // Unlike refreshPlaylistView, this path plays the first track without checking
                    // whether the service is already busy.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn after the bind because getShuffleMode and getRepeatMode can now
            // fall back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;

            // The cache service is reached through the same binder type as the player.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The current data file is set before requestLoad is called; both file names are
            // fixed, and the second one is specific to this activity.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audioplayer_1578668413_df07786c5f_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // pendingLoader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Last text given to setTrackTitle; it is saved with the instance state and compared with the
     * no_track string to decide whether a new title may overwrite or clear the current one.
     */
    private String statusText;

    /**
     * Toggles the current-time view on each tick to make a paused position blink; stopBlinking
     * stops it and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Runs on each blinker tick; with a null time view it does nothing, including not flipping
        // blinkState.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Wires the controls, restores saved dialog and title state, and chooses how the playlist is
     * obtained: built from resource arrays, requested from PlaylistManager, or left to a load
     * already running. The services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1578668413_df07786c5f_activity_title);

        // The controls bar comes from a stub; if the layout has no such stub, the buttons below
        // are simply not found and their listeners are skipped.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which applyColors later
            // looks up as music_controls.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons are only looked up to attach this activity as their listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        // Fixed size lets the list skip a relayout when only its items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was in progress at save time; together with showingTrackInfo
        // it makes the playlist load below pass a maximum age of 0.
        boolean restoredShowingTrackInfo = false;

        if (themeId == -1) {
            themeId = AppUtils.getAppLabelId(this);
        }

        if (savedInstanceState != null) {

            // The keys read here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending track means the info fetch had not finished when the state was
            // saved.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredShowingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the visible title at once; setTrackTitle also stores the text back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh-progress request made before the menu existed, and whether the refresh
            // item is wanted at all, survive recreation so onCreateOptionsMenu can act on them.
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not start
        // the requested track again.
        if (intent != null && savedInstanceState == null) {

            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Asks the manager whether a load or expand is already running, in which case its
        // broadcast will supply the playlist.
        boolean loadingPlaylist = Audioplayer_1578668413_df07786c5f_PlaylistManager.isLoadingOrExpanding(this);

        autoPlayPending = false;

        if (!loadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578668413_df07786c5f_track_types, R.array.Audioplayer_1578668413_df07786c5f_track_files);
            if (playlistExpandable) {

                // An expandable list always offers the refresh item.
                needRefreshAction = true;

                // 86400000 ms is 24 hours; while a track-info dialog is showing or being fetched,
                // 0 is passed instead.
                long maxAge = showingTrackInfo || restoredShowingTrackInfo ? 0L : 86400000L;
                loadPlaylistFromFile(maxAge);
            } else {
                // A non-expandable list is built in place from the four track resource arrays,
                // under the same folder name and with the same modes that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1578668413_df07786c5f/playlist_5";
                Playlist.PlaylistBuilder expander = builder.addTracks(this, R.array.Audioplayer_1578668413_df07786c5f_track_files, R.array.Audioplayer_1578668413_df07786c5f_track_titles, R.array.Audioplayer_1578668413_df07786c5f_track_descriptions, R.array.Audioplayer_1578668413_df07786c5f_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id is this class's name, the value expandPlaylist also uses, so playlists
                // built here and through the manager carry the same id.
                expander.id = this.getClass().getName();
                // Shows the built list; since the service is not bound yet, any auto-play request
                // waits for onServiceConnected.
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {

            // While a load is running, only a fresh start recomputes expandability; after
            // recreation the value restored from the bundle is kept.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578668413_df07786c5f_track_types, R.array.Audioplayer_1578668413_df07786c5f_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand already under way shows the refresh progress, or records the request until
            // the menu exists.
            if (Audioplayer_1578668413_df07786c5f_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLayoutHelper.loadAd(this, layout);

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means derive the primary colour from the toolbar theme; if that theme attribute does not
     * resolve, primaryColor keeps its previous value. Any other value is used as the primary
     * colour directly.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, resId));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // Reset to the primary colour before the theme lookup, so a missing toolbar theme leaves
        // shuffle and repeat tinted like the main controls.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, resId), primaryColor);
        }

        // Play, pause, previous, next, the title and both times take the primary colour; shuffle
        // and repeat take the secondary one here and are retinted by the icon updaters when a mode
        // is active.
        ImageView imgBtnPlay = (ImageView) findViewById(R.id.play);
        if (imgBtnPlay != null) {
            imgBtnPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgBtnPause = (ImageView) findViewById(R.id.pause);
        if (imgBtnPause != null) {
            imgBtnPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtTitle = (TextView) findViewById(R.id.track_title);
        if (txtTitle != null) {
            txtTitle.setTextColor(primaryColor);
        }
        TextView txtCurTime = (TextView) findViewById(R.id.time_current);
        if (txtCurTime != null) {
            txtCurTime.setTextColor(primaryColor);
        }
        ImageView imgBtnPrev = (ImageView) findViewById(R.id.prev);
        if (imgBtnPrev != null) {
            imgBtnPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgBtnNext = (ImageView) findViewById(R.id.next);
        if (imgBtnNext != null) {
            imgBtnNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgBtnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgBtnShuffle != null) {
            imgBtnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgBtnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgBtnRepeat != null) {
            imgBtnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtTotalTime = (TextView) findViewById(R.id.time_total);
        if (txtTotalTime != null) {
            txtTotalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int bgColor, int toolbarColor) {
        // -1 leaves the controls background unchanged; the lookup by music_controls works because
        // onCreate kept the inflated layout's own id.
        if (bgColor != -1) {
            controlsBackgroundColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; bindRequested is set before bindService so a second
        // onStart before the connection arrives does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0, the same type every call
            // in this activity uses.
            Intent intent = new Intent("com.ixlerel.dev13548.app105546.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, and cacheBound records whether binding
            // started so onStop knows to unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts;
        // AudioServiceReceiver ignores them unless the service is on this playlist.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev13548.app105546.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error results, all
        // handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a fresh start this runs before the service connects, so it may show the no-track
        // state until onServiceConnected refreshes again.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to the activity, an expandable list is brought up to date from the
        // manager's stored status: a finished expand is requested again and a saved list is
        // reloaded with the 24-hour age; other statuses leave the list as it is.
        if (playlistExpandable) {

            AdLayoutHelper.reset();
            PlaylistStatus status = Audioplayer_1578668413_df07786c5f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylistFromFile(86400000L);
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

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is stored on every pause so restoreListPosition can scroll back
        // later.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLayoutHelper.loadAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audioplayer_1578668413_df07786c5f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds when bound or when a bind is still pending, since a requested binding has to be
        // released as well; both flags are then cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }
        // Stops the blink; onServiceConnected starts it again after the next bind.
        stopBlinking();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones; while stopped, no
        // service or manager broadcast reaches this activity.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the one-second progress polling, since progressRunnable
        // returns early when seekBar is null; both views are looked up again on the next refresh.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress when the activity leaves the screen.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled and its pending track dropped so nothing is left in
        // progress after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // The service reference is dropped here rather than in onServiceDisconnected.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved, so a restored bundle holding this key tells onCreate
        // a fetch was under way.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The same file name is used to load, save and expand the list and for the load intent
     * attached to play-now requests.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1578668413_df07786c5f_playlist.json";

    /**
     * Asks PlaylistManager to rebuild the list from the track resource arrays and save it
     * afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1578668413_df07786c5f_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Audioplayer_1578668413_df07786c5f/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        // The manager's cached playlist is replaced before the request with a list built without
        // adding tracks but carrying this activity's folder, modes and id.
        Audioplayer_1578668413_df07786c5f_PlaylistManager.setCachedPlaylist(expander.build());

        // Resource ids are passed rather than the arrays' contents.
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1578668413_df07786c5f_track_files);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1578668413_df07786c5f_track_titles);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578668413_df07786c5f_track_descriptions);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1578668413_df07786c5f_track_types);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Attaches an adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position and handles a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Row clicks and row context menus from the adapter come back to this activity, which is
        // passed as both listeners.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1578668413_df07786c5f);
            recyclerView.setAdapter(adapter);
        } else {

            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: the requested track starts only if the service is
            // stopped or paused on a different list, and the request is cleared either way.
            if (autoPlayIndex >= 0) {

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {

                // Here the first-track request follows the same busy check before playing.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        String eventName = eventName();
        String eventAction = getString(R.string.Audioplayer_1578668413_df07786c5f_activity_title);
    }

    /**
     * Selects the row in this playlist and then, if the adapter has that row and the service
     * exists, hands the list to the service and starts it at that index. Without a service only
     * the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is read through the adapter, so recyclerView must already be set by onCreate.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // The play request goes through startService, so playback is a started command that
            // can continue after this activity unbinds; the intent targets the service's own class
            // and play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes refreshPlayerState replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again; otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {

                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {

                refreshPlayerState();
            }
        }
    }

    /**
     * Shuffle and repeat settings are kept in this named private file, apart from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev13548.app105546.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the repeat mode to the service and this playlist, redraws the icon, stores the mode
     * name with a synchronous commit and shows the toast only when text is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PreferenceKeys.REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the order on both playlists and shuffles this one when SHUFFLE is chosen; the service's
     * list is shuffled only when there is no local list or hasSameOrder says the orders differ, so
     * a list already in step is not shuffled twice.
     */
    private void setShuffleMode(final PlayOrder order, String toastText) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
            if (order == PlayOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PreferenceKeys.PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Since getStoredRepeatMode falls back to OFF whenever the preferences file exists, the
     * playlist, service and OFF fallbacks here are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order of sources as getRepeatMode: the stored value, which defaults to SEQUENTIAL, wins
     * whenever the preferences file is available.
     */
    private PlayOrder getShuffleMode() {
        PlayOrder order = getStoredShuffleMode();
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private RepeatMode getStoredRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name, for example after a constant is renamed.
            repeatMode = RepeatMode.valueOf(prefs.getString(PreferenceKeys.REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private PlayOrder getStoredShuffleMode() {
        PlayOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same valueOf rule: the stored text must be one of the PlayOrder constant names.
            order = PlayOrder.valueOf(prefs.getString(PreferenceKeys.PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
        }
        return order;
    }

    /**
     * Keys used in the shared preferences returned by getPrefs.
     */
    private final static class PreferenceKeys {
        public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
        public static final String REPEAT_MODE = "REPEAT_MODE";
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * state name and current index; nothing is written before the layout manager exists.
     */
    private void saveListState() {
        int index = 0;

        if (layoutManager != null) {

            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION) {
                index = first;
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
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as an action or removes it, keeps refresh only when needRefreshAction is set,
     * and carries out a progress request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so showRefreshAction and hideRefreshAction can expand and
        // collapse its action view.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // A show request made while refreshMenuItem was null is carried out now.
            if (progressOnReady) {
                showRefreshAction();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the current modes; a repeat mode
     * outside the three cases leaves OFF checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem selectedItem = subMenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set only while the refresh item exists in the menu; null makes showRefreshAction record its
     * request in progressOnReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressOnReady is a refresh-progress request made before the menu existed;
     * needRefreshAction decides whether the refresh item is kept at all.
     */
    private boolean progressOnReady;
    private boolean needRefreshAction;

    /**
     * Shuffle entries leave handled false, so the superclass still sees them after the mode is
     * set; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
                // -1 means no current track, which shows the no_current_track toast instead of
                // scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share: {
                // The shared text prefers the service's track: its now-playing text wrapped in
                // listening_to unless empty or equal to no_track, then a space and the track uri
                // when the item has a link. Without a service track it falls back to describeTrack
                // of the current row, and finally to listening_to with the app name.
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack()) {

                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, statusText);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasLink()) {

                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.refresh: {

                // The scroll position is saved before the list is rebuilt so it can be restored
                // when the expanded list is shown.
                saveListState();

                expandPlaylist();

                String eventName = eventName();
                String eventAction = getString(R.string.Audioplayer_1578668413_df07786c5f_activity_title);
                handled = true;
            }
            break;
            case R.id.stop:
                // Stop goes through startService with the service's own stop action rather than a
                // direct call.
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
     * True only when both the service and a local playlist exist and Playlist.isSameAs matches
     * them; most playback controls and every service broadcast are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the row menu only for a valid index; each item's id is the row index and its group
     * names the action, which onContextItemSelected reads back. Ringtone is offered only when the
     * device has telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                // Track info is offered only when the row has an item; the header falls back to a
                // generic title otherwise.
                menu.add(GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(GROUP_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(GROUP_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(GROUP_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids let onContextItemSelected tell which action a menu item stands for, while the item
     * id carries the row index.
     */
    private static final int GROUP_AS_RINGTONE = 1;

    private static final int GROUP_AS_NOTIFICATION = 2;

    private static final int GROUP_AS_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;

    private static final int GROUP_PLAY_NOW = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_PLAYABLE = 19;

    /**
     * An item id of -1 is not a row and goes to the superclass; otherwise the group selects the
     * action for that row, and unknown groups also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // When system settings cannot be written yet, requestWriteSettings runs first and
            // onActivityResult continues to the storage check; otherwise the storage check runs
            // straight away. The alarm and notification cases follow the same chain.
            case GROUP_AS_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, itemIndex);
                    }
                }
                break;
            case GROUP_AS_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM, itemIndex);
                    }
                }
                break;
            case GROUP_AS_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case GROUP_INFO: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        // The track is parked in pendingTrack before showDialog because
                        // onPrepareDialog reads it to start the metadata fetch.
                        pendingTrack = track;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            }
            break;
            case GROUP_SHARE:

                if (showShareOption) {
                    Intent share = null;

                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            String trackTitle = describeTrack(track);
                            if (trackTitle.length() == 0) {
                                // Same fallback as the share menu item: a track with no
                                // description yields text naming the app instead.
                                trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case GROUP_PLAY_NOW: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemIndex);
                    // Play-now applies only to downloadable, non-live items: the track is queued
                    // for download and the wrapped play intent starts it afterwards.
                    if (track != null && track.isDownloadable()) {
                        if (!track.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist queue = playlist;

                            String queueTitle = track.title;

                            Intent playIntent = new Intent("com.ixlerel.dev13548.app105546.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
                            if (queue != null) {
                                playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_ID", queue.id);
                            }
                            // Besides the track index and player type, the play intent carries the
                            // playlist id, the manager's action prefix and, when non-empty, the
                            // track title as queue title.
                            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1578668413_df07786c5f_PlaylistManager.getActionPrefix());

                            if (queueTitle != null && !queueTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TITLE", queueTitle);
                            }

                            Intent loadIntent = Audioplayer_1578668413_df07786c5f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            // A PendingIntent for the manager's load of PLAYLIST_FILENAME travels
                            // inside the play intent; both PendingIntents are immutable.
                            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingPlayIntent != null) {

                                // With the cache service bound the download is enqueued directly;
                                // otherwise the same request is sent as a DOWNLOAD start command
                                // with auto-play and the play PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }

                                String eventName = eventName();
                                String eventAction = getString(R.string.Audioplayer_1578668413_df07786c5f_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            case GROUP_PAUSE: {
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case GROUP_RESET_POSITION: {

                // Resets the saved position: a current row also seeks the service to 0, and the
                // cache's stored progress for the row's uri is zeroed when the cache service is
                // bound; rows are redrawn only if one of these happened.
                boolean performedAction = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        performedAction = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        performedAction = true;
                    }

                    if (performedAction) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Downloads downloadable, non-live tracks, directly through the bound cache service or
            // as a DOWNLOAD start command without auto-play.
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable()) {
                        if (!track.type.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;
            case GROUP_PLAY: {
                playTrack(itemIndex);
                String eventName = eventName();
                String eventAction = getString(R.string.Audioplayer_1578668413_df07786c5f_activity_title);
            }
            break;
            case GROUP_PLAY_SELECTED: {
                playTrack(itemIndex);
                String eventName = eventName();
                String eventAction = getString(R.string.Audioplayer_1578668413_df07786c5f_activity_title);
            }
            break;
            // Deletes the cached copy through the bound service, or with a DELETE start command
            // when the service is not bound.
            case GROUP_DELETE_PLAYABLE: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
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
        // Every handled group consumes the event.
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected when the lists match.
    private void syncServicePlaylist(Playlist currentQueue) {
        if (audioService != null && currentQueue != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            // With no playlist in the service, the new list is handed over without any index
            // matching.
            if (serviceQueue != null) {
                Playlist.sync();

                // When the service holds a different list object, it must still be the same
                // playlist by isSameAs, or the method returns and the service keeps its own list.
                if (!serviceQueue.equals(playlist)) {
                    if (!serviceQueue.isSameAs(currentQueue)) {
                        return;
                    }

                    // The service's own index is kept if it points at the item the service is
                    // playing; otherwise that item is searched in the new list, first as an item
                    // and then by uri. For example, if the playing item's uri sits at row 4 of the
                    // new list but indexOf finds no match, indexOfUri yields 4.
                    int newIndex = serviceQueue.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {

                            newIndex = currentQueue.indexOf(currentTrack);
                            if (newIndex == -1) {

                                newIndex = currentQueue.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its selection unchanged.
                    if (currentQueue.isValidIndex(newIndex)) {
                        currentQueue.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes over the service's playback state.
                currentQueue.state = audioService.getState();
            }

            audioService.setPlaylist(currentQueue);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the manager's results to this activity: a loaded or expanded list replaces the local
     * one, a list that could not be loaded triggers an expand, and an expand error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old playlist before it is replaced; a service with no
                // playlist also counts as playing this one.
                boolean playingThisPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }

                // Modes are read before the list is replaced so the new list inherits the stored
                // or current choices.
                RepeatMode repeatMode = getRepeatMode();

                PlayOrder shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1578668413_df07786c5f_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // After the swap the controls are refreshed and the paused-time blink
                    // restarted, as on a fresh connection.
                    refreshPlayerState();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }

                RepeatMode repeatMode = getRepeatMode();

                PlayOrder shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1578668413_df07786c5f_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Progress is hidden even when the manager supplied no cached list.
                hideRefreshAction();
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name; only an
                    // expand error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service is on this
     * playlist; broadcasts for any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED".equals(action)) {
                final String rawState = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.STATE");
                final int rawPlayerType = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to hold a PlaybackState name; a missing or
                // unknown value throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(rawState);

                switch (state) {
                    case Stopped:
                        // Stopped resets the bar and time to zero, shows the play button, stops
                        // blinking and blanks the title unless it already says no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:

                        // Preparing takes the service's now-playing text and shows the pause
                        // button before any position exists.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshPlayerState, which also sets the bar maximum
                        // and starts the one-second position polling.
                        refreshPlayerState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:

                        // Paused shows the play button and starts the blinking time.
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so their per-track indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are dropped while seekBar is null, which is the case after
                // onStop until the next refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String statusText = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title currently shows something other than no_track; for example
                // "Track 2" arriving after a stop while "Track 1" is shown leaves the title empty.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    // The local variable shadows the field, so the qualified name is needed to
                    // read the text on screen.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audioplayer_1578668413_df07786c5f.this.statusText != null
                            && !Audioplayer_1578668413_df07786c5f.this.statusText.equals(getString(R.string.no_track))) {

                        statusText = "";
                    }
                }

                setTrackTitle(statusText);
            } else if ("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev13548.app105546.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE");
                if (error != null) {

                    // Errors from the service replace the title text.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given maximum age in milliseconds; the
     * answer arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.action.LOAD", null, this, Audioplayer_1578668413_df07786c5f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.action.SAVE", null, this, Audioplayer_1578668413_df07786c5f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The current list is put in the manager's static cache before the SAVE request starts.
        Audioplayer_1578668413_df07786c5f_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only while playing this playlist; every other case, including
     * playback of a different list, shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the drawable and tints it primary to mark the mode active; every other mode
     * resets the shuffle drawable and tints it secondary.
     */
    private void updateShuffleIcon(PlayOrder order) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one uses its own drawable; ONE_TRACK and ALL_TRACKS end tinted primary, while OFF and
     * any other mode are tinted secondary.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Polls the service position once a second while it plays, and stops rescheduling when
     * playback stops, the service is gone or seekBar was cleared by onStop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                // -1 means the service has no position yet, which is shown as 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Looks the view up on first use and caches it; if the layout lacks the view the text is
     * dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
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
     * Stops the blinker and leaves the time visible; it does nothing until
     * the time view exists.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and with
     * what the service is playing; onPostExecute redraws the rows when anything changed.
     */
    final class PlaylistLoadTask extends AsyncTask<Object, Boolean, Boolean> {

        /**
         * Must be set before execute; every check reads the playlist and both services through it.
         */
        Audioplayer_1578668413_df07786c5f player;

        @Override
        protected Boolean doInBackground(Object[] args) {
            boolean updated = false;
            // Without both a playlist and the bound cache service nothing is checked and false is
            // returned.
            if (player.playlist != null && player.audioCacheService != null) {

                boolean isCacheEnabled = CachePrefs.downloadAllowed();

                boolean autoDownloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (player.audioService != null) {

                    boolean isCurrentPlaylist = player.playlist.isSameAs(player.audioService.getPlaylist());
                    // When the service is on another list, tracks are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentTrack = isCurrentPlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = player.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = player.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String id = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);

                        if (player.audioCacheService.isAvailable(id)) {

                            CacheItem cacheItem = player.audioCacheService.getCacheItem(id);
                            // A pinned entry stays pinned only while downloads are allowed, its
                            // file name is non-empty and the file exists; otherwise it is
                            // unpinned.
                            if (cacheItem.pinned) {
                                boolean hadBlockedCache = true;
                                if (isCacheEnabled && (player.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(player.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {

                                    hadBlockedCache = false;
                                }
                                if (hadBlockedCache) {

                                    player.audioCacheService.setPinned(id, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, unpinned entry is pinned when its file is present
                                // and downloads are allowed, or reset to NONE otherwise; either
                                // way the pass counts as changed.
                                boolean hadBlockedCache = true;
                                if (isCacheEnabled && (player.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(player.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {

                                    hadBlockedCache = false;
                                }
                                if (!hadBlockedCache) {

                                    player.audioCacheService.setPinned(id, true);
                                } else {

                                    player.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only with auto-download on and only
                            // for downloadable, non-live tracks.
                            if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {

                                boolean isPlayable = track.isDownloadable();
                                boolean isLiveStream = isPlayable ? track.type.isLive() : false;
                                if (isPlayable && !isLiveStream) {

                                    player.audioCacheService.download(id);
                                }

                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                // An entry marked PLAYING or STREAMING that is not the service's
                                // current track on this list is set to STOPPED.
                                if (!isCurrentPlaylist || !isCurrentTrack) {

                                    player.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current track is marked STREAMING, PLAYING or PAUSED to
                        // match what the service is doing.
                        if (isCurrentPlaylist && isCurrentTrack) {

                            if (player.audioService.isPlaying()) {

                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setState(id, CacheItem.CacheState.STREAMING);
                                } else {
                                    player.audioCacheService.setState(id, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {

                    // Without the player service only the pinned and downloaded file checks run.
                    int itemCount = player.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = player.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String id = track.uri;
                        if (player.audioCacheService.isAvailable(id)) {
                            CacheItem cacheItem = player.audioCacheService.getCacheItem(id);
                            if (cacheItem.pinned) {
                                boolean hadBlockedCache = true;
                                if (isCacheEnabled && (player.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(player.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {

                                    hadBlockedCache = false;
                                }
                                if (hadBlockedCache) {

                                    player.audioCacheService.setPinned(id, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hadBlockedCache = true;
                                if (isCacheEnabled && (player.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(player.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {

                                    hadBlockedCache = false;
                                }
                                if (!hadBlockedCache) {

                                    player.audioCacheService.setPinned(id, true);
                                } else {

                                    player.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (player.playlist != null) {
                AudioCacheService cacheService = player.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Redraws only when the pass changed an entry and was not cancelled.
            if (!isCancelled() && updated) {
                if (player.recyclerView != null) {
                    RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    private PlaylistLoadTask loadTask;

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressOnReady makes
     * onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }

    /**
     * Collapses the view if present and always clears a pending show request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnReady = false;
    }

    /**
     * Re-finds the seek bar on every call, since onStop nulls it, and returns early if the layout
     * has none. For this playlist it enables the bar and loads duration, position, title and
     * buttons, starting polling while playing; otherwise it resets everything to the no-track
     * state.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when the view was cleared, no text is
                // stored or it reads no_track, so text already on screen is not overwritten on
                // every refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // -1 from getDuration shows 0:00 as the total.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    // Starts the polling chain; progressRunnable reschedules itself while the
                    // service plays.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Seeks only for user drags and only while the service is still on this playlist;
            // programmatic progress updates are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {

                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayButtons(audioService.isPlaying());
        } else {
            // With no service, or a service on another list, the bar is disabled and the title
            // shows no_track; rows are redrawn so no track appears active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the request, then asks for storage permission, first through a rationale dialog when
     * Android says one is due; if permission is already granted it sets the sound right away and
     * clears the pending request.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            final String[] permissions = new String[] {
                permission
            };

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is passed here; it was set from the parameter
                                // at the top of this method.
                                ActivityCompat.requestPermissions(Audioplayer_1578668413_df07786c5f.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {

                // The answer comes back in onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {

            // Already granted: each code maps to its RingtoneManager type; any other code does
            // nothing but still clears the pending state.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog alertDialog = aBuilder
            .setMessage(message)
            .setPositiveButton(onClickListener)
            .setNegativeButton(onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * An empty grantResults, as with an interrupted request, sets nothing; the pending state is
     * cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need in a dialog; accepting opens the system write-settings screen for this
     * app, whose return is handled in onActivityResult, while declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev13548.app105546"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }

            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * The row whose info is being fetched, null once the fetch finishes or is cancelled.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    /**
     * Last failing value recorded by the live-stream metadata fetch; volatile so a write made on
     * another thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Text shown in the track-info dialog sections, where an empty or null value hides its
     * section; all are saved and restored with the instance state.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * True for any non-null value that differs from lastBadHtml; for example with lastBadHtml null
     * every non-null uri counts as new, while a uri equal to the recorded value does not.
     */
    private boolean hasNewStatus(String newHtml) {
        if (newHtml != null && !newHtml.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Receives the fetched stream info, or StreamInfo.empty() when no fetch was made; clears the
     * task and pending track, then on the main thread swaps the progress dialog for the info
     * dialog.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo lookupResult) {

        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String br = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity, so only that shared value counts
                    // as no info.
                    if (lookupResult != null && lookupResult != StreamInfo.empty()) {
                        if (lookupResult.getSongTitle().length() > 0) {
                            // For example item title "Station" and song "Tune" give "Station", two
                            // line separators, then "Tune".
                            infoTitle = item.title + br + br + lookupResult.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero status is shown as online; listener counts and bitrate each
                        // take one line.
                        sb.append(getString(lookupResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_current_listeners, lookupResult.currentListeners, lookupResult.uniqueListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_peak_listeners, lookupResult.peakListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_max_listeners, lookupResult.maxListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_bitrate, lookupResult.bitrate));
                        infoShoutcast = sb.toString();
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    hasNewStatus(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                // Indeterminate progress shown while metadata loads; cancelling it cancels a
                // running task and removes the dialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                Dialog dialog = dialogBuilder.setCancelable()
                    .setView(trackInfoView)
                    .setPositiveButton(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * GET_TRACK_INFO starts the fetch that suits pendingTrack; SHOW_TRACK_INFO fills the sections
     * from the info fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    // Live streams fetch stream info unless the uri equals the last value recorded
                    // as failing, in which case the dialog opens with empty stream info.
                    if (track.type.isLive()) {
                        if (hasNewStatus(track.uri)) {
                            pendingTrack = track;

                            final MetadataFetchTask.MediaCallback callbacks = new MetadataFetchTask.MediaCallback() {

                                @Override
                                public void onStreamInfo(final StreamInfo result) {
                                    loadTrackInfo(track, result);
                                }

                                @Override
                                public void onError(final String html, final int code) {
                                    // Only the codes -3 and -1 record the returned value in
                                    // lastBadHtml.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            final MetadataFetchTask task = new MetadataFetchTask(callbacks);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {

                            loadTrackInfo(track, StreamInfo.empty());
                        }
                    } else {

                        // Non-live tracks read their details from the asset file, or from the
                        // remote uri through RemoteMetadataTask.
                        pendingTrack = track;

                        final TrackInfoCallback callbacks = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(final TrackInfo result) {

                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            removeDialog(DIALOG_GET_TRACK_INFO);

                                            String br = System.getProperty("line.separator");
                                            // Track title and fetched title are joined by two line
                                            // separators when both exist, otherwise whichever
                                            // exists is used, otherwise the title is empty. For
                                            // example "Intro" plus "Intro Theme" gives "Intro",
                                            // two separators, "Intro Theme".
                                            if ((result != null && result.title != null) || track.title.length() > 0) {
                                                if (track.title.length() > 0 && result != null && result.title != null && result.title.length() > 0) {
                                                    infoTitle = track.title + br + br + result.title;
                                                } else if (track.title.length() > 0) {
                                                    infoTitle = track.title;
                                                } else if (result != null) {
                                                    infoTitle = result.title;
                                                }
                                            } else {
                                                infoTitle = "";
                                            }

                                            infoShoutcast = "";
                                            // Artist, album, year and description come from the
                                            // playlist item, not from the fetched result.
                                            infoArtist = track.artist;
                                            infoAlbum = track.album;
                                            infoYear = track.year;
                                            infoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);

                                            hasNewStatus(track.uri);
                                        }
                                    });
                                }
                            }
                        };
                        if (track.isAsset()) {
                            final AssetLoadTask task = new AssetLoadTask(callbacks);
                            trackInfoTask = task;
                            try {
                                String trackUri = track.uri;
                                // Assets sit under the playlist folder: folder "F" and uri "a.mp3"
                                // open "F/a.mp3"; a null or empty folder leaves the uri unchanged.
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    trackUri = assetFolder + "/" + trackUri;
                                }
                                task.execute(getAssets().openFd(trackUri));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // An asset that cannot be opened still shows the dialog with the
                                // playlist item's own details.
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            removeDialog(DIALOG_GET_TRACK_INFO);

                                            if (track.title.length() > 0) {
                                                infoTitle = track.title;
                                            } else {
                                                infoTitle = "";
                                            }
                                            infoShoutcast = "";
                                            infoArtist = track.artist;
                                            infoAlbum = track.album;
                                            infoYear = track.year;
                                            infoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);

                                            hasNewStatus(track.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
                            trackInfoTask = task;

                            task.execute(track.uri);
                        }
                    }
                } else {

                    // With no pending track the progress dialog is removed on a later main-thread
                    // turn.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
            case DIALOG_SHOW_TRACK_INFO: {
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView header = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (header != null) {
                        if (infoTitle != null && infoTitle.length() > 0) {
                            header.setText(infoTitle);
                        } else {
                            // An empty title shows track_has_no_title.
                            header.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(infoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(infoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(infoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(infoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(infoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout, restoring the saved
                            // offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * On return from the write-settings screen, a pending ringtone request continues to the
     * storage check if writing is now allowed; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {

                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony() {

        final TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a non-live track, and
     * telephony for the ringtone type, each failure showing its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem track = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (track != null) {
                    boolean isLiveStream = false;
                    AudioSource source = track.type;
                    if (source.isLive()) {

                        isLiveStream = true;
                    }
                    if (isLiveStream) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are valid; any other throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With a title, any artist, album and year are added in brackets separated by commas, then the
     * uri when the item has a link; without a title the uri alone is used. For example title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A non-empty result is
     * wrapped in listening_to; otherwise the empty string comes back.
     */
    private String describeTrack(final AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String baseTitle = track.title;
            if (baseTitle != null && baseTitle.length() > 0) {

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {

                    baseTitle = baseTitle + " (";
                    if (hasArtist) {

                        baseTitle += artist;
                        if (hasAlbum) {

                            baseTitle += ", " + album;
                        }
                        if (hasYear) {

                            baseTitle += ", " + year;
                        }
                    } else if (hasAlbum) {

                        baseTitle += album;
                        if (hasYear) {

                            baseTitle += ", " + year;
                        }
                    } else if (hasYear) {

                        baseTitle += year;
                    }

                    baseTitle += ")";
                }
                if (track.hasLink()) {

                    String linkedTitle = baseTitle;
                    if (linkedTitle.length() > 0) {
                        linkedTitle += " ";
                    }
                    linkedTitle += track.uri;
                    trackTitle = linkedTitle;
                } else {
                    trackTitle = baseTitle;
                }
            } else {

                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {

            // Play hands this list to the service and starts it at the list's current index, or 0
            // when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = eventName();
                String eventAction = getString(R.string.Audioplayer_1578668413_df07786c5f_activity_title);
            }
        } else if (viewId == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {

            // When the service is on this list, previous and next go to the service; otherwise
            // only the local selection moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {

                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (viewId == R.id.next) {

            if (isPlayingThisPlaylist()) {

                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        } else if (viewId == R.id.indicator_shuffle) {

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == PlayOrder.SEQUENTIAL) {

                setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {

                setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {

            RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
