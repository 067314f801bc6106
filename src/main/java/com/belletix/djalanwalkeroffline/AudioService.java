/*
 * Playback runs on the main thread: start commands, MediaPlayer callbacks and playlists posted
 * through handler all arrive there. A PLAY for a playlist the service does not hold fires the load
 * PendingIntent and waits in pendingPlaylistId until publish delivers a playlist with that id.
 * prepare builds a new MediaPlayer for each track, and prepareAsync leads to onPrepared, which
 * starts playback unless a PAUSE arrived meanwhile. Every state change goes through setState,
 * which copies the state into the playlist, switches foreground mode and broadcasts STATE_CHANGED.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. The screens start it with the actions below and bind to it to read its
 * state; it plays the current playlist with a MediaPlayer and tells every change through local
 * broadcasts. While a track plays it runs in the foreground with a notification that opens the
 * playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.belletix.djalanwalkeroffline.audio.action.";
    private static final String EXTRA = "com.belletix.djalanwalkeroffline.extra.";
    private static final String BROADCAST = "com.belletix.djalanwalkeroffline.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 609650;

    /** The running service, to which the managers' statics hand their playlists. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts (ms), while resume is enabled. */
    public int resumePosition;
    /**
     * Cleared by the first onPrepared after it is set, so resumePosition applies to one track
     * only.
     */
    private boolean resumeEnabled;

    /**
     * Main-looper handler; publish posts through it, so adoptPlaylist runs on the same thread as
     * the commands.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; it guards every call that needs a prepared player.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from the last bind or start intent that carried PLAYER_TYPE, and sent along with
     * STATE_CHANGED.
     */
    private int playerType;
    /** A PLAY waiting for the playlist with this id to be loaded; null when none waits. */
    private String pendingPlaylistId;
    /**
     * Read only while pendingPlaylistId is set.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set after handler, so publish never finds an instance without a handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlists published during teardown are dropped.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the previous value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A null intent or action does nothing; START_NOT_STICKY keeps the system from
            // recreating the service after it is killed.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            // -1 means the playlist's current track; see play.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load is requested only when both the id and the load intent are given and the held
            // playlist has another id; otherwise play uses what is held, and does nothing if no
            // playlist is held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Plays once the manager publishes that playlist (onPlaylistLoaded).
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so this PLAY is lost.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            if (playlist != null) {
                // prepare returns at once when getItem has no item for the returned index.
                prepare(playlist.next(Playlist.Trigger.MANUAL));
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null) {
                prepare(playlist.previous());
            }
        } else if (action.equals(ACTION + "PAUSE_IF_PLAYING")) {
            // A track still preparing is paused too. PAUSED carries the item so that a later
            // PLAY_IF_PAUSED can check it.
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                pause();
                Intent paused = new Intent(BROADCAST + "PAUSED");
                // Sent through broadcaster directly, so the category that broadcast() would add is
                // added here.
                paused.addCategory(Intent.CATEGORY_DEFAULT);
                paused.putExtra(EXTRA + "AUDIO_ITEM", currentItem);
                broadcaster.sendBroadcast(paused);
            }
        } else if (action.equals(ACTION + "PLAY_IF_PAUSED")) {
            AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            // Only the paused track named in the intent resumes; a different current track stays
            // paused.
            if (state == PlayerState.Paused && item != null && item.isSameTrack(currentItem)) {
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /** A manager read this playlist from its file; called on the manager's worker thread. */
    public static void onPlaylistLoaded(Playlist playlist) {
        publish(playlist);
    }

    /** A manager built this playlist from the resource arrays; called on its worker thread. */
    public static void onPlaylistExpanded(Playlist playlist) {
        publish(playlist);
    }

    private static void publish(final Playlist playlist) {
        // Read once; with no running service the playlist is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Plays a playlist that a PLAY was waiting for, or takes a new copy of the one it holds, moved
     * to the track being played.
     */
    private void adoptPlaylist(Playlist published) {
        // A waiting PLAY takes priority: the playlist is adopted and pendingIndex is played.
        if (published.id != null && published.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = published;
            play(pendingIndex);
        } else if (published.isSameAs(playlist)) {
            int index = published.indexOf(currentItem);
            if (index != -1) {
                published.setCurrentIndex(index);
            }
            published.playerState = state;
            playlist = published;
        }
    }

    /** Resumes the track at index when it is the current one, else plays it; -1 is the current. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // E.g. a current index of -1 plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // The same track with a player still held is resumed, not restarted; resume acts only when
        // Paused, so a playing track just continues.
        if (item != null && player != null && item.isSameTrack(currentItem)) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            prepare(index);
        }
    }

    private void prepare(int index) {
        // Reached only with a playlist held; an index with no item leaves everything as it was.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Releasing first means only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to playlist.folder when it is set, e.g. folder "mix" and
                // uri "a.mp3" open "mix/a.mp3".
                AssetFileDescriptor file = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                // openFd gives a range within the app package, so the offset and length are
                // needed.
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // setDataSource has taken the data by now, so the asset descriptor is closed at
                // once.
                file.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to set the source releases the player, broadcasts ERROR and leaves the
            // service Stopped.
            fail(item);
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // An item without a title shows its uri instead.
        setNowPlayingText(item.title == null || item.title.length() == 0 ? item.uri : item.title);
        // State becomes Preparing before prepareAsync, so onPrepared can tell whether a PAUSE
        // arrived meanwhile.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks only when resume was enabled and the position is positive; either way, resume is
        // then switched off.
        if (resumeEnabled && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumeEnabled = false;
        // A PAUSE while preparing leaves the track prepared but paused.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /** The end of a track moves on as the repeat mode says, or stops after the last one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode; with no playlist, or -1, the service
        // stops.
        int next = playlist != null ? playlist.next(Playlist.Trigger.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            prepare(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        Intent error = new Intent(BROADCAST + "ERROR");
        // A null item gives an empty title in the message.
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, item != null ? item.title : ""));
        broadcast(error);
        setState(PlayerState.Stopped);
    }

    private void resume() {
        // Only a Paused service resumes. One paused before preparing finished goes back to
        // Preparing, and onPrepared then starts playback.
        if (state == PlayerState.Paused) {
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Clearing the wait keeps a playlist that loads later from starting playback.
        pendingPlaylistId = null;
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // Called even when already Stopped; a bound screen still keeps the service alive until it
        // unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(changed);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // adoptPlaylist copies this state onto a newly published playlist.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Playing and Preparing keep a foreground notification; Paused leaves the notification
        // showing, and Stopped removes it.
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlayerState.Stopped);
        }
        Intent changed = new Intent(BROADCAST + "STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", newState.name());
        changed.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT for these intents to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not reset it, so this runs before every
            // notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Without an activity class name, tapping the notification opens nothing.
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            open.putExtra("fromNotification", true);
            // SINGLE_TOP reuses a screen already on top, which then receives fromNotification in
            // onNewIntent.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded in the player, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition() {
        // MediaPlayer position and duration are asked only of a prepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared or its length is unknown. */
    public int getDuration() {
        // getDuration itself can give -1 when the length is not available, e.g. for a live stream.
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before the track is prepared is dropped, and no POSITION_CHANGED is sent.
        if (prepared) {
            player.seekTo(position);
            Intent changed = new Intent(BROADCAST + "POSITION_CHANGED");
            changed.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(changed);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, so the current track keeps playing.
        this.playlist = playlist;
    }

    public void setResumeEnabled(boolean enabled) {
        // Applies to the next onPrepared only.
        resumeEnabled = enabled;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when no playlist or no mode is set.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored while no playlist is held.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist or no mode is set.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
