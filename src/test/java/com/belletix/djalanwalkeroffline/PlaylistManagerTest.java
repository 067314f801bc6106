/*
 * Checks the playlist managers' LOAD, SAVE, EXPAND and CANCEL commands by calling onHandleIntent
 * directly and reading back both the local broadcasts each manager sends and the status it
 * records. listen registers a receiver under one manager's action prefix and records each
 * broadcast as its name followed by its status extra. drain idles the main looper so pending
 * broadcasts arrive, then hands them over and clears the list. Remote playlist entries are served
 * by a local HttpServer; the hold option and the two latches let a test pause a fetch halfway so
 * that CANCEL can arrive during an expansion. managerWithArrays gives a manager resource arrays
 * that are chosen in the test.
 */
package com.belletix.djalanwalkeroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for the manager's extras; the resource ids, file name and save flag are all sent
     * under it.
     */
    private static final String X = "com.belletix.djalanwalkeroffline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver from listen and emptied by drain.
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    /**
     * Released in tearDown; a held request handler waits on it before answering.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down when the served URL is first requested, so a test knows the fetch is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Releasing the latch first lets a held handler return before server.stop(0) shuts the
        // server down.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Records each broadcast of the manager as "NAME STATUS" (STATUS null when absent). */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = null;
                for (String key : intent.getExtras().keySet()) {
                    // Any extra whose key ends in extra.STATUS supplies the status; if several
                    // match, the last one read wins, and if none match, status stays null.
                    status = key.endsWith("extra.STATUS") ? intent.getStringExtra(key) : status;
                }
                // Strips the prefix and "broadcast." from the action, so a NOT_LOADED broadcast
                // with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + " " + status);
            }
        }, filter);
    }

    private List<String> drain() {
        // Idling first delivers broadcasts that are still queued on the main looper, so the
        // returned list holds everything sent so far.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> drained = new ArrayList<>(received);
        received.clear();
        return drained;
    }

    /**
     * The four ids name the files, titles, descriptions and track types arrays that the manager
     * expands into the current playlist.
     */
    private static Intent expandIntent(String prefix, int files, int titles, int descriptions, int types) {
        Intent expand = new Intent(prefix + "action.EXPAND");
        expand.putExtra(X + "FILES_RES_ID", files);
        expand.putExtra(X + "TITLES_RES_ID", titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", descriptions);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", types);
        return expand;
    }

    /** Serves body at /list.m3u; with hold, answers only once the test ends. */
    private String serve(String body, boolean hold) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL reads the port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            requested.countDown();
            try {
                if (hold) {
                    // The wait is capped at 10 seconds so a handler cannot block forever if the
                    // release is never counted down.
                    release.await(10, TimeUnit.SECONDS);
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (Exception e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
    }

    /** A manager whose resources hold these string arrays as ids 0 (files) to 3 (types). */
    private static Audio609651_PlaylistManager managerWithArrays(String[]... arrays) {
        // An anonymous subclass is used so that getResources can be overridden while the rest of
        // the manager stays real.
        return new Audio609651_PlaylistManager() {
            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                // The replacement keeps the real assets, display metrics and configuration, and
                // changes only string-array lookup.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // The id is used as an index into the varargs, so ids 0 to 3 pick the
                        // arrays in the order they were passed, and any other id throws.
                        return arrays[id];
                    }
                };
            }
        };
    }

    @Test
    public void missingFileThenExpandAndSaveThenLoadsFresh() {
        String prefix = Audio609650_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio609650_PlaylistManager manager = Robolectric.buildService(Audio609650_PlaylistManager.class).create().get();
        Intent load = Audio609650_PlaylistManager.createLoadIntent(app, "Audio609650_playlist.json");

        // No playlist file exists yet, so the first LOAD is expected to report NOT_FOUND.
        manager.onHandleIntent(load);
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), drain());

        Playlist.Builder base = new Playlist.Builder(app);
        base.key = "Audio609650/playlist_1049906_495624_609650";
        // The current playlist holds only a key and no tracks; EXPAND fills it from the four
        // arrays.
        Audio609650_PlaylistManager.setCurrentPlaylist(base.build());
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The running player holds this same playlist, so the assertSame below shows that
        // expansion hands the new instance to the service.
        player.get().setPlaylist(Audio609650_PlaylistManager.getCurrentPlaylist());
        Intent expand = expandIntent(prefix, R.array.Audio609650_track_files, R.array.Audio609650_track_titles,
                R.array.Audio609650_track_descriptions, R.array.Audio609650_track_types);
        expand.putExtra(X + "FILENAME", "Audio609650_playlist.json");
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);
        // EXPANDED is expected before SAVED, because saving happens after expansion when
        // SAVE_AFTER_EXPANDING is set.
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), drain());
        Playlist expanded = Audio609650_PlaylistManager.getCurrentPlaylist();
        // The builder's key becomes the expanded playlist's id.
        assertEquals(base.key, expanded.id);
        assertEquals("Djalan Malam", expanded.getItem(2).title);
        assertSame(expanded, player.get().getPlaylist());
        // The player is destroyed here, before the status checks, since this test has no tearDown
        // for it.
        player.destroy();
        assertEquals(PlaylistManagerStatus.SAVED, Audio609650_PlaylistManager.getStatus(app));

        manager.onHandleIntent(load);
        assertEquals(List.of("PLAYLIST_LOADED null"), drain());
        assertEquals(PlaylistManagerStatus.FRESH, Audio609650_PlaylistManager.getStatus(app));
        // The reload gives a new instance with the same content, so the playlist went through the
        // file rather than being reused.
        assertNotSame(expanded, Audio609650_PlaylistManager.getCurrentPlaylist());
        assertTrue(expanded.contentEquals(Audio609650_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() {
        String prefix = Audio609649_PlaylistManager.getActionPrefix();
        // The save and the load both carry the file name under this key; the test expects the
        // manager to find the file it just saved.
        String filename = "com.example.offlineplayer.PlaylistManager.extra.FILENAME";
        listen(prefix);
        Audio609649_PlaylistManager manager = Robolectric.buildService(Audio609649_PlaylistManager.class).create().get();
        Audio609649_PlaylistManager.setCurrentPlaylist(AudioServiceTest.appPlaylist(app));
        Intent save = new Intent(prefix + "action.SAVE").putExtra(filename, "Audio609649_playlist.json");
        manager.onHandleIntent(save);
        assertEquals(List.of("PLAYLIST_SAVED null"), drain());
        // The file's time is set two days back, beyond the one day the next comment says is
        // allowed when no max age is given.
        app.getFileStreamPath("Audio609649_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        // Without a max age a day is allowed; createLoadIntent's 0 turns the check off.
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(filename, "Audio609649_playlist.json"));
        // A plain LOAD intent with no max age therefore rejects the file as STALE.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), drain());
        assertEquals(PlaylistManagerStatus.STALE, Audio609649_PlaylistManager.readStatus(app));
        manager.onHandleIntent(Audio609649_PlaylistManager.createLoadIntent(app, "Audio609649_playlist.json"));
        assertEquals(List.of("PLAYLIST_LOADED null"), drain());
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsALoadError() throws Exception {
        String name = "broken.json";
        // The file is written straight into app storage with text that is not a playlist.
        Files.write(app.getFileStreamPath(name).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        listen(Audio609649_PlaylistManager.getActionPrefix());
        listen(Audio609650_PlaylistManager.getActionPrefix());
        listen(Audio609651_PlaylistManager.getActionPrefix());
        Robolectric.buildService(Audio609649_PlaylistManager.class).create().get().onHandleIntent(Audio609649_PlaylistManager.createLoadIntent(app, name));
        Robolectric.buildService(Audio609650_PlaylistManager.class).create().get().onHandleIntent(Audio609650_PlaylistManager.createLoadIntent(app, name));
        Robolectric.buildService(Audio609651_PlaylistManager.class).create().get().onHandleIntent(Audio609651_PlaylistManager.createLoadIntent(app, name));
        // Three receivers listen under three prefixes; exactly three entries show that each
        // manager's broadcast reached only its own receiver.
        assertEquals(Collections.nCopies(3, "PLAYLIST_NOT_LOADED ERROR_LOADING"), drain());
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio609650_PlaylistManager.getStatus(app));
    }

    @Test
    public void remotePlaylistEntryIsExpandedAndThePlayingServiceKeepsItsTrack() throws Exception {
        // The M3U body holds a relative file entry with length 120 and a live entry with length
        // -1, so expansion gives one FILE item and one STREAM item.
        String url = serve("#EXTM3U\n#EXTINF:120,Remote One\none.mp3\n#EXTINF:-1,Live\nhttp://127.0.0.1/live\n", false);
        String prefix = Audio609651_PlaylistManager.getActionPrefix();
        listen(prefix);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Playlist base = AudioServiceTest.appPlaylist(app);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        AudioService service = player.get();
        service.setPlaylist(base);
        // Track 2 (audio609650_03.wav) is started before the expansion, to check that playback
        // survives it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.belletix.djalanwalkeroffline.extra.TRACK_INDEX", 2), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Entry 0 is the remote PLAYLIST and entry 1 is the ASSET audio609650_03.wav, so the
        // expanded list is the two M3U items followed by that asset at index 2.
        Audio609651_PlaylistManager manager = managerWithArrays(new String[] {url, "audio609650_03.wav"},
                new String[] {"Remote", "Djalan Malam"}, new String[] {"a", "Closing tone"}, new String[] {"PLAYLIST", "ASSET"});
        // The hand-built manager is attached to a controller and created so it has a working
        // service context before onHandleIntent runs.
        ServiceController.of(manager, null).create();
        Audio609651_PlaylistManager.setCurrentPlaylist(base);
        manager.onHandleIntent(expandIntent(prefix, 0, 1, 2, 3));
        assertEquals(List.of("PLAYLIST_EXPANDED null"), drain());

        Playlist expanded = Audio609651_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The relative one.mp3 is resolved against the playlist URL, replacing its last path
        // segment.
        assertEquals(url.replace("list.m3u", "one.mp3"), expanded.getUri(0));
        assertEquals(AudioItem.Type.FILE, expanded.getItem(0).type);
        assertEquals("Live", expanded.getItem(1).title);
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(1).type);
        assertSame(expanded, service.getPlaylist());
        // The asset the player was on is still at index 2, so the current index and playback carry
        // over into the expanded instance.
        assertEquals(2, expanded.getCurrentIndex());
        assertTrue(service.isPlaying());
        player.destroy();
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        // The held response means the expansion blocks on this fetch until tearDown releases it.
        String url = serve("#EXTM3U\nhttp://127.0.0.1/never\n", true);
        String prefix = Audio609651_PlaylistManager.getActionPrefix();
        listen(prefix);
        String[] entry = {url};
        ServiceController<Audio609651_PlaylistManager> controller =
                ServiceController.of(managerWithArrays(entry, entry, entry, new String[] {"PLAYLIST"}), null).create();
        Playlist.Builder base = new Playlist.Builder(app);
        base.key = "Audio609651/playlist_1049906_495624_609651";
        Audio609651_PlaylistManager.setCurrentPlaylist(base.build());

        // EXPAND runs on the service's worker thread; CANCEL comes on the main thread meanwhile.
        controller.withIntent(expandIntent(prefix, 0, 1, 2, 3)).startCommand(0, 1);
        // Waiting for the request ensures CANCEL arrives while the worker is blocked in the fetch,
        // not before it starts.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        controller.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 2);
        // Polls for up to 200 × 50 ms, or 10 s, idling the main looper each time so a broadcast
        // sent from the worker thread gets delivered.
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), drain());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio609651_PlaylistManager.getStatus(app));
        // The cancelled expansion leaves a current playlist that still has the base key as its id.
        assertEquals(base.key, Audio609651_PlaylistManager.getCurrentPlaylist().id);
        controller.destroy();
    }
}
