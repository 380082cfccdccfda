/*
 * When run, it clears dialog 3, cancels any info lookup and fills the player's info fields from
 * the audio item alone, with artist, album, genre and comment left empty. It then applies the
 * info, marks that track info is showing and opens dialog 2.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578662393_899dadc6a9_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1578662393_899dadc6a9 player;

	final AudioItem item;

	Audioplayer_1578662393_899dadc6a9_ShowTrackInfoRunnable(Audioplayer_1578662393_899dadc6a9 activity, AudioItem audioItem) {
		player = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// The pending dialog and lookup are cleared first so a late lookup result cannot overwrite
		// the info set here.
		player.removeDialog(3);
		Audioplayer_1578662393_899dadc6a9.cancelInfoLookup(player);
		Audioplayer_1578662393_899dadc6a9.resetInfoDialog(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1578662393_899dadc6a9.applyTrackInfo(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
