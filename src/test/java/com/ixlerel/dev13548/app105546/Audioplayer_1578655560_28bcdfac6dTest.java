package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578655560_28bcdfac6dTest {

    private Audioplayer_1578655560_28bcdfac6d screen;

    @Before
    public void start() {
        TrackInfoDialogs.serveAudioService();
    }

    @Test
    public void listsTracksAndShowsTheTagsOfOne() throws Exception {
        TrackInfoDialogs.tagClips("Artist 2", "Album 2");
        screen = Robolectric.buildActivity(Audioplayer_1578655560_28bcdfac6d.class).setup().get();
        assertEquals("First,Second", TrackInfoDialogs.rowTitles(screen));

        View info = TrackInfoDialogs.openTrackInfo(screen, 0);
        assertEquals("First", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 2", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album 2", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
    }

    @Test
    public void aTrackWithoutTagsShowsItsTitleAndDescriptionOnly() throws Exception {
        screen = Robolectric.buildActivity(Audioplayer_1578655560_28bcdfac6d.class).setup().get();

        View info = TrackInfoDialogs.openTrackInfo(screen, 0);
        assertEquals("First", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.genre_text).getVisibility());
        assertEquals("A short silent clip.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aLookupWithNoTrackShowsTheErrorToast() {
        screen = Robolectric.buildActivity(Audioplayer_1578655560_28bcdfac6d.class).setup().get();

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
