/*
 * Exercises the offline audio cache against a local HTTP server that Host serves. The services in
 * the chain are driven by hand: AudioCacheService, FileDownloader, AudioCacheUpdater,
 * AudioCacheSaver and AudioCacheLoader. Each test starts a service and runs the next service that
 * one started. It then waits for the local broadcasts that a shared receiver records. It checks
 * cache states, files on disk and the saved cache map, covering download, delete, cancel, HTTP and
 * MIME-type errors, and reloading.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The recorder strips this prefix, so the assertions compare short names such as
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.ixlerel.dev13548.app105546.";
    /**
     * The body is 3000 zero bytes, and the downloaded file must match it byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    @Rule
    public final Host host = new Host();
    private final Application app = host.app;
    /**
     * The list is synchronized because broadcasts are added by the receiver while Host.await polls
     * the list for its conditions.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(P.length()));
        }
    };
    /**
     * This latch holds any "/slow" response after its first 1000 bytes. It stays held until a
     * test, or release() after each test, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Paths ending in .html are served as text/html. Paths starting with /missing get a 404.
        // Paths starting with /slow send 1000 of the 3000 bytes, then wait on the latch before
        // sending the remaining 2000.
        base = host.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            if (path.startsWith("/slow")) {
                exchange.getResponseBody().write(body, 0, 1000);
                exchange.getResponseBody().flush();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.getResponseBody().write(body, 1000, body.length - 1000);
            } else {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        }) + "/";
        IntentFilter filter = new IntentFilter();
        // The filter has to list every action the tests look for, because the recorder only sees
        // actions registered here.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Lets a held download finish, so the server can stop. */
    @After
    public void release() {
        release.countDown();
    }

    private <S extends Service> S start(Class<S> cls, Intent intent) {
        // The service is created through Host, and start id 1 is delivered by hand. Idling the
        // main looper then runs any work the start posted there.
        S service = host.service(cls, intent);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private AudioCacheService cacheService(String action, String url) {
        return start(AudioCacheService.class, new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url));
    }

    @Test
    public void downloadsATrackAndDeletesIt() throws Exception {
        String url = base + "track.mp3";
        AudioCacheService service = cacheService("DOWNLOAD", url);
        // The download itself runs in the FileDownloader that the cache service started.
        host.runNext(FileDownloader.class);
        Host.await(() -> broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));

        File file = new File(service.getFilePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.getCacheItem(url).pinned);
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADING"));
        // download() on a url that is already cached returns true without starting anything.
        assertTrue(service.download(url));
        assertTrue("a cached url keeps no download notification", shadowOf(service).isForegroundStopped());

        // The DELETE request gets start id 2, since id 1 went to the DOWNLOAD request.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        Host.await(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        AudioCacheService service = cacheService("DOWNLOAD", url);
        // The downloader is kept so that the CANCEL intent, and the stop id it ends with, can be
        // checked on it.
        FileDownloader downloader = host.runNext(FileDownloader.class);
        Host.await(() -> broadcasts.contains("AudioCache.broadcast.DOWNLOADING"));
        // The order here matters. The cancel is requested while the response is held, then the
        // CANCEL intent the cache service started is delivered with id 2, and only then is the
        // latch released so that the held stream can end.
        service.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        Host.await(() -> shadowOf(downloader).getStopSelfId() == 2);
        // The cancel must be reported exactly once, even though both the running download and the
        // CANCEL intent see it.
        assertEquals(1, Collections.frequency(broadcasts, "FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void aCancelWithNoExtrasIsReported() {
        // With no url extra, a CANCEL still broadcasts CANCELLED.
        start(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL"));
        assertTrue(broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
    }

    /** Cancelled, and destroyed as Android then does, while it writes the cache file. */
    public static class UpdaterCancelledWhileSaving extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Id 2 is used because the SET_DOWNLOADED intent counts as the first request.
            onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void aCancelDuringTheUpdatersSaveIsReported() throws Exception {
        Intent set = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "held_cache.dat")
                .putExtra(P + "extra.KEY", base + "held.mp3").putExtra(P + "extra.PATH", "/held.mp3");
        // onHandleIntent is called directly, so the save runs on the test thread, with the cancel
        // arriving from inside it.
        host.service(UpdaterCancelledWhileSaving.class, set).onHandleIntent(set);
        Host.await(() -> broadcasts.contains("AudioCacheUpdater.broadcast.CANCELLED"));
    }

    @Test
    public void aMissingUrlAndARefusedMimeTypeEndInError() throws Exception {
        String missing = base + "missing.mp3", page = base + "page.html";
        AudioCacheService service = cacheService("DOWNLOAD", missing);
        // Two downloads are queued, one for a url that returns 404 and one for an HTML page. The
        // two runNext calls below run the downloader once for each.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", page), 0, 2);
        host.runNext(FileDownloader.class);
        host.runNext(FileDownloader.class);
        // The test waits for exactly two ERROR broadcasts, one per url. Neither url may leave a
        // file behind.
        Host.await(() -> Collections.frequency(broadcasts, "AudioCache.broadcast.ERROR") == 2);
        for (String url : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void aSavedCacheMapLoadsAgain() throws Exception {
        String url = base + "saved.mp3";
        AudioCacheService service = cacheService("START", url);
        // Marking the item by hand sets up the state that the SAVE_CACHE request then writes to
        // saved_cache.dat.
        service.setCurrentFile("saved_cache.dat");
        service.setState(url, CacheItem.CacheState.DOWNLOADED);
        service.setPinned(url, true);
        service.setProgress(url, 42);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        host.runNext(AudioCacheSaver.class);
        Host.await(() -> broadcasts.contains("AudioCache.broadcast.SAVED"));

        // Clearing the static map under this name forces the fresh service to read saved_cache.dat
        // through AudioCacheLoader.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        AudioCacheService fresh = cacheService("START", url);
        fresh.setCurrentFile("saved_cache.dat");
        host.runNext(AudioCacheLoader.class);
        Host.await(() -> broadcasts.contains("AudioCache.broadcast.LOADED"));
        CacheItem item = fresh.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
        // The reloaded entry must point at the same file path the first service used.
        assertEquals(service.getFilePath(url), fresh.getFilePath(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        String url = base + "other.mp3";
        AudioCacheService service = cacheService("START", url);
        service.setCurrentFile("first_cache.dat");
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 2);
        // The current file changes after the download is queued. The updater must still mark the
        // url in first_cache.dat, where the download began.
        service.setCurrentFile("second_cache.dat");
        host.runNext(FileDownloader.class);
        Host.await(() -> broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
        host.runNext(AudioCacheUpdater.class);
        Host.await(() -> broadcasts.contains("AudioCacheUpdater.broadcast.SAVED"));

        // A new AudioCacheMap reads first_cache.dat straight from disk to check what the updater
        // stored there.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "first_cache.dat", new CacheTask());
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
    }
}
