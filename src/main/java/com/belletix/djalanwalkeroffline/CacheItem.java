/*
 * Holds one track's cache record: its download or playback state, whether the file is pinned, its
 * cache file name and its stored playback position. copy() gives a field-by-field duplicate.
 */
package com.belletix.djalanwalkeroffline;

/**
 * One entry of an AudioCacheMap. The file lives in the cache directory under fileName.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean pinned;
    /**
     * Name of the file in the cache directory, "" until a path is chosen.
     */
    public String fileName = "";
    /**
     * Playback position stored for the track.
     */
    public int progress;

    /**
     * A new item with no state, no file and no position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Changing the copy's fields leaves this item as it was; fileName is an immutable String, so
     * both items can share it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
