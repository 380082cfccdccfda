/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * onHandleIntent reads the request extras. download then resolves the target file, holds a Wi-Fi
 * lock and passes a DownloadCallback to Downloader, and that callback turns progress calls into
 * PROGRESS broadcasts. Cancel intents are handled right away in onStartCommand on the main thread,
 * so fromUri, timestamp, the cancel flags and callback are volatile: one thread writes them and
 * the other reads them. Every broadcast copies the request's extras so a receiver can match it to
 * its own request.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set by onHandleIntent for the request being handled and compared against a cancel's FROM_URI
     * in onStartCommand; it keeps the last request's value after that request ends.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Marks that onStartCommand has already broadcast CANCELLED, so onHandleIntent does not send a
     * second one.
     */
    private volatile boolean cancelReported;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running callback, so a service destroyed mid-transfer
        // makes the next onProgress return true.
        this.cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        boolean cancel = action != null && action.equals("com.ixlerel.dev13548.app105546.FileDownloader.action.CANCEL");
        if (!cancel) {
            return super.onStartCommand(intent, flags, startId);
        }
        String cancelUri = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");
        long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev13548.app105546.extra.TIMESTAMP", 0L);
        // A cancel request older than the current download does not apply to it
        boolean cancelIsCurrent = cancelTimestamp == 0L || this.timestamp == 0L || cancelTimestamp >= this.timestamp;
        // A cancel with no FROM_URI extra stops whatever is running, while an empty string matches
        // nothing. Otherwise the URI must equal the current one and the timestamp test must pass:
        // a cancel stamped 1000 against a download stamped 1500 is ignored.
        if (null == cancelUri || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && cancelIsCurrent)) {
            this.cancelReported = true;
            this.cancelled = true;
            if (callback != null) {
                callback.cancelled = true;
            }
            sendCancelled(this.fromUri, intent);
            stopSelf();
        }
        // The cancel intent still goes to super, so it is queued too and reaches onHandleIntent,
        // which skips it; the queue then stops the service as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand and only need skipping here, so
        // they are not treated as download requests.
        if ("com.ixlerel.dev13548.app105546.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        this.fromUri = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.ixlerel.dev13548.app105546.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev13548.app105546.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.ixlerel.dev13548.app105546.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without this extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev13548.app105546.extra.OVERWRITE", true);

        // A missing source or target gives an ERROR broadcast with the localized message and no
        // transfer, and FROM_URI in that broadcast may be null.
        if (null == this.fromUri || null == toPath) {
            sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the success broadcast, so a download cancelled mid-transfer reports only
        // CANCELLED even when a file was returned, and only once: not again after onStartCommand.
        if (cancelled) {
            if (!cancelReported) sendCancelled(this.fromUri, intent);
            return;
        }
        // A null file means download already sent ERROR or had nothing to do, so no further
        // broadcast is sent.
        if (file != null) {
            onDownloadFinished(this.fromUri, file.getAbsolutePath(), intent);
        }
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite, Intent intent) {
        if (null != fromUri && null != toPath) {
            File destinationFile = new File(toPath);
            // When the target is a directory, the file name is guessed from the URL: toPath
            // "/sdcard/Download" with a URL ending in "/a.zip" gives "/sdcard/Download/a.zip".
            if (destinationFile.isDirectory()) {
                String actualName = URLUtil.guessFileName(fromUri, null, null);
                if (null == actualName) {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
                destinationFile = new File(destinationFile, actualName);
            }
            // With overwrite off, an existing file is returned untouched, and onHandleIntent still
            // reports it as DOWNLOADED with no DOWNLOADING or PROGRESS.
            if (!overwrite && destinationFile.exists()) {
                return destinationFile;
            }
            WifiManager wifiManager = (WifiManager) this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = wifiManager
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Builder-FileDownloader");
            try {
                if (lock != null) {
                    // The lock is not reference counted, so the single release in finally frees
                    // it. If acquire fails, the error is printed and the download goes on without
                    // the lock.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toPathActual = destinationFile.getAbsolutePath();
                onStartDownloading(fromUri, toPathActual, intent);
                // The callback is stored in the field before Downloader runs so that
                // onStartCommand and onDestroy can flag it. It gets a copy of the request intent
                // for its PROGRESS extras.
                callback = new DownloadCallback(fromUri, new Intent(intent));
                Downloader.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, callback);
                return destinationFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), intent);
            } finally {
                // isHeld avoids releasing a lock whose acquire failed.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return null;
    }

    /**
     * Request extras are copied first and FROM_URI and TO_PATH are set afterwards, so TO_PATH
     * carries the resolved file path rather than a requested directory.
     */
    private void onStartDownloading(String fromUri, String toPath, Intent intentData) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentData != null) {
            intent.putExtras(intentData.getExtras());
        }
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void onDownloadFinished(String fromUri, String toPath, Intent intentData) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentData != null) {
            intent.putExtras(intentData.getExtras());
        }
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from onStartCommand on the main thread, or from onHandleIntent when a transfer
     * returns after a cancel.
     */
    private void sendCancelled(String fromUri, Intent intentData) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentData != null) {
            intent.putExtras(intentData);
        }
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE may be null when the IOException carried no message.
     */
    private void sendError(String fromUri, String errorMessage, Intent intentData) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentData != null) {
            intent.putExtras(intentData);
        }
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate, and every broadcast method depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Runs on the worker thread through DownloadCallback. TOTAL_BYTES is whatever setTotalBytes
     * last stored, or 0 before that call.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent intentData) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev13548.app105546.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentData != null) {
            intent.putExtras(intentData.getExtras());
        }
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.ixlerel.dev13548.app105546.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaced for each download and left in place afterwards; it stays null until the first
     * download starts.
     */
    volatile DownloadCallback callback;

    /**
     * Bridges Downloader's progress calls to PROGRESS broadcasts for a single request and carries
     * that request's own cancel flag.
     */
    final class DownloadCallback implements Downloader.ProgressListener {

        private String fromUri;

        private long totalBytes;

        private Intent intent;

        DownloadCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Report progress every 5% of the total size, but at least 2 MiB apart
        @Override
        public final int getProgressInterval() {
            // A total of 104,857,600 bytes gives 5,242,880. A total of 10,485,760 gives 524,288,
            // so the 2,097,152 floor is used instead, as it also is while totalBytes is still 0.
            return Math.max((int) (0.05d * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, this.totalBytes, this.intent);
            }
            // Returns true once this callback has been flagged, and PROGRESS broadcasts stop from
            // then on.
            return cancelled;
        }

        /**
         * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
         * in onProgress.
         */
        volatile boolean cancelled;
    }
}
