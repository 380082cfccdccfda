/*
 * Keeps one screen's tracks and the position of the track being played, and builds, saves and
 * reloads them. PlaylistBuilder gathers AudioItems from resource arrays or podcast RSS feeds and
 * passes them to the private constructor through build(). PlaylistFile writes a Playlist as JSON
 * to app storage and reads it back through a new builder. next() and previous() move currentIndex
 * either straight through item indices or, with SHUFFLE, through the permutation held in order.
 * Methods that read or write currentIndex or order are synchronized on the playlist, while items
 * is only filled in the constructor.
 */
package com.ixlerel.dev13548.app105546;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the track being played, the play order and the repeat mode.
 * Items keep the order of the screen's arrays; with SHUFFLE, next and previous follow a shuffled
 * order of them.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the track being played. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by all playlists; shuffle() is its only user.
     */
    private static final Random random = new Random();

    /** The class name of the screen the playlist belongs to. */
    public final String id;
    public final String title;
    /** The assets folder of the bundled files. */
    public final String folder;
    public final String description;
    public final String author;
    public final String artwork;
    public final LoadMode loadMode;
    public PlayOrder playOrder;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * A copy of the builder's list, so tracks added to the builder after build() do not reach this
     * playlist.
     */
    private final List<AudioItem> items;
    /** The shuffled order: order[position] is an item index. */
    private final int[] order;
    /**
     * -1 means no track is chosen; next() then starts at the first position and previous() at the
     * last.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        folder = builder.folder;
        description = builder.description;
        author = builder.author;
        artwork = builder.artwork;
        loadMode = builder.loadMode;
        playOrder = builder.playOrder;
        repeatMode = builder.repeatMode;
        items = new ArrayList<>(builder.items);
        // order starts as the identity permutation, so SHUFFLE with an unshuffled order plays like
        // SEQUENTIAL; it is shuffled once here and again only when shuffle() is called.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (playOrder == PlayOrder.SHUFFLE) {
            shuffle();
        }
    }

    /** True when a track of the arrays is a feed that the playlist manager expands. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        final String[] types = context.getResources().getStringArray(trackTypesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        // Stops at the shorter array, so a type with no matching file is never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioSource.of(types[i]) == AudioSource.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's; the index the service
     * changes is read and written under each playlist's own lock, so nothing is left to do here.
     */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrent(int index) {
        // -1 never counts as current, even while no track is chosen.
        return index != -1 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** The same playlist of the same screen, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        // Compares the permutations only; two unshuffled playlists of the same size always match.
        return java.util.Arrays.equals(order, other.order);
    }

    public synchronized void shuffle() {
        // Fisher-Yates: walking down from the end, each slot swaps with a random slot at or before
        // it, so every permutation is equally likely; with zero or one item the loop does not run.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next track in play order. At the end the list starts again when asked by the
     * user or when repeating all tracks; a finished track is played again when repeating one.
     * Returns false when there is no next track.
     */
    public synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track under ONE_TRACK keeps currentIndex and reports true so the caller plays
        // it again; a MANUAL request still moves on, and with no current track the first position
        // is chosen.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Example with 3 items, SHUFFLE and order [2, 0, 1]: currentIndex 1 sits at position 2, so
        // position becomes 3, which wraps to 0 and selects item 2.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // A track that finished on the last position ends playback unless ALL_TRACKS is set; a
            // MANUAL request always wraps.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Both the first position and no current track (position -1 minus 1) wrap to the last
        // position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int positionOf(int index) {
        if (playOrder != PlayOrder.SHUFFLE) {
            return index;
        }
        // Linear search through the permutation; an index not found, such as -1, gives -1, so
        // next() lands on position 0.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
    }

    /** Builds a playlist from a screen's arrays; a podcast entry is read from its feed. */
    public static class PlaylistBuilder {

        public String id;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String artwork;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so another thread can cancel() or poll progress while addTracks
         * runs; failed is only touched by the adding thread.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // Uses the context's class name as the id, which is what isSameAs compares.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // The first unreadable feed or a cancel stops the loop, and the entries after it are
            // skipped.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                final AudioSource type = AudioSource.of(trackTypes[i]);
                if (type == AudioSource.PODCAST) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // Missing titles or descriptions become "" when those arrays are shorter than
                    // files.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            running = false;
            return this;
        }

        /** Null when cancelled or when a feed could not be read. */
        public Playlist build() {
            finished = true;
            // A failure is sticky, so one bad feed makes the whole build return null.
            return cancelled || failed ? null : new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made and not yet built or cancelled. */
        public boolean isStarted() {
            // True from construction until build() or cancel(); addTracks does not change it.
            return !finished && !cancelled;
        }

        /** Adding tracks. */
        public boolean isRunning() {
            return running;
        }

        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /** Adds the episodes of an RSS feed; the channel fills what the playlist does not have. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            // No timeouts are set, so a slow server holds the building thread for as long as the
            // connection's defaults allow.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String itemUri = null, itemTitle = null, itemDescription = null, itemAuthor = null;
                boolean inItem = false;
                // getName() is non-null only on tags, which are the only events tested below; a
                // cancel ends the feed early.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    final String name = parser.getName();
                    // The image and author tags are accepted only in the iTunes podcast namespace;
                    // title, description and enclosure are matched in any namespace.
                    final boolean itunes = ITUNES.equals(parser.getNamespace());
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Each item starts blank, so values never carry over from the previous
                            // episode.
                            itemUri = itemTitle = itemDescription = itemAuthor = null;
                        } else if ("enclosure".equals(name)) {
                            itemUri = parser.getAttributeValue(null, "url");
                        } else if (itunes && "image".equals(name) && !inItem && artwork == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        } else if ("title".equals(name) && inItem) {
                            itemTitle = parser.nextText();
                        } else if ("description".equals(name)) {
                            if (inItem) {
                                itemDescription = parser.nextText();
                            } else if (description == null) {
                                description = parser.nextText();
                            }
                        } else if (itunes && "author".equals(name)) {
                            if (inItem) {
                                itemAuthor = parser.nextText();
                            } else if (author == null) {
                                author = parser.nextText();
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Episodes without an enclosure url are dropped, since there would be
                        // nothing to play.
                        if (itemUri != null) {
                            final AudioItem item = new AudioItem(itemUri, itemTitle, itemDescription, AudioSource.URL);
                            item.artist = itemAuthor;
                            items.add(item);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /** A playlist saved as JSON in the app's files, with the time it was saved. */
    public static class PlaylistFile {

        public enum Mode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile Mode mode = Mode.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return mode == Mode.LOADING;
        }

        public boolean isSaving() {
            return mode == Mode.SAVING;
        }

        public boolean isCancelled() {
            return mode == Mode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == Mode.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            mode = Mode.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Throws before the mode changes when the file is missing, so mode stays LOADING.
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // The volatile mode is checked after every chunk, so a cancel from another thread
                // stops the read within one buffer.
                for (int n; (n = in.read(buffer)) != -1 && mode != Mode.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (mode == Mode.CANCELLED) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback gives null for absent keys; save() leaves null
                // fields out, because JSONObject.put with a null value removes the key, so nulls
                // survive the round trip.
                final PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
                builder.folder = json.optString("folder", null);
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.artwork = json.optString("artwork", null);
                // These keys are required: a missing one throws JSONException and an unknown enum
                // name IllegalArgumentException, and both end as FAILED plus an IOException.
                builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                builder.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioSource.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // The builder was never cancelled and added no feeds, so build() gives a playlist
                // here.
                playlist = builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                mode = Mode.FAILED;
                throw new IOException(e);
            }
            // Only a load still marked LOADING becomes DONE, so a cancel made while parsing stays
            // visible as CANCELLED.
            if (mode == Mode.LOADING) {
                mode = Mode.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            mode = Mode.SAVING;
            try {
                final JSONObject json = new JSONObject();
                // The saved time is also kept in this object, so timestamp matches the file just
                // written.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("loadMode", playlist.loadMode.name());
                json.put("playOrder", playlist.playOrder.name());
                json.put("repeatMode", playlist.repeatMode.name());
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                mode = Mode.DONE;
            } catch (JSONException | IOException e) {
                mode = Mode.FAILED;
                // I/O errors are passed on unchanged, while JSON errors are wrapped so callers
                // catch just IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
