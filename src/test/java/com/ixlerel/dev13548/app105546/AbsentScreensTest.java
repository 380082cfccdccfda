/*
 * Drives four audio screens through a shared Host rule. Each test starts a screen and checks the
 * row titles it lists, then plays a row through AudioService. It then opens the row's track-info
 * lookup and checks the views the resulting dialog fills. The tags come from Robolectric's
 * metadata retriever shadow, which is fed fixed values, so the result does not depend on real
 * media files.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio 2, 3, 6 and 8: each lists its tracks, plays a tapped row through AudioService and shows
 * the track info through its own helper classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AbsentScreensTest {

    @Rule
    public final Host host = new Host();

    /** Lists the tracks, plays a tapped row through AudioService and shows its tags in the track info. */
    private void listsPlaysAndShowsTags(Class<? extends Activity> screenClass) throws Exception {
        // Every file descriptor handed to the retriever maps to the data source "clip". The tags
        // registered below are therefore returned for whichever asset the row names.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        final Activity screen = host.start(screenClass);
        // The row titles are joined with commas, so two rows titled First and Second give
        // "First,Second".
        assertEquals("First,Second", Host.rowTitles(screen));

        // Row index 1 is the second row, and the item AudioService now plays must be that track.
        assertEquals("Second", host.playRow(screen, 1).getCurrentItem().title);

        openTrackInfo(screen, 1);
        assertEquals("Second", Host.shown(R.id.title_text));
        assertEquals("Artist", Host.shown(R.id.artist_text));
        assertEquals("Album", Host.shown(R.id.album_text));
    }

    /** Picks "Track info" from the row's own menu and waits for the dialog the lookup ends in. */
    private static void openTrackInfo(Activity screen, int row) throws InterruptedException {
        // The first item of the row's context menu is the track-info entry.
        screen.onContextItemSelected(Host.longPress(screen, row).getItem(0));
        // The lookup runs as a task, so the test waits for it before reading the dialog's views.
        Host.awaitTrackInfo();
    }

    @Test
    public void audioplayer1578655560ListsPlaysAndShowsTags() throws Exception {
        listsPlaysAndShowsTags(Audioplayer_1578655560_28bcdfac6d.class);
    }

    @Test
    public void audioplayer1578662393ListsPlaysAndShowsTags() throws Exception {
        listsPlaysAndShowsTags(Audioplayer_1578662393_899dadc6a9.class);
    }

    @Test
    public void audioplayer1578671889ListsPlaysAndShowsTags() throws Exception {
        listsPlaysAndShowsTags(Audioplayer_1578671889_ec9963404c.class);
    }

    @Test
    public void audioplayer1578674537ListsPlaysAndShowsTags() throws Exception {
        listsPlaysAndShowsTags(Audioplayer_1578674537_2d98e1c836.class);
    }

    @Test
    public void aTrackWithoutTagsShowsItsTitleAndDescriptionOnly() throws Exception {
        // This test registers no tags, so only the playlist's own title and description are
        // filled.
        openTrackInfo(host.start(Audioplayer_1578655560_28bcdfac6d.class), 0);

        assertEquals("First", Host.shown(R.id.title_text));
        assertEquals(null, Host.shown(R.id.artist_text));
        assertEquals(null, Host.shown(R.id.album_text));
        assertEquals(null, Host.shown(R.id.year_heading));
        assertEquals("A short silent clip.", Host.shown(R.id.description_text));
    }

    @Test
    public void aLookupWithNoTrackShowsTheErrorToast() {
        final Activity screen = host.start(Audioplayer_1578655560_28bcdfac6d.class);

        // Dialog 3 is requested before any row has been picked or played. The main looper is then
        // run until the toast appears.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
