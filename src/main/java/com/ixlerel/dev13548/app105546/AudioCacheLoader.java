package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache map file named by the FILENAME extra into a new map, puts it
 * in AudioCacheService's registry under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile CancellableTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Cancelling makes map.load stop between entries; the handler then reports CANCELLED.
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
        String result = "LOADED";
        // A fresh map sized by AudioCacheService.defaultCacheSize() is filled from the file.
        AudioCacheMap map = new AudioCacheMap();
        task = new CacheTask();
        try {
            map.load(this, filename, task);
            // A cancelled load may hold only part of the file, so it is not registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        task = null;

        Intent resultIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The result carries all of the request's extras, so a receiver can match it to its
        // request.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
