/*
 * Receives the result of a track-info lookup and shows it in dialog 2. Title and description
 * always come from the item; artist, album and year come from the result, or are empty when the
 * result is null. Unlike ShowTrackInfoRunnable, resetInfoDialog runs after applyTrackInfo, not
 * before it.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578671889_ec9963404c_TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audioplayer_1578671889_ec9963404c activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo tinfo) {
        activity.removeDialog(3);
        Audioplayer_1578671889_ec9963404c.cancelInfoLookup(activity);
        activity.infoTitle = item.title;
        // A null result still shows the dialog, with only the item's own fields filled.
        if (tinfo != null) {
            activity.infoArtist = tinfo.artist;
            activity.infoAlbum = tinfo.album;
            activity.infoYear = tinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audioplayer_1578671889_ec9963404c.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1578671889_ec9963404c.resetInfoDialog(activity);
        activity.showDialog(2);
    }

    Audioplayer_1578671889_ec9963404c_TrackInfoCallbackImpl(Audioplayer_1578671889_ec9963404c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
