/*
 * Once a track-info lookup answers, closes the lookup dialog, fills the activity's track fields
 * from the item and the result, and shows the track info dialog.
 */
package com.ixlerel.dev13548.app105546;

/* package */
final class ItemInfoCallback implements TrackInfoCallback
{

	final Audioplayer_1578655560_28bcdfac6d activity;

	final AudioItem item;

	ItemInfoCallback(Audioplayer_1578655560_28bcdfac6d activity,
			AudioItem item)
	{
		this.activity = activity;

		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo info)
	{
		// dialog 3: lookup in progress, dialog 2: track info
		activity.removeDialog(3);

		activity.cancelInfoLookup();

		activity.trackTitle = item.title;
		// Artist, album and genre come from the lookup result, or are blanked when it is null;
		// title and description always come from the item.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		// applyTrackInfo runs only after every field is set.
		activity.applyTrackInfo();
		activity.trackInfoShown = true;
		activity.resetInfoDialog();
		activity.showDialog(2);
	}

}
