/*
 * Runs a long-lived Android service that owns the audio cache map of the current cache file and
 * turns requests into work for separate services: FileDownloader for audio, AudioCacheLoader and
 * AudioCacheSaver for map files, and AudioCacheUpdater for downloads recorded in another cache
 * file. Requests arrive as start intents in onStartCommand or as AudioCacheApi calls on the bound
 * service. Four inner receivers take the workers' local broadcasts, update the shared state
 * (cacheMap, the file names in flight, the pending key set and the active download counter) and
 * send the service's own AudioCache broadcasts. The service enters the foreground when a download
 * starts, and leaves it and saves a changed map when the counter falls to zero. A static registry
 * maps cache file names to maps, so a map can be handed to a worker or adopted later by name.
 * onCreate must run before any path that broadcasts, because it creates the broadcast manager and
 * registers the receivers.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belletix.djalanwalkeroffline.AudioCacheMap.MapListener;
import com.belletix.djalanwalkeroffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate and used by every broadcast method and receiver registration, so none of
     * them can run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads begun by startDownload that have not yet finished, been cancelled or
     * failed. Each end path decrements it and clamps it at zero; on reaching zero the service
     * saves and leaves the foreground.
     */
    private int activeDownloads;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Wall-clock time of the last map change seen by this service. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped when the saver answers SAVED for the file in savingFilename, not when the save
     * starts.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose downloads are being tracked. The field is null rather than empty: it is created
     * on the first add and set back to null when the last key is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * File name of the save in progress, or "" when none. startSaver skips a second save of the
     * same name, and the saver receiver ignores answers for any other name.
     */
    private String savingFilename;
    /**
     * File name of the load in progress, or "" when none. It plays the same role for startLoader
     * and the loader receiver as savingFilename does for saves.
     */
    private String loadingFilename;
    private String currentFilename = "";
    /**
     * A file name waiting to be loaded once the current save ends. Each saver answer and each
     * matching load clears it.
     */
    private String pendingFilename = "";
    private MapListener mapListener;
    /**
     * Optional outside listener. serviceListener forwards each status change to it after
     * broadcasting, and does nothing more when it is null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Shared by every instance in the process and created lazily by registerMap as a
     * ConcurrentHashMap. It outlives the service, so maps stored here stay reachable after
     * onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles AudioCacheSaver answers. Only the answer for the file in savingFilename counts. Each
     * of the three outcomes clears savingFilename and then starts any load waiting in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.belletix.djalanwalkeroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
                // An answer for another file, or one without a FILENAME extra, is dropped, so an
                // older save cannot end the tracking of the current one.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Setting lastSaveTime ends hasUnsavedChanges until the next change. For
                    // example, a change at 1000 and a save answered at 1200 give false; a later
                    // change at 1300 gives true again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    // The load waits until the save is over. pendingFilename is cleared after
                    // startLoader, because startLoader itself clears it only when the names match.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.belletix.djalanwalkeroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is not touched here, so the changes still count as unsaved and
                    // the next saveIfChanged tries again.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.belletix.djalanwalkeroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The error broadcast carries an empty FILE extra. As with a cancel, the
                    // changes stay marked unsaved.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader answers. Plain loads are matched against currentFilename or
     * loadingFilename. Answers flagged MERGE_AND_DELETE come from prefetch and fold the loaded map
     * into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merged = false;
                    // The prefetch path. The map loaded under another file name absorbs the
                    // entries of the live map, takes its place as cacheMap and is registered under
                    // the current name. Then the other file is deleted and forgotten.
                    if (intent.getBooleanExtra("com.belletix.djalanwalkeroffline.extra.MERGE_AND_DELETE", false)) {

                        // merge the loaded map into the current one, then delete its file
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            // The map is looked up by name in the registry. When no map is
                            // registered under that name, nothing is merged and no LOADED
                            // broadcast goes out.
                            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
                            if (map != null) {
                                // The adopted map gets this service's listeners, so its changes
                                // reach the same broadcasts as those of the map it replaces.
                                map.mapListener = AudioCacheService.this.mapListener;
                                map.statusListener = AudioCacheService.this.serviceListener;
                                // mergeFrom is called on the loaded map with the live map as
                                // argument, so the loaded map is the one kept. For example, with
                                // current file "a" and prefetched "b", b's map takes a's entries
                                // and from then on is the map stored under "a".
                                if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    map.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = map;
                                // registerMap ignores an empty name, so with no current file the
                                // merged map becomes cacheMap but is not registered.
                                AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

                                // The prefetched file is deleted in the background with a callback
                                // that does nothing, so a failed delete is not reported. The flag
                                // written below still keeps prefetch from asking for this file
                                // again.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Writes notfound_<filename> into the service's shared
                                // preferences. prefetch reads this flag and skips the file from
                                // then on.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Drops the registry entry for the prefetched name, since its map
                                // now lives under the current name.
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // Only a merge that actually happened counts as a change and is announced.
                        // This also makes the merged entries count as unsaved.
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // The loader has registered the map under this name by now, so
                        // setCurrentFile adopts it and merges into it what was recorded in the
                        // interim empty map. loadingFilename is cleared only after this call, so a
                        // registry miss here cannot start the same load again.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        // A load that was waiting for this file is now satisfied.
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Clearing the name lets a later LOAD_CACHE for the same file start a
                        // fresh load.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
                // Only a cancel of the load being tracked is reported, and it clears the tracking.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
                // A prefetched file that does not exist is only flagged, so prefetch stops asking
                // for it. A plain load of the current file reports an error instead.
                if (intent.getBooleanExtra("com.belletix.djalanwalkeroffline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
                // Errors of a prefetch merge are ignored, and loadingFilename is left alone
                // because prefetch never set it.
                if (!intent.getBooleanExtra("com.belletix.djalanwalkeroffline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME carries the cache file that was
     * current when the download began; isCurrent tells whether that is still the current file. A
     * key from another file is still applied to cacheMap when cacheMap already stores it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started under "a" after the app has switched to "b" gives
            // isCurrent false. Its key then updates cacheMap only if b's map also stores it.
            boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            String key;
            String path;
            if ("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI");
                // cacheMap is dereferenced when isCurrent is false, so a broadcast that arrives
                // after onDestroy has cleared the map must not reach this point.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isStored(key))) {
                    path = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(key, CacheState.DOWNLOADING);
                    // The key may already be pending from startDownload; the set ignores a second
                    // add.
                    AudioCacheService.this.markPending(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }

            // This is a separate if, not part of the else chain, and it ends with a return, so the
            // PROGRESS, CANCELLED and ERROR branches below are not tested for a DOWNLOADED
            // broadcast.
            if ("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isStored(key)) {
                        path = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH");
                        // A finished download is pinned before its state becomes DOWNLOADED.
                        AudioCacheService.this.cacheMap.setPinned(key, true);
                        AudioCacheService.this.cacheMap.setState(key, CacheState.DOWNLOADED);
                        // A download of another cache file autoplays and is reported once, when
                        // AudioCacheUpdater has recorded it (see below).
                        if (isCurrent && intent.getBooleanExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the key leaves the pending set, because removing it would
                        // make isPending false and the counter below would never be decremented.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(key);
                        // The key leaves the pending set in both cases, so a later SAVED from
                        // AudioCacheUpdater for the same key only broadcasts and does not
                        // decrement the counter again.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Only downloads of the current file are announced here. Others are
                        // announced when AudioCacheUpdater answers SAVED.
                        if (isCurrent) {
                            AudioCacheService.this.broadcastDownloaded(key, path);
                        }
                        // For example, with two downloads running the first completion takes the
                        // counter from 2 to 1 and nothing else happens. The second takes it to 0,
                        // which triggers a save of changed entries and removes the foreground
                        // notification.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs independently of the block above, so a key that is stored but belongs
                    // to another cache file takes both paths. AudioCacheUpdater then records the
                    // result in that file, and all original extras, AUTOPLAY included, are copied
                    // along, so its SAVED answer autoplays and reports the download.
                    if (!isCurrent) {
                        // A download for another file needs its cache file name, key and target
                        // path, all non-empty, before AudioCacheUpdater can record it there.
                        path = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent service = new Intent("com.belletix.djalanwalkeroffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every original extra first keeps AUTOPLAY, AUTOPLAY_INTENT
                            // and the rest. The three puts after it add the values under the names
                            // the updater reads.
                            service.putExtras(intent.getExtras());

                            service.putExtra("com.belletix.djalanwalkeroffline.extra.AUDIO_CACHE_FILENAME", filename);
                            service.putExtra("com.belletix.djalanwalkeroffline.extra.KEY", key);
                            service.putExtra("com.belletix.djalanwalkeroffline.extra.PATH", path);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later and startService before that.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }

                return;
            }

            if ("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isStored(key))) {
                    // Byte counts arrive as long and are cast to int for setProgress. With a total
                    // of 0 the progress bar has no maximum to fill.
                    int progress = (int) intent.getLongExtra("com.belletix.djalanwalkeroffline.extra.PROGRESS_BYTES", 0L);
                    int total = (int) intent.getLongExtra("com.belletix.djalanwalkeroffline.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH");
                    if (filePath == null) {
                        filePath = "";
                    } else {
                        // keep only the part after the last '/' or, failing that, the last '\'
                        int separator = filePath.lastIndexOf('/');
                        // The '\' separator is tried only when the path contains no '/'.
                        if (separator < 0) {
                            separator = filePath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            // For example, "/data/cache/a.mp3" shows as "a.mp3", "C:\x\b.mp3" as
                            // "b.mp3", and "c.mp3" stays as it is.
                            filePath = filePath.substring(separator + 1);
                        }
                    }

                    // The shared builder is changed in place, so each progress notification
                    // replaces the text and bar of the one before.
                    NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder().setContentText(filePath).setProgress(total, progress, false);
                    Notification note = builder.build();
                    // The same id as the foreground notification from startDownload, so progress
                    // updates that notification instead of adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, note);
                }
            } else if ("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isStored(key))) {
                    // The state is set for any matching key, but the counter is touched only for
                    // downloads of the current file or for keys still pending, so that cancels of
                    // unrelated keys are not counted.
                    AudioCacheService.this.cacheMap.setState(key, CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Same end-of-download accounting as for DOWNLOADED: decrement, clamp at
                        // zero, then save and leave the foreground.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isStored(key))) {
                    // The state is set to ERROR before any broadcast, so status listeners see it
                    // before receivers of the error.
                    AudioCacheService.this.cacheMap.setState(key, CacheState.ERROR);
                    // A non-empty error message is sent in the FILE extra; otherwise a generic
                    // error is sent with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.belletix.djalanwalkeroffline.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // The same pending and counter accounting as for a cancel.
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater answers for downloads that belong to another cache file. A pending
     * key is removed, and its finished download is counted and triggers the save and foreground
     * check.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.belletix.djalanwalkeroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.PATH");
                    // Autoplay for downloads of another file happens here, after the updater has
                    // recorded the result. The downloader receiver fires autoplay only for the
                    // current file.
                    if (intent.getBooleanExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // isPending is true only when pendingDownloads is non-null, so the removal
                    // below is safe to call on the set.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // A key no longer pending was already counted by the downloader receiver,
                        // so it is only announced.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.belletix.djalanwalkeroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.KEY");
                // Cancels and errors change nothing unless the key is still pending. Their only
                // effect is to release it and update the counter.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.belletix.djalanwalkeroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * The map of the current file. It is replaced by setCurrentFile and by prefetch merges, and
     * set to null in onDestroy.
     */
    AudioCacheMap cacheMap;
    /**
     * Installed as the statusListener of each map the service adopts. When called, it stamps
     * lastChangeTime, broadcasts STATUS_CHANGE and passes the change on to listener.
     */
    private StatusListener serviceListener;

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * no map is stored under the name.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }

        return result;
    }

    /**
     * Both listeners are created here because they capture this instance. The first map gets
     * mapListener now, but it receives serviceListener only in onCreate.
     */
    public AudioCacheService() {
        // On a delete reported by a map: success becomes a DELETED broadcast, failure an error
        // broadcast whose message names the path.
        mapListener = new MapListener() {
            @Override
            public final void onFileDeleted(String key, String path, boolean isDeleted) {
                if (isDeleted) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }

            }
        };
        cacheMap = new AudioCacheMap(mapListener);
        serviceListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheState state) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatusChange(key, state);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(key, state);
                }

            }
        };
    }

    /**
     * A null map removes the entry. A null or empty name is ignored and leaves the registry
     * uncreated.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }

        }
    }

    /**
     * Saves the current map only when a change came after the last confirmed save. startSaver then
     * refuses empty names and null maps.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name. apply writes the flag to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }

            }
        }
    }

    /**
     * Only the file name travels in the intent, so the map is registered under that name before
     * the saver starts. A save already running for the same name is not started twice.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(this.savingFilename)) {
                Intent service = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                service.putExtra("com.belletix.djalanwalkeroffline.extra.FILENAME", filename);
                this.savingFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this, service);
            }

        }
    }

    /**
     * On a registry hit, the registered map is adopted and, when mergeMap is set, absorbs the live
     * map. On a miss, a fresh empty map takes over and a load starts; the loader receiver later
     * adopts the loaded map through this method again. currentFilename is set last, after cacheMap
     * is in place.
     */
    private void setCurrentFile(String filename, boolean mergeMap) {
        AudioCacheMap map = getRegisteredMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.serviceListener;
            registerMap(filename, this.cacheMap);
            this.startLoader(filename);
        } else {
            map.mapListener = this.mapListener;
            map.statusListener = this.serviceListener;
            if (mergeMap && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }

            this.cacheMap = map;
        }

        this.currentFilename = filename;
    }

    /**
     * Both times start at 0, so a service with no changes reports false.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for every foreground and progress notification. The channel id
     * "audio_cache" matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Always saves the live cacheMap, whichever name is passed.
     */
    private void saveFile(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Creates the set on first use; later adds of the same key have no effect.
     */
    private void markPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * False for a null key or while no keys are pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * A load already running for the same name is not restarted. A null or empty name does
     * nothing.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.belletix.djalanwalkeroffline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(service);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }

    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * download was started. Returns false when offline, when there is no map, or when the key is
     * empty. The foreground notification is raised only when a download starts.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending counts as accepted, so the same download is not started twice.
        if (this.isPending(key)) {
            return true;
        } else {
            boolean isOnline = false;
            if (this.cacheMap != null && key != null && key.length() > 0) {
                String path;
                // A cached file found on disk skips the download, unless overwrite is set. If the
                // map lists the key but the file is gone, the code goes on to download it.
                if (!overwrite && this.cacheMap.isCached(key)) {
                    path = this.cacheMap.getCachedPath(key);
                    if ((new File(path)).exists()) {
                        this.cacheMap.setState(key, CacheState.READY);
                        this.broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }

                // When offline, nothing is changed and false is returned, so the counter and the
                // foreground state stay untouched.
                isOnline = ConnectivityChecker.isOnline();
                if (isOnline) {
                    Notification notification = this.getNotificationBuilder().setContentText("").build();
                    // The counter goes up before startForeground, so each later decrement has a
                    // matching start.
                    ++this.activeDownloads;
                    this.startForeground(R.id.audio_download_notification, notification);
                    this.cacheMap.setState(key, CacheState.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    // The new path is stored in the map and then read back through getCachedPath
                    // for TO_PATH, so the downloader writes where the map will later look.
                    path = this.cacheMap.createPath(key);
                    this.cacheMap.setPath(key, path);
                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", key);
                    service.putExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH", this.cacheMap.getCachedPath(key));
                    service.putExtra("com.belletix.djalanwalkeroffline.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY", autoplay);
                    // Ties the download to the current cache file. The downloader receiver
                    // compares this value with currentFilename when the broadcasts come back.
                    service.putExtra("com.belletix.djalanwalkeroffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    service.putExtra("com.belletix.djalanwalkeroffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        service.putExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    service.putExtra("com.belletix.djalanwalkeroffline.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable, so an HTML page
                    // cannot be stored in place of audio.
                    ArrayList<String> ignore = new ArrayList<>();
                    ignore.add("text/html");
                    service.putStringArrayListExtra("com.belletix.djalanwalkeroffline.extra.UNACCEPTABLE_MIME_TYPES", ignore);
                    this.startService(service);
                    // The key becomes pending only after the download service has been asked to
                    // start.
                    this.markPending(key);
                }
            }

            // True here means the download was started; false means offline, or no map, or a null
            // or empty key.
            return isOnline;
        }
    }

    @Override
    public final boolean download(String key) {
        return this.startDownload(key, false, false, null);
    }

    /**
     * Returns true when deletion was accepted: online, a map present and the key cached. The
     * actual delete of an existing file runs in the background, and its result is broadcast
     * through the callback.
     */
    @Override
    public final boolean deleteFile(final String key) {
        boolean allowed = false;
        if (this.cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isOnline() && this.cacheMap.isCached(key)) {
            final String path = this.cacheMap.getCachedPath(key);
            if (path != null && path.length() > 0) {
                // When the file is already gone, the entry is unpinned and made READY at once,
                // with no DELETED broadcast.
                if (new File(path).exists()) {
                    // On success the entry is unpinned and set back to READY before DELETED is
                    // sent; on failure only an error naming the path is sent.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setPinned(key, false);
                                AudioCacheService.this.cacheMap.setState(key, CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    });
                    task.execute(path);
                } else {
                    this.cacheMap.setPinned(key, false);
                    this.cacheMap.setState(key, CacheState.READY);
                }
            }

            // Accepted even when the cached path is empty, in which case nothing changes.
            allowed = true;
        }

        return allowed;
    }

    /**
     * Switches the current cache file. When switching away from a file, the old map is registered
     * under the old name and saved first. The first file chosen merges in the entries recorded
     * before it.
     */
    @Override
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                // Choosing the file that is already current does nothing, so no save or load is
                // started.
                if (filename.equals(this.currentFilename)) {
                    return;
                }

                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    registerMap(this.currentFilename, this.cacheMap);
                    // saveFile sends this.cacheMap, so it must run before setCurrentFile replaces
                    // the map; the other order would save the new file's map under the old name.
                    this.saveFile(this.currentFilename);
                    this.setCurrentFile(filename, false);
                } else {
                    // With no current file yet, the entries recorded so far are merged into the
                    // chosen file's map instead of being lost.
                    this.setCurrentFile(filename, true);
                }
            } else {
                // After onDestroy the map is null, so there is nothing to merge.
                this.setCurrentFile(filename, false);
            }

        }
    }

    /**
     * Without a map, an empty item is returned rather than null, so callers need no null check.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isStored(String key) {
        return this.cacheMap != null ? this.cacheMap.isStored(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
    }

    @Override
    public final String getCachedPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getCachedPath(key) : "";
    }

    /**
     * Path of a file in the cache directory by the name a CacheItem holds.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(AudioCacheMap.directory(), fileName).getPath();
    }

    /**
     * Asks for another cache file to be loaded and merged into the current one, then deleted.
     * Files flagged as not found and the current file are skipped. The loader receiver handles the
     * answer on its MERGE_AND_DELETE path.
     */
    @Override
    public final void prefetch(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            // loadingFilename is not set here, so a prefetch does not block or replace a plain
            // load.
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.belletix.djalanwalkeroffline.extra.FILENAME", filename);
                service.putExtra("com.belletix.djalanwalkeroffline.extra.MERGE_AND_DELETE", true);
                this.startService(service);
            }
        }

    }

    /**
     * These setters do nothing when the map is null, after onDestroy.
     */
    public final void setStatus(String key, CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, state);
        }

    }

    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }

    }

    public final void setPinned(String key, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setPinned(key, pinned);
        }

    }

    /**
     * A cancel is sent only while the download is QUEUED or DOWNLOADING. The outcome comes back as
     * a FileDownloader CANCELLED broadcast, and the downloader receiver does the accounting.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheState state = this.cacheMap.getState(key);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent service = new Intent("com.belletix.djalanwalkeroffline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                service.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", key);
                service.putExtra("com.belletix.djalanwalkeroffline.extra.TIMESTAMP", System.currentTimeMillis());
                service.putExtra("com.belletix.djalanwalkeroffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(service);
            }

        }
    }

    /**
     * Creates the notification channel, makes sure a live map exists with serviceListener
     * attached, and registers the four receivers with the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The id must match the one the
        // notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = this.getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            // With VISIBILITY_SECRET nothing is shown on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing, or that is the shared empty map, is replaced, so the listener set
        // below goes to a map this service owns.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.emptyMap) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }

        this.cacheMap.statusListener = this.serviceListener;
        // The null checks keep each receiver from being registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belletix.djalanwalkeroffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.djalanwalkeroffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belletix.djalanwalkeroffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belletix.djalanwalkeroffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Starting from "" rather than null lets the comparisons in startSaver and the
            // receivers treat "no save" as a plain name.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belletix.djalanwalkeroffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.djalanwalkeroffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belletix.djalanwalkeroffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belletix.djalanwalkeroffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }

    }

    /**
     * Receivers are unregistered before the final save, so no worker answer reaches the service
     * while it is being torn down.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename lets the final save below start even if an earlier save of
            // the same file is still running.
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The final save still uses the current map, so it must come before the map is detached
        // and cleared.
        this.saveIfChanged();
        // The map can stay in the static registry after the service is gone. Clearing its
        // listeners removes its references to this service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.mapListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the actions that come as start intents. SET_ITEM and unknown actions are accepted
     * and ignored. An empty FILENAME for a save or load falls back to the current file.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        // START only ensures the service is created and running.
        if (action.equals("com.belletix.djalanwalkeroffline.AudioCache.action.START")) {
            // nothing to do, the service is just kept running
        } else if (action.equals("com.belletix.djalanwalkeroffline.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // With ONLY_IF_CHANGED, the save is skipped while no change is newer than the last
            // confirmed save.
            if (intent.getBooleanExtra("com.belletix.djalanwalkeroffline.extra.ONLY_IF_CHANGED", false)) {
                if (this.hasUnsavedChanges()) {
                    this.saveFile(filename);
                }
            } else {
                this.saveFile(filename);
            }
        } else if (action.equals("com.belletix.djalanwalkeroffline.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // startLoader ignores an empty name, so LOAD_CACHE with no name and no current file
            // does nothing.
            this.startLoader(filename);
        } else if (!action.equals("com.belletix.djalanwalkeroffline.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.belletix.djalanwalkeroffline.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.belletix.djalanwalkeroffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY_INTENT");
                this.startDownload(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.belletix.djalanwalkeroffline.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI");
                this.deleteFile(key);
            }
        }

        // With START_NOT_STICKY the system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes Android call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The state is sent by its enum name and the key goes in the FILE extra, the same extra the
     * error broadcasts use.
     */
    protected final void broadcastStatusChange(String key, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.STATUS", status.name());
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", key);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", key);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", key);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", key);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra, with no key or message attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key in FILE and the text in ERROR_MESSAGE. The downloader error path instead
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * The saved, loaded and cancelled broadcasts all carry only the cache file name.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
}
