/*
 * Tests a screen whose bundled tracks are "Rain" and "Wind", with external storage mounted before
 * each test. A tapped row plays through AudioService under a playlist whose id is the screen's
 * class name. The other tests download a web track to the cache and remove it through the row
 * menu, and check that a refused storage permission sets no notification sound.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578668413_df07786c5fTest {
    /**
     * 2000 zero bytes served as the remote track and compared with the stored file.
     */
    private static final byte[] AUDIO = new byte[2000];

    @Rule
    public final Host host = new Host();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void listsItsTracksAndATappedRowPlaysThroughAudioService() {
        Audioplayer_1578668413_df07786c5f screen = host.start(Audioplayer_1578668413_df07786c5f.class);
        assertEquals("Rain,Wind", Host.rowTitles(screen));

        AudioService audioService = host.playRow(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("Wind", audioService.getCurrentItem().title);
        // The screen's playlist id is its fully qualified class name.
        assertEquals(Audioplayer_1578668413_df07786c5f.class.getName(), audioService.getPlaylist().id);
    }

    // Download (row menu group 12) and remove (group 19) of a web track the service already holds
    // for this screen, through the AudioCacheService the screen binds.
    @Test
    public void downloadForOfflineAndRemoveGoThroughAudioCacheService() throws Exception {
        // Serves the same bytes for every path; "/remote.mp3" is appended to the returned base
        // address.
        String url = host.serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        }) + "/remote.mp3";
        // The playlist is set before the screen starts and uses the screen's class name as id, so
        // the screen shows "Remote" instead of its bundled tracks.
        host.audioService().setPlaylist(new Playlist.PlaylistBuilder(Audioplayer_1578668413_df07786c5f.class.getName(), "Audio 5")
                .addTracks(new String[] {url}, new String[] {"Remote"}, new String[] {""}, new String[] {"url"}).build());
        Audioplayer_1578668413_df07786c5f screen = host.start(Audioplayer_1578668413_df07786c5f.class);
        assertEquals("Remote", Host.rowTitles(screen));

        screen.onContextItemSelected(Host.rowMenu(12, 0));
        host.runNext(FileDownloader.class);
        AudioCacheService cache = host.cacheService();
        // The target path is taken before downloading, so the file can be checked after removal.
        File file = new File(cache.getFilePath(url));
        // The download runs off the test thread, so the test waits for the DOWNLOADED state.
        Host.await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        screen.onContextItemSelected(Host.rowMenu(19, 0));
        // Removal is asynchronous too; it must both delete the file and drop the cache entry.
        Host.await(() -> !file.exists() && !cache.isCached(url));
    }

    // Setting a notification sound (row menu group 2) needs the storage permission: refused at the
    // rationale dialog or at the system prompt, no sound is set.
    @Test
    public void aRefusedStoragePermissionSetsNoSound() {
        Audioplayer_1578668413_df07786c5f screen = host.start(Audioplayer_1578668413_df07786c5f.class);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // With the rationale flag set, the screen shows its dialog before any system prompt.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        screen.onContextItemSelected(Host.rowMenu(2, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the dialog must not lead to a permission request.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // With no rationale, the screen requests the permission at once.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        screen.onContextItemSelected(Host.rowMenu(2, 0));
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Denies the request with code 2.
        screen.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.nextStarted(SetRingtoneService.class));
    }
}
