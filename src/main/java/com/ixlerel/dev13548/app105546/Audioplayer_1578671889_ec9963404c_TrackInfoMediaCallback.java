/*
 * Connects a metadata fetch to the activity: stream info goes to showStreamInfo together with the
 * item it was requested for. Errors only record the returned HTML, and only for some codes, so no
 * error is shown to the user from here.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578671889_ec9963404c_TrackInfoMediaCallback implements MetadataFetchTask.MediaCallback {
    final Audioplayer_1578671889_ec9963404c activity;
    final AudioItem item;

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep html as lastBadHtml; other errors are dropped here.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The item stored at construction tells showStreamInfo which track the info belongs to.
        Audioplayer_1578671889_ec9963404c.showStreamInfo(activity, item, info);
    }

    Audioplayer_1578671889_ec9963404c_TrackInfoMediaCallback(Audioplayer_1578671889_ec9963404c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
