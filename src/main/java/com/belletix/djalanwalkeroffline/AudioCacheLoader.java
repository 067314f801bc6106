/*
 * Background task that loads a saved cache index and hands it to AudioCacheService under its file
 * name. work reads the name from the extra, checks that the file exists, parses it with
 * AudioCacheMap.load and, unless the task was cancelled meanwhile, registers the map. Each outcome
 * is broadcast with the start intent.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's files and registers the map under that name with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheTaskService {
    static final String BROADCAST = "com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.";

    @Override
    void work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(BROADCAST + "FILE_NOT_FOUND", intent, null);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.load(file);
            // Cancellation is checked only after parsing, so a cancelled task has still read the
            // whole file but registers nothing.
            if (cancelled) {
                broadcast(BROADCAST + "CANCELLED", intent, null);
            } else {
                AudioCacheService.registerMap(filename, map);
                broadcast(BROADCAST + "LOADED", intent, null);
            }
        } catch (IOException e) {
            broadcast(BROADCAST + "ERROR", intent, null);
        }
    }
}
