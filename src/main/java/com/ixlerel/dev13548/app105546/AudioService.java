package com.ixlerel.dev13548.app105546;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;

/**
 * Plays the screens' playlists: bundled files from the assets, web tracks from the offline cache
 * when downloaded, otherwise from the network. Screens bind it with START and start it with the
 * play, pause, stop, next and previous actions; it answers with STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.ixlerel.dev13548.app105546.audio.action.";
    private static final String EXTRA = "com.ixlerel.dev13548.app105546.extra.";
    private static final String BROADCAST = "com.ixlerel.dev13548.app105546.broadcast.";
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the calls of the playlist managers. */
    private static AudioService instance;

    /** The PLAYER_TYPE of the screen that plays, sent back with each state. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;

    /** A PLAY waits for its playlist to be loaded by the playlist manager. */
    private boolean autoPlay;
    /**
     * Playlist and track of a waiting PLAY, which is played once onPlaylistLoaded sees that
     * playlist.
     */
    private String autoPlayPlaylistId;
    private int autoPlayIndex;

    /**
     * A playlist manager loaded a playlist from its file: a PLAY that waits for it plays now, and
     * its art is fetched for the player.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The field is read once, so the checks and the posted play use the same service even if
        // instance changes meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null && service.autoPlay && playlist.id != null
                && playlist.id.equals(service.autoPlayPlaylistId)) {
            // Cleared before the post, so a second load of the same playlist does not play it
            // twice.
            service.autoPlay = false;
            // The manager calls from its worker thread, whose looper ends with the request: the
            // player is made on the main thread, where its callbacks arrive.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(playlist);
                    service.playTrack(service.autoPlayIndex);
                }
            });
        }
        // Art is fetched for every loaded playlist, whether a PLAY was waiting for it or not.
        cacheArt(playlist);
    }

    /** A playlist manager expanded a playlist: its art is fetched for the player. */
    static void onPlaylistExpanded(Playlist playlist) {
        cacheArt(playlist);
    }

    private static void cacheArt(Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null && playlist.artwork != null) {
            // downloadOnly stores the original-size image in Glide's cache without showing it.
            Glide.with(service).load(playlist.artwork).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // From Android O, notifications need their channel, so it is created before any
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared after the player is released, so the playlist managers stop reaching this
        // service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A start without PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                // next applies the repeat and play order. False means there is no track to move
                // to, and playback is left as it is.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service after killing it unless start requests are
        // pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False cancels a PLAY that still waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: it has a position and a duration. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track comes from the network, not from the assets or the offline cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds; -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The broadcast carries the requested position, not the one the player settles on.
            mediaPlayer.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist; a paused current track resumes where it was. A PLAY for
     * another playlist than the one held first has it loaded by its playlist manager.
     */
    private void play(Intent intent) {
        // Without TRACK_INDEX, the current track plays again, or index 0 when there is no
        // playlist.
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // A load is asked for only when the PLAY names a playlist and a way to load it, and that
        // playlist is not already held; otherwise the held playlist plays.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            autoPlayIndex = index;
            // The title is shown while the playlist loads.
            setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
            try {
                // The manager later calls onPlaylistLoaded, which plays autoPlayIndex.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the waiting PLAY.
                autoPlay = false;
            }
            return;
        }
        // Only the paused track resumes; any other index starts a new player.
        if (state == PlaybackState.Paused && playlist != null && playlist.isValidIndex(index)
                && playlist.getItem(index).isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The previous player is released first, so it stops before the next track starts.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        final String cachedPath = getCachedPath(currentItem);
        // A web track with a cached file plays from that file and does not count as streaming.
        streaming = !currentItem.isAsset() && cachedPath == null;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText(currentItem.title);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
            } else {
                mediaPlayer.setDataSource(cachedPath != null ? cachedPath : currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once. onPrepared then starts playback, or onError stops it.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source is handled like a player error: the player is
            // released, the state goes to Stopped and ERROR is broadcast.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The downloaded file of a web track in the screens' offline cache, or null. */
    static String getCachedPath(AudioItem item) {
        // Only the map registered as "audio_cache.dat" is asked, and only its pinned entries
        // count.
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
    }

    private void pause() {
        // A pause during Preparing is ignored, and onPrepared still starts the track.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // A screen still bound keeps the service alive after stopSelf until it unbinds.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on as its repeat mode says, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, currentItem.title)));
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** The state goes to the playlist and the screens; an ongoing notification shows while playing. */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        if (state == PlaybackState.Playing) {
            // Each Playing calls startForeground again, which refreshes the notification with the
            // current now-playing text. Tapping it opens the activity named by playlist.id, with
            // fromNotification set.
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(nowPlayingText)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setCategory(Notification.CATEGORY_TRANSPORT)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.id)
                            .putExtra("fromNotification", true), PendingIntent.FLAG_IMMUTABLE))
                    .build());
        } else {
            // true also removes the notification when leaving the foreground.
            stopForeground(true);
        }
        // PLAYER_TYPE goes with the state, so screens can tell which player it belongs to.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so receivers always get a string.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
