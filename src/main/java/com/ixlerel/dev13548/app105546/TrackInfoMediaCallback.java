package com.ixlerel.dev13548.app105546;

/**
 * Passes fetched stream info for one item back to the activity, and on some failures keeps the
 * returned HTML.
 */
final class TrackInfoMediaCallback implements MetadataFetchTask.MediaCallback {
	final Audioplayer_1578665985_0162c400b5 outer;

	final AudioItem item;

	TrackInfoMediaCallback(Audioplayer_1578665985_0162c400b5 activity,
			AudioItem item) {
		this.outer = activity;

		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audioplayer_1578665985_0162c400b5.access$2900(outer, item, streamInfo);
	}

	@Override
	public final void onError(String html, int radioItemTag) {
		// Only the -3 and -1 failure tags keep the HTML. Other failures leave lastBadHtml
		// unchanged.
		if (radioItemTag == -3 || radioItemTag == -1) {
			outer.lastBadHtml = html;
		}
	}
}
