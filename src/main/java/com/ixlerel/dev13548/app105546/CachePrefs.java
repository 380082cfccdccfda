package com.ixlerel.dev13548.app105546;

import android.os.Environment;

/**
 * The cache settings read by the cache service and the screens.
 */
public final class CachePrefs {

    // The cache directory lies on external storage, so downloads need it mounted.
    public static boolean downloadAllowed() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Queued downloads are resumed; there is no setting to turn this off.
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
