/*
 * Plays a playlist defined by resource arrays through a bound AudioService and mirrors the
 * service's state in the music controls. onCreate builds the views and registers local receivers.
 * It then either shows a playlist built straight from the arrays or asks
 * Audio609649_PlaylistManager for one; playlistReceiver shows what arrives or falls back to an
 * expand. onStart binds the service and onStop unbinds it, and controls and broadcasts act on the
 * service only while isPlayingThisPlaylist holds. Track info runs a background task kept in
 * trackInfoTask, behind a progress dialog that can cancel it.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist screen of R.array.Audio609649_track_*. A tapped track plays through AudioService,
 * whose broadcasts the music controls follow; a track's context menu shows its info. A playlist
 * whose arrays name remote playlists comes through Audio609649_PlaylistManager, which loads the
 * saved copy or expands and saves it.
 */
public class Audio609649 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Prefix shared by AudioService's action, extra and broadcast names, for example AUDIO +
     * "broadcast.ERROR".
     */
    private static final String AUDIO = "com.belletix.djalanwalkeroffline.";
    /**
     * Prefix of the extra keys on requests to Audio609649_PlaylistManager; it differs from AUDIO,
     * so the two prefixes must not be swapped.
     */
    private static final String MANAGER_EXTRA_PREFIX = "com.example.offlineplayer.PlaylistManager.";
    /**
     * Passed with both the LOAD and the EXPAND request.
     */
    private static final String PLAYLIST_FILE = "Audio609649_playlist.json";

    /** Ids of the managed dialogs, as the Audio609649* helpers use them. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Removed rather than dismissed whenever it ends, so each request builds it fresh with its
     * cancel listener.
     */
    private static final int DIALOG_PROGRESS = 3;
    /** Group of the context menu's Track info item, whose item id is the track's position. */
    static final int MENU_TRACK_INFO = 6;

    /**
     * Texts of the track-info dialog. While showingTrackInfo is true they are saved as the
     * "TrackInfo" array, and onCreate reads them back in the same order.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when the track-info dialog is shown until OK or cancel closes it; it decides
     * whether onSaveInstanceState saves the texts.
     */
    boolean showingTrackInfo;
    /** The page a stream's server last sent instead of its statistics (see the load callback). */
    volatile String lastBadHtml;
    /**
     * The running track-info fetch, or null when there is none; kept so the progress dialog's
     * cancel and onDestroy can stop it.
     */
    private TrackInfoTask<?, ?> trackInfoTask;
    /**
     * Content of the track-info dialog; null until onCreateDialog first inflates it.
     */
    private View trackInfoView;

    /**
     * The playlist shown and acted on; null until the arrays are built or the manager delivers
     * one, and Play does nothing while it is null.
     */
    private Playlist playlist;
    private PlaylistAdapter adapter;
    /**
     * Null before onServiceConnected, after onStop and after a disconnect; every service call is
     * guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Whether bindService succeeded, so that onStop unbinds only a live binding; unbinding an
     * unbound connection throws.
     */
    private boolean bound;
    private LocalBroadcastManager localBroadcast;
    private final Handler handler = new Handler();
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * onStart binds with this connection and onStop unbinds it.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference can yield null, which leaves audioService null and the
            // controls inert.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The service's own copy of this playlist knows which track it is on.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                showPlaylist(audioService.getPlaylist());
            }
            // Runs even when the service plays another playlist, in which case the controls show a
            // stopped player.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggles between VISIBLE and INVISIBLE, so a stop can leave the time hidden;
            // stopTimeBlinking sets it back.
            currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** Moves the seek bar and time along; updateControls posts it again each second while playing. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateControls();
        }
    };

    /**
     * The service's state changes, which also show when it moved to another playlist, and the
     * track title and errors of this screen's playlist.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any state change refreshes the controls and the list, even one for another playlist,
            // because the service may just have left this one.
            if ((AUDIO + "broadcast.STATE_CHANGED").equals(action)) {
                updateControls();
                adapter.notifyDataSetChanged();
            } else if (isPlayingThisPlaylist()) {
                // The extra name follows the action: ERROR reads extra.ERROR_MESSAGE and
                // NOW_PLAYING_TEXT_CHANGED reads extra.NOW_PLAYING_TEXT, each after AUDIO.
                String text = intent.getStringExtra(AUDIO + ((AUDIO + "broadcast.ERROR").equals(action)
                        ? "extra.ERROR_MESSAGE" : "extra.NOW_PLAYING_TEXT"));
                titleView.setText(text);
            }
        }
    };

    /** A loaded or expanded playlist is shown; with no usable saved copy the arrays are expanded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio609649_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The manager keeps the playlist in a static slot; null there means nothing is
                // shown yet.
                Playlist p = Audio609649_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Marks the delivered playlist with this screen's class name, as newBuilder
                    // also does for playlists built here.
                    p.activityClassName = Audio609649.class.getName();
                    showPlaylist(p);
                }
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When no saved copy was loaded, the arrays are expanded instead, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate has set the layout and the action bar, so the toolbar picks up
        // the title.
        setToolbarTitle(R.string.Audio609649_activity_title);

        // The controls layout is inflated into the stub before any of its views are looked up
        // below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        titleView = (TextView) findViewById(R.id.track_title);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Play, pause, stop, previous and next all go to onClick.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen has no shuffle or repeat modes.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only a user's drag seeks, and only while the service plays this playlist. The
                // setProgress calls in updateControls arrive with fromUser false, so they never
                // seek back.
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                    currentTimeView.setText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports row taps and context-menu requests back to this screen.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio609650);
        recyclerView.setAdapter(adapter);

        // Receivers are registered here and unregistered in onDestroy, so broadcasts still arrive
        // while the screen is stopped; with no service bound, the controls then show a stopped
        // player.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        IntentFilter audioFilter = new IntentFilter(AUDIO + "broadcast.STATE_CHANGED");
        audioFilter.addAction(AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioFilter.addAction(AUDIO + "broadcast.ERROR");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.registerReceiver(audioReceiver, audioFilter);
        String prefix = Audio609649_PlaylistManager.getActionPrefix();
        IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.registerReceiver(playlistReceiver, playlistFilter);

        // A track-info dialog open before recreation is restored after onCreate with these texts.
        String[] info = savedInstanceState != null ? savedInstanceState.getStringArray("TrackInfo") : null;
        // The array exists only if showingTrackInfo was true when the state was saved; its six
        // entries follow onSaveInstanceState's order.
        if (info != null) {
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
            showingTrackInfo = true;
        }

        // Arrays that name remote playlists go through the manager, which answers by broadcast to
        // playlistReceiver; any other playlist is built here at once.
        if (Playlist.isExpandable(this, R.array.Audio609649_track_types, R.array.Audio609649_track_files)) {
            // Without the age extra the manager takes a saved copy up to a day old.
            Intent intent = new Intent(prefix + "action.LOAD", null, this, Audio609649_PlaylistManager.class);
            intent.putExtra(MANAGER_EXTRA_PREFIX + "extra.FILENAME", PLAYLIST_FILE);
            startService(intent);
        } else {
            showPlaylist(newBuilder().fromResources(this, R.array.Audio609649_track_files,
                    R.array.Audio609649_track_titles,
                    R.array.Audio609649_track_descriptions,
                    R.array.Audio609649_track_types).build());
        }
    }

    /**
     * Every playlist this screen builds carries the same key and the running class's name, whether
     * built from the arrays or handed empty to the manager.
     */
    private Playlist.Builder newBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio609649/playlist";
        builder.activityClassName = getClass().getName();
        return builder;
    }

    /**
     * Keeps the adapter and the playlist field in step, so the rows shown are the tracks that taps
     * and controls act on.
     */
    private void showPlaylist(Playlist p) {
        playlist = p;
        adapter.setPlaylist(p);
    }

    /**
     * Has the manager build the playlist from the arrays, fetching the remote playlists they name,
     * and save it; PLAYLIST_EXPANDED brings it back.
     */
    private void expandPlaylist() {
        // The manager starts from an empty playlist carrying this screen's key; playlistReceiver
        // later reads the expanded one from the same static slot.
        Audio609649_PlaylistManager.setCurrentPlaylist(newBuilder().build());
        Intent intent = new Intent(Audio609649_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio609649_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID", R.array.Audio609649_track_files);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID", R.array.Audio609649_track_titles);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", R.array.Audio609649_track_descriptions);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", R.array.Audio609649_track_types);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then fills
        // audioService.
        bound = bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bound) {
            unbindService(audioConnection);
            bound = false;
        }
        // Cleared here because onServiceDisconnected is not called on an unbind; until the next
        // connection, clicks find no service.
        audioService = null;
        // No progress ticks or blinking run while the screen is hidden; the next
        // onServiceConnected calls updateControls, which restarts them.
        handler.removeCallbacks(progressUpdater);
        stopTimeBlinking();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and forgotten before the screen goes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            clearTrackInfo();
        }
        // Pairs with the two registrations in onCreate.
        localBroadcast.unregisterReceiver(audioReceiver);
        localBroadcast.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private boolean isPlayingThisPlaylist() {
        // The service counts as this screen's only while its current playlist isSameAs this one,
        // so playback started by other screens is left alone.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Commands go as startService intents carrying the track index extra; -1 marks commands that
     * are not about one track.
     */
    private void sendToService(String action, int trackIndex) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        intent.putExtra(AUDIO + "extra.TRACK_INDEX", trackIndex);
        startService(intent);
    }

    private void playTrack(int position) {
        // A tap before binding, before a playlist exists, or at an invalid position does nothing.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            playlist.setCurrentIndex(position);
            // The playlist goes to the service with its current index set, before the play command
            // that carries the same index.
            audioService.setPlaylist(playlist);
            sendToService(audioService.getPlayAction(), position);
        }
    }

    /** Shows the service's state when it plays this playlist, else a stopped player. */
    private void updateControls() {
        // Cleared first, so each call leaves at most one tick pending.
        handler.removeCallbacks(progressUpdater);
        boolean ours = isPlayingThisPlaylist();
        // Playback of another playlist is shown as Stopped.
        AudioService.PlayerState state = ours ? audioService.getPlayerState() : AudioService.PlayerState.Stopped;
        // Preparing counts as playing for the buttons, so Pause shows while the track prepares,
        // but only Playing schedules the next tick.
        boolean playing = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing;
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // When stopped, the title keeps whatever text it had.
        if (ours && state != AudioService.PlayerState.Stopped) {
            titleView.setText(audioService.getNowPlayingText());
        }

        // Before the track is prepared, the bar is disabled and both times show 0. A negative
        // position or duration from the service is also shown as 0; for example, getPosition() of
        // -1 puts the bar at 0.
        boolean prepared = ours && audioService.isPrepared();
        int position = prepared ? Math.max(audioService.getPosition(), 0) : 0;
        seekBar.setEnabled(prepared);
        seekBar.setMax(prepared ? Math.max(audioService.getDuration(), 0) : 0);
        seekBar.setProgress(position);
        currentTimeView.setText(TimeFormatter.format(position));
        totalTimeView.setText(TimeFormatter.format(prepared ? Math.max(audioService.getDuration(), 0) : 0));

        // Paused blinks the time and schedules no tick; Playing keeps the time steady and ticks
        // again in 1000 ms; Preparing and Stopped do neither.
        if (state == AudioService.PlayerState.Paused) {
            blinkTimer.start();
        } else {
            stopTimeBlinking();
        }
        if (state == AudioService.PlayerState.Playing) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    /** Stops the paused blinking, leaving the current time shown. */
    void stopTimeBlinking() {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                // A negative current index starts at the first track, because Math.max(-1, 0) is
                // 0.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (isPlayingThisPlaylist()) {
            if (id == R.id.pause) {
                sendToService(audioService.getPauseAction(), -1);
            } else if (id == R.id.stop) {
                sendToService(audioService.getStopAction(), -1);
            } else if (id == R.id.prev) {
                sendToService(audioService.getPreviousAction(), -1);
            } else if (id == R.id.next) {
                sendToService(audioService.getNextAction(), -1);
            }
        } else if (playlist != null && (id == R.id.prev || id == R.id.next)) {
            // With nothing of this playlist playing, these move the track Play starts from.
            if (id == R.id.prev) {
                playlist.previous();
            } else {
                playlist.next(Playlist.Trigger.MANUAL);
            }
            // The list is redrawn after the current index moves.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = adapter.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id carries the position, so onContextItemSelected can look the item up
            // again under this group.
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Track info: the progress dialog shows while a task reads the tags of an asset or a file, or
     * the statistics page of a live stream's server; the track-info dialog then shows the result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items of other groups go to the superclass, and so does a position that no longer has an
        // item.
        final AudioItem item = menuItem.getGroupId() == MENU_TRACK_INFO ? adapter.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }

        // Opened before the task starts; its cancel listener can stop the task stored in
        // trackInfoTask.
        showDialog(DIALOG_PROGRESS);
        if (item.type.isLiveStream()) {
            // Results go to an Audio609649TrackInfoLoadCallback. On error, this wrapper also
            // forgets the task and posts Audio609649TrackInfoErrorRunnable to the main thread.
            final Audio609649TrackInfoLoadCallback callback = new Audio609649TrackInfoLoadCallback(this, item);
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new AsyncTaskResultHandler.LoadCallback() {
                @Override
                public void onLoaded(ShoutcastMetadata info) {
                    callback.onLoaded(info);
                }

                @Override
                public void onError(String html, int httpStatusCode) {
                    callback.onError(html, httpStatusCode);
                    clearTrackInfo();
                    runOnUiThread(new Audio609649TrackInfoErrorRunnable(Audio609649.this));
                }
            });
            // Stored before execute, so a cancel from the progress dialog can reach it.
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            // Assets sit under the playlist's folder when it has one. Folder music with uri a.mp3
            // opens music/a.mp3, while a null or empty folder opens the uri itself.
            String folder = playlist.folder;
            try {
                AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio609649TrackInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri));
            } catch (IOException e) {
                // An asset that cannot be opened has no tags to read.
                runOnUiThread(new Audio609649ShowTrackInfoRunnable(this, item));
            }
        } else {
            // Any item that is neither a live stream nor an asset has its tags read from its uri
            // by StreamTrackInfoTask.
            StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio609649TrackInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
        // The menu item counts as handled whatever the task's outcome.
        return true;
    }

    /** The fetch has ended or was given up. */
    void clearTrackInfo() {
        // Only drops the reference and does not cancel, so callers cancel first when they need to.
        trackInfoTask = null;
    }

    /** Puts the trackInfo* texts into the track-info dialog, each section shown only when non-empty. */
    void refreshTrackInfoFields() {
        // Null until onCreateDialog inflates the dialog; that method calls this one itself, so the
        // first display still gets the texts.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        ((ScrollView) trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, 0);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Heading, divider line and text share one visibility, so a null or empty text hides all
        // three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** A live stream's statistics: the song playing after the title, the server's figures below. */
    void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // The wait ends and the fetch is forgotten before the result is shown.
        removeDialog(DIALOG_PROGRESS);
        clearTrackInfo();
        String nl = System.getProperty("line.separator");
        // A song title adds two line breaks and the song after the item's title: title T with song
        // S gives T, an empty line, then S. An empty song title leaves just T.
        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // A nonzero status reads online and zero reads offline; one line each follows for current
        // and unique listeners, peak, maximum and bitrate.
        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
        trackInfoDescription = item.description;
        // Filled before showDialog because a dialog created earlier is reused and would otherwise
        // keep the previous texts.
        refreshTrackInfoFields();
        showingTrackInfo = true;
        stopTimeBlinking();
        showDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Inflated on each creation of the dialog and filled from the current texts, which
            // also restores them after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            refreshTrackInfoFields();
            // OK and cancel both clear showingTrackInfo, so a closed dialog's texts are no longer
            // saved.
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Backing out of the wait gives up the fetch.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        // The reference is dropped after cancelling, so a later onDestroy does not
                        // cancel the task again.
                        trackInfoTask.cancel(true);
                        clearTrackInfo();
                    }
                    // Removed, not just dismissed, so the next request builds a fresh dialog.
                    removeDialog(DIALOG_PROGRESS);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The fetch behind a restored progress dialog went with the old activity.
        removeDialog(DIALOG_PROGRESS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an open track-info dialog saves its texts, and onCreate reads them back in this
        // order.
        if (showingTrackInfo) {
            outState.putStringArray("TrackInfo", new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                    trackInfoYear, trackInfoShoutcast, trackInfoDescription});
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return new AndromoActivity.NavigationHelper().isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // This is the same array NavigationHelper checks, so Up and the reachability test agree on
        // the first entry.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609649_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
