/*
 * Runnable that opens the activity's track info dialog using only the item's own title and
 * description, clearing the pending task and item and blanking the artist, album, year and
 * shoutcast fields.
 */
package com.ixlerel.dev13548.app105546;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1578665985_0162c400b5 activity;

	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1578665985_0162c400b5 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position is reset to 0 each time the dialog is shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	};
}
