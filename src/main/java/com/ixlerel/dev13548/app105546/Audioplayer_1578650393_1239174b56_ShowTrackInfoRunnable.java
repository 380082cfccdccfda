/*
 * Fills the player's track info fields from the item alone: its title and description. Artist,
 * album, year and shoutcast are set to empty strings. It then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev13548.app105546;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audioplayer_1578650393_1239174b56_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1578650393_1239174b56 audioPlayer;
    final AudioItem item;

    Audioplayer_1578650393_1239174b56_ShowTrackInfoRunnable(Audioplayer_1578650393_1239174b56 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        // Clears the pending task and item references before the fields are filled.
        audioPlayer.trackInfoTask = null;
        audioPlayer.gettingItem = null;
        audioPlayer.trackInfoTitle = this.item.title;
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = this.item.description;
        // Resets the stored scroll offset to 0 for the new content.
        audioPlayer.trackInfoScrollY = 0;
        // Set before showDialog, so the dialog is marked as showing when it is created.
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
