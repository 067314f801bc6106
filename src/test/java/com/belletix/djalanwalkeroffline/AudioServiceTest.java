/*
 * Drives AudioService through Robolectric start commands and checks the state it publishes. Each
 * test builds a fresh service in setUp, hands it a playlist from the app's resource arrays, sends
 * action intents through send, and lets the main looper run so the service's posted work and local
 * broadcasts arrive. A receiver records every STATE_CHANGED state and every PAUSED item in order,
 * so assertions can compare whole sequences. ShadowMediaPlayer makes every track two seconds long,
 * and endTrack advances the clock past that length to fire a track's completion.
 */
package com.belletix.djalanwalkeroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix for the service's actions, broadcasts and extras; the tests build intent names
     * and extra keys by appending to it.
     */
    private static final String P = "com.belletix.djalanwalkeroffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every extra.STATE value in arrival order, so a test can check a whole run such as Preparing
     * then Playing.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Items carried by PAUSED broadcasts; the pause test sends one of them back to resume that
     * exact item.
     */
    private final List<AudioItem> paused = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track the service opens lasts two seconds and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.PAUSED");
        // A filter must hold every category an intent carries, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions reach one receiver, so the action's suffix decides which list takes
                // the extra.
                if (intent.getAction().endsWith("PAUSED")) {
                    paused.add((AudioItem) intent.getParcelableExtra(P + "extra.AUDIO_ITEM"));
                } else {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
        // create() only runs onCreate; commands arrive later through send, which starts the
        // service with an intent.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the service after each test means the next test's setUp builds a new one with
        // no track or playlist left over.
        controller.destroy();
    }

    /**
     * Also used by PlaylistManagerTest; the tests take indices 0 to 2 to be audio609650_01.wav to
     * audio609650_03.wav, in the order of the resource arrays.
     */
    static Playlist appPlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.key = "Audio609650/playlist_1049906_495624_609650";
        builder.activityClassName = "com.belletix.djalanwalkeroffline.Audio609650";
        return builder.fromResources(context, R.array.Audio609650_track_files, R.array.Audio609650_track_titles,
                R.array.Audio609650_track_descriptions, R.array.Audio609650_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves TRACK_INDEX out, so send(action, -1) issues a command that names
        // no track.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        send(intent);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper runs what the command posted, such as the media player's prepare
        // callback and the local broadcasts, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        // Throws if nothing has been broadcast yet, so callers use it only after at least one
        // state change.
        return states.get(states.size() - 1);
    }

    private void endTrack() {
        // 2100 ms is just past the 2000 ms length set in setUp, so the current track's completion
        // fires during this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void playPauseResumeAndStop() {
        service.setPlaylist(appPlaylist(app));
        send(service.getPlayAction(), 0);

        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("audio609650_01.wav", service.getCurrentItem().uri);
        assertEquals(2000, service.getDuration());
        assertEquals("Djalan Pagi", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Djalan Pagi", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.belletix.djalanwalkeroffline.Audio609650", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // The seek to 500 ms comes before the pause, so the resume that follows can be checked by
        // a position of at least 500.
        service.seekTo(500);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", last());
        assertTrue(service.isPaused() && service.isPrepared());
        // The screens' Play sends the current index: the paused track goes on where it was.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
        assertTrue(service.getPosition() >= 500);

        send(service.getStopAction(), -1);
        assertEquals("Stopped", last());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After STOP the service has no prepared player and reports position -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatMode() {
        Playlist playlist = appPlaylist(app);
        service.setPlaylist(playlist);

        // OFF: no move past either end, and the last track's end stops.
        send(service.getPlayAction(), 2);
        // Index 2 is the last track, so under OFF the NEXT command leaves the current index at 2.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        endTrack();
        assertEquals("Stopped", last());
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK: the end replays the track, NEXT still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Clearing the states lets the next assertion show that the track end produced only a
        // fresh Preparing and Playing for the same track.
        states.clear();
        endTrack();
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("audio609650_01.wav", service.getCurrentItem().uri);
        send(service.getNextAction(), -1);
        assertEquals("audio609650_02.wav", service.getCurrentItem().uri);

        // ALL_TRACKS: both ends wrap round.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // NEXT moves from track 02 to 03; the end of 03 then wraps to 01, and PREVIOUS from 01
        // wraps back to 03.
        send(service.getNextAction(), -1);
        endTrack();
        assertEquals("audio609650_01.wav", service.getCurrentItem().uri);
        send(service.getPreviousAction(), -1);
        assertEquals("audio609650_03.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseIfPlayingThenPlayIfPausedResumesOnlyThatItem() {
        Playlist playlist = appPlaylist(app);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);

        send(P + "audio.action.PAUSE_IF_PLAYING", -1);
        // The second PAUSE_IF_PLAYING finds the service already paused, so only one PAUSED
        // broadcast is recorded.
        send(P + "audio.action.PAUSE_IF_PLAYING", -1);
        assertEquals(1, paused.size());
        assertEquals("audio609650_02.wav", paused.get(0).uri);
        assertTrue(service.isPaused());

        Intent other = new Intent(P + "audio.action.PLAY_IF_PAUSED");
        other.putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(0));
        send(other);
        // PLAY_IF_PAUSED naming item 0 differs from the paused item 1, so the service stays
        // paused.
        assertTrue(service.isPaused());

        Intent same = new Intent(P + "audio.action.PLAY_IF_PAUSED");
        same.putExtra(P + "extra.AUDIO_ITEM", paused.get(0));
        send(same);
        assertTrue(service.isPlaying());
        assertEquals("audio609650_02.wav", service.getCurrentItem().uri);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        Playlist saved = appPlaylist(app);
        new Playlist.PlaylistFile(saved).write(app, "Audio609650_playlist.json");
        Intent load = Audio609650_PlaylistManager.createLoadIntent(app, "Audio609650_playlist.json");

        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio609650_PlaylistManager.getActionPrefix());
        // The play intent names a playlist the service does not hold, together with the manager's
        // prefix and a PendingIntent that loads it.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        // With that playlist not yet loaded, the service holds no playlist and plays nothing; it
        // only fires the load intent.
        assertNull(service.getPlaylist());

        // The load intent went to the manager; once it publishes the playlist, track 2 plays.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // The test runs the manager's handler itself on the intent the service started, and idling
        // then delivers the manager's broadcast to the service.
        Robolectric.buildService(Audio609650_PlaylistManager.class).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("audio609650_03.wav", service.getCurrentItem().uri);
        assertEquals("Playing", last());
    }
}
