/*
 * Keeps a map of cached audio entries keyed by url, bound to a named cache file, and drives the
 * helper services that download, save, load and update those entries through local broadcasts.
 * Requests arrive as start intents in onStartCommand or as calls through the binder; downloads go
 * to FileDownloader, and its broadcasts come back to FileDownloaderReceiver, which moves entry
 * states in the current map. Saves and loads of the named file go through AudioCacheSaver and
 * AudioCacheLoader, with savingFileName and loadingFileName dropping repeated requests for a file
 * already in flight. A static registry, cacheMaps, holds maps by file name, both to hand a map to
 * the saver and to keep maps for files switched away from. activeDownloads counts the foreground
 * notifications requested for downloads; the foreground state ends, and a changed map is saved,
 * when the count returns to zero.
 */
package com.ixlerel.dev13548.app105546;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev13548.app105546.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFile runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no FILENAME is given, and downloader
     * broadcasts tagged with this name are applied to the current map.
     */
    private String currentFileName = "";

    /**
     * startLoad clears it when it starts that name, and the saver receiver starts it once the save
     * in flight is saved, cancelled or fails.
     */
    private String pendingLoadName = ""; // block a load request until saving is complete
    /**
     * Both times are wall-clock milliseconds and start at zero; hasChangedSinceSave compares them,
     * so a state change at 1000 after a save at 900 counts as unsaved, and a later save at 1200
     * makes it saved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the save in flight, empty when none; startSave drops a second request for the same
     * name, and the saver receiver ignores broadcasts whose FILENAME does not match it.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, empty when none; startLoad uses it to drop a repeated
     * request, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR broadcasts
     * against it.
     */
    private String loadingFileName;
    /**
     * Static, so it outlives this service instance; created lazily by putCacheMap as a
     * ConcurrentHashMap, which rejects null keys and values, hence putCacheMap removes instead of
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional outside listener; itemListener forwards state changes to it when it is set.
     */
    private PlaylistLoader.Listener listener;
    /**
     * Raised by one in showForegroundNotification and lowered by the finishing broadcasts; clamped
     * at zero, where the foreground state is stopped.
     */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Given to every map this service creates or adopts; a successful delete becomes a DELETED
     * broadcast, a failed one an ERROR broadcast whose message names the target path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String from, String to, boolean deleted) {
            if (deleted) broadcastDeleted(from, to);
            else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };
    /**
     * Created with the instance; onCreate replaces it when null or EMPTY, switchCache and the
     * merge load swap it, and onDestroy sets it to null, which is why the public accessors test
     * for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Urls whose download is in flight; created lazily and set back to null when emptied, so every
     * reader goes through a null check.
     */
    private Set<String> pendingUrls;
    /**
     * Set in onCreate; with LocalBroadcastManager the broadcasts sent and received here stay
     * inside the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The four receivers are registered in onCreate and unregistered and nulled in onDestroy,
     * which also keeps them from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to the current map as its item listener; a state change marks the map as changed
     * for hasChangedSinceSave, is broadcast as STATUS_CHANGE with the state name and file, and is
     * passed on to listener.
     */
    private PlaylistLoader.Listener itemListener = new PlaylistLoader.Listener() {
        @Override
        public final void onStateChanged(String file, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev13548.app105546.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev13548.app105546.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStateChanged(file, state);
            }
        }
    };

    /**
     * Creates the notification channel on API 26 and later, makes sure a usable map with
     * itemListener attached exists, and registers the receivers for downloader, saver, loader and
     * updater broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the channel for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" is the one getNotificationBuilder uses; low importance, hidden
            // on the lock screen, and no badge, lights or vibration, so download notifications
            // stay quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the EMPTY map is replaced by a fresh one of the default size, so later
        // calls on cache work on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Without this, state changes inside the map would not reach the STATUS_CHANGE broadcast
        // or the lastChangeTime stamp.
        cache.itemListener = itemListener;

        if (downloaderReceiver == null) {
            // Covers the five downloader outcomes; the CATEGORY_DEFAULT entry lets intents that
            // carry that category match the filter.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev13548.app105546.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev13548.app105546.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Empty means no save in flight, so the first startSave for any name passes its
                // duplicate check.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Empty means no load in flight, so the first startLoad for any name passes its
                // duplicate check.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing here. START_NOT_STICKY tells
     * the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.ixlerel.dev13548.app105546.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev13548.app105546.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // startSave returns without starting anything. Example: no extra and current "a.cache"
            // saves "a.cache".
            if ((filename == null || filename.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0) {
                filename = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true the save runs only when a state change came after the last
            // handled SAVED broadcast; otherwise it runs unconditionally.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                requestSave(filename);
            }

        } else if (action.equals("com.ixlerel.dev13548.app105546.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // startLoad ignores an empty name and a name already being loaded.
            startLoad(filename);

        } else if (action.equals("com.ixlerel.dev13548.app105546.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev13548.app105546.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent is passed along to the downloader; the boolean result of
            // enqueueDownload is not reported back to the sender.
            final String url = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT");

            enqueueDownload(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.ixlerel.dev13548.app105546.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");

            // deleteCache does nothing and returns false for an empty url, an uncached url or when
            // downloads are not allowed.
            deleteCache(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Built with the application context on the "audio_cache" channel as an ongoing notification
     * that alerts once, so the later text and progress changes on the same builder update
     * silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more download, but startForeground reuses one notification id, so a
     * single notification is shown however many downloads run; the PROGRESS handler posts to the
     * same id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName; when that is empty, startSave returns without doing anything.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFileName, cache);
        }
    }

    private void requestSave(String filename) {
        startSave(filename, cache);
    }

    /**
     * A null or empty name or a null map is ignored.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null) return;
        // A second save of the same name while the first is in flight is dropped; a different name
        // replaces savingFileName, so only the later save's broadcasts are handled by the saver
        // receiver.
        if (filename.equals(savingFileName)) return;

        Intent saver = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is placed in cacheMaps under
        // that name before the saver is started.
        putCacheMap(filename, map);
        saver.putExtra("com.ixlerel.dev13548.app105546.extra.FILENAME", filename);

        savingFileName = filename;
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Starts a plain load of the named file; the LOADED handler applies it only if the name is
     * still currentFileName when the load finishes.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFileName)) return;

        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.ixlerel.dev13548.app105546.extra.FILENAME", filename);

        loadingFileName = filename;
        startService(loader);
        // A load that was waiting behind a save is now started, so its marker is cleared.
        if (filename.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * Ignores a null or empty file name; a null map removes the entry instead of storing it.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map has been registered yet, or when no map
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Starts a merge load of another saved cache file into the current map; it is skipped when the
     * file was recorded as not found or is the current file. On LOADED with MERGE_AND_DELETE, the
     * loaded map absorbs the current entries, becomes current, and the saved file is deleted and
     * marked not found, so a second request for it returns early here.
     */
    public final void requestLoad(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // Same preferences file and "notfound_" key prefix as markNotFound.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (notFound) return;
            if (filename.equals(currentFileName)) return;

            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.ixlerel.dev13548.app105546.extra.FILENAME", filename);
            // merge into the current cache, then delete the saved file
            loader.putExtra("com.ixlerel.dev13548.app105546.extra.MERGE_AND_DELETE", true);

            startService(loader);
        }
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * With no registered map for the file, a fresh map becomes current and a load is started
     * to fill it. With a registered map, that map takes over the listeners and becomes current.
     * When pending is true, the entries of the old cache are merged into either map first.
     */
    private void switchCache(String filename, boolean pending) {
        // A map is found here when it was registered earlier by setCurrentFile, startSave, a
        // previous switch or any other putCacheMap call.
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            AudioCacheMap old = cache;
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
            // The old map's entries are carried into the fresh map only when pending is true.
            if (pending && old != null) cache.mergeFrom(old);
            cache.itemListener = itemListener;
            // Registering before the load lets the LOADED handler's second switchCache call find
            // this name in the registry.
            putCacheMap(filename, cache);
            // When the load ends, the LOADED handler calls switchCache again with pending true,
            // and the map registered under the name takes over.
            startLoad(filename);

        } else {
            // The adopted map may still carry listeners from an earlier service instance or none
            // after onDestroy, so they are set again here.
            map.deleteListener = mapListener;
            map.itemListener = itemListener;

            // The check map != cache keeps the current map from being merged into itself.
            if (pending && cache != null && map != cache) {
                map.mergeFrom(cache);
            }

            cache = map;
        }
        // Set in both branches, after the current map is in place.
        currentFileName = filename;
    }

    /**
     * An empty name or the current name does nothing. With no current name yet, the existing
     * entries move into the new file's map; otherwise the old map is registered and saved under
     * its old name before switching without a merge. Example: current "a", setCurrentFile("b")
     * registers and saves "a", then adopts "b"'s registered map or starts loading "b" into a fresh
     * one.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFileName)) {
                    if (currentFileName == null || currentFileName.length() <= 0) {
                        // no current file yet: keep the current entries in the new map
                        switchCache(filename, true);

                    } else {
                        putCacheMap(currentFileName, cache);
                        requestSave(currentFileName);

                        switchCache(filename, false);
                    }
                }
            } else {
                // With no current map, as after onDestroy, there is nothing to save or merge.
                switchCache(filename, false);
            }
        }
    }

    /**
     * Strictly greater, so with both times at zero a fresh service reports no change until a state
     * change is stamped.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * An ArraySet keeps one entry per url, so adding a url twice leaves it once.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Returns false for a null url and when no download is pending.
     */
    final boolean isPending(String url) {
        if (pendingUrls != null) {
            if (url != null) {
                return pendingUrls.contains(url);
            }
        }
        return false;
    }

    /**
     * Same as a DOWNLOAD intent with overwrite and autoplay off and no autoplay intent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Returns true when the url is already pending, is cached with its file present, or a download
     * was started; false when there is no map, the url is empty, or CachePrefs does not allow
     * downloads. The pending test comes first, so a pending url reports true even without a map.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // already downloading
        if (isPending(url)) return true;

        if (cache == null) return false;

        if (url != null && url.length() > 0) {
            // already cached
            if (!overwrite && cache.isCached(url)) {
                final String path = cache.getFilePath(url);
                if (new File(path).exists()) {
                    // The entry is put back to READY and the caller learns the path through
                    // ALREADY_IN_CACHE, without touching activeDownloads.
                    cache.setState(url, CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // download
            if (CachePrefs.downloadAllowed()) {
                // The foreground notification is shown, and activeDownloads incremented, only for a
                // download started here. Each finishing broadcast decrements the counter and stops
                // the foreground state at zero.
                showForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build());
                // QUEUED is set before the downloader starts, so cancelDownload already accepts
                // the url.
                cache.setState(url, CacheState.QUEUED);
                // The directory is created if missing; the result of mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();
                final String tempPath = cache.createTempPath(url);
                cache.setTempPath(url, tempPath);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", url);
                // TO_PATH is the final file path from the map, while the temp path is kept in the
                // map itself.
                download.putExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH", cache.getFilePath(url));
                download.putExtra("com.ixlerel.dev13548.app105546.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that is current now; FileDownloaderReceiver
                // compares the AUDIO_CACHE_FILENAME on incoming broadcasts with currentFileName to
                // decide whether they apply to the current map.
                download.putExtra("com.ixlerel.dev13548.app105546.extra.AUDIO_CACHE_FILENAME", currentFileName);
                download.putExtra("com.ixlerel.dev13548.app105546.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra("com.ixlerel.dev13548.app105546.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.ixlerel.dev13548.app105546.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(download);

                // Marked pending after the start, so a repeat call with this url returns true at
                // the top without starting a second download.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL action to FileDownloader only while the entry is QUEUED or DOWNLOADING; the
     * state and counter change later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (cache == null) return;

        if (url != null && url.length() > 0) {
            final CacheState state = cache.getState(url);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent download = new Intent("com.ixlerel.dev13548.app105546.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                download.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", url);
                download.putExtra("com.ixlerel.dev13548.app105546.extra.TIMESTAMP", System.currentTimeMillis());
                download.putExtra("com.ixlerel.dev13548.app105546.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(download);
            }
        }
    }

    /**
     * Returns true when downloads are allowed and the url is cached, even if the path is empty and
     * nothing is deleted. An existing file is deleted asynchronously; a missing file just resets
     * the entry.
     */
    public final boolean deleteCache(String url) {
        if (cache == null) return false;

        if (url != null && url.length() > 0) {
            if (CachePrefs.downloadAllowed() && cache.isCached(url)) {
                final String path = cache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback may run after onDestroy has cleared the cache field.
                        final AudioCacheMap map = cache;
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onComplete(boolean deleted) {
                                if (deleted) {
                                    // On success the entry is unpinned and set to READY before
                                    // DELETED is broadcast, so listeners see the reset entry.
                                    map.setPinned(url, false);
                                    map.setState(url, CacheState.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(
                                            url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);

                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setPinned(url, false);
                        cache.setState(url, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the following accessors forward to the current map and fall back to an empty
     * string, CacheItem.empty(), false or no action when cache is null after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(final String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isAvailable(final String url) {
        if (cache != null) {
            return cache.isAvailable(url);
        }
        return false;
    }

    public final boolean isCached(final String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    public final void setPinned(final String url, boolean pinned) {
        if (cache != null) {
            cache.setPinned(url, pinned);
        }
    }

    public final void setProgress(final String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setState(final String url, final CacheState state) {
        if (cache != null) {
            cache.setState(url, state);
        }
    }

    public final void setProgressState(String url, int progress, CacheState state) {
        if (cache != null) {
            cache.setProgressState(url, progress, state);
        }
    }

    public final String getFilePath(final String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final String getTempPath(final String url) {
        if (cache != null) {
            return cache.getTempPath(url);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no broadcast touches cache during teardown; a save
     * started by saveIfChanged here therefore has no receiver left in this instance for its SAVED
     * broadcast.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSave returns at once for a null map.
        saveIfChanged();

        // do not leak
        if (cache != null) {
            // Listeners point back into this service; clearing them, here and on every map in the
            // static cacheMaps registry, keeps the registry from holding the destroyed service.
            cache.itemListener = null;
            cache.deleteListener = null;
        }
        // Maps in the static registry survive the service, so their listeners are cleared too.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.itemListener = null;
                map.deleteListener = null;
            }
        }
        // The public accessors fall back to their defaults from here on; the maps themselves stay
        // in cacheMaps.
        cache = null;

        super.onDestroy();
    }

    /**
     * Only delegates to Service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true, so onRebind will be called for a reconnect
        return true;
    }

    /**
     * Each bind gets a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sent by the downloader receiver for the current map and by the updater receiver for
     * downloads recorded into another cache file.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent downIntent = new Intent();
        downIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.DOWNLOADED");
        downIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", from);
        downIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(downIntent);
    }

    /**
     * Sent by enqueueDownload when the url is cached and its file exists.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent downIntent = new Intent();
        downIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.ALREADY_IN_CACHE");
        downIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", from);
        downIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(downIntent);
    }

    /**
     * Sent after a plain load is adopted and after a successful merge load.
     */
    final void broadcastLoaded(String file) {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FILENAME", file);
        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Sent when a load or save in flight reports CANCELLED.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent delIntent = new Intent();
        delIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.DELETED");
        delIntent.addCategory(Intent.CATEGORY_DEFAULT);
        delIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", from);
        delIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(delIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers get an error with no file or text.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * FILE carries the url or name the error concerns, ERROR_MESSAGE the readable text.
     */
    final void broadcastErrorMessage(String from, String statusText) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE", statusText);
        errorIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FILE", from);
        broadcastManager.sendBroadcast(errorIntent);
    }

    //
    // Receivers and handlers
    //

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {


        public AudioCacheLoaderReceiver() {
        }

        /**
         * Handles the four loader outcomes. Merge loads are told apart by MERGE_AND_DELETE on the
         * broadcast; plain loads are acted on only when their name matches loadingFileName or, for
         * LOADED, currentFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.length() > 0) {
                    final boolean mergeAndDelete =
                            intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.MERGE_AND_DELETE", false);
                    // A merge needs a name other than the current file and a map registered under
                    // that name; otherwise nothing is broadcast.
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (loadedFileName != null && loadedFileName.length() > 0 &&
                                !loadedFileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(loadedFileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.itemListener = itemListener;

                                    // The loaded map absorbs the current entries unless it already
                                    // is the current map, then becomes current and is registered
                                    // under the current file name. Example: current "a", merge
                                    // "b": b's map gains a's entries and is stored as "a".
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }

                                    cache = map;

                                    putCacheMap(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the saved file is deleted asynchronously and the
                                // result is not reported.
                                final File file = getFileStreamPath(loadedFileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.Callback() {
                                                @Override
                                                public void onComplete(boolean deleted) {
                                                    // nothing to report
                                                }
                                            }).execute(path);
                                }

                                // Recorded so requestLoad skips this file from now on.
                                markNotFound(AudioCacheService.this, loadedFileName);

                                if (loadedFileName != null && loadedFileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The merged map now lives under the current name, so the
                                        // loaded name's entry is dropped.
                                        cacheMaps.remove(loadedFileName);
                                    }
                                }
                                success = true;
                            }
                        }
                        // Stamping the change time makes the merged map count as unsaved for
                        // saveIfChanged and ONLY_IF_CHANGED saves.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                        }
                    } else {
                        // A plain load that finishes after the user switched to another file is
                        // not applied.
                        if (loadedFileName.equals(currentFileName)) {
                            // With pending true the current entries are merged into the loaded map
                            // before it becomes current.
                            switchCache(loadedFileName, true);
                            if (loadedFileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String canceledFileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
                // Only the load in flight is reported and cleared; a cancel for another name is
                // ignored.
                if (canceledFileName != null && canceledFileName.equals(loadingFileName)) {

                    broadcastCancelled(canceledFileName);
                    loadingFileName = "";
                }

            } else if ("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge request is recorded so requestLoad stops retrying it,
                // and nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("com.ixlerel.dev13548.app105546.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.MERGE_AND_DELETE", false);
                // A failed merge is dropped without a broadcast and without marking the file, so
                // requestLoad may try it again.
                if (mergeAndDelete) {
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Writes "notfound_" plus the name into the "AudioCacheService" preferences that requestLoad
     * reads; apply writes asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {


        public AudioCacheSaverReceiver() {
        }

        /**
         * Handles the three saver outcomes, each only for the name in savingFileName; each clears
         * savingFileName and then starts a load that was waiting behind the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev13548.app105546.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or error the
                    // map still counts as changed.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FILENAME", saveFileName);
                    // Re-sent as the service's own SAVED broadcast with the file name.
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // start pending load, if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // The waiting load starts whatever the save's outcome.
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            } else if ("com.ixlerel.dev13548.app105546.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String canceledFileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
                if (canceledFileName != null && canceledFileName.equals(savingFileName)) {

                    broadcastCancelled(canceledFileName);
                    savingFileName = "";
                    // start pending load, if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            } else if ("com.ixlerel.dev13548.app105546.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String erroredFileName = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FILENAME");
                if (erroredFileName != null && erroredFileName.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";
                    // start pending load, if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {


        public FileDownloaderReceiver() {
        }

        /**
         * applyChanges is true when the broadcast is tagged with the current file; each outcome
         * also applies to the current map when it holds the url. onDestroy unregisters this
         * receiver before it sets cache to null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String audioCacheFileName =
                    intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.AUDIO_CACHE_FILENAME");
            final boolean applyChanges =
                    audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");
                if (url == null || url.length() <= 0) return;
                if (applyChanges || cache.isAvailable(url)) {
                    final String path = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH");

                    // The url is also marked pending here, so enqueueDownload treats it as already
                    // downloading.
                    cache.setState(url, CacheState.DOWNLOADING);
                    addPending(url);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");
                if (url == null || url.length() <= 0) return;
                if (applyChanges || cache.isAvailable(url)) {
                    final String path = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH");

                    // The finished entry is pinned before it is marked DOWNLOADED.
                    cache.setPinned(url, true);
                    cache.setState(url, CacheState.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
                    // The caller's PendingIntent is sent when autoplay was asked for; a cancelled
                    // one is ignored.
                    if (autoplay) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // pending is read before the removal, since afterwards isPending would report
                    // false for this url.
                    boolean pending = applyChanges || isPending(url);
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }

                    broadcastDownloaded(url, path);
                    if (pending) {
                        activeDownloads -= 1;
                        // Example: with two downloads the first finish moves 2 to 1 and keeps the
                        // notification; the second moves 1 to 0, saves a changed map and stops the
                        // foreground state, removing the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache file: let the AudioCacheUpdater record it
                if (!applyChanges) {
                    // The updater is started only when the tag, url and path are all non-empty.
                    final String path = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                        if (url != null && !url.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                Intent startIntent = new Intent(
                                        "com.ixlerel.dev13548.app105546.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // All downloader extras are copied, so the updater receives
                                    // the autoplay settings and timestamp along with KEY and PATH.
                                    startIntent.putExtras(intent.getExtras());
                                }
                                // When the current cache holds the url, autoplay was done above.
                                if (cache.isAvailable(url)) {
                                    startIntent.removeExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY");
                                }
                                startIntent.putExtra(
                                        "com.ixlerel.dev13548.app105546.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                startIntent.putExtra("com.ixlerel.dev13548.app105546.extra.KEY", url);
                                startIntent.putExtra("com.ixlerel.dev13548.app105546.extra.PATH", path);
                                // When the url was not in the current map, the first block skipped
                                // its bookkeeping, and the updater's SAVED broadcast releases the
                                // pending entry and counter instead.
                                ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                            }
                        }
                    }
                }

            } else if ("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress goes only to the notification; the map's progress is not changed here.
                String url = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");
                if (url == null || url.length() <= 0) return;
                if (applyChanges || cache.isAvailable(url)) {
                    long bytes = intent.getLongExtra("com.ixlerel.dev13548.app105546.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev13548.app105546.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // The file name is the text after the last '/' or, failing that, the last
                        // '\\'; "dir/song.mp3" shows as "song.mp3", and a path with no separator
                        // is shown whole.
                        int sep = path.lastIndexOf('/');
                        if (sep < 0) sep = path.lastIndexOf('\\');
                        if (sep >= 0) {
                            filename = path.substring(sep + 1);
                        } else {
                            filename = path;
                        }
                    }

                    // Posted with the id startForeground used, so the foreground notification
                    // itself shows the name and the bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");
                if (url == null || url.length() <= 0) return;
                // Same release of the pending entry and counter as for DOWNLOADED, without a
                // broadcast or autoplay.
                if (applyChanges || cache.isAvailable(url)) {
                    cache.setState(url, CacheState.CANCELLED);

                    boolean pending = applyChanges || isPending(url);
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    if (pending) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");
                if (url == null || url.length() <= 0) return;
                // The entry is set to ERROR before listeners hear about it.
                if (applyChanges || cache.isAvailable(url)) {
                    cache.setState(url, CacheState.ERROR);

                    final String statusText = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE");
                    // With no message from the downloader, the generic broadcastError is sent
                    // instead.
                    if (statusText != null && statusText.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev13548.app105546.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's error text is sent in ERROR_MESSAGE and the url in FILE,
                        // as broadcastErrorMessage does.
                        errorIntent.putExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE", statusText);
                        errorIntent.putExtra("com.ixlerel.dev13548.app105546.extra.FILE", url);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // The pending set is cleared for this url whenever pending is true; removing a
                    // url that is absent leaves the set unchanged.
                    boolean pending = applyChanges || isPending(url);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {


        public AudioCacheUpdaterReceiver() {
        }

        /**
         * Handles the AudioCacheUpdater outcomes for downloads recorded into a cache file other
         * than the current one. Example: a download started while "a" was current finishes after a
         * switch to "b" with the url not in b's map; the downloader handler skips its bookkeeping,
         * and the SAVED branch here finds the url pending, removes it, broadcasts DOWNLOADED and
         * lowers the counter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.KEY");
                if (key == null || key.length() <= 0) return;
                final String path = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.PATH");
                final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY", false);
                // Autoplay here applies to downloads whose url was not in the current map, since
                // the downloader receiver removed the AUTOPLAY extra otherwise.
                if (autoplay) {
                    final PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.ixlerel.dev13548.app105546.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // A url that is no longer pending was already released elsewhere, so only the
                // DOWNLOADED broadcast is sent for it.
                boolean pending = isPending(key);
                if (pending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

            } else if ("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // Cancel and error release the pending entry and counter without any broadcast
                // from this service.
                boolean pending = isPending(key);
                if (pending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.ixlerel.dev13548.app105546.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.KEY");
                if (key == null || key.length() <= 0) return;

                boolean pending = isPending(key);
                if (pending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
