/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while downloads and cached files go through a bound
 * AudioCacheService. An expandable playlist is loaded or expanded by the playlist manager service,
 * and its results arrive as local broadcasts at PlaylistManagerReceiver; a plain playlist is built
 * at once from resource arrays. onStart binds both services and registers the receivers, and
 * onStop undoes both, so service-driven screen updates only happen between them. Context menu
 * entries open track info dialogs filled by background tasks, share tracks, manage the cache, or
 * set sounds after a two-step permission flow.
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

/**
 * The activity is its own click listener for the control buttons and the adapter's item and
 * context menu listener, so row taps arrive at onItemClick and row menus at
 * onCreateItemContextMenu.
 */
public class Shoutcastradio_1578680818_46428338e6 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Context menu group ids. The values 1, 2 and 3 also serve as runtime permission request codes
   * in handleRingtoneRequest, and onRequestPermissionsResult switches on them to know which sound
   * type to set.
   */
  private static final int CONTEXTMENU_TYPE_INFO = 6;
  private static final int CONTEXTMENU_TYPE_RINGTONE = 1;
  private static final int CONTEXTMENU_TYPE_NOTIFICATION_SOUND = 2;
  private static final int CONTEXTMENU_TYPE_ALARM_SOUND = 3;
  private static final int CONTEXTMENU_TYPE_SHARE = 4;
  private static final int CONTEXTMENU_TYPE_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXTMENU_TYPE_DOWNLOAD = 12;
  private static final int CONTEXTMENU_TYPE_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXTMENU_TYPE_PLAY = 14;
  private static final int CONTEXTMENU_TYPE_RESUME = 15;
  private static final int CONTEXTMENU_TYPE_PAUSE = 16;
  private static final int CONTEXTMENU_TYPE_STOP = 17;
  private static final int CONTEXTMENU_TYPE_RESET_POSITION = 18;
  private static final int CONTEXTMENU_TYPE_DELETE_CACHED = 19;
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They share
   * numbers with menu groups, but dialog ids and menu group ids are separate id spaces.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Set when the framework retains a non-configuration instance, and cleared again in every
   * onPause.
   */
  private boolean retaining;
  /**
   * When true, setupAdapter or onServiceConnected plays track 0 and then clears the flag. onCreate
   * resets it to false.
   */
  private boolean pendingAutoPlay;
  /**
   * True while the track info dialog is up. It is kept across recreation, and in onCreate it makes
   * the playlist load pass a zero age.
   */
  boolean showingTrackInfo;
  /**
   * Remembers that refresh progress was asked for before the options menu existed, so
   * onCreateOptionsMenu can start it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is set for expandable playlists and kept
   * in the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True when the track resource arrays describe a playlist the manager must expand. It switches
   * onCreate, onRestart and onStop to the manager-based load and save path.
   */
  private boolean playlistExpandable;
  /**
   * Refresh item from the last options menu build, or null when the menu was built without that
   * item or has not been built yet.
   */
  private MenuItem refreshMenuItem;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private AudioService audioService;
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  /**
   * Last text passed to setTitleText. It is saved in the instance state and compared with the
   * no-track text when playback stops.
   */
  private String statusText;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Index passed to AppUtils.getAppName as a fallback share title. It starts at -1 and nothing in
   * this class changes it.
   */
  int currentIndex = -1;
  /**
   * Sound type and track index of a set-sound request that is waiting on a permission answer. A
   * value of -1 in both means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in onStart. The service calls in this class pass the literal
   * player type 3 instead.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * One reused toast, so a new message from showToast replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  private int themeColor = -536870913;
  private int themeAccentColor = -536870913;
  /**
   * Result of the cache bindService call. onStop unbinds the cache connection only when this is
   * true.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Background cache reconciliation task. onStop cancels it and drops the reference.
   */
  private Shoutcastradio_1578680818_46428338e6.CacheSyncTask syncTask;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * These are static, so every instance of the activity shares them; they are set once when the
   * class loads.
   */
  private static boolean firstRun;
  private static AndromoActivity.ActivityHelper activityHelper;

  static {
    firstRun = true;
    activityHelper = new AndromoActivity.ActivityHelper();
  }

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
    return getString(R.string.Shoutcastradio_1578680818_46428338e6_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set when the restored bundle holds an item whose track info was being fetched. That makes
    // the playlist load below pass a zero age.
    boolean adjustingConfig = false;
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Shoutcastradio_1578680818_46428338e6_activity_title);

    // The controls layout is inflated into the stub before the buttons are looked up, so their
    // findViewById calls can see the inflated views. NO_ID keeps the inflated root's own id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The button fields start null, so each lookup runs once, and a click listener is attached
    // only when the view exists.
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

    // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it can
    // skip laying itself out again. setupAdapter attaches the adapter later.
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(Shoutcastradio_1578680818_46428338e6.this);
    recycler.setLayoutManager(layoutManager);

    // Restores the fields written by onSaveInstanceState under the same keys. A null bundle means
    // a fresh start and leaves the defaults.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        adjustingConfig = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Putting the saved status text back at once shows the last title before the audio service
      // reconnects.
      if (statusText != null) {
        setTitleText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay index is read from the launch intent only on a fresh start, so recreating the
    // activity does not start the track a second time.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // When no manager load or expansion is running, an expandable playlist is requested from the
    // manager and arrives later by broadcast. A plain playlist is built here from the resource
    // arrays and shown at once.
    if (!Shoutcastradio_1578680818_46428338e6_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1578680818_46428338e6_track_types,
          R.array.Shoutcastradio_1578680818_46428338e6_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist older than a day is treated as stale by the manager.
        long maxPlaylistAgeMillis = DateUtils.DAY_IN_MILLIS;
        // Reopening with the track info dialog up, or with an info request pending, passes zero in
        // place of one day's worth of milliseconds.
        if (showingTrackInfo || adjustingConfig) {
          maxPlaylistAgeMillis = 0L;
        }
        loadPlaylist(maxPlaylistAgeMillis);
      }
      else {
        // Folder, id, play order and repeat mode match what expandPlaylist sets, so a playlist
        // built here and one from the manager carry the same id and asset folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Shoutcastradio_1578680818_46428338e6/radio_playlist_9";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Shoutcastradio_1578680818_46428338e6_track_files,
            R.array.Shoutcastradio_1578680818_46428338e6_track_titles,
            R.array.Shoutcastradio_1578680818_46428338e6_track_descriptions, R.array.Shoutcastradio_1578680818_46428338e6_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Play order comes from the saved PLAYLIST_MODE preference, while repeat mode starts at
        // OFF on every build.
        trackBuilder.playOrder = getPlayOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        setupAdapter();
      }
    }
    else {
      // A load or expansion is already running from an earlier instance, and its result will reach
      // PlaylistManagerReceiver. Only the flags are recomputed, and only on a fresh start;
      // progress is shown if an expansion is running.
      if (savedInstanceState == null) {
        needRefreshAction = Playlist.isExpandable(this, R.array.Shoutcastradio_1578680818_46428338e6_track_types, R.array.Shoutcastradio_1578680818_46428338e6_track_files);
        playlistExpandable = needRefreshAction;
      }
      if (Shoutcastradio_1578680818_46428338e6_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLayoutHelper.loadAd(this, contentAdLayout);

    // Records the rotation the activity was created in.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }

    // -1 asks applyThemeColor to take the color from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   * With color -1, the toolbar theme's primary color becomes themeColor; if the theme attribute
   * resolves to 0, themeColor keeps its current value. The accent is the theme's secondary color
   * computed from themeColor, or themeColor itself when no toolbar theme is set. The play, pause
   * and stop icons are then tinted, and the title and time texts colored, with themeColor. Each
   * view is skipped when it is not found.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
        themeColor = color;
      }
    }
    else {
      themeColor = color;
    }
    themeAccentColor = themeColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), themeColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      // SRC_IN keeps the icon's shape and replaces its pixels with the color.
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A colorPrimary of -1 leaves the control bar background unchanged. colorAccent is passed on as
   * it is, so -1 there re-reads the toolbar theme color.
   */
  @Override
  protected final void applyColors(int colorPrimary, int colorAccent) {
    if (colorPrimary != -1) {
      colorPrimaryValue = colorPrimary;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(colorPrimaryValue);
      }
    }
    applyThemeColor(colorAccent);
  }

  /**
   * Lowercases the type and adds a suffix: "Radio" becomes "radio_event".
   */
  private static String buildEventName() {
    String eventName = "Radio";
    eventName = eventName.toLowerCase();
    eventName = eventName + "_event";
    return eventName;
  }

  /**
   * The player type is reread on every start. Both services are bound only when the audio service
   * is neither bound nor mid-bind, which stops a second bind while onServiceConnected has not run
   * yet. Each receiver is created and registered only after onStop has cleared it, so
   * registrations do not double up.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;
      // START action with player type 3. BIND_AUTO_CREATE creates the service if it is not already
      // running.
      Intent intent = new Intent("com.ixlerel.dev13548.app105546.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      // bindService returns false when the cache service cannot be bound, and that result decides
      // whether onStop unbinds it.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // These are local broadcasts, so the filters receive only the state, title, position, track
      // and error events sent inside this app process.
      IntentFilter serviceReceiverFilter = new IntentFilter("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED");
      serviceReceiverFilter.addAction("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceReceiverFilter.addAction("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED");
      serviceReceiverFilter.addAction("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED");
      serviceReceiverFilter.addAction("com.ixlerel.dev13548.app105546.broadcast.ERROR");
      serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, serviceReceiverFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter plChFilter = new IntentFilter("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.PLAYLIST_LOADED");
      plChFilter.addAction("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      plChFilter.addAction("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.PLAYLIST_SAVED");
      plChFilter.addAction("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      plChFilter.addAction("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.ERROR");
      plChFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, plChFilter);
      }
    }

    // Refreshes the controls from a service kept from an earlier bind. On the first start
    // audioService is still null, so nothing happens until onServiceConnected runs.
    updateNowPlaying();
  }

  /**
   * For an expandable playlist, this resets ads and reads the manager's stored status. EXPANDED
   * runs the expansion again, and SAVED reloads the saved file with a one-day limit; any other
   * status starts nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLayoutHelper.reset();
      PlaylistStatus status = Shoutcastradio_1578680818_46428338e6_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else {
        if (status == PlaylistStatus.SAVED) {
          long maxPlaylistAgeMillis = DateUtils.DAY_IN_MILLIS;
          loadPlaylist(maxPlaylistAgeMillis);
        }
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
   * Persists the scroll position and playback state on every pause.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveState();
    retaining = false;
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLayoutHelper.loadAd(this, contentAdLayout);
  }

  /**
   * Undoes onStart. The playlist is handed to the manager for saving unless a save or expansion is
   * already running, the cache sync task is cancelled, and both services are unbound. The three
   * receivers are unregistered and nulled so the next onStart registers them again. audioService
   * itself stays set.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Shoutcastradio_1578680818_46428338e6_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // bindingInProgress is included because bindService was already called, and unbinding also
    // drops a connection that is still pending.
    if (serviceBound || bindingInProgress) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingInProgress = false;
    }
    // Stops the blink; onServiceConnected starts it again after the next bind.
    stopBlinking();

    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping these view references makes setTitleText and the Stopped handler look the views up
    // again. A null titleView also lets updateNowPlaying rewrite the title.
    titleView = null;
    seekBar = null;

    // Collapses any refresh progress and clears startProgressWhenReady.
    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Cancels a running track info task, and drops the pending item and the service reference,
   * before the base class tears down.
   */
  @Override
  public void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Flags that a configuration change is retaining state; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The pending item is written only while a fetch is under way, and on restore its presence sets
   * adjustingConfig. The info dialog's scroll offset is read from its scroll view only while that
   * dialog shows. Otherwise no offset is written, and onCreate reads 0.
   */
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
   * Gives the manager a playlist built with no tracks added, carrying the folder, id, play order
   * and repeat mode. It then starts EXPAND with the ids of the four resource arrays to fill that
   * playlist from. SAVE_AFTER_EXPANDING asks the manager to write the file itself, and unlike
   * PLAYLIST_LOADED the PLAYLIST_EXPANDED handler does not save. The refresh progress stays until
   * that broadcast or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1578680818_46428338e6_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Shoutcastradio_1578680818_46428338e6/radio_playlist_9";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playOrder = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Shoutcastradio_1578680818_46428338e6_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1578680818_46428338e6_track_files);
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1578680818_46428338e6_track_titles);
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1578680818_46428338e6_track_descriptions);
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1578680818_46428338e6_track_types);
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Shoutcastradio_1578680818_46428338e6_playlist.json");
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Creates the adapter on first use, and later only swaps its playlist. Autoplay runs only when
   * both the playlist and the service exist; otherwise onServiceConnected handles it once the
   * service connects.
   */
  private void setupAdapter() {
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(Shoutcastradio_1578680818_46428338e6.this, this, this, playlist,
          R.layout.audio_list_row_shoutcastradio_1578680818_46428338e6));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScroll();

    if (playlist != null && audioService != null) {
      // && binds tighter than ||, so the track plays when the service is stopped, or when it is
      // paused on a different playlist. Example: paused on this same playlist, nothing plays;
      // playing anything, nothing plays. The request is cleared either way.
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylistOK = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistOK) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      }
      else if (pendingAutoPlay) {
        boolean isCurrentPlaylistOK = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistOK) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }

    playTrack(index);

    String eventName = buildEventName();
    String label = getString(R.string.Shoutcastradio_1578680818_46428338e6_activity_title);
  }

  /**
   * Moves the local current index first, even without a service. The item comes from the adapter,
   * and an index the adapter cannot resolve ends the call. With a service, the playlist is handed
   * over with autoplay off, and a play action carrying the index is started.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem == null) {
      return;
    }

    if (audioService == null) {
    }
    else {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing titleView makes updateNowPlaying write the new track's title, because it sets the
      // title only while that field is null.
      titleView = null;
      // If the connection is gone, binding again lets onServiceConnected refresh the screen;
      // otherwise the screen is refreshed now.
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateNowPlaying();
      }
    }
  }

  /**
   * A named preference file for repeat mode and play order. It is separate from getPreferences,
   * which restoreScroll and saveState use for this activity's own file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.ixlerel.dev13548.app105546.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and to the local playlist, then stores the enum name under
   * REPEAT_MODE with a synchronous commit. A null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sets the order on the local playlist and on the service's playlist, which can be the same
   * object once onServiceConnected has adopted it. The name is then stored under PLAYLIST_MODE,
   * where getPlayOrder reads it.
   */
  private void setPlayOrder(Playlist.PlayOrder order, String toastMessage) {
    if (playlist != null) {
      playlist.playOrder = order;
    }

    Playlist pl = null;
    if (audioService != null) {
      pl = audioService.getPlaylist();
    }
    if (pl != null) {
      pl.playOrder = order;
    }

    SharedPreferences sp = getPrefs();
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The saved order wins (SEQUENTIAL by default), so the fallback branch cannot run.
   */
  private Playlist.PlayOrder getPlayOrder() {
    // Enum.valueOf throws IllegalArgumentException for a stored string that is not a PlayOrder
    // name.
    Playlist.PlayOrder order = Playlist.PlayOrder.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));

    if (order == null) {
      if (playlist != null) {
        order = playlist.playOrder;
      }
      else if (audioService != null) {
        order = audioService.getPlayOrder();
      }
      else {
        order = Playlist.PlayOrder.SEQUENTIAL;
      }
    }

    return order;
  }

  /**
   * Scrolls to the first row saved by saveState, or to row 0 when nothing was saved.
   */
  private void restoreScroll() {
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    if (sp != null) {
      int index = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row along with the playlist's state name and current index.
   * NO_POSITION, returned when no row is fully visible, is saved as 0. Nothing is saved before
   * layoutManager exists.
   */
  private void saveState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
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
   * The share item is removed or pinned to the toolbar according to showShareMenu. The refresh
   * item stays only when needRefreshAction is set, and refreshMenuItem is refreshed on every menu
   * build.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // Both calls force the share item into the toolbar with its icon rather than the overflow.
    if (showShareMenu) {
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
    // A progress request made while the menu was missing is honoured now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Finishes through the base class's createOptionsMenu with the same inflater and menu.
    return super.createOptionsMenu(menuInflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // Saves the scroll position before re-expanding, so setupAdapter's restoreScroll can return
      // the new list to it.
      case R.id.refresh: {
        saveState();
        expandPlaylist();

        String eventName = buildEventName();
        String label = Shoutcastradio_1578680818_46428338e6.this.getString(R.string.Shoutcastradio_1578680818_46428338e6_activity_title);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        // -1 means the playlist has no current track, and the toast reports that.
        if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      }
      // handled stays false for both shuffle items, so they are also passed to the base class.
      case R.id.shuffle_mode_on: {
        setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
        break;
      }
      // The repeat items count as handled only when a playlist exists; without one, they fall
      // through to the base class.
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.share: {
        // Share text prefers the service's now-playing text and URI. Otherwise it uses the local
        // current item. If both are empty it falls back to a title from AppUtils.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            // A service title equal to the no-track text is not shared.
            if (!title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
          }
          AudioItem audioItem = audioService.getCurrentItem();
          // The URI is appended only when the item reports a shareable link.
          if (audioItem != null && audioItem.hasLink()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        }
        else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              AudioItem audioItem = playlist.getCurrentItem();
              text = buildShareText(audioItem);
            }
          }
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, com.ixlerel.dev13548.app105546.AppUtils.getAppName(this, currentIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      // Sends the stop action when a service is attached. The item is reported as handled even
      // without a service.
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True when the service is attached and holds this screen's playlist, judged by isSameAs.
   * Controls, receivers and now-playing updates ignore the service while it serves another
   * playlist.
   */
  private boolean isCurrentPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Each entry uses its action type as the group id and the track index as the item id, and
   * onContextItemSelected reads both back. An invalid index adds nothing. With the option flags at
   * their declared values, only the info entry (when the item exists) and the share entry are
   * added.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist == null) {
      return;
    }

    if (!playlist.isValidIndex(index)) {
      return;
    }

    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXTMENU_TYPE_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a device with phone service.
    if (showRingtoneOption && hasPhoneService()) {
      menu.add(CONTEXTMENU_TYPE_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
    }

    if (showNotificationOption) {
      menu.add(CONTEXTMENU_TYPE_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }

    if (showAlarmOption) {
      menu.add(CONTEXTMENU_TYPE_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }

    if (showQuickShareOption) {
      menu.add(CONTEXTMENU_TYPE_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * An item id of -1 carries no track index and goes to the base class, as does any unknown group.
   * Every handled group returns true, even when a check stops the action.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int menuId = item.getGroupId();
    switch (menuId) {
      // Only stores the item and opens the progress dialog; onPrepareDialog starts the actual
      // fetch.
      case CONTEXTMENU_TYPE_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
      // Write-settings access is checked first. With it, handleRingtoneRequest goes on to the
      // storage permission. Without it, requestWriteSettings asks the user, and onActivityResult
      // resumes the request.
      case CONTEXTMENU_TYPE_RINGTONE: {
        if (!showRingtoneOption) break;

        if (canWriteSettings()) {
          handleRingtoneRequest(CONTEXTMENU_TYPE_RINGTONE, itemId);
        }
        else {
          requestWriteSettings(CONTEXTMENU_TYPE_RINGTONE, itemId);
        }
        break;
      }
      case CONTEXTMENU_TYPE_NOTIFICATION_SOUND: {
        if (!showNotificationOption) break;

        if (canWriteSettings()) {
          handleRingtoneRequest(CONTEXTMENU_TYPE_NOTIFICATION_SOUND, itemId);
        }
        else {
          requestWriteSettings(CONTEXTMENU_TYPE_NOTIFICATION_SOUND, itemId);
        }
        break;
      }
      case CONTEXTMENU_TYPE_ALARM_SOUND: {
        if (!showAlarmOption) break;

        if (canWriteSettings()) {
          handleRingtoneRequest(CONTEXTMENU_TYPE_ALARM_SOUND, itemId);
        }
        else {
          requestWriteSettings(CONTEXTMENU_TYPE_ALARM_SOUND, itemId);
        }
        break;
      }
      // buildShareText already wraps the text in listening_to, and an empty result falls back to
      // the app name.
      case CONTEXTMENU_TYPE_SHARE: {
        if (!showQuickShareOption) break;

        Intent intent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            String text = buildShareText(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, com.ixlerel.dev13548.app105546.AppUtils.getAppName(this, currentIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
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
        break;
      }
      // Live streams and items that cannot be downloaded are skipped.
      case CONTEXTMENU_TYPE_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (!audioItem.isDownloadable() || audioItem.type.isLive()) break;

            // A fresh request code keeps this PendingIntent distinct. An equal intent with the
            // same code would return an existing PendingIntent that still holds its old extras.
            int requestId = IdGenerator.next();

            // intent that starts playback once the download has finished
            Playlist currentPlaylist = playlist;
            String itemTitle = audioItem.title;
            // The play intent carries what AudioService needs to start the track later without
            // this activity: index, player type, playlist id, the manager's action prefix and the
            // title.
            final Intent playIntent = new Intent("com.ixlerel.dev13548.app105546.audio.action.PLAY", null, Shoutcastradio_1578680818_46428338e6.this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_MANAGER_PREFIX",
                Shoutcastradio_1578680818_46428338e6_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TITLE", itemTitle);
            }

            final String playlistFilename = "Shoutcastradio_1578680818_46428338e6_playlist.json";
            // A nested PendingIntent lets the service have the manager load the saved playlist
            // file. It gets its own request code as well.
            Intent playlistIntent = Shoutcastradio_1578680818_46428338e6_PlaylistManager.createLoadIntent(this, playlistFilename);
            playIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));

            // FLAG_IMMUTABLE stops holders of the PendingIntent from filling in or changing the
            // wrapped intent.
            final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
              // With the cache service bound, the download is queued directly. Otherwise the cache
              // service is started with the DOWNLOAD action and the autoplay extras.
              if (audioCacheService != null) {
                String uri = audioItem.uri;
                audioCacheService.enqueueDownload(uri, false, true, pendingIntent);
              }
              else {
                Intent serviceIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(serviceIntent);
              }

              String eventName = buildEventName();
              String label = Shoutcastradio_1578680818_46428338e6.this.getString(R.string.Shoutcastradio_1578680818_46428338e6_activity_title);
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case CONTEXTMENU_TYPE_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Same skip rule as download-and-play, but this path queues no playback.
            if (!audioItem.isDownloadable() || audioItem.type.isLive()) break;

            if (audioCacheService != null) {
              String uri = audioItem.uri;
              audioCacheService.download(uri);
            }
            else {
              Intent serviceIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
          }
        }
        break;
      }
      // Cancelling needs a bound cache service; without one, the entry does nothing.
      case CONTEXTMENU_TYPE_CANCEL_DOWNLOAD: {
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;
      }
      case CONTEXTMENU_TYPE_PLAY: {
        playTrack(itemId);

        String eventName = buildEventName();
        String label = Shoutcastradio_1578680818_46428338e6.this.getString(R.string.Shoutcastradio_1578680818_46428338e6_activity_title);
        break;
      }
      case CONTEXTMENU_TYPE_RESUME: {
        playTrack(itemId);

        String eventName = buildEventName();
        String label = Shoutcastradio_1578680818_46428338e6.this.getString(R.string.Shoutcastradio_1578680818_46428338e6_activity_title);
        break;
      }
      // Pause and stop act only when this row is the current item of the playlist the service
      // holds. Other rows are ignored.
      case CONTEXTMENU_TYPE_PAUSE: {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case CONTEXTMENU_TYPE_STOP: {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // For the current item, the service seeks to 0 and the stored progress is reset. For any
      // other item only the stored progress is reset, which needs a bound cache service. The list
      // is redrawn when anything changed.
      case CONTEXTMENU_TYPE_RESET_POSITION: {
        if (audioService != null && playlist != null) {
          boolean updated = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            updated = true;
          }
          else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
              updated = true;
            }
          }
          if (updated) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case CONTEXTMENU_TYPE_DELETE_CACHED: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null) {
              String uri = audioItem.uri;
              audioCacheService.deleteCache(uri);
            }
            else {
              Intent serviceIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", audioItem.uri);
              startService(serviceIntent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Records the request so the permission callbacks can finish it. Without storage permission, the
   * system request uses the sound type as its request code, after a rationale dialog if the system
   * asks for one. With permission, the sound is set now and the pending record is cleared.
   */
  private void handleRingtoneRequest(int sound, int index) {
    pendingPermissionType = sound;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Shoutcastradio_1578680818_46428338e6.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // pendingPermissionType still holds the sound type here, so it acts as the
                    // same request code as the direct path.
                    ActivityCompat.requestPermissions(Shoutcastradio_1578680818_46428338e6.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                  default: {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(Shoutcastradio_1578680818_46428338e6.this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            sound);
      }
    }
    else {
      // Maps the menu group to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
      // and 3 to TYPE_ALARM. Any other value sets nothing.
      switch (sound) {
        case CONTEXTMENU_TYPE_RINGTONE: {
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case CONTEXTMENU_TYPE_NOTIFICATION_SOUND: {
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case CONTEXTMENU_TYPE_ALARM_SOUND: {
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument. A cancel by back
   * press or outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(Shoutcastradio_1578680818_46428338e6.this)
        .setMessage(message)
        .setPositiveButton(clickListener)
        .setNegativeButton(clickListener)
        .setOnCancelListener(cancelListener)
        .create();
    alertDialog.show();
  }

  /**
   * The request code is the menu group stored by handleRingtoneRequest. An empty grantResults
   * array, which the system delivers when a request is interrupted, counts as denied. The pending
   * record is cleared after every answer, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case CONTEXTMENU_TYPE_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case CONTEXTMENU_TYPE_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case CONTEXTMENU_TYPE_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Write-settings is not a runtime permission, so the positive button opens the system settings
   * screen for this package with request code 50, and onActivityResult checks the outcome.
   */
  private void requestWriteSettings(int sound, int index) {
    pendingPermissionType = sound;
    pendingTrackIndex = index;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixlerel.dev13548.app105546"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Before API 23 there is no runtime write-settings check, so true is returned; from API 23 on,
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * The info dialog's view, kept so onPrepareDialog can fill it and onSaveInstanceState can read
   * its scroll offset.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Section texts shown by onPrepareDialog; a null or empty value hides that section. They are
   * saved across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is saved across recreation, so the fetch starts again
   * when the progress dialog is prepared again.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task. The progress dialog's cancel and onDestroy cancel it.
   */
  TrackInfoLoader currentTask;
  /**
   * Set from the metadata error callback and compared with item URIs by isNewHtml. volatile makes
   * a write from any thread visible to the others.
   */
  volatile String lastBadHtml;

  /**
   * Clears the task and the pending item, then does the dialog work through the handler, which
   * runs it on the main thread. This matters because task callbacks call this method.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // A non-empty song title goes below the item title after a blank line: item "Station"
          // and song "News" give "Station", an empty line, then "News". The status block lists
          // online state, current and unique listeners, peak, maximum and bitrate, one per line.
          if (info != null && info != StreamInfo.empty()) {
            String NL = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + NL + NL + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            // Without stream info, the trackInfoShoutcast text is emptied, so onPrepareDialog
            // hides that section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared each time, so their sections stay hidden; the
          // description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // New info starts at the top. showDialog then runs onPrepareDialog, which fills the
          // sections.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null value that differs from the last one recorded as failing. null is never
   * new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Runs once per id until removeDialog is called; after that, the next showDialog builds the
   * dialog again.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Inflated without a parent, since the dialog supplies the window. The view is kept for
        // onPrepareDialog.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable()
            .setView(trackInfoView)
            .setPositiveButton(new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, which onPrepareDialog,
                // onSaveInstanceState and onCreate check.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });

        dialog = builder.create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        // Cancelling stops the running task and removes this dialog so it is built afresh next
        // time. With no task, nothing is reset.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * Runs before every display of a managed dialog, including its restoration after recreation, so
   * the info fetch starts again for a restored pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // There is nothing to fill when info is not showing or the view does not exist yet.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }

        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          }
          else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        // Each optional section has a heading, a divider line and a text. All three are shown
        // together when the text is non-empty and hidden together otherwise.
        View heading = null;
        View line = null;
        textView = null;
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = null;
        line = null;
        textView = null;
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = null;
        line = null;
        textView = null;
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = null;
        line = null;
        textView = null;
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = null;
        line = null;
        textView = null;
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text is laid out. The offset is the
            // one saved in the instance state, or 0 for newly fetched info.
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
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = pendingItem;
        if (item != null) {
          // A live stream gets stream metadata unless this URI failed last time. In that case only
          // the title and description are shown, with no new fetch.
          if (item.type.isLive()) {
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              MetadataFetchTask.MediaCallback callback = new MetadataFetchTask.MediaCallback() {
                @Override
                public void onStreamInfo(StreamInfo info) {
                  showTrackInfo(item, info);
                }

                @Override
                public void onError(String html, int code) {
                  // Codes -1 and -3 record the value as failing, so the next request for it skips
                  // the fetch. Other codes only close the progress dialog.
                  if (code == -3 || code == -1) {
                    lastBadHtml = html;
                  }
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              };
              MetadataFetchTask task = new MetadataFetchTask(callback);
              currentTask = task;
              // The task's single argument is the stream URI.
              task.execute(new String[] {item.uri});
            }
            else {
              showTrackInfo(item, StreamInfo.empty());
            }
          }
          else {
            // Non-live items get a track info callback. Its result is not used for the dialog,
            // which shows the title and description with empty stream info.
            pendingItem = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                showTrackInfo(item, StreamInfo.empty());
              }

              // Failures also reach the main thread through the handler, and the dialog still
              // opens with the title and description.
              public void onError(Throwable throwable) {
                currentTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      showTrackInfo(item, StreamInfo.empty());
                    }
                  });
                }
              }
            };
            if (item.isAsset()) {
              AssetLoadTask task = new AssetLoadTask(callback);
              currentTask = task;
              try {
                String uri = item.uri;
                // Asset paths are relative to the playlist folder: folder "F" and uri "a.mp3" give
                // "F/a.mp3". An empty or null folder leaves the uri as it is.
                String assetPath = playlist.folder;
                if (assetPath != null && !"".equals(assetPath)) {
                  uri = assetPath + "/" + uri;
                }
                // openFd throws an IOException for a missing asset and also for one stored
                // compressed, because it needs an uncompressed entry.
                AssetFileDescriptor fd = getAssets().openFd(uri);
                task.execute(new AssetFileDescriptor[] {fd});
              }
              catch (IOException e) {
                e.printStackTrace();
                currentTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      showTrackInfo(item, StreamInfo.empty());
                    }
                  });
                }
              }
            }
            else {
              // Other non-live items go to the remote task by URI.
              RemoteMetadataTask task = new RemoteMetadataTask(callback);
              currentTask = task;
              task.execute(new String[] {item.uri});
            }
          }
        }
        else {
          // Without a pending item there is nothing to fetch. The removal is posted, so it runs
          // after this prepare call returns.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Request code for the system write-settings screen; onActivityResult matches on it.
   */
  private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

  /**
   * After the settings screen, granted write access resumes the stored request through
   * handleRingtoneRequest, which still checks storage permission; a refusal drops the request. The
   * answer is read from canWriteSettings, not from resultCode.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          handleRingtoneRequest(pendingPermissionType, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on devices
   * without a cellular radio, gives false.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order: storage mounted, a playlist present, a valid index, a non-live item, and
   * phone service for ringtones. Each failure shows a toast. SetRingtoneService does the work, and
   * its outcome arrives as a local broadcast at SetRingtoneReceiver.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    Boolean externalStorageAvailable = isExternalStorageMounted();
    if (!externalStorageAvailable) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = null;
    if (playlist.isValidIndex(index)) {
      audioItem = playlist.getItem(index);
    }
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
    else {
      if (audioItem.type.isLive()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        return;
      }

      if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      Intent intent = new Intent(Shoutcastradio_1578680818_46428338e6.this, SetRingtoneService.class);
      intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
    }
  }

  /**
   * Covers only the three types this class sets; any other value throws IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType) {
    String typeLabel;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeLabel = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeLabel = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeLabel = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return typeLabel;
  }

  /**
   * Read-only or absent storage is not MEDIA_MOUNTED, so it counts as unavailable.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Builds "listening to" text. Example: title T with artist A and year Y gives "T (A, Y)",
   * followed by the URI if it is shareable. Without a title only the URI is used. A null item,
   * or one with neither, gives an empty text.
   */
  private String buildShareText(AudioItem audioItem) {
    String text = "";
    if (audioItem == null) {
    }
    else {
      String shareText = "";
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parts are joined by commas in artist, album, year order. Album and year alone give "T
        // (B, Y)", and year alone gives "T (Y)".
        if (hasArtist || hasAlbum || hasYear) {
          shareText = title + " (";
          if (hasArtist) {
            shareText += artist;
            if (hasAlbum) shareText += ", " + album;
            if (hasYear) shareText += ", " + year;
          }
          else {
            if (hasAlbum) {
              shareText += album;
              if (hasYear) {
                shareText += ", " + year;
              }
            }
            else {
              if (hasYear) {
                shareText += year;
              }
            }
          }
          shareText += ")";
        }
        else {
          shareText = title;
        }

        if (audioItem.hasLink()) {
          String url = audioItem.uri;
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += url;
        }
      }
      else {
        // Without a title the URI is used, whether or not hasLink is true.
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          shareText = audioItem.uri;
        }
      }

      text = shareText;
    }

    // Non-empty text is wrapped in the listening_to string. Empty text is returned as it is, so
    // callers can pick a fallback.
    text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
    return text;
  }

  /**
   * Play, pause and stop go to the service and do nothing without one. Previous and next go to the
   * service only when it holds this playlist; otherwise they move the local selection. Shuffle and
   * repeat change the stored modes.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    final int id = v.getId();
    if (id == R.id.play) {
      if (audioService == null) {
      }
      else {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Starts the playlist's current index, or 0 when there is no playlist.
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 3);
        startService(intent);
        String eventName = buildEventName();
        String label = Shoutcastradio_1578680818_46428338e6.this.getString(R.string.Shoutcastradio_1578680818_46428338e6_activity_title);
      }
    }
    else if (id == R.id.pause) {
      if (audioService == null) {
      }
      else {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService == null) {
      }
      else {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isCurrentPlaylistActive()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        // The service is absent or on another playlist, so only the local current index moves, and
        // the list is redrawn to show it.
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isCurrentPlaylistActive()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles against the saved order, not the playlist's own field.
      if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
        setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Each tap moves the playlist's mode on: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view. Before the menu has that item, it sets
   * startProgressWhenReady so onCreateOptionsMenu can expand it later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if the item exists, and clears any delayed start so a later menu
   * build does not show progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing without a service, or while the service holds another playlist. The title is
   * written only when titleView is null, the state that onStop and playTrack leave behind. A
   * position of -1 shows "0:00". While playing, a progress tick is scheduled one second ahead; the
   * play and pause buttons are set last.
   */
  private void updateNowPlaying() {
    if (audioService != null) {
      if (!isCurrentPlaylistActive()) {
        return;
      }

      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }

        int currentPos = audioService.getPosition();
        if (currentPos != -1) {
          setTimeText(TimeFormatter.format(currentPos));
        }
        else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressRunnable, 1000L);
          }
        }
      }
      else {
        setTimeText("0:00");
      }

      updateControls(audioService.isPlaying());
    }
  }

  /**
   * Sends the file name and the age limit to the manager's LOAD action. The answer comes back as
   * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
   */
  private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
    Intent intent = new Intent("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.action.LOAD", null,
        Shoutcastradio_1578680818_46428338e6.this, Shoutcastradio_1578680818_46428338e6_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Shoutcastradio_1578680818_46428338e6_playlist.json");
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
    startService(intent);
  }

  /**
   * The playlist travels through the manager's static current playlist, set before the SAVE action
   * starts, not as an intent extra.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.action.SAVE", null, this,
        Shoutcastradio_1578680818_46428338e6_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME", "Shoutcastradio_1578680818_46428338e6_playlist.json");
    Shoutcastradio_1578680818_46428338e6_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the new playlist to the service, keeping the track the service is currently on.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // A service without a playlist simply receives the new one. When the service's playlist
        // equals the activity's playlist field, the index step is skipped. When it is a different
        // list by isSameAs, the method returns without handing anything over.
        Playlist.sync();
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service playlist's index is kept if its item there is still the service's current
          // item. Otherwise the current item is looked up in the new list by item, then by URI.
          // Example: the current item was at 4 before and is at 2 in the new list, so indexOf
          // gives 2.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state before it replaces the service's
        // playlist.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * True only with a bound cache service, a non-empty file name, and an existing file at the path
   * the service builds for that name.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Pause shows only while playback runs on this screen's playlist; otherwise play shows. Example:
   * the service is playing another playlist, so play is visible and pause hidden.
   */
  private void updateControls(boolean isPlaying) {
    boolean isCurrentPlaying = isPlaying && isCurrentPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isCurrentPlaying) {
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
      if (isCurrentPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Null or empty text is ignored.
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

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Records the text in statusText even when the title view is missing, so the text survives
   * recreation.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Each tick flips the visibility of the time text, used to blink it while paused.
   * stopBlinking forces it visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // titleBlinkVisible starts false, so the first tick hides the time and the next one shows
      // it. The flag only flips while the view exists.
      if (timeCurrentView != null) {
        if (titleBlinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  private void blinkTimerStart() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Does nothing while timeCurrentView is unknown, so the timer is stopped only after the time
   * view has been looked up.
   */
  private void stopBlinking() {
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity on the main thread and bound to its looper. Task callbacks post
   * dialog work here.
   */
  private final Handler handler = new Handler();

  /**
   * One tick per second: it reads the service position, shows it, and reposts itself only while
   * playing, so the loop ends on pause or stop. With a seek bar, the bar also moves and its
   * message queue is used; otherwise the time view's queue is used.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {

            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {

            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {

          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  private int colorPrimaryValue;
  /**
   * serviceBound is set by onServiceConnected, and bindingInProgress from the moment bindService
   * is called. onStart and onStop check both together.
   */
  private boolean serviceBound = false;
  private boolean bindingInProgress = false;

  /**
   * Takes the service from the binder's reference and refreshes the screen. If the service is
   * paused on this playlist, the time starts blinking.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateNowPlaying();

      if (audioService != null && isCurrentPlaylistActive()) {

        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          blinkTimerStart();
        }
      }

      // A service with no playlist, or an empty one, gets this playlist. If the service already
      // holds the same playlist, the local field adopts the service's instance so its index and
      // state follow the service, and the adapter shows that instance.
      if (playlist != null) {
        if (audioService != null) {
          Playlist pl = audioService.getPlaylist();
          if (pl == null || pl.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }
          else {
            if (playlist.isSameAs(pl)) {
              playlist = pl;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(pl);
              }
            }
          }
          // Autoplay from the launch intent uses the same stopped-or-paused-elsewhere rule as
          // setupAdapter, while a pending track-0 request plays without that check.
          if (autoPlayTrack >= 0) {
            if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingAutoPlay = false;
          }
          else {
            if (pendingAutoPlay) {
              playTrack(0);
              pendingAutoPlay = false;
            }
          }
        }
      }
    }

    // Only the bound flag is cleared; audioService keeps its last value.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Once bound, the cache service is given its current file and asked to load this screen's cache
   * file; both names are fixed here.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");

      audioCacheService.requestLoad("Shoutcastradio_1578680818_46428338e6_cache.dat");
    }

    // Clears the bound flag and playlistLoader; audioCacheService keeps its last value.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistLoader = null;
    }
  };

  /**
   * Option flags for the context menu and the share action. onContextItemSelected checks them
   * again, so a flag set to false also blocks its entry there.
   */
  private boolean showRingtoneOption = false;
  private boolean showNotificationOption = false;
  private boolean showAlarmOption = false;
  private boolean showQuickShareOption = true;
  private boolean showShareMenu = true;

  @Override
  protected final String getActivityType() {
    return "Radio";
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev13548.app105546.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.ixlerel.dev13548.app105546.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the manager's results. Loaded and expanded playlists replace the local one, a failed
   * load starts an expansion, and an expansion error stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true only when a service exists and holds
        // either no playlist or one that isSameAs the old local list. Example: with no service the
        // value is false, so the later setPlaylist call is skipped.
        boolean isCurrentPlaylistOK = !(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        // Repeat mode is reset to OFF on each load, while the play order comes from the saved
        // preference.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = Shoutcastradio_1578680818_46428338e6.this.getPlayOrder();
        Playlist newPlaylist = Shoutcastradio_1578680818_46428338e6_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          // Syncs with the service, shows the new list, and saves it back through the manager.
          syncServicePlaylist(playlist);
          setupAdapter();
          savePlaylist();
          if (isCurrentPlaylistOK) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();

          if (audioService != null && isCurrentPlaylistActive()) {

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              blinkTimerStart();
            }
          }
        }
      }
      else if ("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file was loaded, so the playlist is rebuilt by expansion.
        expandPlaylist();
      }
      else if ("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrentPlaylistOK = !(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        // Same steps as a load but without saving, since expandPlaylist asked the manager to save
        // after expanding. The refresh progress is hidden even when no playlist came back.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = Shoutcastradio_1578680818_46428338e6.this.getPlayOrder();
        Playlist newPlaylist = Shoutcastradio_1578680818_46428338e6_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);
          setupAdapter();
          if (isCurrentPlaylistOK) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      }
      else if ("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Enum.valueOf throws for a status string that is not a PlaylistStatus name. Only
          // ERROR_EXPANDING changes the screen.
          PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
          switch (statusEnum) {
            case ERROR_SAVING: {
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  private int initialRotation = -1;

  /**
   * Every broadcast is ignored while the service holds a different playlist, so playback started
   * elsewhere does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isCurrentPlaylistActive()) {
        return;
      }

      if ("com.ixlerel.dev13548.app105546.broadcast.STATE_CHANGED".equals(action)) {
        String stateCode = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.PLAYER_TYPE", 0);
        // Paused shows play and blinks the time. Playing and Preparing show pause and stop the
        // blinking. Stopped zeroes the seek bar and time and clears the title unless it is the
        // no-track text. Other states only redraw the list.
        switch (AudioService.PlaybackState.valueOf(stateCode)) {
          case Playing: {
            updateNowPlaying();
            updateControls(true);
            stopBlinking();
            break;
          }
          case Preparing: {
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTitleText(title);
            }
            updateControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updateControls(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          }
          case Paused: {
            updateControls(false);
            blinkTimerStart();
            break;
          }
          default: {
            break;
          }
        }
        // The list is redrawn after every state change, so rows can show the new playback state.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ixlerel.dev13548.app105546.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing position extra reads as 0.
        if (seekBar != null) {
          int newPos = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPos);
          setTimeText(TimeFormatter.format(newPos));
        }
        else {
          final int newPos = intent.getIntExtra("com.ixlerel.dev13548.app105546.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(newPos));
        }
      }
      else if ("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.NOW_PLAYING_TEXT");
        // An empty title becomes the no-track text. A real title is blanked while the service is
        // stopped and the screen already shows something other than that text.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        }
        else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTitleText(title);
      }
      else if ("com.ixlerel.dev13548.app105546.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.ixlerel.dev13548.app105546.broadcast.ERROR".equals(action)) {
        String errorMsg = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          setTitleText(errorMsg);
        }
      }
    }
  }

  /**
   * Track index from the launch intent, played once both the playlist and the service are ready;
   * -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Reconciles cache records with the files on disk and with playback, off the main thread, and
   * returns whether the list needs redrawing. As an inner class it reads the activity's playlist
   * and services directly; onStop cancels it.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
    Shoutcastradio_1578680818_46428338e6 activity;

    @Override
    protected Boolean doInBackground(Object... args) {
      boolean needsRefresh = false;
      // Needs both a playlist and a bound cache service. The loops check isCancelled on each item,
      // so a cancel stops them early.
      if (playlist != null && audioCacheService != null) {
        boolean keepCached = CachePrefs.downloadAllowed();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean isCurrentPlaylistOK = playlist.isSameAs(audioService.getPlaylist());
          // When the service holds another playlist, currentItem is AudioItem.empty(), and each
          // row's isCurrentItem check compares against that empty item.
          AudioItem currentItem = isCurrentPlaylistOK ? audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (audioCacheService.isAvailable(uri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                // A pinned entry is unpinned when keeping is disallowed or its file is gone. A
                // DOWNLOADED entry is pinned when keeping is allowed and the file is present, and
                // reset to NONE otherwise. Both kinds of change mark the list for a redraw.
                if (cacheItem.pinned) {
                  // check whether the file is still in the cache
                  if (!(keepCached && isCachedFileAvailable(cacheItem.fileName))) {
                    // file was removed from external cache
                    audioCacheService.setPinned(uri, false);
                    needsRefresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // check whether the file is still in the cache
                  if (keepCached && isCachedFileAvailable(cacheItem.fileName)) {
                    audioCacheService.setPinned(uri, true);
                  }
                  else {
                    // file was removed from external cache
                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  needsRefresh = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, queued items that are downloadable and not live are
                // downloaded. Entries still marked PLAYING or STREAMING that are not the service's
                // current item become STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    audioCacheService.download(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylistOK || !isCurrentItem)) {
                  audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  needsRefresh = true;
                }
              }
              // The current item gets STREAMING or PLAYING while the service plays, depending on
              // isStreaming, or PAUSED while it is paused. A stopped service leaves the entry
              // unchanged.
              if (isCurrentPlaylistOK && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                  needsRefresh = true;
                }
                else if (audioService.isPaused()) {
                  audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  needsRefresh = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the pin reconciliation runs. Unchanged entries skip ahead with
          // continue, and every other available entry marks a redraw.
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audioCacheService.isAvailable(uri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  // check whether the file is still in the cache
                  if (keepCached && isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setPinned(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && isCachedFileAvailable(cacheItem.fileName)) {
                    audioCacheService.setPinned(uri, true);
                  }
                  else {
                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                needsRefresh = true;
              }
            }
          }
        }
      }
      else if (playlist != null) {
        AudioCacheService cacheService = audioCacheService;
      }
      return needsRefresh;
    }

    /**
     * Runs on the main thread; a cancelled task, or no change, skips the redraw.
     */
    @Override
    protected void onPostExecute(Boolean needsRefresh) {
      if (!isCancelled()) {
        if (needsRefresh && recycler != null) {
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}
