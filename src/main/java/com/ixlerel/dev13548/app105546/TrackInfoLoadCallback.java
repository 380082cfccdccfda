package com.ixlerel.dev13548.app105546;

/* package */ final class TrackInfoLoadCallback implements TrackInfoCallback {

	/* INSTANCE VARIABLES */
	final Audioplayer_1578668413_df07786c5f owner;
	final AudioItem item;


	/* CONSTRUCTORS/INITIALIZERS */
	/* package */ TrackInfoLoadCallback(Audioplayer_1578668413_df07786c5f owner,
		AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * With no track info, artist, album and year are set to empty strings so that no values from
	 * an earlier track remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// The progress dialog is dismissed before the info dialog is shown; the fields are all
		// set first, so the dialog is prepared from the new values.
		owner.removeDialog(Audioplayer_1578668413_df07786c5f.DIALOG_GET_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.infoTitle = item.title;
		if (ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoYear = ti.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(Audioplayer_1578668413_df07786c5f.DIALOG_SHOW_TRACK_INFO);
	}
}
