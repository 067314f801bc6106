package com.belletix.djalanwalkeroffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for the playlist screen. The View.OnClickListener part handles the control panel
 * buttons, while the two PlaylistAdapter interfaces let the adapter report row taps and ask for
 * each row's context menu. Most state lives in instance fields shared by the lifecycle callbacks,
 * the service connection, the broadcast receivers and the posted runnables, and CacheSyncTask
 * reads some of the same fields from a background thread.
 */
public class Audio609650 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String EVENT_TYPE = "Audio";
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares it; only isParentReachable consults it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * The shuffle and repeat keys live in the named preferences file from getPrefs and hold enum
     * names, which getShuffleMode and getRepeatMode turn back into values with valueOf.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These three keys go to the activity's own getPreferences file and are written together by
     * saveListIndex; only LIST_INDEX_KEY is read back here, by refreshAdapter, to restore the
     * scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    // Request code used when asking the user for the "modify system settings" permission
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids passed to showDialog, so onCreateDialog builds each dialog once and onPrepareDialog
     * refills it before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Last background color reported by onToolbarSwatchReady, painted onto the control panel.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance bundle and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * still refers to the last bound service while serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null unless the cache connection has delivered a service; the cache menu actions then fall
     * back to starting AudioCacheService with intents, except cancelling, which needs this
     * reference.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are filled just before
     * showDialog(DIALOG_TRACK_INFO), written to the instance bundle and read back in onCreate, so
     * a dialog recreated after rotation shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog; onPrepareDialog reads it to
     * start the fetch, and a non-null value is saved in the bundle so onCreate knows a fetch was
     * under way.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelling the progress dialog and onDestroy cancel it, and each
     * completion path clears it together with pendingItem.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the stream whose metadata fetch last failed; isFetchableUri refuses it, so the info
     * dialog for that stream opens at once without metadata. Only the most recent failure is
     * remembered.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to go through the manager service to be loaded or
     * expanded instead of being built here from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should be running; it stays true until the refresh menu
     * item exists to show it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancelling clear
     * it, and the value is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate reads the station id; it feeds the fallback share text that names
     * the station.
     */
    int stationId = -1;
    /**
     * Ringtone action waiting on a permission step: type 1 ringtone, 2 notification, 3 alarm,
     * matching the context menu group ids, together with the row position; -1 in both means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * Read from preferences in onStart; the play intents built here send STREAM regardless of this
     * value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated messages replace each other's text instead
     * of queueing up.
     */
    private Toast toast = null;
    /**
     * ARGB colors for control icons and text; setActiveColor recomputes both, the active one for
     * controls in use and the inactive one for shuffle and repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks; bindRequested records that bindService was
     * called, so onStart does not bind twice and onStop unbinds only a binding this screen made.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Visibility to apply to the elapsed time on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background fetch
     * callbacks run their dialog and view work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once at creation time.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once
     * both the playlist and the service are ready and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service; binding starts in onStart or playTrack and is undone in
     * onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and the value read from it may be
            // null, which is why every later step tests audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // Reconnecting to a service that is paused on this playlist restarts the flashing
            // elapsed time that marks the paused state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty playlist that isSameAs this one, and
                // the activity adopts the service's object so both share current index and player
                // state; it holds a different non-empty playlist, which is left alone; or it holds
                // none or an empty one, and receives this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resume is switched off whenever this screen hands a playlist over, so
                        // the service does not continue from an older saved position.
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // An index from the launching intent wins over playFirstPending; both are cleared
                // so a later reconnection does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The icons follow the stored modes, because getShuffleMode and getRepeatMode read
            // preferences before the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops and the service reference is kept; the binding stays
            // registered until onStop unbinds it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it records the reference, marks the cache as
     * bound and gives it its file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Tells the cache service which record file to use and which one to prefetch before
            // any menu action reaches it through cacheService.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.prefetch("Audio609650_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheApi are reset; cacheService keeps the old reference.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; started while paused,
     * it makes the time flash until stopTimeBlinking restores visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service and reschedules itself on the seek
     * bar every 1000 ms while the service is playing, so the loop ends by itself one tick after
     * playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar receives -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form "title (album, artist, year)" with absent parts dropped, adds
     * the URI when the item allows sharing it, and wraps the result in the listening_to string.
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title the URI alone is used, and with neither an empty string is formatted into
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only when at least one detail exists, so a bare title
                // never gets an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The URI follows the text after a single space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }

                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the storage step of setting a track as ringtone, notification or alarm sound. The type
     * and position are kept in the pending fields so the permission callback can finish the job,
     * and the type itself (1, 2 or 3) serves as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void checkStoragePermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale path asks first: OK issues the request with the pending type as
                // code, while Cancel, any other button or dismissal clears the pending action so a
                // later callback finds nothing to do.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked, request the permission.
                                        ActivityCompat.requestPermissions(Audio609650.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }

            // Returning here leaves the pending fields set for onRequestPermissionsResult to use.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // The permission is already held, so the sound is set at once. Example: type 2 with
        // position 4 sets row 4 as the notification sound. Any other type does nothing, and the
        // pending fields are cleared in every case.
        switch (ringtoneType) {
            case 1:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds it may accept; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * DateUtils.DAY_IN_MILLIS, which is 86,400,000, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.LOAD",
                null,
                this,
                Audio609650_PlaylistManager.class);

        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", "Audio609650_playlist.json");
        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /** The fetch has ended, so onSaveInstanceState no longer saves it. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The track-info fields were refilled, so the dialog shows them from the top. */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track-info dialog for a stream from its fetched metadata. It can be reached from a
     * fetch callback, so only the task fields are cleared directly and every field and dialog
     * change is posted to handler. Within the posted work the progress dialog is removed before
     * the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Null and the empty() instance both mean no metadata; the dialog then shows
                    // only the item's title and description.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String nl = System.getProperty("line.separator");

                        // A song title, when present, goes under the item title after a blank
                        // line; for example "Station" and "Tune" give "Station", two line
                        // separators, then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + nl + nl + metadata.getSongTitle() : item.title;

                        StringBuilder trackInfoBuilder = new StringBuilder();
                        // A nonzero status selects the online text. Five lines follow, joined by
                        // the platform line separator: status, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoBuilder.append(getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        trackInfoBuilder.append(nl);
                        trackInfoBuilder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        trackInfoBuilder.append(nl);
                        trackInfoBuilder.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        trackInfoBuilder.append(nl);
                        trackInfoBuilder.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        trackInfoBuilder.append(nl);
                        trackInfoBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = trackInfoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path carries no artist, album or year, so blanking them makes
                    // onPrepareDialog hide those sections instead of showing values left from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New content always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode reset the drawable and use the inactive color; SHUFFLE only
     * recolors with the active color and keeps whichever drawable is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, updates the icon,
     * stores the mode and shows text when given. Choosing SHUFFLE reorders the lists; choosing
     * SEQUENTIAL only changes the flag here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The activity's playlist has just been shuffled above; the service's list is shuffled
        // again only when sharesOrderWith reports false for the activity's playlist, or when the
        // activity has no playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.sharesOrderWith(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so a getShuffleMode call right after this sees the new
        // value.
        SharedPreferences storage = getPrefs();
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active color,
     * while OFF and unlisted modes use the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the playlist, then updates icon and preferences
     * and shows the optional text; the service receives it through setRepeatMode rather than
     * through a playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences storage = getPrefs();
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Builds and shows a two-button dialog in which both buttons share one listener that tells
     * them apart by its which argument; back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

        alertDialog.show();
    }

    /**
     * Keeps one of the play and pause buttons visible. Pause appears only when the caller reports
     * playback and the service is playing this screen's playlist; example: isPlaying true while
     * the service plays another list still shows play here. Both views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the one URI whose last metadata fetch failed; lastBadHtml also passes
     * through the instance bundle, so that stream is not fetched again after a rotation either.
     */
    private boolean isFetchableUri(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for modifying settings. onActivityResult picks up under
     * WRITE_SETTINGS_REQUEST_CODE and continues into checkStoragePermission with the saved type
     * and position.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked, open the system settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.belletix.djalanwalkeroffline"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Moves the playing position over to a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing changes; when the service has no playlist,
        // the new one is handed over directly without index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // The index is matched only when the service's list differs in content from the
                // activity's playlist field, which at both call sites already is newPlaylist. If
                // the service's list is also not isSameAs the new one, the method returns and the
                // service keeps playing its own list untouched.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise that item is searched in the new list, first by
                    // equality and then by URI. Example: the current item now sits at row 5 of the
                    // new list, so 5 is chosen; an item not found gives -1.
                    int selectedIndex = servicePlaylist.getCurrentIndex();

                    if (selectedIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    // An invalid index such as -1 leaves the new list's current index as it was
                    // loaded.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                // The new list takes over the service's player state, so rows keep showing the
                // track as playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // resumePosition is reset so the handover does not restore a saved position.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing; the single toast is created lazily and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the colors of the control panel. -1 means the primary text color of the toolbar theme;
     * if that theme attribute cannot be resolved, activeColor keeps its previous value. The
     * inactive color is the theme's secondary text color derived from activeColor, or equal to it
     * without a theme. Transport buttons, title and times take the active color, and shuffle and
     * repeat take the inactive one until their update methods recolor them by mode.
     */
    private void setActiveColor(int color) {
        if (color == -1) {
            int theme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeHelper.getPrimaryTextColor(ThemeHelper.createTheme(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createTheme(this, theme), activeColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationTextView = (TextView) findViewById(R.id.time_total);
        if (durationTextView != null) {
            durationTextView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist and a valid row exist, that
     * the item is not a live stream and, for ringtones, that the device has a phone radio; each
     * failure shows a long toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type, and its broadcasts go to SetRingtoneReceiver.
     */
    private void setSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.belletix.djalanwalkeroffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belletix.djalanwalkeroffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belletix.djalanwalkeroffline.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear this reference.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position the playlist's current track and asks the service to play it. The item comes
     * from the adapter at the same position, so nothing is sent while the adapter is missing, the
     * position is outside its range, or no service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);

            // Sent with startService as a command carrying TRACK_INDEX, so the service is started
            // and not only bound, and it does not stop when this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belletix.djalanwalkeroffline.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing titleView makes updateControls treat the title as unset and fill it from
            // the service's now-playing text.
            titleView = null;

            // A reference kept from an earlier binding but no live connection: the same intent is
            // used to bind again, and onServiceConnected then refreshes the controls instead of
            // this method.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other value throws
     * IllegalArgumentException, and each caller here passes one of the three.
     */
    private String getTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Records text in statusText even when the view is missing, then shows it; the view is looked
     * up again whenever titleView has been cleared.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. Before the intent
     * is sent, a fresh descriptor with the playlist key, automatic load mode, the stored modes and
     * this class name becomes the manager's current playlist. The file name and
     * SAVE_AFTER_EXPANDING extras ask for the result to be stored; a PLAYLIST_EXPANDED broadcast
     * or an ERROR_EXPANDING error stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio609650_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio609650/playlist_1049906_495624_609650";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio609650_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609650_track_files);
        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609650_track_titles);
        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609650_track_descriptions);
        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609650_track_types);
        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", "Audio609650_playlist.json");
        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list, creating the adapter on first use and swapping playlists
     * afterwards, then scrolls to the row saved by saveListIndex, 0 when none is stored. With both
     * playlist and service present it also settles a pending auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio609650));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences storage = getPreferences(MODE_PRIVATE);
        if (storage != null) {
            int index = storage.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Nothing auto-plays while the service reference is missing; onServiceConnected covers
        // that case once it arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or
                // paused on another playlist. Example: paused on this same list, nothing starts
                // and the user's paused track stays. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, skipping the flag reset
                // below.
                if (!playFirstPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * file that getPreferences opens for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belletix.djalanwalkeroffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored; a stored string that is not an
     * enum name makes valueOf throw IllegalArgumentException. Only a null preferences object leads
     * on to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences storage = getPrefs();
        Playlist.RepeatMode mode;
        if (storage != null) {
            mode = Playlist.RepeatMode.valueOf(storage.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme for shuffle, with SEQUENTIAL as the default and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences storage = getPrefs();
        Playlist.ShuffleMode mode;
        if (storage != null) {
            mode = Playlist.ShuffleMode.valueOf(storage.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in the per-activity preferences; NO_POSITION (-1), as for an empty list, is stored as 0.
     * Called from onPause and before a manual refresh.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences storage = getPreferences(MODE_PRIVATE);
            if (storage != null) {
                SharedPreferences.Editor editor = storage.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for nearly every UI update coming from the service: true only when the service's
     * playlist isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise refreshSpinning stays
     * true and onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        refreshSpinning = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the action view when the item exists and clears the request flag in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service plays
     * this playlist the bar is enabled, and if the player is prepared its maximum becomes the
     * duration and title, position, total time and the progress loop are refreshed. Otherwise
     * everything resets to 0:00 with the no_track title. With no seek bar in the layout nothing
     * changes at all.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when unset or still showing no_track, so text
                    // already set from a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    // A duration of -1 shows as 0:00.
                    int time = audioService.getDuration();
                    setTotalTime(time != -1 ? TimeFormatter.format(time) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags and only while the service still plays
                // this playlist, but always updates the time label; it is replaced on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                // The reset below runs only when the service is absent or plays another list.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlinking();

            // Rows are redrawn so they match the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places playlist as the manager's current playlist, then asks the manager to write it to the
     * playlist file; onStop calls this for expandable lists and the PLAYLIST_LOADED handler after
     * installing a list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.SAVE",
                null,
                this,
                Audio609650_PlaylistManager.class);

        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", "Audio609650_playlist.json");

        Audio609650_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up; once stopped, the time is left
     * visible whatever the last tick did.
     */
    void stopTimeBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // User clicked on a list item
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    // Builds the context menu for a list item
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, so
        // onContextItemSelected switches on the group. Track info, group 6, needs an item; the
        // ringtone entry also needs a phone radio; notification, alarm and share follow their
        // flags. An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isTelephonyAvailable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609650_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only results for WRITE_SETTINGS_REQUEST_CODE are handled here. The grant is judged by
     * canWriteSettings, not resultCode; when granted and an action is pending, the storage step
     * follows with the saved type and position, otherwise the pending action is dropped. Every
     * result also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingRingtoneType, pendingPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control panel. Play hands this playlist to the service and starts it at the
     * playlist's current index, 0 without a playlist, always with the STREAM player type; pause
     * and stop forward to the service and do nothing without one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.belletix.djalanwalkeroffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belletix.djalanwalkeroffline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this list, previous and next only move the
                // playlist's own cursor and redraw the rows, so the selection changes without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the context menu action chosen for a row; the item id is the position and the group id
     * the action. Groups 1 to 3 need the write-settings grant first, through the system screen
     * when missing, and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so it goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuItemGroupId = item.getGroupId();
        switch (menuItemGroupId) {
            // Set as ringtone
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            // Set as notification sound
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            // Set as alarm sound
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Share
            case 4:
                // Share sends plain text built by describeTrack through ACTION_SEND, with the
                // station name as fallback text.
                if (showShareOption) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String text = describeTrack(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Track info
            case 6:
                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // for DIALOG_PROGRESS starts the actual fetch.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Download and play when ready
            case 11:
                // Download and play, only for cacheable items that are not live streams. A
                // PendingIntent for the play command is handed over with the download request; it
                // carries the track index, STREAM type, playlist id, manager prefix, an optional
                // title and a nested PendingIntent that loads the playlist file.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // so the two are not matched to each other or to earlier ones with equal
                        // intents; flags are 0.
                        int requestId = RequestCodeGenerator.next();
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.belletix.djalanwalkeroffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belletix.djalanwalkeroffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belletix.djalanwalkeroffline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
                        playIntent.putExtra("com.belletix.djalanwalkeroffline.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.belletix.djalanwalkeroffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609650_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belletix.djalanwalkeroffline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio609650_PlaylistManager.createLoadIntent(this, "Audio609650_playlist.json");
                        playIntent.putExtra("com.belletix.djalanwalkeroffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (service != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, service);
                            } else {
                                Intent intent = new Intent("com.belletix.djalanwalkeroffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }

                            return true;
                        }

                        // A null PendingIntent ends with an error toast, and the item still counts
                        // as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download
            case 12:
                // Plain download, with the same eligibility and the same bound-or-intent choice,
                // and AUTOPLAY false.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.belletix.djalanwalkeroffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.belletix.djalanwalkeroffline.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            // Play / stream
            case 14:
            case 15:
                playTrack(position);
                return true;

            // Pause
            case 16:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; any other row falls through.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Restart from the beginning
            case 18:
                // Restart seeks the playing track to 0 and clears its saved cache progress; for
                // any other row only the cache progress is cleared, which needs the cache service.
                // It returns true here only when an adapter exists to redraw.
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete from cache
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.belletix.djalanwalkeroffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belletix.djalanwalkeroffline.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Recognized groups whose conditions failed still end here and are reported as handled.
        return true;
    }

    /**
     * Sets up the screen: control panel, button listeners, list, restored state and finally the
     * playlist source. The list comes from a manager load when it is expandable, from a direct
     * build out of resource arrays otherwise, or, when the manager is already loading or
     * expanding, from its later broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609650_activity_title);

        // Initialize control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control panel is inflated from its stub; setInflatedId(View.NO_ID) leaves the
        // inflated layout's own id in place.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getStationId(this);
        }

        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;

        // Restores the dialog, title and refresh state written by onSaveInstanceState; keys must
        // match those written there.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before any service connection arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring the spinner request lets onCreateOptionsMenu resume the animation, and
            // needRefresh decides whether the refresh item is kept.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen keeps its launching intent, whose track was already played.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // With the manager idle, an expandable list is loaded from its file accepting one day of
        // age, or a maximum age of 0 when track info was shown or being fetched before recreation;
        // a fixed list is built here from the four resource arrays and shown at once.
        if (!Audio609650_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609650_track_types, R.array.Audio609650_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || wasShowingTrackInfo || wasGettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio609650/playlist_1049906_495624_609650";
                Playlist.Builder loaded = builder.fromResources(this, R.array.Audio609650_track_files,
                        R.array.Audio609650_track_titles,
                        R.array.Audio609650_track_descriptions,
                        R.array.Audio609650_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy and its result will arrive by broadcast. The flags are computed
            // only on first creation because recreation restored them, and the spinner resumes if
            // an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609650_track_types, R.array.Audio609650_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio609650_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ConsentHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes setActiveColor use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        setActiveColor(-1);
    }

    /**
     * Builds the dialogs named by the ids. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog to fill and onSaveInstanceState to read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Cancelling the progress dialog cancels a running fetch and removes the dialog, so
            // the next showDialog builds a fresh one; with no task running the dialog is only
            // dismissed.
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible action or is removed when disabled; the refresh item stays
     * only when needRefresh, and a spin requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ConsentHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the item and service references; the binding itself
     * was released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh stores the scroll row and then expands. Share
     * prefers the service's now-playing text plus its current URI when the player is prepared,
     * then the playlist's current track, and finally the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }

            // handled stays false for the shuffle items, so super.onOptionsItemSelected receives
            // them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop counts as handled even when no service exists.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Runs each time the screen loses the foreground, storing scroll row and player state and
     * clearing the retained-instance mark.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListIndex();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields: the title with a fallback
     * text, then artist, album, year, stream metadata and description, each showing heading,
     * divider and text only when its string is non-empty. For the progress dialog, starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                View descrLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.VISIBLE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to previous position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog is laid out; the
                            // saved offset is applied only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.GONE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams: the remote task fetches metadata unless the URI failed before, in
                // which case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isFetchableUri(item.uri)) {
                        AsyncTaskResultHandler.LoadCallback listener = new AsyncTaskResultHandler.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastMetadata metadata) {
                                if (metadata == null) {
                                    // A null result, including the one onError passes on, records
                                    // this URI so isFetchableUri refuses it next time; the dialog
                                    // still opens with the item's title and description.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int httpStatusCode) {
                                onLoaded(null);
                            }
                        };

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                // For files, tags are read and shown with the item's description. The callback
                // clears the task fields directly and posts the dialog work to handler; an empty
                // or missing tag title falls back to the item's title.
                PlaylistCallback listener = new PlaylistCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        trackInfoTask = null;
                        pendingItem = null;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Removing the progress dialog and showing the info dialog happen
                                // in one posted runnable, in that order.
                                removeDialog(DIALOG_PROGRESS);

                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };

                // Asset files are opened as descriptors; an IOException shows the dialog with the
                // item's title and description alone.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String fileName = item.uri;
                        // Assets in a folder are opened as "folder/uri"; for example "music" and
                        // "a.mp3" give "music/a.mp3". A dialog restored while the playlist still
                        // loads has no folder yet.
                        String albumFolder = playlist != null ? playlist.folder : null;
                        if (albumFolder != null && !"".equals(albumFolder)) {
                            fileName = albumFolder + "/" + fileName;
                        }

                        task.execute(getAssets().openFd(fileName));
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Other files are read from their URI by StreamTrackInfoTask.
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next turn of the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry matching each stored mode; unlisted repeat modes check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ringtone types 1 to 3 from checkStoragePermission; a grant sets the
     * sound for the saved position. Other codes go to super, and the pending action is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable lists: status EXPANDED runs the expansion again, SAVED reloads with one day's
     * age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ConsentHelper.reset();
            PlaylistManagerStatus state = Audio609650_PlaylistManager.getStatus(this);
            if (state == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks recreation for a configuration change; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back. The item is stored only during a fetch, and the scroll
     * offset is read live from the dialog while it is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service with a START intent unless already bound or requested,
     * registers each of the three local receivers once, and refreshes the controls. On a later
     * start audioService still holds the earlier reference, so the controls reflect it before the
     * new connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belletix.djalanwalkeroffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belletix.djalanwalkeroffline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.belletix.djalanwalkeroffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.djalanwalkeroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.djalanwalkeroffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.djalanwalkeroffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.djalanwalkeroffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.djalanwalkeroffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.djalanwalkeroffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and unregisters the receivers, so no broadcast reaches a stopped screen;
     * the spinner is stopped as well.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio609650_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested, not serviceBound, decides unbinding, so a binding whose connection has
        // not arrived yet is still released.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the panel color unchanged; the text color always goes to
     * setActiveColor, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int textColor) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        setActiveColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither RINGTONE_SET nor ERROR is acted on.
        }
    }

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist, overwrite its modes with the stored ones, carry the service's track over, refresh
     * list and icons, and pass the list to the service when allowed; LOADED also saves it and
     * restarts blinking when paused. NOT_LOADED expands the list, and ERROR with ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service receives the new list only when it has no
                // playlist, or when its playlist isSameAs the one this screen showed before.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // The stored modes are read first and applied to the new list, so the user's
                // choices win over values loaded from the file.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio609650_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (updateService) {
                        // Reached only when audioService is non-null, since updateService is false
                        // otherwise.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            // A failed load falls back to rebuilding the list by expansion.
            if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio609650_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only ERROR is acted on here; its status extra is turned into a PlaylistManagerStatus
            // with valueOf, which throws for an unknown name, and only ERROR_EXPANDING has an
            // effect.
            if (!"com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls, ignoring all of them while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belletix.djalanwalkeroffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.STATE");

                // The state extra is an enum name. Preparing shows the title, the pause button and
                // 0:00; Stopped resets and blanks a real title; Playing runs updateControls;
                // Paused shows play and starts blinking. The rows are redrawn after every state.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlinking();

                        // A blank title rather than no_track marks a stopped track, and the
                        // NOW_PLAYING_TEXT_CHANGED branch keeps it blank too.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek position defaults to 0 when the extra is missing.
            if ("com.belletix.djalanwalkeroffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belletix.djalanwalkeroffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.belletix.djalanwalkeroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped with a real title showing, incoming
                // text is blanked to match the Stopped state.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED is not acted on; an ERROR message with text replaces the title.
            if (!"com.belletix.djalanwalkeroffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belletix.djalanwalkeroffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belletix.djalanwalkeroffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background task that reconciles the cache record of every playlist item with the files on
     * storage and with the player state, returning whether any record changed so onPostExecute
     * redraws the list. The activity field is read without a null check, so it must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio609650 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Both availability checks are taken once per run and used for every item.
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean networkAvailable = ConnectivityChecker.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item; isCurrent is false then, so the status branch for the current
                    // track is skipped.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameTrack(currentItem);

                            if (activity.cacheService.isStored(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A pinned record loses its pin when storage is unavailable or its
                                // file is gone; a DOWNLOADED record becomes pinned when its file
                                // exists, or returns to NONE.
                                if (cacheItem.pinned) {
                                    boolean stillCached = storageAvailable
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (!stillCached) {
                                        activity.cacheService.setPinned(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = storageAvailable
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (stillCached) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only with network and only for cacheable
                                // items that are not live streams; PLAYING or STREAMING records
                                // for tracks other than the current one become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change while stopped.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String fromUri = trackItem.uri;

                            if (activity.cacheService.isStored(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean stillCached = storageAvailable
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (!stillCached) {
                                        activity.cacheService.setPinned(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = storageAvailable
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (stillCached) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean resultBoolean = (Boolean) result;

            // Rows are redrawn only when the run finished without cancellation and changed
            // something.
            if (!isCancelled() && resultBoolean && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
