/*
 * Records a downloaded audio file in the cache map stored in a named file, then reports the
 * outcome by local broadcast. onStartCommand runs on the main thread: on Android O and later it
 * puts the service in the foreground, using the low-importance channel created in onCreate, and it
 * acts on CANCEL at once. onHandleIntent runs later on the worker thread and loads the map, sets
 * the entry's path, pinned flag and DOWNLOADED state, and saves the map. It then sends SAVED,
 * CANCELLED or ERROR, each carrying the request's extras. The volatile task field lets the main
 * thread cancel the worker's current load or save.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Used both to create the channel in onCreate and to build the notification in onStartCommand,
     * so the two must stay the same.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Local broadcasts reach only receivers in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile CancellableTask task;
    /**
     * Set only when startForeground has been called, so stopForeground runs only after a matching
     * start.
     */
    private boolean foregroundStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older versions skip channel setup.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Read into a local once, so a concurrent write of null to the field cannot slip in
        // between the null check and cancel().
        CancellableTask running = task;
        if (running != null) {
            running.cancel();
            task = null;
        }

        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs for every non-null intent, CANCEL included, and before the action is
            // checked.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foregroundStarted = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent takes intents one at a time, so a
            // queued CANCEL would only run after the current save had finished.
            if (action != null && action.equals("com.ixlerel.dev13548.app105546.AudioCacheUpdater.action.CANCEL")) {
                CancellableTask running = task;
                if (running != null) {
                    running.cancel();
                }

                stopForeground(true);
                foregroundStarted = false;
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, so CANCEL also arrives there and is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Decides at the end whether ERROR is sent; only the save step sets it to true.
        boolean saved = false;
        // The labelled block lets the cancel and I/O error paths jump straight to the foreground
        // cleanup at the end, skipping the map update and further broadcasts.
        handle:
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlerel.dev13548.app105546.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.AUDIO_CACHE_FILENAME");
                // All three extras, the file name, the key and the path, must be non-empty, or
                // ERROR is sent without touching the map.
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    String key = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String savedPath = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.PATH");
                        if (savedPath != null && savedPath.length() > 0) {
                            AudioCacheMap acm = new AudioCacheMap();

                            // Kept in the field so onStartCommand or onDestroy can cancel the load
                            // from another thread; checked through the local, which onDestroy's
                            // clearing of the field does not reach.
                            CancellableTask loadTask = task = new CacheTask();
                            try {
                                acm.load(this, cacheFileName, loadTask);
                                // A cancelled load sends CANCELLED and leaves, so a partly loaded
                                // map is never changed or saved.
                                if (loadTask.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    task = null;
                                    break handle;
                                }
                                task = null;
                            } catch (FileNotFoundException fnfe) {
                                // A missing cache file is not an error; continue with an empty map
                                saved = false;
                            } catch (IOException oe) {
                                // Any I/O failure other than a missing file ends the request
                                // before the map is changed.
                                oe.printStackTrace();
                                sendErrorBroadcast(intent);
                                task = null;
                                break handle;
                            }

                            // The entry named by key gets three updates: its saved path, pinned
                            // set to true, and DOWNLOADED as its state.
                            acm.setPath(key, savedPath);
                            acm.setPinned(key, true);
                            acm.setState(key, CacheItem.CacheState.DOWNLOADED);

                            if (cacheFileName != null && cacheFileName.length() > 0) {
                                // Set before saving; the catch below resets it to false so ERROR
                                // is sent at the end. A cancelled save breaks out first, so it
                                // sends CANCELLED and never ERROR.
                                saved = true;
                                CancellableTask saveTask = task = new CacheTask();
                                try {
                                    acm.save(this, cacheFileName, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handle;
                                    }
                                    task = null;

                                    // The SAVED broadcast copies the request's extras, so
                                    // receivers can tell which key and path were stored.
                                    Intent updatedIntent = new Intent();
                                    updatedIntent.setAction("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.SAVED");
                                    updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        updatedIntent.putExtras(intent.getExtras());
                                    }
                                    broadcaster.sendBroadcast(updatedIntent);
                                } catch (IOException oe) {
                                    oe.printStackTrace();
                                    saved = false;
                                }
                            }

                            if (!saved) {
                                sendErrorBroadcast(intent);
                            }
                        } else {
                            sendErrorBroadcast(intent);
                        }
                    } else {
                        sendErrorBroadcast(intent);
                    }
                } else {
                    sendErrorBroadcast(intent);
                }
            } else if ("com.ixlerel.dev13548.app105546.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Reached on every path, including each break out of the labelled block.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    /**
     * Copies the request's extras onto the CANCELLED broadcast so listeners can match it to their
     * request.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }

        broadcaster.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends ERROR with the request's extras copied over, so the failed key and path can be
     * identified.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            errorIntent.putExtras(intent);
        }

        broadcaster.sendBroadcast(errorIntent);
    }
}
