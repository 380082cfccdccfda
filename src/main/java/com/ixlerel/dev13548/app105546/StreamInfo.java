package com.ixlerel.dev13548.app105546;

/**
 * What a Shoutcast server's status page (/7.html) tells of its stream; empty() stands for no
 * status at all.
 */
final class StreamInfo {

    /**
     * One shared instance. All counts are 0, so status reads as offline, and the title is "".
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is online, 0 when offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    /**
     * Values are stored as given, with no conversion.
     */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same object, so a result can be compared with empty() by reference.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** The title of the song playing, "" when the page names none. */
    String getSongTitle() {
        return songTitle;
    }
}
