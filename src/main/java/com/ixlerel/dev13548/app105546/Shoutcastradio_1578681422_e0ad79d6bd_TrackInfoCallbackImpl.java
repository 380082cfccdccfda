/*
 * Takes a TrackInfo result for an AudioItem and shows it in the activity's dialog 2, after closing
 * dialog 3 and clearing the pending task and item.
 */
package com.ixlerel.dev13548.app105546;

final class Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoCallbackImpl implements TrackInfoCallback
{
    final Shoutcastradio_1578681422_e0ad79d6bd activity;
    final AudioItem item;

    Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoCallbackImpl(Shoutcastradio_1578681422_e0ad79d6bd activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The list is refreshed only after all fields are set and before the dialog opens.
        activity.refreshList();
        activity.showDialog(2);
    }
}
