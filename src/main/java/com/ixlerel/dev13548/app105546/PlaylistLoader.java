package com.ixlerel.dev13548.app105546;

/**
 * A holder of cache items whose state changes can be followed.
 */
public interface PlaylistLoader {

    interface Listener {
        /**
         * Gets the cache file whose state changed and its new state.
         */
        void onStateChanged(String file, CacheItem.CacheState state);
    }
}
