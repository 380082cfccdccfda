package com.ixlerel.dev13548.app105546;

/**
 * One entry of the audio cache: the name of the url's file in the cache directory, its state,
 * whether the download is kept (pinned) and the playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public String tempPath = "";
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public int progress;

    /**
     * Each call returns a new instance, so callers can change its public fields without touching
     * another entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
