package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578671889_ec9963404cTest {

    @Test
    public void listsTracksAndShowsTheTagsOfOne() throws Exception {
        TrackInfoDialogs.serveAudioService();
        TrackInfoDialogs.tagClips("Artist 6", "Album 6");
        Audioplayer_1578671889_ec9963404c screen = Robolectric.buildActivity(Audioplayer_1578671889_ec9963404c.class).setup().get();
        assertEquals("First,Second", TrackInfoDialogs.rowTitles(screen));

        View info = TrackInfoDialogs.openTrackInfo(screen, 1);
        assertEquals("Second", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 6", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album 6", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
    }
}
