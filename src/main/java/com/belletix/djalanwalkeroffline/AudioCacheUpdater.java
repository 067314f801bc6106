/*
 * Background task that marks one key as downloaded in a given index file. work prefers the map
 * registered under that name, so that any in-memory copy is changed too. Otherwise it loads the
 * file, or starts an empty map when the file does not exist. It then records the path, pins the
 * key, sets DOWNLOADED and saves the whole map, broadcasting the outcome with the start intent.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Intent;

import com.belletix.djalanwalkeroffline.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the index file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its registered map if there is one, else in the file's content.
 * Answers SAVED, CANCELLED or ERROR with the start extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheTaskService {
    static final String BROADCAST = "com.belletix.djalanwalkeroffline.AudioCacheUpdater.broadcast.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground before the intent is passed on to CacheTaskService's
        // onStartCommand.
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                // A loaded or new map has no listeners, so the setters below report nothing, and a
                // file replaced by setPath is deleted silently.
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // Checked after loading and before any change, so a cancelled task leaves both the map
            // and the file untouched.
            if (cancelled) {
                broadcast(BROADCAST + "CANCELLED", intent, null);
                return;
            }
            // setPath deletes any different file recorded before for the key; on a registered map,
            // setState reports DOWNLOADED to its listener.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            // Saved even when the map is registered, so the file matches memory.
            map.save(file);
            broadcast(BROADCAST + "SAVED", intent, null);
        } catch (IOException e) {
            broadcast(BROADCAST + "ERROR", intent, null);
        }
    }
}
