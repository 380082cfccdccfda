package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService service;
    private final List<ActivityController<Audioplayer_1578650393_1239174b56>> screens = new ArrayList<>();

    @Before
    public void runLookupsAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Closes the screens, whose receivers would stay with the process-wide LocalBroadcastManager. */
    @After
    public void closeScreensAndServer() {
        for (ActivityController<Audioplayer_1578650393_1239174b56> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** The launcher as the app starts it, bound to AudioService. */
    private Audioplayer_1578650393_1239174b56 start() {
        if (service == null) {
            service = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        }
        screens.add(Robolectric.buildActivity(Audioplayer_1578650393_1239174b56.class).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return screens.get(screens.size() - 1).get();
    }

    private static ViewGroup rows(Audioplayer_1578650393_1239174b56 screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static Menu optionsMenu(Audioplayer_1578650393_1239174b56 screen) {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem itemTitled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The info dialog's text of the view id, or null when that view is hidden. */
    private static String shown(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void serveStatusPage(final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private void showStreamInfo(Audioplayer_1578650393_1239174b56 screen) {
        screen.gettingItem = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3",
                "Radio", "", AudioSource.LIVE);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracks() {
        final Audioplayer_1578650393_1239174b56 screen = start();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(screen).getChildCount(); i++) {
            titles.add(((TextView) rows(screen).getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        assertEquals("Music", screen.getTitle().toString());
        assertEquals(Arrays.asList("Morning", "Noon", "Night"), titles);
    }

    @Test
    public void tappingARowStartsAudioServiceOnThatTrack() {
        final Audioplayer_1578650393_1239174b56 screen = start();

        rows(screen).getChildAt(1).performClick();

        final List<Intent> services = shadowOf(app).getAllStartedServices();
        final Intent started = services.get(services.size() - 1);
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(service.getPlayAction(), started.getAction());
        assertEquals(1, started.getIntExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", -1));
    }

    @Test
    public void navigationStartsAScreenAndRunsTheStoreLink() {
        final Audioplayer_1578650393_1239174b56 screen = start();
        final Menu menu = optionsMenu(screen);

        screen.onOptionsItemSelected(itemTitled(menu, "Radio 1"));
        assertEquals("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        screen.onOptionsItemSelected(itemTitled(menu, "Rate this app"));
        assertEquals("market://details?id=com.ixlerel.dev13548.app105546",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() {
        final Audioplayer_1578650393_1239174b56 screen = start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));

        final Menu menu = optionsMenu(start());
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetTracksTitleAndDescription() {
        final Audioplayer_1578650393_1239174b56 screen = start();
        final RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);

        screen.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Morning", shown(R.id.title_text));
        assertEquals("A short silent clip.", shown(R.id.description_text));
        assertEquals(null, shown(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusPage() throws Exception {
        serveStatusPage("<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
        showStreamInfo(start());

        final String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Artist - Song", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertTrue(shown(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void anUnreadableStatusPageLeavesTheTitleOnly() throws Exception {
        serveStatusPage("<html><body>Shoutcast server</body></html>");
        showStreamInfo(start());

        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
    }
}
