package com.ixlerel.dev13548.app105546;

/**
 * Callback that receives the stream info of a track.
 *
 * @see MetadataFetchTask
 */
/* package */ final class Audioplayer_1578668413_df07786c5f_TrackInfoMediaCallback implements MetadataFetchTask.MediaCallback {

	/* INSTANCE VARIABLES */
	final Audioplayer_1578668413_df07786c5f owner;
	/**
	 * The item is fixed at creation, so the stream info goes to the track that was asked about
	 * even if another track is chosen afterwards.
	 */
	final AudioItem item;


	/* CONSTRUCTORS/INITIALIZERS */
	/* package */ Audioplayer_1578668413_df07786c5f_TrackInfoMediaCallback(Audioplayer_1578668413_df07786c5f owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Hands the stream info to the owner, which applies it to the item this callback was created
	 * for.
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.loadTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 are kept, as lastBadHtml; all other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
