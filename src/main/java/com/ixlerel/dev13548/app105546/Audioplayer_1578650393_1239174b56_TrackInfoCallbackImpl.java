package com.ixlerel.dev13548.app105546;

/**
 * Fills the track info dialog from a track info result.
 */
final class Audioplayer_1578650393_1239174b56_TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audioplayer_1578650393_1239174b56 audioPlayer;
    final AudioItem item;

    /**
     * The item is captured when the lookup starts, so the title and description belong to the item
     * the result was fetched for.
     */
    Audioplayer_1578650393_1239174b56_TrackInfoCallbackImpl(Audioplayer_1578650393_1239174b56 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        audioPlayer.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as finished.
        audioPlayer.trackInfoTask = null;
        audioPlayer.gettingItem = null;
        audioPlayer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank instead of
        // failing.
        if (trackInfo != null) {
            // Result fields are copied as they are, so a null field in a non-null result stays
            // null.
            audioPlayer.trackInfoArtist = trackInfo.artist;
            audioPlayer.trackInfoAlbum = trackInfo.album;
            audioPlayer.trackInfoYear = trackInfo.year;
        } else {
            audioPlayer.trackInfoArtist = "";
            audioPlayer.trackInfoAlbum = "";
            audioPlayer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, because this path never fills it.
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = this.item.description;
        audioPlayer.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it runs with the dialog already marked as showing.
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
