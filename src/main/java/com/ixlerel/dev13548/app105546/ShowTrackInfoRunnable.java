package com.ixlerel.dev13548.app105546;

/**
 * Shows track info for an item from its own title and description only, clearing the looked-up
 * fields.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1578665985_0162c400b5 outer;

	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1578665985_0162c400b5 activity, AudioItem item) {
		this.outer = activity;

		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// The fields are blanked because no lookup result is available here.
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	};
}
