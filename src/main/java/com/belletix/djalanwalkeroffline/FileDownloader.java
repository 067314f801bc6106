/*
 * Queues download requests as Intents on the base worker thread. Each HTTP response streams into a
 * .part file, which is renamed onto the target only after the last byte, so the target never holds
 * a partial download. Cancellation is tracked per Intent in a concurrent set that the main thread
 * fills and the worker checks between buffer reads; the service-wide cancelled flag set in
 * onDestroy counts as a cancel of every download. Each run of download ends with one of CANCELLED,
 * DOWNLOADED or ERROR.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, sending ACCEPT_HEADER and
 * refusing a response whose type is in UNACCEPTABLE_MIME_TYPES. The data goes to TO_PATH.part
 * first; an existing TO_PATH is kept unless OVERWRITE. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES as longs, TOTAL_BYTES 0 when unknown), then DOWNLOADED, CANCELLED
 * or ERROR (ERROR_MESSAGE), each with the start extras. The CANCEL action stops the downloads of
 * FROM_URI started before its TIMESTAMP; with none queued or running it answers CANCELLED itself.
 */
public class FileDownloader extends CacheTaskService {
    static final String BROADCAST = "com.belletix.djalanwalkeroffline.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.belletix.djalanwalkeroffline.FileDownloader.action.CANCEL";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast connection sends about two per second
     * instead of one per 16 KB buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Read on the main thread by a cancel and changed by the worker; copy-on-write lets the cancel
     * loop iterate while the worker removes entries.
     */
    private final List<Intent> downloads = new CopyOnWriteArrayList<>();
    private final Set<Intent> cancelledDownloads = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel without a TIMESTAMP matches every download of the URI, and a download
            // without one counts as 0 and is always matched. Otherwise downloads started later are
            // spared: a cancel stamped 2000 stops a download stamped 1500 but not one stamped
            // 2500.
            long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
            boolean found = false;
            for (Intent download : downloads) {
                if (key != null && key.equals(download.getStringExtra(EXTRA + "FROM_URI"))
                        && download.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= timestamp) {
                    cancelledDownloads.add(download);
                    found = true;
                }
            }
            // When nothing matched, the cancel is answered here; a matched download broadcasts
            // CANCELLED itself once the worker notices.
            if (!found) {
                broadcast(BROADCAST + "CANCELLED", intent, null);
            }
        } else {
            downloads.add(intent);
        }
        // A cancel is queued too (its work does nothing), so the service stops only after the
        // downloads before it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent download) {
        return cancelled || cancelledDownloads.contains(download);
    }

    @Override
    void work(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        try {
            download(intent);
        } finally {
            // Removed in finally, so a cancel arriving after the download ends finds nothing and
            // answers itself, and the cancel set does not grow.
            downloads.remove(intent);
            cancelledDownloads.remove(intent);
        }
    }

    private void download(Intent intent) {
        if (isCancelled(intent)) {
            broadcast(BROADCAST + "CANCELLED", intent, null);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        // Without OVERWRITE, an existing target counts as done and no request is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast(BROADCAST + "DOWNLOADED", intent, null);
            return;
        }
        File part = new File(toPath + ".part");
        broadcast(BROADCAST + "DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division maps 200–299 to 2; for example 404 / 100 = 4, which fails with the
            // status code and message.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Keeps only the media type, lowercased, for comparison with the list: "Text/HTML;
            // charset=UTF-8" becomes "text/html".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = 0;
            try {
                // A missing or non-numeric Content-Length makes parseLong throw, leaving total at
                // 0, which PROGRESS receivers read as unknown.
                total = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException ignored) {
            }
            long done = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel check comes before each read, so a cancel takes effect within one 16
                // KB buffer or one read timeout.
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Bundle progress = new Bundle();
                        progress.putLong(EXTRA + "PROGRESS_BYTES", done);
                        progress.putLong(EXTRA + "TOTAL_BYTES", total);
                        broadcast(BROADCAST + "PROGRESS", intent, progress);
                    }
                }
            }
            // A cancel that ended the loop leaves a partial .part file, which is deleted instead
            // of renamed.
            if (isCancelled(intent)) {
                part.delete();
                broadcast(BROADCAST + "CANCELLED", intent, null);
            } else if (part.renameTo(target)) {
                broadcast(BROADCAST + "DOWNLOADED", intent, null);
            } else {
                throw new IOException("Cannot write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a failed rename, deletes the part file; a failure that
            // happens after a cancel reports CANCELLED rather than ERROR.
            part.delete();
            if (isCancelled(intent)) {
                broadcast(BROADCAST + "CANCELLED", intent, null);
            } else {
                Bundle error = new Bundle();
                // Some exceptions carry no message, so their toString is sent instead.
                error.putString(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                broadcast(BROADCAST + "ERROR", intent, error);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
