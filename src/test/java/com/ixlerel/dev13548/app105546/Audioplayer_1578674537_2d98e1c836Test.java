package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578674537_2d98e1c836Test {

    @Test
    public void listsTracksPlaysATappedOneAndShowsItsTags() throws Exception {
        AudioService service = TrackInfoDialogs.serveAudioService();
        TrackInfoDialogs.tagClips("Artist 8", "Album 8");
        Audioplayer_1578674537_2d98e1c836 screen = Robolectric.buildActivity(Audioplayer_1578674537_2d98e1c836.class).setup().get();
        assertEquals("First,Second", TrackInfoDialogs.rowTitles(screen));

        shadowOf(screen).clearStartedServices();
        TrackInfoDialogs.rows(screen).getChildAt(1).performClick();
        Intent play = shadowOf(screen).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", -1));
        assertEquals("Second", service.getPlaylist().getItem(1).title);

        View info = TrackInfoDialogs.openTrackInfo(screen, 1);
        assertEquals("Second", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 8", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album 8", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
    }
}
