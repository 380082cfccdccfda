/*
 * Runs one request at a time on the IntentService worker thread and always ends by sending exactly
 * one local broadcast. First it reads the item, asset folder and type from the extras. Then it
 * builds the media-store row. It opens the source stream before inserting that row. Finally it
 * copies the bytes and sets the new content uri as the default for the type.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): the track (a bundled file, the downloaded file of the offline cache, or the web file) is
 * added to the media store in the shared sounds folder of that type, copied there and made the
 * default. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev13548.app105546.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The item is required, since its uri gives both the file name and the source. If it is
        // null, the resulting exception is caught below and reported as ERROR.
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try {
            // The ringtone and notification types map to their own folders. Every other type
            // value, not only TYPE_ALARM, goes to the alarms folder.
            final String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The stored file is named after the last segment of the item's uri. For example,
            // "tones/clip.mp3" or a url ending in "/clip.mp3" both give "clip.mp3".
            final String fileName = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // At most one of the three flags is true. A type outside the three RingtoneManager
            // values stores all three as false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android Q on, the media store places the file from RELATIVE_PATH. Before Q, the
            // row names an absolute DATA path, so the public folder has to exist first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
            }

            // This is non-null only when the offline cache holds a downloaded copy, which is then
            // read instead of the web file.
            final String cachedPath = AudioService.getCachedPath(item);
            // The source is chosen in this order: a bundled asset, prefixed with the folder when
            // one is given; then the cached file; then a fresh download of item.uri.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream()) {
                // The row is inserted only after the source has opened. A missing asset or an
                // unreachable url therefore leaves no empty entry in the media store.
                final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    final byte[] buffer = new byte[8192];
                    // The copy goes through an 8 KB buffer until read returns -1. The output
                    // stream closes before the default is set.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // The default changes only after every byte has been written.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
