/*
 * Runs each start command's work on a single background thread in arrival order, then posts
 * stopSelf(startId) back to the main thread. The service therefore ends only when the last queued
 * command has finished. Subclasses implement work(intent), may call startForeground() when started
 * as foreground services, and report through broadcast(), which copies the command's extras into
 * each result. The cancelled flag is written on the main thread in onDestroy and read by the
 * worker, hence volatile.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the services AudioCacheService starts: the work of each start command runs on one
 * worker thread, in order, and the service stops after the last. Results go out as local
 * broadcasts. Once the service is destroyed, cancelled is set for the work still to do.
 */
abstract class CacheTaskService extends Service {
    /**
     * Prefix of every extra key; appending a name such as TO_PATH gives the full key.
     */
    static final String EXTRA = "com.belletix.djalanwalkeroffline.extra.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    volatile boolean cancelled;

    /**
     * Does the work of one start command, on the worker thread.
     */
    abstract void work(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                work(intent);
                // stopSelf(startId) stops the service only when startId is the latest start it
                // received, so an earlier command finishing never ends a service that still has
                // later work queued.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf(startId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * For services started with startForegroundService: shows the ongoing notification of the
     * "audio_cache" channel (created by AudioCacheService) as Android requires.
     */
    void startForeground() {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build();
        // The hash of the class name gives each subclass its own fixed notification id.
        startForeground(getClass().getName().hashCode(), notification);
    }

    /**
     * Sends action with the start command's extras, to which the caller may add more.
     */
    void broadcast(String action, Intent intent, Bundle extras) {
        Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            result.putExtras(intent.getExtras());
        }
        if (extras != null) {
            result.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // shutdown() still lets queued commands run; they see cancelled set, and FileDownloader
        // then ends them as CANCELLED.
        worker.shutdown();
        super.onDestroy();
    }
}
