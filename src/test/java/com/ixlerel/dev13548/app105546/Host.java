package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A test's rule: starts screens (bound to AudioService and AudioCacheService), services and a local
 * HTTP server as the app and a device would, and closes all of them after the test.
 */
public class Host extends ExternalResource {

    /**
     * Every screen, service and server this rule makes runs in this application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Override
    protected void after() {
        for (ActivityController<?> screen : screens) {
            // Screens are taken through pause, stop and destroy, in that order, before their
            // services are destroyed.
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (HttpServer server : servers) {
            // Stops at once, freeing the port, so a fixed port can be served again by the next
            // test.
            server.stop(0);
        }
    }

    /** AudioService, answering the screens' bindService as on a device; every track plays for 1 s. */
    AudioService audioService() {
        if (audioService == null) {
            // Each track lasts 1000 ms and prepares with no delay, so a PLAY reaches Playing on
            // one idle.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            final Intent start = new Intent("com.ixlerel.dev13548.app105546.audio.action.START", null, app, AudioService.class);
            audioService = service(AudioService.class, start);
            // Screens binding to AudioService get this instance's binder, so they and the test
            // share one service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(start));
        }
        return audioService;
    }

    /** AudioCacheService, answering the screens' bindService as on a device. */
    AudioCacheService cacheService() {
        if (cacheService == null) {
            final Intent bind = new Intent(app, AudioCacheService.class);
            cacheService = service(AudioCacheService.class, bind);
            // Bound by the exact intent, so only a bindService matching it gets this binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cacheService.onBind(bind));
        }
        return cacheService;
    }

    /** The screen as the app starts it, bound to AudioService and AudioCacheService. */
    <A extends Activity> A start(Class<A> screen) {
        return start(screen, new Intent(app, screen)).get();
    }

    /** The screen started with the intent, bound as above; its controller can recreate it. */
    <A extends Activity> ActivityController<A> start(Class<A> screen, Intent intent) {
        // The services must answer bindService before setup creates the screen.
        audioService();
        cacheService();
        final ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Taps the row and hands the PLAY it starts to AudioService, as Android does; returns the service. */
    AudioService playRow(Activity screen, int row) {
        rows(screen).getChildAt(row).performClick();
        // Robolectric only records started services; the PLAY reaches the service only when handed
        // over here.
        final Intent play = nextStarted(AudioService.class, audioService().getPlayAction());
        assertNotNull("no PLAY started", play);
        audioService().onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return audioService;
    }

    /** The service created as startService creates it (the test hands it the intents). */
    <S extends Service> S service(Class<S> cls, Intent intent) {
        final ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
        services.add(controller);
        return controller.get();
    }

    /** Serves the handler on 127.0.0.1 at a free port; returns "http://127.0.0.1:port". */
    String serve(HttpHandler handler) throws IOException {
        return serve(0, handler);
    }

    /** Serves the handler on 127.0.0.1 at the port (0: a free one); returns "http://127.0.0.1:port". */
    String serve(int port, HttpHandler handler) throws IOException {
        // A backlog of 0 uses the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves the body for every path. */
    String serve(String body) throws IOException {
        return serve(exchange -> {
            // The content length is the count of UTF-8 bytes, not of characters.
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** The next service intent the app started for the class (with the action, when given), or null. */
    Intent nextStarted(Class<? extends Service> cls, String... action) {
        // Each call takes intents off the application's started list, so intents for other classes
        // or actions skipped here are lost to later calls.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(cls.getName())
                    && (action.length == 0 || action[0].equals(next.getAction()))) {
                return next;
            }
        }
        return null;
    }

    /** Waits for the app to start the class (with the action, when given); returns the intent. */
    Intent awaitStarted(Class<? extends Service> cls, String... action) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda.
        await(() -> (next[0] = nextStarted(cls, action)) != null);
        return next[0];
    }

    /** Runs the next intent the app starts for the class as the system would; returns the service. */
    <S extends Service> S runNext(Class<S> cls, String... action) throws InterruptedException {
        final Intent next = awaitStarted(cls, action);
        final S service = service(cls, next);
        service.onStartCommand(next, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    static ViewGroup rows(Activity screen) {
        // The rows are the children of the first child under R.id.recycler.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The rows' titles as the screen's list shows them, e.g. "First,Second". */
    static String rowTitles(Activity screen) {
        final StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows(screen).getChildCount(); i++) {
            titles.append(i > 0 ? "," : "").append(((TextView) rows(screen).getChildAt(i).findViewById(R.id.title_text)).getText());
        }
        return titles.toString();
    }

    /** The screen's options menu as the action bar builds it. */
    static Menu optionsMenu(Activity screen) {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The menu's entry of the title. */
    static MenuItem itemTitled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The row's menu as a long press builds it. */
    static ContextMenu longPress(Activity screen, int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** An entry of a row's menu as the screens add it: group = action, id = row. */
    static RoboMenuItem rowMenu(int group, int row) {
        // The id holds the row index; the group, set below, holds the action.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** The latest dialog's text of the view id, or null when that view is hidden. */
    static String shown(int id) {
        final TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility other than VISIBLE gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Runs the main looper until done holds (work on other threads included), or fails. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms sleep, about 10 s, before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for the track info dialog. */
    static void awaitTrackInfo() throws InterruptedException {
        // The artist_text view marks the track info dialog apart from any other dialog shown.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
    }
}
