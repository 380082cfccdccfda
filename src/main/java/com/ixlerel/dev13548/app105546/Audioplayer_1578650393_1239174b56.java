/*
 * Runs an audio player screen for one playlist. It builds the playlist straight from resource
 * arrays, or, when Playlist.isExpandable reports true for those arrays, has a playlist manager
 * service load, expand and save it as a JSON file and report back through local broadcasts. Play,
 * pause, seek, shuffle and repeat requests go to a bound AudioService, and downloads and cached
 * files go to a bound AudioCacheService. Service state comes back through AudioServiceReceiver,
 * updateUi and a one-second progress runnable, which drive the seek bar, time labels, title and
 * buttons. Shuffle and repeat choices persist in a shared preferences file, while list position
 * persists in the activity's own preferences.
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
import android.support.v7.app.AlertDialog;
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
 * Player screen for one playlist. It binds AudioService and AudioCacheService in onStart and
 * unbinds them in onStop, and registers its local broadcast receivers for the same span, so every
 * service or receiver field may be null outside that window.
 */
public class Audioplayer_1578650393_1239174b56
        extends AndromoActivity
        implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; isAdsEnabled asks it with this
     * activity and the "none" key on each call.
     */
    private static AndromoActivity.ActivityHelper adPolicy = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not looked up yet; onCreate fills it once through AppUtils, and both share paths
     * use it for the app-name fallback text when there is nothing else to share.
     */
    int appLabelId = -1;
    /**
     * Holds the display rotation seen in onCreate, and stays -1 when the window manager reports no
     * default display.
     */
    private int lastRotation = -1;

    /**
     * Only replaced when applyColors gets a value other than -1; it is also painted as the
     * background of the music controls bar.
     */
    private int controlsColor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, either from the toolbar theme or from an explicit toolbar
     * colour. It tints play, pause, prev and next, the title and both time labels, and the shuffle
     * and repeat indicators while they are active.
     */
    private int primaryColor = -536870913;
    /**
     * Starts as a copy of primaryColor inside applyThemeColors and is then derived from the theme;
     * it tints the shuffle and repeat indicators while they are inactive.
     */
    private int secondaryColor = -536870913;
    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected and onStop; onStart
     * skips a new bind while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set from the return value of bindService, so onStop unbinds even when the connection
     * callback has not arrived yet.
     */
    private boolean cacheBound = false;
    /**
     * Set before bindService is called so a second onStart does not bind twice before the
     * connection arrives. It stays true after connecting until onStop clears it together with
     * serviceBound.
     */
    private boolean bindingInProgress = false;
    /**
     * Null until the connection arrives, and cleared in onDestroy; every use checks it first
     * because the receivers and UI callbacks can run while it is still unset.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * These four flags gate which context-menu entries are added, and each one is checked again
     * when its entry is selected, so turning one off disables both the menu entry and its action.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu entirely.
     */
    private boolean showShareMenuItem = true;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; track-info results
     * are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled with interruption and cleared in onStop so a reconciliation pass does not outlive
     * the bound services it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * The activity's own playlist. It is replaced by the service's instance when both describe the
     * same playlist, and by the manager's shared playlist when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Read from the AutoPlayTrack extra only on a fresh start; -1 means nothing to play. Whichever
     * of onServiceConnected or updatePlaylistView finds both playlist and service first consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the playlist and service are both available; onCreate
     * resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Last text passed to setTrackTitle, saved across recreation. Several paths compare it with
     * the no_track string to decide whether the shown title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * 1 ringtone, 2 notification sound, 3 alarm, -1 nothing pending; the same value doubles as the
     * permission request code, so onRequestPermissionsResult can map the result back to a sound
     * type.
     */
    private int pendingPermissionType = -1;
    /**
     * Track whose sound action waits on a permission answer; it is reset to -1 together with
     * pendingPermissionType on every outcome.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when the track arrays describe a playlist the manager service must expand; it decides
     * whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private PlaylistLoader playlistLoader;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Receives the AudioService binder. On connect it refreshes the UI, reconciles the activity
     * playlist with the service's, runs any pending auto play, and repaints the shuffle and repeat
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder iBinder) {
            // The service is taken from the binder's serviceRef; the checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls reflect whatever the
            // service was already doing.
            updateUi();

            // If this playlist is loaded in the service and paused, the time label starts blinking
            // again, since onStop stopped the blink.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance, so the current index and state shown in the
            // list are the service's own, and the adapter is repointed to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 0 and auto play off are set every time this screen hands a
                        // playlist to the service or claims the service's playlist.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so the activity's playlist is
                    // pushed to it, with player type 0 and auto play cleared.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto play only interrupts nothing: with the service stopped, or paused on a
                // different playlist, the track plays; if it is playing anything, or paused on
                // this playlist, it is left alone. The request is cleared either way, so it runs
                // at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Refreshed after connecting because getShuffleMode and getRepeatMode can fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and immediately points it at its data files so cache
     * state is loaded before the list needs it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set before the load request, which names this screen's own cache
            // data file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audioplayer_1578650393_1239174b56_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag and drops playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Scrolls the list back to the index stored by saveListState, defaulting to the top, and does
     * nothing before the layout manager exists.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's state name and its current index with a
     * synchronous commit. The layout manager reports -1 when no row is fully visible, such as an
     * empty list or a row taller than the screen, and that is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.state.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;

    /**
     * Records a refresh-animation request made before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the refresh item stays in the options menu; it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Holds the uri of the last stream whose metadata fetch failed; volatile because the fetch
     * callback can write it from another thread while hasNewHtml reads it on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is meant to be visible, so it can be restored after
     * recreation; closing or cancelling that dialog clears it.
     */
    boolean showingTrackInfo;

    /**
     * Text for the track-info dialog sections, filled by onTrackInfoLoaded or the asset-error path
     * and saved across recreation; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value restored from state means a fetch was
     * interrupted, which onCreate treats as track info pending.
     */
    AudioItem gettingItem;
    /**
     * Vertical scroll of the track-info dialog, captured on save and reapplied after the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isAdsEnabled() {
        // Delegates to the shared static helper with this activity and the "none" key.
        return adPolicy.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1578650393_1239174b56_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before any button lookup, the recycler
        // and its layout manager exist before the playlist is built or loaded, and the theme
        // colours are applied last, once every tinted view is in place.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1578650393_1239174b56_activity_title);

        // The music controls live in a ViewStub; the stub is hidden if inflation yields nothing,
        // and NO_ID lets the inflated root keep whatever id its own layout gives it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The cached button fields are filled here, after inflation; setPlayButtonState repeats
        // the same lazy lookup if they are still null.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // No null check, so the content layout must contain the recycler view; later code calls
        // recyclerView.getAdapter() without checking it either.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelId(this);
        }

        // True while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restore keys mirror those written in onSaveInstanceState, including the literal
        // LastBad7Html key, so both sides must change together.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored in-flight item means the info fetch was cut off by recreation, so track
            // info counts as pending even if the dialog was not yet showing.
            gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown straight away, before any service connection can supply
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay an auto-play
        // request that was already handled.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, the playlist is either loaded through it or built directly
        // from resources. When it is busy, its result arrives later through
        // PlaylistManagerReceiver, and only the expandable flag and refresh animation are set up
        // here.
        if (!Audioplayer_1578650393_1239174b56_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audioplayer_1578650393_1239174b56_track_types,
                            R.array.Audioplayer_1578650393_1239174b56_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally asks for a load no older than one day; with track info showing or
                // pending the max age passed is 0 instead.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the title, file,
                // description and type arrays, using the stored shuffle and repeat choices.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1578650393_1239174b56/playlist_1";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1578650393_1239174b56_track_files,
                        R.array.Audioplayer_1578650393_1239174b56_track_titles,
                        R.array.Audioplayer_1578650393_1239174b56_track_descriptions,
                        R.array.Audioplayer_1578650393_1239174b56_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playOrder = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its builder, so
                // playlists built either way carry one id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        } else { // has playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578650393_1239174b56_track_types, R.array.Audioplayer_1578650393_1239174b56_track_files);
                // On recreation the restored flags are kept; only a fresh start recomputes them
                // from the track arrays.
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1578650393_1239174b56_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLayoutHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 means read the primary colour from the toolbar theme; any other value is used as is. If
     * the theme attribute resolves to 0, primaryColor keeps its previous value and secondaryColor
     * equals it, because the secondary derivation also needs the theme.
     */
    private void applyThemeColors(final int toolbarColor) {
        if (toolbarColor == -1) {
            int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, currentTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, currentTheme), primaryColor);
        }

        final ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView labelTitle = (TextView) findViewById(R.id.track_title);
        if (labelTitle != null) {
            labelTitle.setTextColor(primaryColor);
        }
        final TextView labelCurrent = (TextView) findViewById(R.id.time_current);
        if (labelCurrent != null) {
            labelCurrent.setTextColor(primaryColor);
        }
        final ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView labelTotal = (TextView) findViewById(R.id.time_total);
        if (labelTotal != null) {
            labelTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(final int controlsColor, final int toolbarColor) {
        // -1 leaves the controls bar background untouched; the toolbar colour is always passed on
        // to applyThemeColors.
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;

            // The inflated controls root is looked up by the stub's id and cast to LinearLayout.
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    static private String getEventName() {
        // Lower-casing "Audio" yields the name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Each onStart rebinds both services and registers the three receivers, mirroring the
        // teardown in onStop, and finishes with updateUi so the controls show the no-track state
        // until the service connects.
        super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            // The bind intent carries the START action and player type 0, the same player type the
            // activity sets on the service elsewhere.
            final Intent intent = new Intent("com.ixlerel.dev13548.app105546.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated
        // onStart calls cannot register a second copy; onStop nulls the fields after
        // unregistering.
        if (audioServiceReceiver == null) {
            // Create and register the broadcast receiver

            IntentFilter serviceFilter = new IntentFilter("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev13548.app105546.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringFilter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error results for this
        // screen's playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // At this point the service is usually not yet connected, so this mostly resets the
        // controls; onServiceConnected calls it again with real data.
        updateUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A playlist last expanded is expanded
        // again, one last saved is reloaded if older than a day, and any other status leaves it
        // alone.
        if (playlistExpandable) {
            AdLayoutHelper.reset();

            final PlaylistStatus status = Audioplayer_1578650393_1239174b56_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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

        // List position and playlist state are saved on every pause, so they survive even if the
        // process is killed afterwards.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdLayoutHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown order: save an expandable playlist unless the manager is already saving or
     * expanding, stop the cache task, unbind both services, stop blinking, unregister every
     * receiver, then drop the cached title and seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps two writes of the same JSON file from
        // overlapping.
        if (playlistExpandable && !Audioplayer_1578650393_1239174b56_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindingInProgress is included so a bind whose connection has not arrived yet is still
        // undone.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // onServiceConnected starts the blink again after the next bind.
        stopTimeBlink();

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Nulling these makes updateUi and setTrackTitle look the views up again and forces the
        // title to be refreshed on the next start.
        trackTitleText = null;
        seekBar = null;

        // Collapses the refresh action so a restart does not show a stale spinner;
        // PLAYLIST_EXPANDED broadcasts are no longer received after this point.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled so its callback cannot touch dialogs of a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands the manager an empty playlist shell carrying the folder, load mode, order, repeat mode
     * and id, then sends EXPAND with the resource ids, the JSON file name and
     * save-after-expanding. The filled playlist returns through PLAYLIST_EXPANDED, where the
     * receiver reads it back from the same static slot.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1578650393_1239174b56_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1578650393_1239174b56/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The shell is passed through the manager's static slot, not the intent, so it must be set
        // before the service is started.
        Audioplayer_1578650393_1239174b56_PlaylistManager.setSharedPlaylist(builder.build());

        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1578650393_1239174b56_track_files);
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1578650393_1239174b56_track_titles);
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578650393_1239174b56_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1578650393_1239174b56_track_types);
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Audioplayer_1578650393_1239174b56_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches a new adapter the first time and swaps the playlist on later calls, then restores
     * the saved scroll position. When both playlist and service exist, any pending auto play runs
     * with the same rules onServiceConnected uses.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1578650393_1239174b56));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // With no playlist or no service yet, pending auto-play requests are kept for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // Negative indices, such as a row that no longer has an adapter position, are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getString(R.string.Audioplayer_1578650393_1239174b56_activity_title);
    }

    /**
     * Sets the current index on the activity's playlist first, then needs the adapter to return an
     * item at that index. It hands the playlist to the service and starts it with a play intent
     * for that track, binding again if the connection was lost; the adapter lookup means
     * recyclerView must exist.
     */
    private void playTrack(final int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Nulling the cached title view makes the next updateUi replace the title with the
            // service's now-playing text.
            trackTitleText = null;

            if (!serviceBound) {
                // The play intent itself is reused for the bind, so the service gets the track
                // request even if it had to be recreated.
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException, so callers must pass only those three.
     */
    private String getSoundTypeName(final int type) {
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

    /**
     * A separate named preferences file, distinct from getPreferences, that holds the REPEAT_MODE
     * and PLAYLIST_MODE choices.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlerel.dev13548.app105546.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity playlist, repaints the indicator, persists
     * the name, and shows the toast only for non-empty text; the menu paths pass null so no toast
     * appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Marks both playlists with the order and shuffles the activity's. The service's playlist is
     * reshuffled only when its order differs from the activity's or the activity has none, so when
     * both hold the same instance it is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.PlayOrder playOrder, final String toast) {
        // Sync playlist that is bound to service with the one that is bound to adapter

        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist srv = audioService != null ? audioService.getPlaylist() : null;
        if (srv != null) {
            srv.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                if (playlist != null ? !srv.hasSameOrder(playlist) : true) {
                    srv.shuffle();
                }
            }
        }

        updateShuffleIndicator(playOrder);

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", playOrder.name());
                prefsEdit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored choice wins. Because loadRepeatMode returns OFF for a missing key, the playlist
     * and service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same precedence as getRepeatMode: stored choice, else activity playlist, else service, else
     * SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPlayerPreferences();
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlayOrder loadShuffleMode() {
        final SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ?
                Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) :
                null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null) {
                final Playlist.PlayOrder playOrder = getShuffleMode();
                final int onOff = (playOrder == Playlist.PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                final MenuItem item = shuffleSubMenu.findItem(onOff);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = repeatSubMenu.findItem(repeatModeResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // An index of -1 means no current track, which, like a missing playlist, gives the
                // no_current_track toast.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemHandled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so updatePlaylistView can scroll back to it
                // after the expanded playlist arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audioplayer_1578650393_1239174b56_activity_title);

                itemHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;

            case R.id.share: {
                // Prefers the service's now-playing text and link. For example, text "Song" with a
                // linked item gives the listening_to text for "Song", a space, then the uri.
                // Without a service track it uses the playlist's current item, and with nothing at
                // all it falls back to the app name.
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = buildShareText(playlist.getCurrentItem());
                }

                final String msgTextShared;
                if (shareBody.length() == 0) {
                    msgTextShared = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                } else {
                    msgTextShared = shareBody;
                }
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(Intent.EXTRA_TEXT, msgTextShared);

                itemHandled = true;

                startActivity(share);

                break;
            }
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist isSameAs this one, whatever the playback
        // state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int menuItemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(menuItemIndex)) {
                final AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneAction && isTelephonyAvailable()) {
                    menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationAction) {
                    menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmAction) {
                    menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareAction) {
                    menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        gettingItem = audioItem;
                        // Opens progress dialog 3; its onPrepareDialog starts the fetch for
                        // gettingItem.
                        showDialog(3);
                    }
                }
                return true;
        }

        switch (item.getGroupId()) {
            case 1:
                // Sound actions first need the system write-settings grant, then the storage
                // permission; requestWriteSettings returns through onActivityResult into
                // requestStorageAndSetSound.
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                return true;

            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                return true;

            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                return true;

            case 4:
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            final String shareBody = buildShareText(audioItem);
                            final String msgTextShared;
                            if (shareBody.length() == 0) {
                                msgTextShared = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                            } else {
                                msgTextShared = shareBody;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, msgTextShared);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Download-then-play: a PLAY intent for this track, wrapped in an immutable
            // PendingIntent, is given to the cache service to fire once the download is ready.
            // Live or non-downloadable items are skipped. Two IdGenerator request codes keep the
            // play and playlist-load PendingIntents from replacing each other.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem == null) {
                        return true;
                    }

                    if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
                        return true;
                    }

                    final int requestCode = IdGenerator.next();

                    final Playlist playlistRef = playlist;
                    final String titleRef = audioItem.title;

                    final Intent intent = new Intent("com.ixlerel.dev13548.app105546.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
                    if (playlistRef != null) {
                        intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_ID", playlistRef.id);
                    }
                    intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1578650393_1239174b56_PlaylistManager.getActionPrefix());
                    if (titleRef != null && !titleRef.isEmpty()) {
                        intent.putExtra("com.ixlerel.dev13548.app105546.extra.TITLE", titleRef);
                    }

                    // The nested load intent lets the play request bring this screen's saved
                    // playlist JSON with it.
                    final Intent loadIntent = Audioplayer_1578650393_1239174b56_PlaylistManager.createLoadIntent(this,
                            "Audioplayer_1578650393_1239174b56_playlist.json");
                    intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                    final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                    if (playIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with auto play and the play intent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            final Intent intentDownload = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intentDownload.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
                            intentDownload.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", true);
                            intentDownload.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intentDownload);
                        }

                        getEventName();
                        getString(R.string.Audioplayer_1578650393_1239174b56_activity_title);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            // Download only: the same skip rules as above, with auto play false on the intent
            // path.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem == null) {
                        return true;
                    }

                    if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
                        return true;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        final Intent intentDownload = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intentDownload.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
                        intentDownload.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
                        startService(intentDownload);
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(itemIndex);

                getEventName();
                getString(R.string.Audioplayer_1578650393_1239174b56_activity_title);
                return true;

            // Pause and stop act only when this playlist is the service's and the chosen row is
            // its current track, so they cannot stop another screen's playback.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18:
                // Restart: for the current track it seeks to 0 and clears stored progress; for any
                // other track it only clears stored progress, which needs the cache service. The
                // list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
                    if (isCurrentPlaylist) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // Restart
                        audioService.seekTo(0);
                        // Reset progress
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Reset progress
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deletes the cached file directly when the cache service is bound,
                        // otherwise through a DELETE intent to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            final Intent intentDownload = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intentDownload.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
                            startService(intentDownload);
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either asks for storage permission, after a rationale dialog when
     * the system wants one, or acts at once when already granted. The type is the request code, so
     * for example type 2 comes back as request 2 and sets TYPE_NOTIFICATION.
     */
    private void requestStorageAndSetSound(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or cancelling the rationale clears the pending
                                        // request, so a later permission result cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1578650393_1239174b56.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType);
            }
        } else {
            // Permission already granted: the stored type is mapped to its RingtoneManager
            // constant and the request is cleared.
            switch (pendingPermissionType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and switches on which button was pressed; cancel has
        // its own listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(onClickListener)
                .setNegativeButton(onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; request
                                // code 50 brings the user back to onActivityResult.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev13548.app105546"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M, apps hold this setting implicitly, so the check reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog work through handler so it runs
     * on the main thread. That work closes progress dialog 3, fills the text fields and opens
     * dialog 2; empty or missing stream info leaves only the title and description.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // For example, item "Radio" with song "Tune" gives Radio, a blank line,
                        // then Tune as the dialog title.
                        final String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, max, then bitrate, joined by the line separator.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one. For example, after a failure
     * on uri "x", "x" returns false and "y" returns true, which decides whether a live stream's
     * metadata is fetched again.
     */
    private boolean hasNewHtml(final String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                final LayoutInflater inflater2 = LayoutInflater.from(this);
                trackInfoView = inflater2.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable()
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Title, artist, album, year, stream status and description follow one pattern: a
                // non-empty value shows its heading, divider and text, while an empty or null
                // value hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitleText.setText(trackInfoTitle);
                        } else {
                            trackTitleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                                // Posted so the saved offset is applied after the dialog has laid
                                // out its content.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                final AudioItem audioItem = gettingItem;
                if (audioItem != null) {
                    // Live items fetch stream metadata unless the last fetch for this uri failed,
                    // in which case the dialog opens at once with empty stream info.
                    if (audioItem.type.isLive()) {
                        if (hasNewHtml(audioItem.uri)) {
                            // Begin new streaming metadata task
                            gettingItem = audioItem;
                            final StreamMetadataCallback listener = new StreamMetadataCallback(audioItem);
                            final MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            onTrackInfoLoaded(audioItem, StreamInfo.empty());
                        }
                        break;
                    } else {
                        gettingItem = audioItem;
                        final AudioMetadataCallback listener = new AudioMetadataCallback(audioItem);
                        // Non-asset items are read remotely by uri; asset items are opened from
                        // the APK assets.
                        if (!audioItem.isAsset()) {
                            final RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            final AssetLoadTask task = new AssetLoadTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileUrl = audioItem.uri;
                                // The playlist folder prefixes the asset path; for example folder
                                // "f" and uri "a.mp3" open "f/a.mp3", and an empty folder leaves
                                // the uri alone.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    fileUrl = folder + "/" + fileUrl;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(fileUrl);
                                task.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed in a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request. If the grant now holds and a request is pending, the
        // chain continues to the storage step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Receives the stream metadata fetched for a live stream item
    private final class StreamMetadataCallback implements MetadataFetchTask.MediaCallback {
        private final AudioItem audioItem;

        StreamMetadataCallback(final AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onStreamInfo(final StreamInfo result) {
            onTrackInfoLoaded(audioItem, result);
        }

        // A stream whose page could not be read (-1) or holds no status (-3) is not fetched again.
        @Override
        public void onError(final String html, final int code) {
            if (code == -3 || code == -1) {
                lastBadHtml = html;
            }
        }
    }

    // Receives the metadata read from a file or remote track
    private final class AudioMetadataCallback implements TrackInfoCallback {
        private final AudioItem audioItem;

        AudioMetadataCallback(final AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo result) {
            // The parsed info is passed on as empty stream info, so the dialog shows the item's
            // own title and description.
            onTrackInfoLoaded(audioItem, StreamInfo.empty());
        }
    }

    // Aligns the current track and state of the given playlist with the one held by the service
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Steps: if the service's playlist equals the activity's, only the state is copied. If it
        // is not the same playlist, nothing is handed over. Otherwise the service's current track
        // is located in the new list, first through the service's index, then by item, then by
        // uri. For example, a current item absent by identity but present by uri at index 4 makes
        // 4 current.
        if (audioService != null && newPlaylist != null) {
            Playlist srv = audioService.getPlaylist();
            if (srv != null) {
                Playlist.sync();
                if (!srv.equals(playlist)) {
                    if (!srv.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = srv.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(srv.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's playback state before the service is
                // switched to it.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the activity's and are
     * synced to the service, a missing saved playlist triggers an expand, an expand error stops
     * the spinner, and saved results need no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // old playlist: true if the service has none or was playing it.
                final boolean matchingService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Read before replacement so the stored choice, or the old playlist's mode,
                // carries over to the loaded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1578650393_1239174b56_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateUi();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so it is built by expanding the track arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean matchingService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1578650393_1239174b56_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String errorCode = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS");
                    if (errorCode != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        final PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                        switch (status) {
                            case ERROR_LOADING:
                                break;

                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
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
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this playlist,
     * so another screen's playback does not move this one's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
                // Paused starts blinking and shows play. Playing refreshes the UI and shows pause.
                // Preparing resets the position display to 0:00. Stopped resets the position and
                // may blank the title. Each state change ends by redrawing the list rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        setPlayButtonState(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updateUi();
                        setPlayButtonState(true);
                        stopTimeBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonState(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Looked up again because onStop nulls the cached seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonState(false);
                        stopTimeBlink();
                        // A no_track title is kept; any other title is blanked when playback
                        // stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped becomes blank unless the title already reads no_track; for example, a
                // late title for a stopped track does not reappear.
                String status = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if (!"com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev13548.app105546.broadcast.ERROR".equals(action)) {
                // ERROR shows the service's message in the title; TRACK_CHANGED has no branch of
                // its own.
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean isTelephonyAvailable() {
        // A missing telephony manager counts as available; only PHONE_TYPE_NONE rules out
        // ringtones.
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(final int itemIndex, final int soundType) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and, for ringtones only, a phone radio. Only then is SetRingtoneService started
        // with the item, the playlist folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "T", artist "B", year "1999", no album gives "T (B, 1999)". The url is
     * appended only for web items. A missing title falls back to the url. The result is
     * wrapped in the listening_to text, and left empty when there is nothing to share.
     */
    private String buildShareText(final AudioItem audioItem) {
        String shareBody = "";

        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                String titleDisplayed = title;
                // For example, album "A" and year "1999" with no artist give "T (A, 1999)", and a
                // year alone gives "T (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    titleDisplayed = title + " (";
                    if (hasAlbum) {
                        titleDisplayed += album;
                        if (hasArtist) {
                            titleDisplayed += ", " + artist;
                        }
                        if (hasYear) {
                            titleDisplayed += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleDisplayed += artist;
                        if (hasYear) {
                            titleDisplayed += ", " + year;
                        }
                    } else if (hasYear) {
                        titleDisplayed += year;
                    }
                    titleDisplayed += ")";
                }

                if (audioItem.hasLink()) {
                    shareBody = titleDisplayed;
                    if (shareBody.length() > 0) {
                        shareBody += " ";
                    }
                    shareBody += audioItem.uri;
                } else {
                    shareBody = titleDisplayed;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareBody = audioItem.uri;
                }
            }
        }

        // An empty result stays empty, not wrapped, so callers can detect it and substitute the
        // app name.
        return shareBody.length() > 0 ? getString(R.string.listening_to, shareBody) : shareBody;
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audioplayer_1578650393_1239174b56_activity_title);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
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
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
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
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the pending flag even when the menu item does not exist yet, so a later menu
        // creation does not start the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each tick swaps the current-time label between visible and invisible; it is started while
     * paused and stopped by stopTimeBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkState) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Repaints every control from the service. When the service holds this playlist it sets the
     * duration, position, title and button state and arms the progress runnable while playing;
     * otherwise it disables the seek bar and resets the title and times to no-track values.
     */
    private void updateUi() {
        // Looked up on every call, which also refills the field that onStop cleared; with no seek
        // bar in the layout nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when the title view is not cached
                // yet, or the title is unset or no_track, so an error message already shown is
                // kept.
                if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // -1 is the service's no-position value and shows as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int dur = audioService.getDuration();
                if (dur != -1) {
                    setTotalTime(TimeFormatter.format(dur));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second refresh chain that progressUpdater continues while
                    // playback lasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Rebuilt on each call; only user drags seek, and only when this playlist is the
            // service's, though the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            setPlayButtonState(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonState(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is younger than the given age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1578650393_1239174b56_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Audioplayer_1578650393_1239174b56_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1578650393_1239174b56_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Audioplayer_1578650393_1239174b56_playlist.json");
        // The playlist goes through the manager's static slot, so it is set before the SAVE intent
        // starts the service.
        Audioplayer_1578650393_1239174b56_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    // True when the cached file behind the given name exists on disk
    private boolean hasCachedFile(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback. The activity
     * field must be set before execute, since doInBackground reads it without a check. It returns
     * a Boolean that makes onPostExecute redraw the list only when an entry changed and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1578650393_1239174b56 activity;

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both cache preferences are read once per pass.
                final boolean cacheEnabled = CachePrefs.downloadAllowed();
                final boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // matches as current.
                    AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uriString = item.uri;
                        boolean sameAudioItem = item.isSameAs(audioItem);
                        if (activity.audioCacheService.isAvailable(uriString)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                            // A pinned entry loses its pin when caching is off or its file is
                            // gone. A downloaded unpinned entry is pinned if its file exists with
                            // caching on, and otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(uriString, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uriString, true);
                                } else {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries start downloading when auto download is on, skipping
                            // live and non-downloadable items.
                            if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !sameAudioItem)) {
                                activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's row mirrors the service: streaming, playing or
                        // paused. Any other service state skips the change flag through continue.
                        if (isCurrentPlaylist && sameAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the service only the pin and file checks run, with the same rules as
                    // above.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uriString = item.uri;
                        if (activity.audioCacheService.isAvailable(uriString)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uriString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uriString, true);
                                } else {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

    }

    private void setPlayButtonState(final boolean isPlaying) {
        // Pause is shown only while playing this screen's playlist, and play otherwise, so exactly
        // one of the two is visible whenever both buttons exist.
        final boolean show = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateShuffleIndicator(Playlist.PlayOrder playMode) {
        // SHUFFLE tints with the primary colour; SEQUENTIAL and any other value reset the icon and
        // tint with the secondary colour.
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playMode) {
                case SHUFFLE:

                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon; ALL_TRACKS, OFF and any other value use the plain
        // repeat icon. Active modes use the primary tint, inactive ones the secondary.
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // One Toast is reused, so rapid taps replace its text instead of queueing separate toasts;
        // empty or null text is ignored.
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

    private void setTotalTime(String time) {
        // The label is looked up lazily and the lookup retried while it is missing.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the title view is missing, so the saved state and the
        // title comparisons stay current.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Does nothing until the current-time label has been looked up; otherwise it stops the
        // timer and leaves the label visible.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing. The chain ends once
     * playback stops or the seek bar is null, and onStop nulls it. A position of -1 shows 0:00,
     * and ProgressBar clamps the -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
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
                }
            }
        }
    };

}
