package com.ixlerel.dev13548.app105546;

/**
 * Hands a stream lookup's result or error back to the player. The item is fixed when the callback
 * is created, not read again later.
 */
final class Audioplayer_1578662393_899dadc6a9_TrackInfoMediaCallback implements MetadataFetchTask.MediaCallback {
	final Audioplayer_1578662393_899dadc6a9 player;

	final AudioItem item;

	Audioplayer_1578662393_899dadc6a9_TrackInfoMediaCallback(Audioplayer_1578662393_899dadc6a9 activity, AudioItem audioItem) {
		player = activity;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// The player and item are passed on to the player's stream info handler.
		Audioplayer_1578662393_899dadc6a9.showStreamInfo(player, item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// The url is kept as lastBadHtml only for codes -3 and -1; other codes leave it unchanged.
		if ((code == -3) || (code == -1)) {
			player.lastBadHtml = html;
		}
	}
}
