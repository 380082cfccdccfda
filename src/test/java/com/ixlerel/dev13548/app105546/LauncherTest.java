/*
 * Drives the music screen through the Host rule. Each test starts the screen bound to the
 * test-side AudioService and AudioCacheService, then acts on it with taps, menu selections or a
 * dialog. It then checks what the service, toasts, started intents or dialog views show. The
 * stream info tests point an item at a local HTTP server whose every path returns a given status
 * page, and AsyncTasks run inline so the page is read before the looper idles.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Rule
    public final Host host = new Host();

    @Before
    public void runLookupsAtOnce() {
        // Makes every AsyncTask run on the calling thread as soon as it is executed, so a lookup
        // the screen starts has finished once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Audioplayer_1578650393_1239174b56 start() {
        return host.start(Audioplayer_1578650393_1239174b56.class);
    }

    private void showStreamInfo(String statusPage) throws Exception {
        final Audioplayer_1578650393_1239174b56 screen = start();
        // Host.serve answers every path with the same body, so whatever path the screen derives
        // from this URL gets the status page.
        screen.gettingItem = new AudioItem(host.serve(statusPage) + "/;stream.mp3", "Radio", "", AudioSource.LIVE);
        // Opens dialog 3, which the assertions then read as the track info dialog; the idle lets
        // the lookup's posted result reach the dialog's views.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracksAndATappedRowPlaysThroughAudioService() {
        final Audioplayer_1578650393_1239174b56 screen = start();
        assertEquals("Music", screen.getTitle().toString());
        assertEquals("Morning,Noon,Night", Host.rowTitles(screen));

        final AudioService service = host.playRow(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Noon", service.getCurrentItem().title);
        // The foreground notification's content intent is a PendingIntent; its shadow hands back
        // the Intent it wraps, which must reopen this screen with fromNotification set.
        final Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1578650393_1239174b56.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void currentTrackScrollsToThePlayingRowAndToastsWithNone() {
        final Audioplayer_1578650393_1239174b56 screen = start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        host.playRow(screen, 2);
        // Clears the earlier no-current-track toast, so the null read at the end proves the second
        // selection raised no toast.
        ShadowToast.reset();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        shadowOf(Looper.getMainLooper()).idle();
        final View list = screen.findViewById(R.id.recycler);
        // Row 2 counts as in view when its bottom edge is no lower than the list's scroll offset
        // plus the list's height.
        assertTrue("the playing row is in view", Host.rows(screen).getChildAt(2).getBottom() <= list.getScrollY() + list.getHeight());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationStartsAScreenAndRunsTheStoreLink() {
        final Audioplayer_1578650393_1239174b56 screen = start();
        final Menu menu = Host.optionsMenu(screen);

        screen.onOptionsItemSelected(Host.itemTitled(menu, "Radio 1"));
        // getNextStartedActivity takes each started intent off the queue, so the later call sees
        // the store link and not this screen.
        assertEquals("com.ixlerel.dev13548.app105546.Shoutcastradio_1578680818_46428338e6",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        screen.onOptionsItemSelected(Host.itemTitled(menu, "Rate this app"));
        assertEquals("market://details?id=com.ixlerel.dev13548.app105546",
                shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() {
        final Audioplayer_1578650393_1239174b56 screen = start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));

        // A second screen instance reads the choices back; both submenu entries being checked
        // shows they outlive the screen that set them.
        final Menu menu = Host.optionsMenu(start());
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetTracksTitleAndDescription() {
        final Audioplayer_1578650393_1239174b56 screen = start();

        // Group 6 on row 0 is the row-menu entry whose dialog the assertions read; Host.shown
        // returns null for hidden views, so the stream-only fields must be hidden for an asset
        // track.
        screen.onContextItemSelected(Host.rowMenu(6, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Morning", Host.shown(R.id.title_text));
        assertEquals("A short silent clip.", Host.shown(R.id.description_text));
        assertEquals(null, Host.shown(R.id.shoutcast_text));
        assertEquals(null, Host.shown(R.id.genre_heading));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusPage() throws Exception {
        showStreamInfo("<html><body>12,1,40,100,9,128,Artist - Song</body></html>");

        // The expected title joins the item title, a blank line and the song, using the platform
        // line separator.
        final String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Artist - Song", Host.shown(R.id.title_text));
        assertTrue(Host.shown(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertTrue(Host.shown(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void anUnreadableStatusPageLeavesTheTitleOnly() throws Exception {
        // A body without a comma-separated status line gives nothing to show, so the title stays
        // the item title and the stream text view is hidden.
        showStreamInfo("<html><body>Shoutcast server</body></html>");

        assertEquals("Radio", Host.shown(R.id.title_text));
        assertEquals(null, Host.shown(R.id.shoutcast_text));
    }
}
