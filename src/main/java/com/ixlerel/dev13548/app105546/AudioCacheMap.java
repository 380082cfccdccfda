/*
 * Tracks the download state of web tracks by url in insertion order, oldest first. Every setter
 * goes through item(url), which creates a missing entry and then trims the map to its size;
 * readers never create entries. Each access to items happens under the map's own lock. load and
 * save move the map to and from a JSON array in private storage, checking a CancellableTask
 * between entries.
 */
package com.ixlerel.dev13548.app105546;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: url to CacheItem, oldest first. Past its size the oldest unpinned entries are
 * dropped and their files deleted. Saved to and loaded from a file of the app's private storage.
 */
public class AudioCacheMap {

    /**
     * With size 0, trim drops every unpinned entry as soon as item() adds it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String from, String to, boolean deleted);
    }

    public PlaylistLoader.Listener itemListener;
    public DeleteListener deleteListener;
    private final int size;
    /**
     * Insertion order is the age order trim walks; putting an existing url again keeps its place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    // The app's music folder on external storage.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev13548.app105546/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // A hash of 255 and a guessed name track.mp3 give the file name ff_track.mp3.
            item.fileName = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
            items.put(url, item);
            // Once every older entry is pinned, this trim can drop the new entry itself.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from the oldest entry until the map is back within size or all entries were seen:
        // with size 2 and entries A pinned, B and C, it skips A and removes B. With too many
        // pinned entries the map stays over size.
        while (items.size() > size && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (entry.getValue().pinned) continue;
            it.remove();
            File file = new File(getDirectory(), entry.getValue().fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                // The listener hears only of files that existed, with whether deleting them
                // worked.
                if (deleteListener != null) deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
            }
        }
    }

    public synchronized boolean isAvailable(String url) {
        return url != null && items.containsKey(url);
    }

    // Downloaded and kept.
    public synchronized boolean isCached(String url) {
        return isAvailable(url) && items.get(url).pinned;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // An unknown or null url gets CacheItem.empty() and adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public void setState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(url);
            if (item.state == state) return;
            item.state = state;
        }
        // The listener runs after the lock is released, and only when the state really changed.
        if (itemListener != null) itemListener.onStateChanged(url, state);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setProgressState(String url, int progress, CacheItem.CacheState state) {
        setProgress(url, progress);
        setState(url, state);
    }

    // Takes the file name of the path, which lies in the cache directory.
    public synchronized void setPath(String url, String path) {
        item(url).fileName = new File(path).getName();
    }

    /**
     * The path of the url's cached file; a name that is no url of the map is taken as a file name
     * in the cache directory.
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        // Without an entry the url itself becomes the file name, so audio.mp3 maps to audio.mp3 in
        // getDirectory().
        return new File(getDirectory(), item != null ? item.fileName : url).getPath();
    }

    public String createTempPath(String url) {
        return getFilePath(url) + ".tmp";
    }

    public synchronized void setTempPath(String url, String path) {
        item(url).tempPath = path;
    }

    public synchronized String getTempPath(String url) {
        return getItem(url).tempPath;
    }

    // The other map's entries replace this map's entries of the same url.
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its lock and merged under this one, so both locks are
        // never held together; the CacheItem objects end up in both maps.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
            trim();
        }
    }

    /**
     * Throws FileNotFoundException when the file is missing. A cancelled task stops reading.
     */
    public void load(Context context, String name, CancellableTask task) throws IOException {
        StringBuilder text = new StringBuilder();
        // A missing file throws FileNotFoundException here, before anything is parsed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } finally {
            reader.close();
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            synchronized (this) {
                // Entries join those already present without trimming; a cancel keeps those added
                // so far.
                for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = o.getString("fileName");
                    // An unknown state name or a missing field becomes an IOException below.
                    item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                    item.pinned = o.getBoolean("pinned");
                    item.progress = o.getInt("progress");
                    items.put(o.getString("url"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes nothing when the task is cancelled before the entries are written out.
     */
    public synchronized void save(Context context, String name, CancellableTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // The file is opened only after every entry is built, so returning here leaves it
                // untouched.
                if (task.isCancelled()) return;
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("pinned", item.pinned).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
