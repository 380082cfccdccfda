package com.ixlerel.dev13548.app105546;

/**
 * Passes fetched stream info for one item back to the activity, and on some failures keeps the
 * returned HTML.
 */
final class TrackInfoMediaCallback implements MetadataFetchTask.MediaCallback {
	final Audioplayer_1578665985_0162c400b5 activity;

	final AudioItem item;

	TrackInfoMediaCallback(Audioplayer_1578665985_0162c400b5 activity,
			AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.onTrackInfoLoaded(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only the -3 and -1 failure codes keep the HTML. Other failures leave lastBadHtml
		// unchanged.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = html;
		}
	}
}
