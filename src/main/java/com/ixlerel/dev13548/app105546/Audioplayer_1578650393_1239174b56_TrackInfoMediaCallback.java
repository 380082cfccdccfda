package com.ixlerel.dev13548.app105546;

/**
 * Forwards metadata lookup results for an audio item to the player.
 */
final class Audioplayer_1578650393_1239174b56_TrackInfoMediaCallback implements MetadataFetchTask.MediaCallback {
    final Audioplayer_1578650393_1239174b56 audioPlayer;
    final AudioItem item;

    Audioplayer_1578650393_1239174b56_TrackInfoMediaCallback(Audioplayer_1578650393_1239174b56 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Forwards the resolved stream together with the item this lookup was started for.
        audioPlayer.onTrackInfoLoaded(this.item, streamInfo);
    }

    /**
     * This neither closes the progress dialog nor calls the player; at most it stores the html.
     */
    @Override
    public final void onError(String html, int code) {
        // Only the status codes -3 and -1 record the html; all other codes are ignored.
        if (code == -3 || code == -1) {
            // A later error with one of these codes overwrites the stored value.
            audioPlayer.lastBadHtml = html;
        }
    }
}
