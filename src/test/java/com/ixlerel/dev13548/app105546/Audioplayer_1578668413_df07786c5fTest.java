package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578668413_df07786c5fTest {
    private static final String P = "com.ixlerel.dev13548.app105546.";
    private static final byte[] AUDIO = new byte[2000];

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private HttpServer server;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ActivityController<Audioplayer_1578668413_df07786c5f> controller;

    // The screen binds AudioService in onStart; Robolectric hands it the binder of a created service.
    @Before
    public void setUp() {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audioService = create(AudioService.class, start);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(start));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Stopping the screen unregisters its receivers from the app-wide LocalBroadcastManager.
        controller.pause().stop().destroy();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private <S extends Service> S create(Class<S> cls, Intent intent) {
        ServiceController<S> created = Robolectric.buildService(cls, intent).create();
        services.add(created);
        return created.get();
    }

    private Audioplayer_1578668413_df07786c5f open() {
        controller = Robolectric.buildActivity(Audioplayer_1578668413_df07786c5f.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ViewGroup rows(Audioplayer_1578668413_df07786c5f screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String title(ViewGroup rows, int index) {
        return ((TextView) rows.getChildAt(index).findViewById(R.id.title_text)).getText().toString();
    }

    // The next service intent the screen started for the class (with the action, when given), or null.
    private Intent nextStarted(Class<? extends Service> cls, String... action) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(cls.getName())
                    && (action.length == 0 || action[0].equals(next.getAction()))) {
                return next;
            }
        }
        return null;
    }

    private static RoboMenuItem rowMenuItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Test
    public void listsItsTracksAndATappedRowPlaysThroughAudioService() {
        Audioplayer_1578668413_df07786c5f screen = open();
        ViewGroup rows = rows(screen);
        assertEquals(2, rows.getChildCount());
        assertEquals("Rain", title(rows, 0));
        assertEquals("Wind", title(rows, 1));

        rows.getChildAt(1).performClick();
        audioService.onStartCommand(nextStarted(AudioService.class, audioService.getPlayAction()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("Wind", audioService.getCurrentItem().title);
        assertEquals(Audioplayer_1578668413_df07786c5f.class.getName(), audioService.getPlaylist().id);
    }

    // Download (row menu group 12) and remove (group 19) of a web track the service already holds
    // for this screen; with no cache service bound they go by intent to AudioCacheService.
    @Test
    public void downloadForOfflineAndRemoveGoThroughAudioCacheService() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
        audioService.setPlaylist(new Playlist.PlaylistBuilder(Audioplayer_1578668413_df07786c5f.class.getName(), "Audio 5")
                .addTracks(new String[] {url}, new String[] {"Remote"}, new String[] {""}, new String[] {"url"}).build());
        Audioplayer_1578668413_df07786c5f screen = open();
        assertEquals("Remote", title(rows(screen), 0));

        screen.onContextItemSelected(rowMenuItem(12, 0));
        Intent download = nextStarted(AudioCacheService.class);
        AudioCacheService cache = create(AudioCacheService.class, download);
        cache.onStartCommand(download, 0, 1);
        Intent fetch = nextStarted(FileDownloader.class);
        create(FileDownloader.class, fetch).onStartCommand(fetch, 0, 1);
        File file = new File(cache.getFilePath(url));
        await(() -> cache.getCacheItem(url) != null && cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        screen.onContextItemSelected(rowMenuItem(19, 0));
        cache.onStartCommand(nextStarted(AudioCacheService.class), 0, 2);
        await(() -> !file.exists() && !cache.isCached(url));
    }

    // Setting a notification sound (row menu group 2) needs the storage permission: refused at the
    // rationale dialog or at the system prompt, no sound is set.
    @Test
    public void aRefusedStoragePermissionSetsNoSound() {
        Audioplayer_1578668413_df07786c5f screen = open();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        screen.onContextItemSelected(rowMenuItem(2, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        screen.onContextItemSelected(rowMenuItem(2, 0));
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        screen.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted(SetRingtoneService.class));
    }
}
