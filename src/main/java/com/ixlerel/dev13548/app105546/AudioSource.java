package com.ixlerel.dev13548.app105546;

/**
 * Where a track comes from, as named in a screen's track_types array ("file", "url", "live",
 * "podcast"). A podcast entry is a feed that the playlist manager expands into its episodes.
 */
public enum AudioSource {
    FILE, URL, LIVE, PODCAST;

    public boolean isLive() {
        return this == LIVE;
    }

    /**
     * Leading and trailing spaces and letter case are ignored, so " file " maps to FILE. An
     * unknown name makes valueOf throw IllegalArgumentException.
     */
    static AudioSource of(String type) {
        return valueOf(type.trim().toUpperCase(java.util.Locale.US));
    }
}
