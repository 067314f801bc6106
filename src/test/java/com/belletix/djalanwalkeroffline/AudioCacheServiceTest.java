/*
 * Drives AudioCacheService through intents and public methods, with real HTTP downloads from a
 * local server on its own thread pool. Started service intents collect in the shadow application.
 * pump runs the main looper and hands each intent to the controller for its class, creating that
 * controller on first use. await and awaitState call pump every 10 ms until the wanted local
 * broadcast or cache state turns up, failing after 10 s. Each test first sets an index filename
 * and consumes the ERROR broadcast that loading a missing index sends.
 */
package com.belletix.djalanwalkeroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belletix.djalanwalkeroffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheService with the services it starts, run as the system would: every started intent is
 * delivered to one instance per service class; downloads come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.belletix.djalanwalkeroffline.";
    private static final String E = P + "extra.";
    /**
     * 40000 zero bytes, sent as 40 pieces of 1000.
     */
    private static final byte[] AUDIO = new byte[40000];

    /**
     * One controller per service class name; insertion order is kept, so tearDown destroys the
     * cache service first.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Filled on the main thread by the receiver and drained by await.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    /**
     * A cached pool lets a slow response run alongside other requests instead of queueing them.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private AudioCacheService acs;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/song.mp3", exchange -> serve(exchange, "audio/mpeg", 0));
        server.createContext("/page", exchange -> serve(exchange, "text/html; charset=utf-8", 0));
        // 40 pieces with 50 ms after each take about 2 s, long enough to cancel or switch index
        // mid-transfer.
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", 50));
        server.start();
        IntentFilter filter = new IntentFilter();
        // Listens for every AudioCache broadcast, so await can pick out one action while the
        // others wait in the list.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "DOWNLOADING", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The filter must list this category because intents that carry it only match filters that
        // include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built with an intent for the class, so it is the first entry in the map and later
        // intents for it reach this same instance.
        acs = (AudioCacheService) service(new Intent(app, AudioCacheService.class)).get();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Sends AUDIO in 1 KB pieces, pausing delayMs after each. */
    private static void serve(HttpExchange exchange, String type, long delayMs) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declares the full length up front, so a client that stops reading ends in the ignored
        // IOException.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The length is a multiple of 1000, so the last write stays in bounds.
            for (int i = 0; i < AUDIO.length; i += 1000) {
                out.write(AUDIO, i, 1000);
                out.flush();
                Thread.sleep(delayMs);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // Only the first intent for a class creates the service; later ones go through
                // onStartCommand.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** Runs the main looper and delivers every started service intent. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Loops until none remain, since a delivered intent can start further services.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Each delivery gets a fresh start id, as the system gives one.
            service(next).get().onStartCommand(next, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startAcs(String action, String extra, String value) {
        // Calls onStartCommand directly; replies still arrive on the looper and are collected by
        // pump.
        acs.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(E + extra, value), 0, ++startId);
    }

    /** Waits up to 10 s for the AudioCache broadcast action, and takes it from the list. */
    private Intent await(String action) throws InterruptedException {
        // Pumps every round so main-thread work keeps moving while downloads run on other threads.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    // Removing inside the for-each works only because the method returns right
                    // after, before the iterator advances.
                    received.remove(intent);
                    return intent;
                }
            }
        }
        fail("no " + action + " among " + received);
        // Unreachable, since fail throws; it satisfies the compiler.
        return null;
    }

    private void awaitState(String key, CacheState state) throws InterruptedException {
        // The state is checked before the clock, so a state already reached passes without
        // waiting.
        for (long end = System.currentTimeMillis() + 10000; acs.getCacheItem(key).state != state; Thread.sleep(10)) {
            assertTrue(key + " never " + state, System.currentTimeMillis() < end);
            pump();
        }
    }

    @Test
    public void downloadIsCachedSavedAnsweredFromCacheAndDeleted() throws Exception {
        acs.setCurrentFilename("download.dat");
        // No index file exists yet, so setting the filename answers ERROR.
        await("ERROR"); // no index file yet
        String key = url("/song.mp3");
        startAcs("DOWNLOAD", "FROM_URI", key);
        String path = await("DOWNLOADED").getStringExtra(E + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = acs.getCacheItem(key);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The path in the broadcast is the one the service derives from the item's file name.
        assertEquals(path, acs.getCacheFilePath(item.fileName));
        assertEquals("download.dat", await("SAVED").getStringExtra(E + "FILENAME"));
        // The index written to disk already records the key as cached.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("download.dat")).isCached(key));
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(acs).isForegroundStopped());

        // Cached: answered at once, and without going back to the foreground.
        startAcs("DOWNLOAD", "FROM_URI", key);
        // A second request for a cached key answers at once with the same path.
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        assertTrue(shadowOf(acs).isForegroundStopped());

        startAcs("DELETE", "FROM_URI", key);
        assertEquals(path, await("DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isCached(key));
    }

    @Test
    public void htmlIsRefusedAndCancelStopsATransfer() throws Exception {
        acs.setCurrentFilename("refused.dat");
        await("ERROR");
        String page = url("/page");
        startAcs("DOWNLOAD", "FROM_URI", page);
        // The ERROR reply's FILE extra names the refused content type.
        assertTrue(await("ERROR").getStringExtra(E + "FILE").contains("text/html"));
        assertEquals(CacheState.ERROR, acs.getCacheItem(page).state);
        // The refused body leaves no file at the cached path.
        assertFalse(new File(acs.getCachedPath(page)).exists());

        String slow = url("/slow.mp3");
        startAcs("DOWNLOAD", "FROM_URI", slow);
        awaitState(slow, CacheState.DOWNLOADING);
        // The slow transfer is still running, as it takes about 2 s.
        acs.cancelDownload(slow);
        awaitState(slow, CacheState.CANCELLED);
        String path = acs.getCachedPath(slow);
        // Neither the finished file nor the partial .part file remains.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void anotherCacheFilesDownloadStoredHereTooAutoplaysAndIsReportedOnce() throws Exception {
        List<Intent> plays = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plays.add(intent);
            }
        }, new IntentFilter(P + "test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
        acs.setCurrentFilename("first.dat");
        await("ERROR");
        String slow = url("/slow.mp3");
        acs.startDownload(slow, false, true, PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        awaitState(slow, CacheState.DOWNLOADING);
        // Switches index while the first download is still running.
        acs.setCurrentFilename("second.dat");
        await("ERROR");
        // Queues the same address in the second index, so one transfer serves both.
        acs.setStatus(slow, CacheState.QUEUED);

        await("DOWNLOADED");
        assertEquals(CacheState.DOWNLOADED, acs.getCacheItem(slow).state);
        // Waits until the updater service stops itself.
        for (long end = System.currentTimeMillis() + 10000; !shadowOf(services.get(AudioCacheUpdater.class.getName()).get()).isStoppedBySelf(); Thread.sleep(10)) {
            assertTrue("the updater never stopped", System.currentTimeMillis() < end);
            pump();
        }
        // The index the download started under also records it as downloaded.
        assertEquals(CacheState.DOWNLOADED, AudioCacheService.getRegisteredMap("first.dat").getItem(slow).state);
        // The pending intent fired exactly once for the shared download.
        assertEquals(1, plays.size());
        // The DOWNLOADED consumed above was the only one broadcast.
        for (Intent intent : received) {
            assertFalse(intent.getAction().endsWith("DOWNLOADED"));
        }
    }

    @Test
    public void loadRestoresAnIndexAndPrefetchMergesAnother() throws Exception {
        acs.setCurrentFilename("current.dat");
        await("ERROR");
        acs.setStatus("http://x/new.mp3", CacheState.QUEUED);
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath("http://x/saved.mp3", saved.createPath("http://x/saved.mp3"));
        saved.setPinned("http://x/saved.mp3", true);
        saved.setState("http://x/saved.mp3", CacheState.DOWNLOADED);
        // Written under the current index's name, so LOAD_CACHE reads it.
        saved.save(app.getFileStreamPath("current.dat"));
        startAcs("LOAD_CACHE", "FILENAME", "current.dat");
        assertEquals("current.dat", await("LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(acs.isCached("http://x/saved.mp3"));
        // An item queued before the load survives the merge with the saved index.
        assertEquals(CacheState.QUEUED, acs.getCacheItem("http://x/new.mp3").state);

        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("http://x/other.mp3", CacheState.READY);
        File otherFile = app.getFileStreamPath("other.dat");
        other.save(otherFile);
        acs.prefetch("other.dat");
        assertEquals("other.dat", await("LOADED").getStringExtra(E + "FILENAME"));
        // The prefetched index file is deleted once merged; the loop waits for that.
        for (long end = System.currentTimeMillis() + 10000; otherFile.exists(); Thread.sleep(10)) {
            assertTrue("other.dat not deleted", System.currentTimeMillis() < end);
            pump();
        }
        // The prefetched item is now stored here, and the earlier cached item is kept.
        assertTrue(acs.isStored("http://x/other.mp3") && acs.isCached("http://x/saved.mp3"));
        assertEquals(CacheState.QUEUED, acs.getCacheItem("http://x/new.mp3").state);
        // The merged index is no longer registered under its own name.
        assertEquals(null, AudioCacheService.getRegisteredMap("other.dat"));
    }
}
