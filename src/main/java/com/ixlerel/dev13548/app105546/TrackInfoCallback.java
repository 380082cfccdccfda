package com.ixlerel.dev13548.app105546;

/** Receives the tags that RemoteMetadataTask or AssetLoadTask read; null when they could not be read. */
interface TrackInfoCallback {
    /**
     * Runs on the main thread. Implementations must accept a null argument.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
