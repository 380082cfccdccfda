/*
 * Builds a playlist whose second entry is a podcast feed served from a local HTTP server. It
 * checks that the feed's episodes and channel details take that entry's place, and that an
 * unreadable feed makes build return null.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The feed has two items: the first has a description, and the second has only a title and an
     * enclosure; the channel supplies the description, author and image.
     */
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><description>A show</description><itunes:author>Ann</itunes:author>"
            + "<itunes:image href=\"http://127.0.0.1/art.png\"/>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
            + "</channel></rss>";

    @Rule
    public final Host host = new Host();

    @Test
    public void aPodcastEntryExpandsIntoTheEpisodesOfItsFeed() throws Exception {
        final String base = host.serve(exchange -> {
            final byte[] body = FEED.getBytes("UTF-8");
            // Only /feed.xml gets 200; any other path gets 404 with the same body, so the body
            // alone cannot make a feed readable.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/feed.xml") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Two entries go in, a live stream and a podcast; the podcast becomes its two episodes, so
        // 1 + 2 = 3 items.
        final Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                new String[] {"live.mp3", base + "/feed.xml"}, new String[] {"Radio", "Feed"},
                new String[] {"", ""}, new String[] {"live", "podcast"}).build();

        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).type.isLive());
        assertEquals("One", playlist.getItem(1).title);
        // Episode URIs come from each item's enclosure url.
        assertEquals("http://127.0.0.1/2.mp3", playlist.getUri(2));
        assertTrue(playlist.getItem(2).isDownloadable());
        assertEquals("A show", playlist.description);
        assertEquals("Ann", playlist.author);
        assertEquals("http://127.0.0.1/art.png", playlist.artwork);

        // a feed that cannot be read gives no playlist
        assertNull(new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {base + "/gone.xml"},
                new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
    }
}
