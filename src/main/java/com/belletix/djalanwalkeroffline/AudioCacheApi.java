/*
 * Declares the keyed cache operations a bound screen calls, and StatusListener, through which a
 * key's CacheState is reported.
 */
package com.belletix.djalanwalkeroffline;

/**
 * What AudioCacheService offers to the screens bound to it. Keys are the audio URIs.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap passes the item's current state here, even when only its pin or position
         * changed.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean download(String key);

    boolean deleteFile(String key);

    void setCurrentFilename(String filename);

    CacheItem getCacheItem(String key);

    boolean isStored(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    void prefetch(String filename);
}
