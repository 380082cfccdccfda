package com.ixlerel.dev13548.app105546;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup that a screen starts for its progress dialog and stops with cancel(true):
 * the Shoutcast status page (MetadataFetchTask) or a file's tags (RemoteMetadataTask,
 * AssetLoadTask). The result goes to the task's callback on the main thread.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /** Reads the tags of the file the retriever was set to, then releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks, so any field may be null.
        try {
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            try {
                // release runs in finally, so the retriever is freed even when a read throws. Its
                // IOException is only printed, so the tags or the first exception still come
                // through.
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }
}
