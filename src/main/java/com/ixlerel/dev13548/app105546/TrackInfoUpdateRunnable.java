package com.ixlerel.dev13548.app105546;

/**
 * Runnable that shows the track info dialog with only the item's own title and description.
 *
 * @see Audioplayer_1578668413_df07786c5f_TrackInfoErrorRunnable
 */
/* package */ final class TrackInfoUpdateRunnable implements Runnable {

	/* INSTANCE VARIABLES */
	final Audioplayer_1578668413_df07786c5f owner;
	final AudioItem item;


	/* CONSTRUCTORS/INITIALIZERS */
	/* package */ TrackInfoUpdateRunnable(Audioplayer_1578668413_df07786c5f owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1578668413_df07786c5f.DIALOG_GET_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.infoTitle = item.title;
		owner.infoArtist = ""; owner.infoAlbum = ""; owner.infoYear = "";
		owner.infoShoutcast = ""; owner.infoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1578668413_df07786c5f.DIALOG_SHOW_TRACK_INFO);
	}
}
