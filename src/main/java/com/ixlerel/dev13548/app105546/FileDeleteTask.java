package com.ixlerel.dev13548.app105546;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file was missing or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on failure too; deleted tells the two cases apart.
        callback.onComplete(deleted);
    }
}
