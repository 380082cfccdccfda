/*
 * Receives the result of a track-info lookup and shows it in the activity's info dialog. It closes
 * dialog 3 and cancels the lookup, takes title and description from the AudioItem and artist,
 * album and year from the result, then applies the values, resets the dialog and shows dialog 2.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578674537_2d98e1c836_TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    Audioplayer_1578674537_2d98e1c836_TrackInfoCallbackImpl(Audioplayer_1578674537_2d98e1c836 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1578674537_2d98e1c836.cancelInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the three lookup fields blank and only the
        // item's title and description filled in.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1578674537_2d98e1c836.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1578674537_2d98e1c836.resetInfoDialog(activity);
        activity.showDialog(2);
    }

    private final Audioplayer_1578674537_2d98e1c836 activity;
    private final AudioItem item;
}
