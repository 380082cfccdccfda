/*
 * Fills the activity's track-info fields from an AudioItem alone and shows dialog 2, after closing
 * dialog 3 and clearing the pending task and item. Artist, album, year and the shoutcast field
 * stay blank because only the item's title and description are used.
 */
package com.ixlerel.dev13548.app105546;

final class Shoutcastradio_1578681422_e0ad79d6bd_ShowTrackInfoRunnable implements Runnable
{

    final Shoutcastradio_1578681422_e0ad79d6bd activity;
    final AudioItem item;

    Shoutcastradio_1578681422_e0ad79d6bd_ShowTrackInfoRunnable(Shoutcastradio_1578681422_e0ad79d6bd activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.refreshList();
        // Every field is set before showDialog(2) so the dialog reads this item's values; the
        // scroll position starts at the top.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
