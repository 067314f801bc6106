/*
 * Drives the two playlist screens and the launcher through clicks, long presses and menu picks,
 * then checks both the views and the state of a real AudioService instance. Start commands that a
 * screen sends are only queued by Robolectric, so most steps pair an action with deliver(), which
 * replays those commands into the service before the asserts run. The service controller sits in a
 * field shared by open() and tearDown(). Each open() destroys the previous service and resets
 * ConsentHelper, so tests that loop over SCREENS get a fresh screen and service on every pass.
 * idle() advances the main looper so that posted UI updates land before they are checked.
 */
package com.belletix.djalanwalkeroffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The playlist screens and the launcher, driven as the user would under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Package prefix used to spell the app's broadcast actions, extra keys and preference file
     * names exactly as the app does.
     */
    private static final String P = "com.belletix.djalanwalkeroffline.";
    /**
     * SCREENS, SCREEN_TITLES and TITLES are parallel by index: screen s has the toolbar title
     * SCREEN_TITLES[s] and the rows TITLES[s][0] to TITLES[s][2].
     */
    private static final Class<?>[] SCREENS = {Audio609650.class, Audio609651.class};
    private static final String[] SCREEN_TITLES = {"Djalan Walker", "Djalan Walker II"};
    private static final String[][] TITLES = {{"Djalan Pagi", "Djalan Siang", "Djalan Malam"},
            {"Langkah Satu", "Langkah Dua", "Langkah Tiga"}};

    /**
     * shadowOf(app) on this context records started services and activities, granted permissions
     * and bind mappings for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first open(); tearDown destroys it, so at most one service controller is live
     * at a time.
     */
    private ServiceController<AudioService> service;

    @Before
    public void setUp() {
        // Every track lasts two seconds and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** The app's statics outlive a test: no service or interstitial is left to the next. */
    @After
    public void tearDown() {
        ConsentHelper.reset();
        // Tests that never call open(), such as the launcher test, leave this null and only get
        // the ConsentHelper reset.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Builds the screen with no launch intent, so no AutoPlayTrack extra is present.
     */
    private ActivityController<AppCompatActivity> open(Class<?> screen) {
        return open(screen, null);
    }

    /** Opens a screen, as on a fresh start, bound to a running AudioService: binding is the host's part. */
    @SuppressWarnings("unchecked")
    private ActivityController<AppCompatActivity> open(Class<?> screen, Intent intent) {
        // Clearing the previous service and consent state first lets a loop over SCREENS open one
        // screen after another without the earlier service lingering.
        tearDown();
        // Only create() runs here; the service receives no start command until deliver() passes
        // one in.
        service = Robolectric.buildService(AudioService.class).create();
        // Maps the AudioService component to the binder of this very instance, so a bindService
        // from the screen connects to the service that service.get() returns.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.get().onBind(new Intent()));
        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity((Class<AppCompatActivity>) screen, intent).setup();
        // Lets the service connection callback and the first layout pass run before the caller
        // inspects the screen.
        idle();
        return controller;
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 50 ms of simulated time; tasks scheduled
        // later than that stay queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The next intent that started that service, or null. */
    private Intent started(Class<?> service) {
        // getNextStartedService removes each intent from the queue, so intents for other services
        // that are skipped here are dropped and not seen again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Matches by the component's class name, so every queued service intent is expected to
            // carry an explicit component.
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the AudioService intents a screen started to the service, as the system would. */
    private void deliver() {
        // Replays every queued AudioService intent in order, each with flags 0 and start id 1,
        // then idles once so the screen shows the final state.
        for (Intent intent; (intent = started(AudioService.class)) != null; ) {
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition yields a holder only for rows that are laid out, so
        // callers must use positions that are on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView title(Activity screen, int position) {
        return (TextView) row(screen, position).findViewById(R.id.row_title);
    }

    private static boolean bold(TextView text) {
        // Only a typeface whose style is exactly BOLD counts; a null typeface or BOLD_ITALIC reads
        // as not bold.
        return text.getTypeface() != null && text.getTypeface().getStyle() == Typeface.BOLD;
    }

    /** Long-presses a row and picks the entry of its context menu with that title. */
    private static void contextItem(Activity screen, int position, String title) {
        // The long press must be consumed; the cast expects the context menu to be the latest
        // framework AlertDialog, with its entries in a ListView.
        assertTrue(row(screen, position).performLongClick());
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every entry whose text equals the title is clicked; if none matches, nothing is clicked
        // and the caller's later asserts fail.
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
        idle();
    }

    @Test
    public void launcherListsBothScreensAndOpensTheChosenOne() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        // The launcher lists three entries; the loop checks the titles and targets of the first
        // two only.
        assertEquals(3, list.getCount());
        for (int i = 0; i < SCREENS.length; i++) {
            assertEquals(SCREEN_TITLES[i], list.getItemAtPosition(i));
            shadowOf(list).performItemClick(i);
            // Each click's started activity is removed from the queue here, so the next pass reads
            // its own click.
            assertEquals(SCREENS[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void screenShowsItsPlaylistUnderItsToolbarWithUpToTheLauncher() {
        for (int s = 0; s < SCREENS.length; s++) {
            AppCompatActivity screen = open(SCREENS[s]).get();
            assertEquals(SCREEN_TITLES[s], ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            for (int i = 0; i < 3; i++) {
                assertEquals(TITLES[s][i], title(screen, i).getText().toString());
            }
            // The home-as-up bit shows the Up arrow; pressing android.R.id.home must both start
            // the launcher and finish the screen.
            assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        for (int s = 0; s < SCREENS.length; s++) {
            AppCompatActivity screen = open(SCREENS[s]).get();
            // Before anything plays, the title shows the no_track string.
            assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));

            // The click only queues a start command; the service plays once deliver() hands the
            // command over.
            row(screen, 1).performClick();
            deliver();
            assertTrue(service.get().isPlaying());
            assertEquals(TITLES[s][1], service.get().getCurrentItem().title);
            assertEquals(TITLES[s][1], text(screen, R.id.track_title));
            // The 2000 ms duration set in setUp is shown as minutes and seconds, "0:02".
            assertEquals("0:02", text(screen, R.id.time_total));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            // The current track's row is bold.
            assertTrue(bold(title(screen, 1)));
            assertFalse(bold(title(screen, 0)));

            // Seeking to 1500 ms shows "0:01": the 1.5 seconds are cut down to whole seconds.
            service.get().seekTo(1500);
            idle();
            assertEquals("0:01", text(screen, R.id.time_current));

            // An error broadcast built as the app spells it; the screen shows its ERROR_MESSAGE
            // extra in place of the track title.
            Intent error = new Intent(P + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).sendBroadcast(error.putExtra(P + "extra.ERROR_MESSAGE", "No sound"));
            idle();
            assertEquals("No sound", text(screen, R.id.track_title));
        }
    }

    @Test
    public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        for (int s = 0; s < SCREENS.length; s++) {
            // AutoPlayTrack 1 names the second row, so the first delivered command plays
            // TITLES[s][1].
            ActivityController<AppCompatActivity> controller = open(SCREENS[s], new Intent(app, SCREENS[s]).putExtra("AutoPlayTrack", 1));
            deliver();
            assertEquals(TITLES[s][1], service.get().getCurrentItem().title);
            click(controller.get(), R.id.next);
            deliver();

            // Recreation runs with the same launch intent, still holding AutoPlayTrack 1. The
            // current item stays at TITLES[s][2], which shows the launch track is not played a
            // second time.
            controller.recreate();
            deliver();
            assertEquals(TITLES[s][2], service.get().getCurrentItem().title);
        }
    }

    @Test
    public void pauseNextPreviousAndStopButtonsActOnTheService() {
        for (int s = 0; s < SCREENS.length; s++) {
            AppCompatActivity screen = open(SCREENS[s]).get();
            AudioService audio = service.get();
            row(screen, 0).performClick();
            deliver();

            // Pause leaves the service paused and swaps the play button back in.
            click(screen, R.id.pause);
            deliver();
            assertTrue(audio.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

            click(screen, R.id.next);
            deliver();
            assertTrue(audio.isPlaying());
            // Next from index 0 moves to 1; prev then returns to 0.
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            assertEquals(TITLES[s][1], text(screen, R.id.track_title));

            click(screen, R.id.prev);
            deliver();
            assertEquals(0, audio.getPlaylist().getCurrentIndex());

            click(screen, R.id.stop);
            deliver();
            assertTrue(audio.isStopped());
            // After stop the track title is empty, not the no_track string.
            assertEquals("", text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

            // Play after stop starts again at the first track of the playlist.
            click(screen, R.id.play);
            deliver();
            assertTrue(audio.isPlaying());
            assertEquals(TITLES[s][0], audio.getCurrentItem().title);
        }
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeAndKeepTheModes() {
        // Both screens keep their modes in the same preference file, so it is cleared at the start
        // of each pass to begin from no saved mode.
        SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        for (Class<?> screenClass : SCREENS) {
            modes.edit().clear().commit();
            ActivityController<AppCompatActivity> controller = open(screenClass);
            AppCompatActivity screen = controller.get();

            // These clicks take effect without deliver(): the preferences and the service's modes
            // are already updated when the asserts run. One shuffle click gives SHUFFLE, and the
            // first repeat click gives ONE_TRACK.
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_repeat);
            assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
            assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.get().getRepeatMode());
            // A second repeat click moves ONE_TRACK on to ALL_TRACKS.
            click(screen, R.id.indicator_repeat);
            assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

            // The menu items write the same preference keys and service modes as the indicators.
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals("OFF", modes.getString("REPEAT_MODE", null));
            assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.RepeatMode.OFF, service.get().getRepeatMode());
            // Leaves single repeat and shuffle off as the saved modes for the recreated screen to
            // read.
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

            // The recreated screen's menu checks the kept modes.
            controller.recreate();
            idle();
            // The menu is taken from the toolbar, which holds the options menu on these screens.
            Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        }
    }

    @Test
    public void shareSendsTheListeningToText() {
        for (int s = 0; s < SCREENS.length; s++) {
            AppCompatActivity screen = open(SCREENS[s]).get();
            // Nothing played yet: the station is shared.
            shadowOf(screen).clickMenuItem(R.id.share);
            // The share action starts ACTION_SEND directly, not wrapped in a chooser.
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Listening to Djalan Walker Offline", send.getStringExtra(Intent.EXTRA_TEXT));

            row(screen, 1).performClick();
            deliver();
            shadowOf(screen).clickMenuItem(R.id.share);
            // Once row 1 plays, the shared text names the current track.
            assertEquals("Listening to " + TITLES[s][1], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // Sharing from the context menu names the long-pressed row 2, not the playing row 1.
            contextItem(screen, 2, "Share");
            assertEquals("Listening to " + TITLES[s][2], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** Opens Track info for a row and waits for its task to deliver. */
    private static Dialog trackInfo(Audio609650 screen, int position) throws Exception {
        contextItem(screen, position, "Track info");
        // The field is read straight from the screen. When it is null nothing is awaited;
        // otherwise get() fails the test with a timeout after 10 seconds.
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOpensTheDialogWithTheTaskResult() throws Exception {
        // Tags for the second track's asset, whichever descriptor opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Building the DataSource from the asset's own descriptor and start offset gives the same
        // key the screen's retriever looks up for row 1.
        AssetFileDescriptor file = app.getAssets().openFd("audio609650_02.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Djalan Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo((Audio609650) open(Audio609650.class).get(), 1);
        assertTrue(dialog.isShowing());
        assertEquals("Djalan Siang", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Djalan Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album metadata was added, so the album line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        // The description does not come from the retriever metadata added above.
        assertEquals("Middle tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    /**
     * A short 280dp-high screen, so the three rows do not all fit and the list really scrolls.
     */
    @Test
    @Config(qualifiers = "w320dp-h280dp")
    public void recreatingTheScreenKeepsTheTrackInfoDialogAndListPosition() throws Exception {
        ActivityController<AppCompatActivity> controller = open(Audio609650.class);
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        rows.scrollToPosition(2);
        idle();
        // After scrolling, row 2 is the first fully visible row; the dialog is then opened for
        // that same row.
        assertEquals(2, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        trackInfo((Audio609650) controller.get(), 2);

        controller.recreate();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Djalan Malam", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Recreation gives a new RecyclerView, so it is looked up again before its restored
        // position is checked.
        rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aTrackInfoFetchUnderWayIsRestoredWhileTheManagerLoadsThePlaylist() {
        // The paused executor holds every AsyncTask until runAll(), so the Track info fetch is
        // still pending when the screen is recreated.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        for (int s = 0; s < SCREENS.length; s++) {
            ActivityController<AppCompatActivity> controller = open(SCREENS[s]);
            contextItem(controller.get(), 1, "Track info");
            // Marks the screen's own PlaylistManager preference file as LOADING before recreation,
            // so the new screen sees a playlist that is still loading.
            app.getSharedPreferences(P + SCREENS[s].getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", "LOADING").commit();

            // Robolectric keeps no managed dialogs across recreation: the progress dialog is
            // shown again as the framework restores it.
            controller.recreate().get().showDialog(3);
            // Releasing the held fetch only after recreation shows that its result reaches the new
            // screen: the dialog names row 1.
            tasks.runAll();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(TITLES[s][1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        }
    }

    /** Answers OK on the confirmation dialog, after checking its message. */
    private static void confirm(int message) {
        // The cast expects a support AlertDialog. Its message must equal the given string resource
        // before OK is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void setAsRingtoneStartsTheServiceOnceSettingsAndStorageAreAllowed() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings access starts out denied, storage permission asks for a rationale, and
        // external storage is mounted, so both permission steps run in order.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppCompatActivity screen = open(Audio609651.class).get();

        // First the system settings screen, where the user allows modifying settings.
        contextItem(screen, 1, "Set as ringtone");
        // OK on the first prompt starts the system ACTION_MANAGE_WRITE_SETTINGS screen for a
        // result.
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is allowed before the result comes back, so the flow goes on to the storage step.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then storage: the rationale, whose OK asks for the permission.
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // No ringtone service may start before storage is granted; started() also empties the
        // queue of service intents.
        assertEquals(null, started(SetRingtoneService.class));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand. The service intent then carries row 1's
        // item, "Langkah Dua", and type 1.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = started(SetRingtoneService.class);
        assertEquals("Langkah Dua", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(1, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aScreenLeavesTheServiceAloneWhileItPlaysAnotherPlaylist() {
        row(open(Audio609650.class).get(), 0).performClick();
        deliver();
        AudioService audio = service.get();
        Playlist playing = audio.getPlaylist();

        // The second screen binds to the same service: it shows no track, ignores the service's
        // broadcasts, and its next only moves its own list. (No interstitial: it would pause.)
        ConsentHelper.reset();
        AppCompatActivity other = Robolectric.buildActivity(Audio609651.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.no_track), text(other, R.id.track_title));
        audio.seekTo(1500);
        idle();
        // The other screen ignores the seek to 1500 ms and still shows "0:00".
        assertEquals("0:00", text(other, R.id.time_current));
        click(other, R.id.next);
        deliver();
        assertTrue(bold(title(other, 0)));
        assertTrue(audio.isPlaying());
        // The service keeps the first screen's playlist object, still at index 0 and still
        // playing.
        assertEquals(playing, audio.getPlaylist());
        assertEquals(0, playing.getCurrentIndex());
    }
}
