/*
 * Exercises both Shoutcast radio screens through the Host rule. The tests cover listing and
 * playing stations and the info dialog filled from a status page on a local server. They also
 * cover an AutoPlayTrack start while a station plays, and now-playing text arriving by local
 * broadcast. AsyncTasks run inline, so status lookups finish before the main looper is idled.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The two Shoutcast radio screens. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastradioTest {

    @Rule
    public final Host host = new Host();

    @Before
    public void runLookupsAtOnce() {
        // Runs each AsyncTask on the calling thread as soon as it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String nowPlaying(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Starts the screen on a station "Live" that a server on 127.0.0.1 streams with this status page
     * (the service already plays the screen's list), and opens its info dialog from the row menu.
     */
    private void showStationInfo(Class<? extends Activity> screenClass, String statusPage) throws Exception {
        // The playlist is keyed by the screen's class name and holds one live track, "Live", whose
        // URL points at a server that returns the status page for every path.
        host.audioService().setPlaylist(new Playlist.PlaylistBuilder(screenClass.getName(), "Radio").addTracks(
                new String[] {host.serve(statusPage) + "/live"}, new String[] {"Live"}, new String[] {""}, new String[] {"live"}).build());
        // Group 6 on row 0 is the row-menu entry whose dialog the assertions then read.
        host.start(screenClass).onContextItemSelected(Host.rowMenu(6, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listsItsStationsAndPlaysATappedOne(Class<? extends Activity> screenClass, String title) {
        final Activity screen = host.start(screenClass);
        assertEquals(title, screen.getTitle().toString());
        assertEquals("Live,Jazz", Host.rowTitles(screen));

        // playRow taps the row and runs the resulting PLAY through AudioService; the screen's
        // track title then shows the station.
        assertEquals(AudioService.PlaybackState.Playing, host.playRow(screen, 0).getState());
        assertEquals("Live", nowPlaying(screen));
    }

    @Test
    public void radio1ListsItsStationsAndPlaysATappedOne() {
        listsItsStationsAndPlaysATappedOne(Shoutcastradio_1578680818_46428338e6.class, "Radio 1");
    }

    @Test
    public void radio2ListsItsStationsAndPlaysATappedOne() {
        listsItsStationsAndPlaysATappedOne(Shoutcastradio_1578681422_e0ad79d6bd.class, "Radio 2");
    }

    @Test
    public void anAutoPlayTrackDoesNotInterruptThePlayingStation() {
        final AudioService service = host.playRow(host.start(Shoutcastradio_1578680818_46428338e6.class), 0);

        // A second screen is started with AutoPlayTrack 1 while row 0 is playing.
        host.start(Shoutcastradio_1578680818_46428338e6.class,
                new Intent(host.app, Shoutcastradio_1578680818_46428338e6.class).putExtra("AutoPlayTrack", 1));

        // playRow already took the tap's PLAY off the started-services queue, so any PLAY found
        // now would come from the auto-play start; null means that start sent AudioService no
        // PLAY.
        assertNull(host.nextStarted(AudioService.class, service.getPlayAction()));
    }

    @Test
    public void stationInfoShowsTheStatusPage() throws Exception {
        showStationInfo(Shoutcastradio_1578680818_46428338e6.class, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");

        final String nl = System.getProperty("line.separator");
        // The title is the station name, a blank line, then the song from the status line, joined
        // with the platform separator.
        assertEquals("Live" + nl + nl + "Artist - Song", Host.shown(R.id.title_text));
        // The expected stream text shows listeners 12 with 9 unique, peak 40, max 100 and bitrate
        // 128 kbps, taken from the status line's fields.
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", Host.shown(R.id.shoutcast_text));
    }

    @Test
    public void aPageWithoutAStatusLineLeavesTheStationTitleOnly() throws Exception {
        showStationInfo(Shoutcastradio_1578681422_e0ad79d6bd.class, "<html><body>SHOUTcast server</body></html>");

        assertEquals("Live", Host.shown(R.id.title_text));
        assertEquals(null, Host.shown(R.id.shoutcast_text));
    }

    @Test
    public void nowPlayingTextFromTheServiceShows() {
        final Shoutcastradio_1578681422_e0ad79d6bd screen = host.start(Shoutcastradio_1578681422_e0ad79d6bd.class);
        host.playRow(screen, 0);

        // Sends the now-playing broadcast directly; the idle delivers it, and the screen's track
        // title must change.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.ixlerel.dev13548.app105546.broadcast.NOW_PLAYING_TEXT_CHANGED")
                        .putExtra("com.ixlerel.dev13548.app105546.extra.NOW_PLAYING_TEXT", "Artist - Song"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Artist - Song", nowPlaying(screen));
    }
}
