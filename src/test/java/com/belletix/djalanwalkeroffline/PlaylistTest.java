/*
 * Exercises Playlist on its own: building from resources or string arrays, moving next and
 * previous under each repeat mode, shuffling, writing and reading a PlaylistFile, expanding remote
 * M3U and PLS entries, and cancelling an expansion. assets builds small playlists of ASSET tracks
 * named t0.wav and so on. serve starts one lazily created local HttpServer per test and adds a
 * path to it each time it is called; a shared counter records requests, and an optional latch
 * holds a response open. The server is stopped after each test.
 */
package com.belletix.djalanwalkeroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Descriptions are passed as an array of nulls, so every track has no description.
     */
    private static Playlist assets(int count, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "ASSET";
        }
        Playlist.Builder builder = new Playlist.Builder("list", "List");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.addTracks(files, titles, new String[count], types).build();
    }

    @Test
    public void playlistFromTheAppsArraysKeepsTheirOrder() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.key = "Audio609650/playlist_1049906_495624_609650";
        Playlist p = builder.fromResources(context, R.array.Audio609650_track_files, R.array.Audio609650_track_titles,
                R.array.Audio609650_track_descriptions, R.array.Audio609650_track_types).build();
        String[] files = context.getResources().getStringArray(R.array.Audio609650_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Audio609650_track_titles);
        assertEquals(files.length, p.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], p.getUri(i));
            assertEquals(titles[i], p.getItem(i).title);
            assertTrue(p.getItem(i).isAsset());
        }
        // The app's type array holds no entry that needs expanding, so isExpandable returns false.
        assertFalse(Playlist.isExpandable(context, R.array.Audio609650_track_types, R.array.Audio609650_track_files));
    }

    @Test
    public void nextAndPreviousFollowRepeatModesAtBothEnds() {
        Playlist p = assets(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // A new playlist has no current track (-1), so the first AUTOMATIC next returns index 0.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(1, p.next(Playlist.Trigger.MANUAL));
        assertEquals(2, p.next(Playlist.Trigger.AUTOMATIC));
        // Under OFF, next past the last track returns -1 for either trigger and leaves the current
        // index at 2.
        assertEquals(-1, p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(-1, p.next(Playlist.Trigger.MANUAL));
        assertTrue(p.isCurrentIndex(2));
        p.setCurrentIndex(0);
        // previous at index 0 under OFF also returns -1 and keeps index 0.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.Trigger.AUTOMATIC));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an AUTOMATIC next repeats the current track, while previous (0 to 2) and
        // a MANUAL next (2 to 0) still move and wrap.
        assertEquals(0, p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, p.previous());
        assertEquals(2, p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = assets(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(3);
        // The shuffle starts from current index 3, so 3 heads the play order and the five nexts
        // reach each of the other five indices once.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(3);
        for (int i = 0; i < 5; i++) {
            assertTrue(played.add(p.next(Playlist.Trigger.AUTOMATIC)));
        }
        int last = p.getCurrentIndex();
        assertEquals(-1, p.next(Playlist.Trigger.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the wrap goes back to the start of the shuffled order, 3, and previous
        // from there returns the order's last index.
        assertEquals(3, p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(last, p.previous());

        Playlist same = assets(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Same tracks and identity, but the shuffled order begins with 3 while the sequential one
        // begins with 0, so sharesOrderWith is false.
        assertTrue(p.contentEquals(same) && p.isSameAs(same) && !p.sharesOrderWith(same));
        assertFalse(p.isSameAs(null) || p.contentEquals(null));
    }

    @Test
    public void playlistFileReadsBackWhatWasWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = assets(4, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE);
        p.folder = "music";
        p.setCurrentIndex(2);
        // The shuffle happens after index 2 is set, so the written order begins at 2 and
        // sharesOrderWith can check that the order was restored.
        p.shuffle();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(p).write(context, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "p.json");
        Playlist back = file.toPlaylist(context);
        assertFalse(file.hasFailed() || file.isCancelled());
        assertTrue(back.contentEquals(p) && back.isSameAs(p) && back.sharesOrderWith(p));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(2, back.getCurrentIndex());
        assertEquals("music", back.folder);
        // The read timestamp must fall between two seconds before the write began and the present
        // moment.
        assertTrue(file.timestamp >= before - 2000 && file.timestamp <= System.currentTimeMillis());

        try {
            // A missing file makes read throw FileNotFoundException instead of marking the file as
            // failed.
            new Playlist.PlaylistFile().read(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Setting CANCELLED before read leaves the file cancelled, and toPlaylist then returns
        // null.
        cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        cancelled.read(context, "p.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.toPlaylist(context));

        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Valid JSON whose tracks value is a number, not a list, makes read set the failed
            // state without throwing.
            out.write("{\"tracks\": 1}".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.read(context, "bad.json");
        assertTrue(bad.hasFailed());
    }

    private String serve(String path, String body, CountDownLatch hold, AtomicInteger hits) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets a held handler block without stopping requests to the server's
            // other paths.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        // Each call adds one more path to the shared server, and all handlers count into the hits
        // counter they were given.
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            try {
                if (hold != null) {
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void addTracksExpandsRemotePlaylistsAndKeepsOtherEntries() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // The M3U holds a live entry (length -1) and a relative song.mp3 with length 215.
        String m3u = serve("/radio/live.m3u", "#EXTM3U\n#EXTINF:-1,Live One\nhttp://127.0.0.1:9/live\n"
                + "#EXTINF:215,Song\nsong.mp3\n", null, hits);
        // PLS entry 1 has no title and length -1; entry 2 has the title Episode 2 and length 1800.
        String pls = serve("/show.pls", "[playlist]\nFile1=http://127.0.0.1:9/stream\nLength1=-1\n"
                + "File2=http://127.0.0.1:9/ep2.mp3\nTitle2=Episode 2\nLength2=1800\nNumberOfEntries=2\n", null, hits);
        Playlist.Builder builder = new Playlist.Builder("id", "Title");
        // A new builder has not run yet, so it is pending.
        assertTrue(builder.isPending());
        Playlist p = builder.addTracks(new String[]{"a.wav", m3u, pls}, new String[]{"A", "Radio", "Show"},
                new String[]{"", "", "Weekly"}, new String[]{"ASSET", "PLAYLIST", "PLAYLIST"}).build();
        assertFalse(builder.isRunning() || builder.isCancelled());

        // 1 asset + 2 M3U entries + 2 PLS entries = 5 tracks, in the order of the rows and then of
        // the entries within each.
        assertEquals(5, p.size());
        assertEquals("a.wav", p.getUri(0));
        assertTrue(p.getItem(0).isAsset());
        assertEquals("Live One", p.getItem(1).title);
        assertTrue(p.getItem(1).type.isLiveStream());
        String base = m3u.substring(0, m3u.lastIndexOf('/') + 1);
        assertEquals(base + "song.mp3", p.getUri(2));
        assertEquals(AudioItem.Type.FILE, p.getItem(2).type);
        assertTrue(p.getItem(2).isCacheable());
        // The untitled PLS entry takes the title and description of the row it was expanded from.
        assertEquals("Show", p.getItem(3).title);
        assertEquals("Weekly", p.getItem(3).description);
        assertTrue(p.getItem(3).type.isLiveStream());
        assertEquals("Episode 2", p.getItem(4).title);
        assertEquals(AudioItem.Type.FILE, p.getItem(4).type);

        String missing = m3u.replace("live.m3u", "gone.m3u");
        // gone.m3u matches neither served path, so the fetch fails and build returns null.
        assertNull(new Playlist.Builder("id", "T").addTracks(new String[]{missing}, new String[]{"G"},
                new String[]{""}, new String[]{"PLAYLIST"}).build());
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        AtomicInteger hits = new AtomicInteger();
        // The slow URL is listed twice; the held response keeps the worker in the first fetch.
        String slow = serve("/slow.m3u", "a.mp3\n", hold, hits);
        final Playlist.Builder builder = new Playlist.Builder("id", "T");
        Thread worker = new Thread(() -> builder.addTracks(new String[]{slow, slow}, new String[]{"1", "2"},
                new String[]{"", ""}, new String[]{"PLAYLIST", "PLAYLIST"}));
        worker.start();
        // Polls for up to 500 × 10 ms, or 5 s, until the server has seen the first request.
        for (int i = 0; i < 500 && hits.get() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(builder.isRunning());
        builder.cancel();
        // The join waits up to five seconds while the server is still holding the response; the
        // hold is released only afterwards.
        worker.join(5000);
        hold.countDown();
        assertFalse(worker.isAlive());
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
        // One hit shows that the second entry was never requested after the cancel.
        assertEquals(1, hits.get());
    }
}
