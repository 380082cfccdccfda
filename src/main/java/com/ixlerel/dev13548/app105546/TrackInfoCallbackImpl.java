/*
 * Callback that fills the activity's track info fields from a fetched TrackInfo plus the item's
 * title and description, then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev13548.app105546;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audioplayer_1578665985_0162c400b5 activity;

	final AudioItem item;

	TrackInfoCallbackImpl(Audioplayer_1578665985_0162c400b5 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of being left at earlier values.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
