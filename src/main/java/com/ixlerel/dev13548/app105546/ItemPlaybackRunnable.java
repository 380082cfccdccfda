/*
 * Shows the track info dialog from the item's title and description alone, with artist, album,
 * genre and comment blanked, after ending any lookup in progress.
 */
package com.ixlerel.dev13548.app105546;

/* package */
final class ItemPlaybackRunnable implements Runnable
{

	final Audioplayer_1578655560_28bcdfac6d activity;

	final AudioItem item;

	ItemPlaybackRunnable(Audioplayer_1578655560_28bcdfac6d activity,
			AudioItem item)
	{
		this.activity = activity;

		this.item = item;
	}

	@Override
    public final void run()
	{
		// dialog 3: lookup in progress, dialog 2: track info
		activity.removeDialog(3);

		activity.cancelInfoLookup();
		// Unlike ItemInfoCallback, the dialog is reset before the fields are filled, not after.
		activity.resetInfoDialog();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.applyTrackInfo();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}

}
