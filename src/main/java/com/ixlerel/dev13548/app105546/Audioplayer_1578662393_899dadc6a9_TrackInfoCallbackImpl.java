/*
 * Receives a track-info lookup result and fills the player's info fields. The title and
 * description come from the audio item; artist, album and genre come from the result, or are empty
 * when the result is null. It then applies the info, resets the info dialog and shows dialog 2.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578662393_899dadc6a9_TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audioplayer_1578662393_899dadc6a9 player;

	final AudioItem item;

	Audioplayer_1578662393_899dadc6a9_TrackInfoCallbackImpl(Audioplayer_1578662393_899dadc6a9 activity, AudioItem audioItem) {
		player = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		Audioplayer_1578662393_899dadc6a9.cancelInfoLookup(player);
		player.infoTitle = item.title;
		// A null result still opens the dialog, showing only the item's own title and description.
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}

		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1578662393_899dadc6a9.applyTrackInfo(player);
		player.showingTrackInfo = true;
		Audioplayer_1578662393_899dadc6a9.resetInfoDialog(player);
		player.showDialog(2);
	}
}
