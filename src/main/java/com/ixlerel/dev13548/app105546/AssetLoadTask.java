/*
 * Reads the tags of one bundled media file and hands them to a callback: doInBackground points a
 * MediaMetadataRetriever at the asset's offset and length within its file descriptor, readTags
 * turns it into a TrackInfo, and onPostExecute passes that on, null when the retriever threw.
 */
package com.ixlerel.dev13548.app105546;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a media file bundled in the app's assets. */
final class AssetLoadTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The descriptor is closed whether reading worked or not.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
