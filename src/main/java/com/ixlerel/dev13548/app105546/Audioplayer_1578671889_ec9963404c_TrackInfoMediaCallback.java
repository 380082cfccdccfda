package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578671889_ec9963404c_TrackInfoMediaCallback implements MetadataFetchTask.MediaCallback {
    final Audioplayer_1578671889_ec9963404c activity;
    final AudioItem item;

    @Override
    public final void onError(String msg, int error) {
        // Only error codes -3 and -1 keep msg as lastBadHtml; other errors are dropped here.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = msg;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Forwards the stream info together with the item captured when this callback was created.
        Audioplayer_1578671889_ec9963404c.showStreamInfo(activity, item, info);
    }

    Audioplayer_1578671889_ec9963404c_TrackInfoMediaCallback(Audioplayer_1578671889_ec9963404c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
