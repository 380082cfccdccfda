/*
 * onStartCommand enters the foreground on Android O and later before IntentService queues the
 * request; onHandleIntent then saves on its worker thread with a CacheTask held in task, so
 * onDestroy can cancel a save in progress, and ends by broadcasting the outcome.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService, started in the foreground (on the channel AudioCacheService made), that writes the map
 * AudioCacheService registered under the FILENAME extra to that file and reports SAVED, CANCELLED or
 * ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private volatile CancellableTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // Each start enters the foreground again with the same notification id, so one
            // notification stands for all queued saves.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A cancel that comes while entries are still being built makes save return without
        // writing.
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or save threw.
        String result = "ERROR";
        if (map != null) {
            task = new CacheTask();
            try {
                map.save(this, filename, task);
                // The task is checked after save returns, so any cancel that came in reports
                // CANCELLED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }

        Intent resultIntent = new Intent("com.ixlerel.dev13548.app105546.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back with the result so a receiver can tell which request it
        // answers.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
