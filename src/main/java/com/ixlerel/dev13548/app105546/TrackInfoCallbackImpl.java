package com.ixlerel.dev13548.app105546;

/**
 * Fills the track info fields from the lookup result and swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audioplayer_1578665985_0162c400b5 outer;

	final AudioItem item;

	TrackInfoCallbackImpl(Audioplayer_1578665985_0162c400b5 activity, AudioItem item) {
		this.outer = activity;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// With no result, the artist, album and year are blanked so values from a previous
			// track do not show.
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
