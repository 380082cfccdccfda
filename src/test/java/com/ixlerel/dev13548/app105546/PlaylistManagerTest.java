/*
 * Checks the playlist manager services by building the same request intents the screens send,
 * running each one on the test thread and reading the local broadcasts it answers with. A single
 * receiver records broadcasts in arrival order. handle creates the service, calls its
 * onHandleIntent by reflection and idles the main looper so LocalBroadcastManager delivers. The
 * tests cover expanding from array resources and saving, loading by file age, empty names,
 * cancellation, feed art fetched from a local server, and that each screen's manager answers under
 * its own action prefix.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The playlist managers' requests, started as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every request and broadcast extra is this prefix plus a key, e.g. EXTRA + "FILENAME" or
     * EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.";
    private static final String SCREEN = "Audioplayer_1578650393_1239174b56";
    /**
     * The music screen's manager uses this prefix for its actions and broadcasts; requests append
     * "action." and a verb, and broadcasts append "broadcast." and a result name.
     */
    private static final String PREFIX = "com.ixlerel.dev13548.app105546." + SCREEN + ".PlaylistManager.";

    @Rule
    public final Host host = new Host();
    /**
     * Field initializers run in declaration order, so host is already built when app reads its
     * Application.
     */
    private final Application app = host.app;
    private final List<Intent> received = new ArrayList<>();
    /**
     * One receiver collects every broadcast in arrival order; tests read the list by index or from
     * its end.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        listenTo(PREFIX);
    }

    /**
     * Registers the shared receiver for the five result broadcasts under the prefix. An intent
     * with no categories passes the category check, and so does one carrying CATEGORY_DEFAULT.
     * Calling this again for another prefix adds a further filter for the same receiver.
     */
    private void listenTo(String prefix) {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static Intent request(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the service as startService does and runs the request on the calling thread. */
    private <S extends IntentService> S handle(Class<S> managerClass, Intent intent) {
        // host.service only creates the manager, and the rule destroys it after the test;
        // onStartCommand is not called, so nothing is queued for the IntentService's own worker.
        final S manager = host.service(managerClass, intent);
        handle(manager, intent);
        return manager;
    }

    private void handle(IntentService manager, Intent intent) {
        try {
            // onHandleIntent is protected, so it is reached by reflection. The method is looked up
            // on IntentService, but invoke dispatches to the manager's override and runs the
            // request on the test thread.
            final java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            // Turns any reflection failure into a test failure; an exception thrown inside
            // onHandleIntent arrives wrapped in InvocationTargetException, a
            // ReflectiveOperationException, so it fails the test as well.
            throw new AssertionError(e);
        }
        // LocalBroadcastManager delivers through the main looper, so the received list fills only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        // With nothing received the index is -1 and get throws IndexOutOfBoundsException.
        return broadcast(received.size() - 1);
    }

    /** The broadcast's last action word and status, e.g. "PLAYLIST_NOT_LOADED STALE". */
    private String broadcast(int index) {
        final Intent intent = received.get(index);
        // A missing STATUS extra concatenates as "null", so an EXPANDED broadcast with no status
        // reads "PLAYLIST_EXPANDED null".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    private Playlist.PlaylistBuilder seed() {
        // This builder is set only with the folder and id the music screen uses. Tests install its
        // playlist as the shared one before an EXPAND or SAVE, or write it to a file to load.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = SCREEN + "/playlist_1";
        builder.id = SCREEN;
        return builder;
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsTheSameTracksFresh() {
        // EXPAND works on the shared playlist, so that playlist is seeded first; the four array
        // resources supply the tracks.
        Audioplayer_1578650393_1239174b56_PlaylistManager.setSharedPlaylist(seed().build());
        handle(Audioplayer_1578650393_1239174b56_PlaylistManager.class, request(PREFIX, "EXPAND", "list.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1578650393_1239174b56_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1578650393_1239174b56_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578650393_1239174b56_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1578650393_1239174b56_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Two broadcasts arrive: the expansion, then the save the flag asked for; neither carries
        // a status.
        assertEquals(2, received.size());
        assertEquals("PLAYLIST_EXPANDED null", broadcast(0));
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1578650393_1239174b56_PlaylistManager.readStatus(app));
        final Playlist expanded = Audioplayer_1578650393_1239174b56_PlaylistManager.getSharedPlaylist();
        assertEquals(3, expanded.size());

        // Clearing the shared playlist makes the later folder and size checks come from the file
        // just saved and not from the expansion still in memory.
        Audioplayer_1578650393_1239174b56_PlaylistManager.setSharedPlaylist(null);
        // The file was saved moments ago, well inside the 60000 ms (one minute) limit, so it loads
        // and the status reads FRESH.
        handle(Audioplayer_1578650393_1239174b56_PlaylistManager.class,
                request(PREFIX, "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));

        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        // Broadcasts 0 and 1 came from the expand and save, so index 2 is the load's; it carries
        // the id that seed set.
        assertEquals(SCREEN, received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1578650393_1239174b56_PlaylistManager.readStatus(app));
        final Playlist loaded = Audioplayer_1578650393_1239174b56_PlaylistManager.getSharedPlaylist();
        assertEquals(SCREEN + "/playlist_1", loaded.folder);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            // Each loaded track must match the expanded track at the same position.
            assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
        }
        assertEquals("Noon", loaded.getItem(1).title);
        assertTrue(loaded.getItem(1).isAsset());
    }

    /** The feed gives the expanded playlist the art that the loaded one lacks. */
    @Test
    public void anExpandHasAudioServiceCacheTheArtOfTheExpandedPlaylist() throws Exception {
        // The server thread adds paths while the test thread reads them, so the list must be
        // thread-safe.
        final List<String> paths = new CopyOnWriteArrayList<>();
        host.serve(18003, exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            final byte[] feed = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                    + "<itunes:image href=\"http://127.0.0.1:18003/art.png\"/></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        // Creates AudioService and registers it for binding before the expand runs.
        host.audioService();
        // This screen's manager is seeded through setLoadedPlaylist rather than setSharedPlaylist.
        Audioplayer_1578665985_0162c400b5_PlaylistManager.setLoadedPlaylist(seed().build());
        handle(Audioplayer_1578665985_0162c400b5_PlaylistManager.class,
                request("com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.", "EXPAND", "")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1578665985_0162c400b5_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1578665985_0162c400b5_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578665985_0162c400b5_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1578665985_0162c400b5_track_types));

        // The fetch may happen off the main thread, so the test polls: Host.await idles the looper
        // and sleeps 10 ms, up to 1000 times, and fails after about 10 s.
        Host.await(() -> paths.contains("/art.png"));
    }

    @Test
    public void anOldOrMissingFileIsNotLoaded() throws Exception {
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile(seed().build());
        file.save(app, "old.json");
        final File saved = app.getFileStreamPath("old.json");
        // Rewrites the first "timestamp" number in the saved JSON to 1000, so the file looks as if
        // it was written long ago.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8")
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));

        // 86400000 ms is one day; the rewritten timestamp is far older, so the load is refused as
        // STALE.
        handle(Audioplayer_1578650393_1239174b56_PlaylistManager.class,
                request(PREFIX, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        // the screens' load intent takes a file of any age
        handle(Audioplayer_1578650393_1239174b56_PlaylistManager.class,
                Audioplayer_1578650393_1239174b56_PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());

        // No file of that name exists, which gives NOT_FOUND; afterwards the manager must report
        // no load or expand in progress.
        handle(Audioplayer_1578650393_1239174b56_PlaylistManager.class, request(PREFIX, "LOAD", "none.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        assertFalse(Audioplayer_1578650393_1239174b56_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void anEmptyFileNameEndsInAnError() {
        // An empty file name fails the load outright with ERROR_LOADING.
        handle(Audioplayer_1578650393_1239174b56_PlaylistManager.class, request(PREFIX, "LOAD", ""));
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());

        Audioplayer_1578650393_1239174b56_PlaylistManager.setSharedPlaylist(seed().build());
        // A SAVE with an empty name fails the same way, and readStatus then reports ERROR_SAVING.
        handle(Audioplayer_1578650393_1239174b56_PlaylistManager.class, request(PREFIX, "SAVE", ""));
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1578650393_1239174b56_PlaylistManager.readStatus(app));
    }

    @Test
    public void aCancelReportsTheRequestAsCancelled() throws Exception {
        // A saved list.json means a missing file cannot explain the failure that follows.
        new Playlist.PlaylistFile(seed().build()).save(app, "list.json");
        final Intent cancel = new Intent(PREFIX + "action.CANCEL");
        final Audioplayer_1578650393_1239174b56_PlaylistManager manager =
                host.service(Audioplayer_1578650393_1239174b56_PlaylistManager.class, cancel);
        // The CANCEL goes through onStartCommand of this instance, and the later requests are
        // handed to the same instance, so they run after the cancel.
        manager.onStartCommand(cancel, 0, 1);

        handle(manager, request(PREFIX, "LOAD", "list.json"));
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());

        Audioplayer_1578650393_1239174b56_PlaylistManager.setSharedPlaylist(seed().build());
        handle(manager, request(PREFIX, "EXPAND", "list.json"));
        // Reads index 1 rather than the last broadcast, so any broadcast that follows does not
        // change what is checked.
        assertEquals("ERROR CANCELLED_EXPANDING", broadcast(1));
    }

    @Test
    public void everyManagerAnswersUnderItsOwnPrefix() {
        final List<Class<? extends IntentService>> managers = new ArrayList<>();
        managers.add(Audioplayer_1578655560_28bcdfac6d_PlaylistManager.class);
        managers.add(Audioplayer_1578662393_899dadc6a9_PlaylistManager.class);
        managers.add(Audioplayer_1578665985_0162c400b5_PlaylistManager.class);
        managers.add(Audioplayer_1578668413_df07786c5f_PlaylistManager.class);
        managers.add(Audioplayer_1578671889_ec9963404c_PlaylistManager.class);
        managers.add(Audioplayer_1578673297_2ca748ee5a_PlaylistManager.class);
        managers.add(Shoutcastradio_1578680818_46428338e6_PlaylistManager.class);
        managers.add(Shoutcastradio_1578681422_e0ad79d6bd_PlaylistManager.class);
        for (Class<? extends IntentService> manager : managers) {
            // For example, Shoutcastradio_1578680818_46428338e6_PlaylistManager gives the screen
            // name Shoutcastradio_1578680818_46428338e6, from which that screen's prefix is built.
            final String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            final String prefix = "com.ixlerel.dev13548.app105546." + screen + ".PlaylistManager.";
            // Adds a filter for this prefix to the same receiver. The prefixes differ, so each
            // broadcast matches one filter, and clearing the list keeps only this manager's
            // answer.
            listenTo(prefix);
            received.clear();
            handle(manager, request(prefix, "LOAD", "none.json"));
            // Exactly one broadcast is expected for the missing file, under this manager's own
            // prefix and with NOT_FOUND status.
            assertEquals(screen, 1, received.size());
            assertEquals(screen, prefix + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
            assertEquals(screen, "NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
