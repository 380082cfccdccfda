package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The two Shoutcast radio screens, their stations served by a Shoutcast-like server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastradioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService service;
    private ActivityController<? extends Activity> screenController;

    @Before
    public void runLookupsAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The screen stops as the app stops it, so its receivers do not hear the next test. */
    @After
    public void stopScreenAndServer() {
        screenController.pause().stop().destroy();
        server.stop(0);
    }

    /**
     * Serves the status page and the stream bytes at the address the screen's station list
     * (its track_files array) names, then starts the screen as the app does, bound to AudioService.
     */
    private <A extends Activity> A start(Class<A> screen, int stationsResId, String statusPage) throws Exception {
        final Uri station = Uri.parse(app.getResources().getStringArray(stationsResId)[0]);
        server = HttpServer.create(new InetSocketAddress(station.getHost(), station.getPort()), 0);
        serve("/7.html", statusPage.getBytes(StandardCharsets.UTF_8));
        serve(station.getPath(), new byte[4096]);
        server.start();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.toString()), new ShadowMediaPlayer.MediaInfo(3600000, 0));

        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        final ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        screenController = controller;
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static ViewGroup rows(Activity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String nowPlaying(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** Taps the first station and hands the screen's PLAY to the service, as Android does. */
    private void tapFirstStation(Activity screen) {
        rows(screen).getChildAt(0).performClick();
        final List<Intent> started = shadowOf(app).getAllStartedServices();
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the station info dialog of the first station from the row menu. */
    private static void showStationInfo(Activity screen) {
        final RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The info dialog's text of the view id, or null when that view is hidden. */
    private static String shown(int id) {
        final TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void radio1ListsItsStationsAndPlaysATappedOne() throws Exception {
        final Shoutcastradio_1578680818_46428338e6 screen = start(Shoutcastradio_1578680818_46428338e6.class,
                R.array.Shoutcastradio_1578680818_46428338e6_track_files, "");
        assertEquals("Radio 1", screen.getTitle().toString());
        assertEquals(2, rows(screen).getChildCount());
        assertEquals("Jazz", text(rows(screen).getChildAt(1), R.id.title_text));

        tapFirstStation(screen);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Live", nowPlaying(screen));
    }

    @Test
    public void radio2ListsItsStationsAndPlaysATappedOne() throws Exception {
        final Shoutcastradio_1578681422_e0ad79d6bd screen = start(Shoutcastradio_1578681422_e0ad79d6bd.class,
                R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_files, "");
        assertEquals("Radio 2", screen.getTitle().toString());
        assertEquals("Live", text(rows(screen).getChildAt(0), R.id.title_text));

        tapFirstStation(screen);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Live", nowPlaying(screen));
    }

    @Test
    public void stationInfoShowsTheStatusPage() throws Exception {
        showStationInfo(start(Shoutcastradio_1578680818_46428338e6.class,
                R.array.Shoutcastradio_1578680818_46428338e6_track_files,
                "<html><body>12,1,40,100,9,128,Artist - Song</body></html>"));

        final String nl = System.getProperty("line.separator");
        assertEquals("Live" + nl + nl + "Artist - Song", shown(R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void aPageWithoutAStatusLineLeavesTheStationTitleOnly() throws Exception {
        showStationInfo(start(Shoutcastradio_1578681422_e0ad79d6bd.class,
                R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_files, "<html><body>SHOUTcast server</body></html>"));

        assertEquals("Live", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
    }

    @Test
    public void nowPlayingTextFromTheServiceShows() throws Exception {
        final Shoutcastradio_1578681422_e0ad79d6bd screen = start(Shoutcastradio_1578681422_e0ad79d6bd.class,
                R.array.Shoutcastradio_1578681422_e0ad79d6bd_track_files, "");
        tapFirstStation(screen);

        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED")
                        .putExtra("com.ixlerel.dev13548.app105546.extra.NOW_PLAYING_TEXT", "Artist - Song"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Artist - Song", nowPlaying(screen));
    }
}
