/*
 * Checks the two track-info tasks: the asset task against tags registered on Robolectric's
 * MediaMetadataRetriever shadow, and the remote task against a local HttpServer serving a
 * statistics page. Both tasks report through callbacks, so every test runs its task through
 * finish, which blocks on the background part and then drains the main looper where the callback
 * is delivered. The server sits in a field so that the After method can stop it.
 */
package com.belletix.djalanwalkeroffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Null until serve runs; each serve call replaces it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // The asset test never starts a server, so the field can still be null here.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for the started task's background part, then runs its result delivery. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits for the background work and throws TimeoutException after 10 seconds; without
        // the idle that follows, the result delivery would stay queued on the main looper and the
        // callback would never run.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void assetTaskReadsTheTrackTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio609650_01.wav");
        // The shadow returns metadata only for an equal DataSource, so this key uses the
        // descriptor, offset and length the task is handed.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // A one-element array lets the anonymous callback store its result, since a local variable
        // it captures must be effectively final.
        final TrackInfo[] result = new TrackInfo[1];
        finish(new AssetTrackInfoTask(new PlaylistCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                result[0] = info;
            }
        }).execute(file));
        assertEquals("Tune", result[0].title);
        assertEquals("Album", result[0].album);
        assertEquals("Artist", result[0].artist);
        assertEquals("1999", result[0].year);
    }

    /** What one remote task reported: the metadata, or the HTML and code of its error. */
    private static final class Outcome implements AsyncTaskResultHandler.LoadCallback {
        /**
         * These fields stay null, null and 0 for whichever callback never runs.
         */
        ShoutcastMetadata metadata;
        String html;
        int code;

        @Override
        public void onLoaded(ShoutcastMetadata info) {
            metadata = info;
        }

        @Override
        public void onError(String html, int httpStatusCode) {
            this.html = html;
            code = httpStatusCode;
        }
    }

    /**
     * The URL carries the port the server was given when it bound to port 0.
     */
    private Outcome fetch(String uriPath) throws Exception {
        Outcome outcome = new Outcome();
        finish(new RemoteTrackInfoTask(outcome).execute(
                "http://127.0.0.1:" + server.getAddress().getPort() + uriPath));
        return outcome;
    }

    /** Starts a server answering its statistics page with this status and page. */
    private void serve(final int status, final String page) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only requests whose path starts with /7.html reach this handler; any other path gets the
        // server's own 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which can differ from the string's
            // character count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void remoteTaskParsesTheStatisticsPage() throws Exception {
        // The seven fields map in order to current listeners 12, status 1, peak 40, max 100,
        // unique 9 and bitrate 128, and the title "Band - Song, Part 2" holds a comma of its own,
        // so it has to take everything after the sixth comma.
        serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, Part 2</body></html>");
        Outcome outcome = fetch("/;stream.mp3");
        ShoutcastMetadata m = outcome.metadata;
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Band - Song, Part 2", m.getSongTitle());
        // No html means onError was never called.
        assertNull(outcome.html);
    }

    /** The screens keep the HTML of the two errors with codes -1 and -3 only. */
    @Test
    public void remoteTaskReportsAMalformedPageOrHttpErrorWithItsHtml() throws Exception {
        // "forty" in the peak-listeners field cannot be read as a number, so the task reports code
        // -1 with the whole page.
        String page = "<html><body>12,1,forty,100,9,128,Song</body></html>";
        serve(200, page);
        Outcome outcome = fetch("/");
        assertNull(outcome.metadata);
        assertEquals(page, outcome.html);
        assertEquals(-1, outcome.code);

        // The first server is stopped here because serve overwrites the field and the After method
        // stops only the latest one.
        server.stop(0);
        page = "<html><body>Not found</body></html>";
        // A 404 answer is reported as code -3, with the error page as its HTML.
        serve(404, page);
        outcome = fetch("/");
        assertNull(outcome.metadata);
        assertEquals(page, outcome.html);
        assertEquals(-3, outcome.code);
    }
}
