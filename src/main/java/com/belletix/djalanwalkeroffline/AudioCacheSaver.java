/*
 * Background task that writes a registered cache index to its file. work reads FILENAME and
 * fetches the map registered under that name. It reports CANCELLED, then ERROR when no map is
 * registered or the write fails, and SAVED otherwise, always with the start intent.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService to that file in the app's
 * files. Answers SAVED, CANCELLED or ERROR, echoing FILENAME.
 */
public class AudioCacheSaver extends CacheTaskService {
    static final String BROADCAST = "com.belletix.djalanwalkeroffline.AudioCacheSaver.broadcast.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground before the intent is passed on to CacheTaskService's
        // onStartCommand.
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        // Cancellation is checked first, so a cancelled task reports CANCELLED even when no map is
        // registered.
        if (cancelled) {
            broadcast(BROADCAST + "CANCELLED", intent, null);
        } else if (map == null) {
            broadcast(BROADCAST + "ERROR", intent, null);
        } else {
            try {
                map.save(getFileStreamPath(filename));
                broadcast(BROADCAST + "SAVED", intent, null);
            } catch (IOException e) {
                broadcast(BROADCAST + "ERROR", intent, null);
            }
        }
    }
}
