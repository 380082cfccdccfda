/*
 * Shows the info dialog for a track using only its own title and description; the artist, album,
 * year and shoutcast fields are blanked so values from an earlier item are not shown. Dialog 3 is
 * closed and the pending lookup cancelled before the fields are filled.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578671889_ec9963404c_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1578671889_ec9963404c activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1578671889_ec9963404c.cancelInfoLookup(activity);
        Audioplayer_1578671889_ec9963404c.resetInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audioplayer_1578671889_ec9963404c.applyTrackInfo(activity);
        // Set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audioplayer_1578671889_ec9963404c_ShowTrackInfoRunnable(Audioplayer_1578671889_ec9963404c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
