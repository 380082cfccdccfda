/*
 * Tests AudioService under Robolectric by calling onStartCommand directly with intents built from
 * the service's own action getters, then idling the main looper so posted work runs. Before each
 * test a local broadcast receiver records every STATE_CHANGED, TRACK_CHANGED and ERROR broadcast
 * as a short string, so tests can assert the order of broadcasts. The service comes from the Host
 * rule and gets a three-track playlist before each test. The tests cover starting a track, pause
 * and resume, next, previous and stop, repeat modes at the end of the last track, loading another
 * playlist through a pending intent, playback from the offline cache, and a prepare failure.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the service's extra keys; a name such as "STATE" or "TRACK_INDEX" is appended to
     * build each key.
     */
    private static final String EXTRA = "com.ixlerel.dev13548.app105546.extra.";
    /**
     * Prefix of the broadcast actions; the receiver cuts off exactly this length, so the suffix it
     * records is the bare action name.
     */
    private static final String BROADCAST = "com.ixlerel.dev13548.app105546.broadcast.";
    /**
     * Loopback URIs; tests that need a failing source register an exception for one of them with
     * ShadowMediaPlayer.
     */
    private static final String[] URIS = {"http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3", "http://127.0.0.1/3.mp3"};

    @Rule
    public final Host host = new Host();
    /**
     * Read during field initialisation, which runs in declaration order, so it works only because
     * host is declared and built above it.
     */
    private final Context app = host.app;
    /**
     * Ordered log of broadcasts, for example "STATE_CHANGED Playing" for a state broadcast, or
     * plain "TRACK_CHANGED" when no STATE extra is present.
     */
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsAScreenDoes() {
        // The filter and receiver are in place before any play command, so the first TRACK_CHANGED
        // broadcast is not missed.
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // Strips the prefix and appends the state after a space only when one is sent; an
                // action ending in ".ERROR" with no STATE extra becomes "ERROR".
                received.add(intent.getAction().substring(BROADCAST.length()) + (state != null ? " " + state : ""));
            }
        }, filter);

        service = host.audioService();
        // Four parallel arrays with one entry per track: URIs, titles, empty strings and "url" for
        // each of the three tracks.
        playlist = new Playlist.PlaylistBuilder("screen", "Screen")
                .addTracks(URIS, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""}, new String[] {"url", "url", "url"})
                .build();
        service.setPlaylist(playlist);
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, so the command carries no track choice;
     * startId is always 1, and the idle afterwards runs the work the service posted before the
     * caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playStartsTheTrackWithItsBroadcastsAndNotification() {
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        // Expected order: the track change comes first, then Preparing, then Playing.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), received);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        send(service.getPlayAction(), 1);
        // Lets 300 ms of playback pass before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The 500 ms spent paused must not move the position; the later check for exactly 300
        // depends on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // A play on the current index resumes from the paused position instead of restarting the
        // track.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(300, service.getPosition());

        send(service.getNextAction(), -1);
        assertEquals("Three", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Once stopped, the service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK};
        // Expected index for each mode: OFF stays on 2 and stops, ALL_TRACKS wraps to 0, ONE_TRACK
        // replays 2.
        int[] expectedIndex = {2, 0, 2};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 2);
            // Advances the main looper 1000 ms so track 2 runs to its end before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

            // Only OFF is expected to leave the service stopped; the two repeat modes keep it
            // playing.
            assertEquals(modes[i] == Playlist.RepeatMode.OFF, service.isStopped());
            assertEquals(expectedIndex[i], playlist.getCurrentIndex());
        }
    }

    @Test
    public void aPlayForAnotherPlaylistHasItLoadedFirst() throws InterruptedException {
        // With no playlist, the incoming play names a playlist the service does not hold.
        service.setPlaylist(null);
        Intent load = new Intent("LOAD").setClassName(app, "com.ixlerel.dev13548.app105546.Audioplayer_1578650393_1239174b56_PlaylistManager");
        // The play carries the playlist id and a pending intent that tells the service how to load
        // that playlist.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "screen")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The service does not play yet: it fires the pending intent, which starts the manager
        // with action LOAD.
        assertEquals("LOAD", shadowOf((Application) app).getNextStartedService().getAction());

        // The manager calls from its worker thread, whose looper ends with the request.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 50));
        HandlerThread manager = new HandlerThread("manager");
        manager.start();
        // Calls onPlaylistLoaded from the worker thread, not the main thread; quitSafely still
        // runs the posted callback, and join waits for the thread to finish.
        new Handler(manager.getLooper()).post(() -> AudioService.onPlaylistLoaded(playlist));
        manager.quitSafely();
        manager.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheOfflineCache() {
        // Pins the first URI in a fresh cache map and registers it under the name the service
        // reads.
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPinned(URIS[0], true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // Streaming the URI itself throws, so Playing can only come from the cached copy.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("offline"));

        send(service.getPlayAction(), 0);
        // Reads the state before the cache map is cleared, because the registered map is shared
        // static state that would otherwise leak into other tests.
        AudioService.PlaybackState state = service.getState();
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        assertEquals(AudioService.PlaybackState.Playing, state);
        // Not streaming confirms that the source was the local cache file.
        assertFalse(service.isStreaming());
    }

    @Test
    public void aTrackThatCannotBePreparedBroadcastsError() {
        // Preparing the first URI throws, so playback cannot start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("unreachable"));

        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertTrue(received.contains("ERROR"));
    }
}
