package com.ixlerel.dev13548.app105546;

/** The tags of a media file; a tag the file lacks is null. */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * The dialog paths take the title from the item, not from here, and never read genre.
     */
    TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
