/*
 * Reads a remote file's tags on a background thread and hands them, or null on failure, to the
 * callback on the main thread.
 */
package com.ixlerel.dev13548.app105546;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote media file, given by its url. */
final class RemoteMetadataTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is read, and the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            // If the retriever cannot open the url, the result is null, which onPostExecute passes
            // to the callback like any other result.
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
