/*
 * Runs a local HTTP server on port 18003 that serves an RSS feed for .xml paths and audio bytes
 * for any other path, starts the screen, runs its PlaylistManager twice (once plainly, then with
 * EXPAND) and waits until three rows appear. The number of feed items comes from the volatile
 * episodes field, which the server reads on every request, so a test can change it and then
 * refresh. The tests cover row playback, setting a ringtone through SetRingtoneService, a refused
 * write-settings permission, row menu entries that depend on playback and download state, download
 * and play, and feed refresh.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringJoiner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578665985_0162c400b5Test {
    /**
     * Action that makes the manager expand the feed into episode rows.
     */
    private static final String EXPAND = "com.ixlerel.dev13548.app105546.Audioplayer_1578665985_0162c400b5.PlaylistManager.action.EXPAND";
    /**
     * 2000 zero bytes served for every non-feed path; the download test compares the stored file
     * with this array.
     */
    private static final byte[] AUDIO = new byte[2000];

    @Rule
    public final Host host = new Host();
    private final Application app = host.app;
    private Audioplayer_1578665985_0162c400b5 screen;
    /**
     * volatile because the server's handler thread reads it while the test thread changes it.
     */
    private volatile int episodes = 1;

    /**
     * Serves the feed where the track list points, newest episode first, and starts the screen: no
     * saved list is found, so its PlaylistManager expands the feed.
     */
    @Before
    public void startScreen() throws Exception {
        host.serve(18003, exchange -> {
            String items = "";
            // Newest first: with episodes = 2 the feed lists "Episode 2" (/2.mp3) before "Episode
            // 1" (/1.mp3).
            for (int i = episodes; i > 0; i--) {
                items += "<item><title>Episode " + i + "</title><enclosure url=\"http://127.0.0.1:18003/" + i + ".mp3\"/></item>";
            }
            // The path suffix selects the body: ".xml" gets the feed, anything else the audio
            // bytes.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".xml") ? ("<rss><channel>" + items + "</channel></rss>").getBytes() : AUDIO;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        screen = host.start(Audioplayer_1578665985_0162c400b5.class);
        // Runs the manager's pending start, then its EXPAND request; the rows are only awaited,
        // because expanding can finish after runNext returns.
        host.runNext(Audioplayer_1578665985_0162c400b5_PlaylistManager.class);
        host.runNext(Audioplayer_1578665985_0162c400b5_PlaylistManager.class, EXPAND);
        // Three rows: the two built-in tracks and the single episode.
        Host.await(() -> Host.rows(screen).getChildCount() == 3);
    }

    /** Picks an entry of a row's menu as onCreateItemContextMenu adds it: group = action, id = row. */
    private void pickRowMenu(int group, int row) {
        // Menu items are built from group and id alone, with no real long press; the idle runs
        // what the selection posts.
        screen.onContextItemSelected(Host.rowMenu(group, row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The entries of the row's menu that follow the screen's own. */
    private String rowMenuEntries(int row) {
        Menu menu = Host.longPress(screen, row);
        StringJoiner titles = new StringJoiner(",");
        for (int i = 0; i < menu.size(); i++) {
            // Groups from 11 up count as the appended entries; lower groups are skipped.
            if (menu.getItem(i).getGroupId() >= 11) {
                titles.add(menu.getItem(i).getTitle());
            }
        }
        return titles.toString();
    }

    @Test
    public void listsItsTracksAndATappedRowPlaysThroughAudioService() {
        // The episode row follows the two built-in tracks.
        assertEquals("Dawn,Dusk,Episode 1", Host.rowTitles(screen));

        AudioService service = host.playRow(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Dusk", service.getNowPlayingText());
    }

    @Test
    public void rowMenuSetsTheTrackAsRingtoneThroughSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Group 1 on row 0 asks for the ringtone; storage is mounted and the permission granted,
        // so a SetRingtoneService intent is started.
        pickRowMenu(1, 0);
        Intent set = host.nextStarted(SetRingtoneService.class);
        // Runs the service's handler synchronously on the test thread.
        host.service(SetRingtoneService.class, set).onHandleIntent(set);

        try (InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
             InputStream clip = app.getAssets().open("Audioplayer_1578665985_0162c400b5/playlist_4/silence_1.wav")) {
            // The default ringtone must hold exactly the bytes of the bundled asset.
            assertArrayEquals(clip.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refusedWriteSettingsSetsNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // OP_WRITE_SETTINGS in MODE_ERRORED makes the screen ask before changing system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        pickRowMenu(1, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the dialog opens the system write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Returning RESULT_CANCELED means the user did not grant the permission, so no ringtone
        // job may be started.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(host.nextStarted(SetRingtoneService.class));
    }

    @Test
    public void rowMenuOffersPlaybackOnTheCurrentTrackAndDownloadsOnAnEpisode() {
        host.playRow(screen, 1);

        // Row 0 is not the current track and offers only Play; row 1 is current and gets playback
        // controls; row 2 is an episode and gets download entries.
        assertEquals("Play", rowMenuEntries(0));
        assertEquals("Play,Resume,Pause,Stop,Restart", rowMenuEntries(1));
        assertEquals("Play,Download and play,Download,Cancel download,Delete download", rowMenuEntries(2));
    }

    @Test
    public void downloadAndPlayOfAnEpisodePlaysTheDownloadedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Chooses "Download and play" for row 2, which is Episode 1.
        screen.onContextItemSelected(Host.itemTitled(Host.longPress(screen, 2), "Download and play"));
        host.runNext(FileDownloader.class);
        // The finished download starts AudioService; the intent is awaited, then delivered by
        // hand.
        Intent play = host.awaitStarted(AudioService.class);
        host.audioService().onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Enclosure URL of Episode 1 in the served feed.
        String url = "http://127.0.0.1:18003/1.mp3";
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(cache.isCached(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(cache.getFilePath(url))));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Episode 1", host.audioService().getCurrentItem().title);
        // Not streaming shows that playback uses the downloaded file.
        assertFalse(host.audioService().isStreaming());
    }

    @Test
    public void refreshExpandsTheFeedIntoItsEpisodes() throws Exception {
        // Set before the refresh so the next feed request returns two items.
        episodes = 2;
        screen.onOptionsItemSelected(Host.itemTitled(Host.optionsMenu(screen), "Refresh"));
        host.runNext(Audioplayer_1578665985_0162c400b5_PlaylistManager.class, EXPAND);

        // Episode 2 is listed before Episode 1, following the feed order.
        Host.await(() -> Host.rowTitles(screen).equals("Dawn,Dusk,Episode 2,Episode 1"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1578665985_0162c400b5_PlaylistManager.readStatus(app));
    }
}
