package com.ixlerel.dev13548.app105546;

/**
 * Fills the track info fields for an item and shows dialog 2 in place of dialog 3.
 */
final class Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoCallbackImpl implements TrackInfoCallback
{
    final Shoutcastradio_1578681422_e0ad79d6bd outer;
    final AudioItem item;

    Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoCallbackImpl(Shoutcastradio_1578681422_e0ad79d6bd topForm, AudioItem audioItem)
    {
        outer = topForm;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with blank artist, album and year fields.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blank here, even after a successful lookup.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.refreshList();
        outer.showDialog(2);
    }
}
