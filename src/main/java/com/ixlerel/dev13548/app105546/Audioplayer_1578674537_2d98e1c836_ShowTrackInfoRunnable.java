/*
 * Shows the track information dialog using only the data already held in the AudioItem, with no
 * lookup. It closes dialog 3, cancels any pending lookup, clears the info dialog, fills title and
 * description from the item, blanks artist, album, year and shoutcast fields, then shows dialog 2.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578674537_2d98e1c836_ShowTrackInfoRunnable
    implements Runnable
{

    Audioplayer_1578674537_2d98e1c836_ShowTrackInfoRunnable(Audioplayer_1578674537_2d98e1c836 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1578674537_2d98e1c836.cancelInfoLookup(activity);
        Audioplayer_1578674537_2d98e1c836.resetInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1578674537_2d98e1c836.applyTrackInfo(activity);
        // The flag is set before showDialog, so it is already true when the dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audioplayer_1578674537_2d98e1c836 activity;
    private final AudioItem item;
}
