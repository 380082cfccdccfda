package com.ixlerel.dev13548.app105546;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Shoutcastradio_1578681422_e0ad79d6bd_ShowTrackInfoRunnable implements Runnable
{

    final Shoutcastradio_1578681422_e0ad79d6bd outer;
    final AudioItem item;

    Shoutcastradio_1578681422_e0ad79d6bd_ShowTrackInfoRunnable(Shoutcastradio_1578681422_e0ad79d6bd topForm, AudioItem audioItem)
    {
        outer = topForm;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        // Refreshes before the fields are set, which is the reverse of the order used in the
        // TrackInfoCallback path.
        outer.refreshList();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
