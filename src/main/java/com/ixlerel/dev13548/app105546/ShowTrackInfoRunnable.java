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
		Audioplayer_1578665985_0162c400b5.access$4500(outer);
		Audioplayer_1578665985_0162c400b5.access$4700(outer);
		outer.trackInfoTitle = item.title;
		// The fields are blanked because no lookup result is available here.
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1578665985_0162c400b5.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	};
}
