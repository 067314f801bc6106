/*
 * Robolectric tests of the Audio609649 playlist screen against a real AudioService bound in
 * process. One test opens the screen from the launcher and checks its row titles. Another sends a
 * tapped row's PLAY intent to the service and follows the controls. A third opens track info for
 * an asset with shadowed tags. The last drives the playlist manager's not-loaded and loaded
 * broadcasts to a stream whose statistics fetch gets a 404. setUp registers the service's binder
 * and runs AsyncTasks on the calling thread. tearDown destroys the service, clears the manager's
 * static playlist and stops any HTTP server.
 */
package com.belletix.djalanwalkeroffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio609649Test {
    private static final String P = "com.belletix.djalanwalkeroffline.";
    /**
     * The manager's extras carry their own prefix, not the app package's.
     */
    private static final String M = "com.example.offlineplayer.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private HttpServer server;

    @Before
    public void setUp() {
        // The screen binds to a real AudioService whose tracks last two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // bindService for this component returns the test's own service binder, so the screen and
        // the test observe one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        // Track-info tasks run on the calling thread; their results still arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The app's statics outlive a test: no service or manager playlist is left to the next. */
    @After
    public void tearDown() {
        controller.destroy();
        Audio609649_PlaylistManager.setCurrentPlaylist(null);
        if (server != null) {
            server.stop(0);
        }
    }

    private static Audio609649 open(Intent intent) {
        // setup takes the screen through create, start and resume.
        Audio609649 screen = Robolectric.buildActivity(Audio609649.class, intent).setup().get();
        // Lets the bind and any posted list updates complete before rows are inspected.
        shadowOf(getMainLooper()).idle();
        // Robolectric lists the bind to AudioService among the started services.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return screen;
    }

    private static View row(Audio609649 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows that are not laid out have no holder and would throw here; only the first three
        // rows are read.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void trackInfo(Audio609649 screen, int position) {
        // The item id carries the row position, and the group id selects the track-info action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(Audio609649.MENU_TRACK_INFO);
        // onContextItemSelected returns true only when the screen handled the item.
        assertTrue(screen.onContextItemSelected(item));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launcherOpensItAndItListsItsTitles() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView entries = launcher.getListView();
        assertEquals(app.getString(R.string.Audio609649_activity_title), entries.getItemAtPosition(2));
        shadowOf(entries).performItemClick(2);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio609649.class.getName(), intent.getComponent().getClassName());

        Audio609649 screen = open(intent);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(text(row(screen, i), R.id.row_title));
        }
        // The rows follow the resource array's order exactly.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio609649_track_titles)), titles);
    }

    @Test
    public void tappedRowPlaysThatTrackAndTheControlsFollowTheService() {
        // No intent extras, so the screen uses its default playlist.
        Audio609649 screen = open(null);
        row(screen, 1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // The default of -1 makes a missing index fail instead of passing as 0.
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

        // Delivers the PLAY by hand, then idles so the screen's listener sees the new state.
        service.onStartCommand(play, 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Market Road", text(screen.getWindow().getDecorView(), R.id.track_title));
        // While playing, pause shows and play is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        assertEquals(P + "audio.action.PAUSE", shadowOf(app).getNextStartedService().getAction());
        screen.findViewById(R.id.next).performClick();
        assertEquals(P + "audio.action.NEXT", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Every asset the retriever is handed reads as this one tagged source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Walker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio609649 screen = open(null);

        trackInfo(screen, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No title tag is registered, so the title shown comes from the screen's playlist entry,
        // as does the description.
        assertEquals("River Bank", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Walker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Mornings", text(dialog.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2001", text(dialog.getWindow().getDecorView(), R.id.year_text));
        assertEquals("Third tone of the morning set", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    /**
     * No saved copy has the manager expand the arrays; the stream comes from a playlist it then
     * loaded. The stream's server has no statistics page.
     */
    @Test
    public void failedStreamStatisticsFetchShowsTheErrorToast() throws Exception {
        final String page = "<html><body>Not found</body></html>";
        // Port 0 lets the system pick a free port, read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // A 404 with an HTML body; the screen is expected to keep that body in lastBadHtml.
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Audio609649 screen = open(null);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // With no saved copy, the screen reacts by asking the manager service to expand its
        // resource arrays and save the result.
        broadcasts.sendBroadcast(new Intent(Audio609649_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(getMainLooper()).idle();
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(Audio609649_PlaylistManager.getActionPrefix() + "action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio609649_track_files, expand.getIntExtra(M + "FILES_RES_ID", 0));
        assertTrue(expand.getBooleanExtra(M + "SAVE_AFTER_EXPANDING", false));

        // One track built from parallel arrays, one entry per array, whose address points at the
        // local server.
        Audio609649_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("radio", "Radio").addTracks(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[]{"Live"}, new String[]{""}, new String[]{"STREAM"}).build());
        // The loaded broadcast makes the screen read the manager's current playlist and rebuild
        // its rows.
        broadcasts.sendBroadcast(new Intent(Audio609649_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Live", text(row(screen, 0), R.id.row_title));
        // The service's notification opens this screen for the loaded playlist.
        assertEquals(Audio609649.class.getName(), Audio609649_PlaylistManager.getCurrentPlaylist().activityClassName);

        trackInfo(screen, 0);
        // The statistics fetch failed, so the screen shows this toast instead of a dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(page, screen.lastBadHtml);
        // The progress dialog is gone (Robolectric's removeDialog drops it without dismissing it).
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
