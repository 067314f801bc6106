/*
 * Runs playlist work on a background service thread, one queued intent at a time: LOAD reads a
 * saved playlist file, EXPAND rebuilds the shared current playlist by adding tracks from
 * string-array resources (and can then save it), and SAVE writes the current playlist to a file.
 * Each step records its status in SharedPreferences through setStatus, so other components can
 * query it with the static helpers. Results are reported as local broadcasts. A CANCEL intent is
 * acted on in onStartCommand on the main thread: it sets the cancelled flag and cancels the file
 * or builder that the worker thread is using, while the status checks in onHandleIntent report the
 * cancellation.
 */
package com.belletix.djalanwalkeroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609650_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance of the service. LOAD and EXPAND replace it when they succeed, EXPAND
   * and SAVE read it, and other code can reach it through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread assigns it during EXPAND while onStartCommand and onDestroy
   * read it on the main thread to cancel a build in progress.
   */
  private volatile Playlist.Builder builder;
  /**
   * Set only by CANCEL and never cleared, so once it is set, any later LOAD or EXPAND handled by
   * the same instance reports a cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
   * broadcast send its name.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  public Audio609650_PlaylistManager()
  {
    super("Audio609650_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
   * values; an intent without this extra gets the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.LOAD", null, context, Audio609650_PlaylistManager.class);
    intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null without changing the status when the read is cancelled, and with ERROR_LOADING
   * when the content is not a saved playlist. The start time is taken before the read, so read
   * time does not count toward the age. Example: start 10000, file timestamp 4000, age 6000. A max
   * age of 5000 gives STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field before the read begins, so a CANCEL arriving on the main thread can mark
    // this file cancelled while the read is under way.
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.playlistFile != null)
    {
      PlaylistManagerStatus newStatus;
      try
      {
        long startTime = System.currentTimeMillis();
        this.playlistFile.read(this, filename);
        // A cancelled read leaves the status at LOADING; onHandleIntent then sees the cancellation
        // and sets CANCELLED_LOADING.
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          long age = startTime - this.playlistFile.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistManagerStatus.STALE);
            return null;
          }
          playlist = this.playlistFile.toPlaylist(this);
          setStatus(PlaylistManagerStatus.FRESH);
          // The audio service is told about the playlist here, before onHandleIntent makes it
          // current and sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.playlistFile.hasFailed())
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        newStatus = PlaylistManagerStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        newStatus = PlaylistManagerStatus.ERROR_LOADING;
      }
      // Reached only after an exception: a missing file gives NOT_FOUND, any other I/O error gives
      // ERROR_LOADING, and in both cases null is returned.
      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * A missing key gives UNKNOWN. A stored name that matches no constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper context)
  {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    // The preferences name and the STATUS key must match those used in setStatus, or this will
    // always report UNKNOWN.
    SharedPreferences prefs = context.getSharedPreferences("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    return status;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    // Reads the persisted status, so it also works from components outside the service.
    return getStatus(context) == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    // Example: a status of LOADING or EXPANDING gives true; FRESH or SAVING gives false.
    PlaylistManagerStatus status = getStatus(context);
    return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistManagerStatus status = getStatus(context);
    return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips the write and falls through to
    // ERROR_SAVING and an error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.write(this, filename);
        // The status is committed before the broadcast is sent, so a receiver that calls getStatus
        // sees SAVED.
        setStatus(PlaylistManagerStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        // After an IOException, execution leaves the try and reaches the ERROR_SAVING step below.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit blocks until the value is written, so any broadcast sent after this call can rely on
   * getStatus returning the new status.
   */
  private void setStatus(PlaylistManagerStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status so receivers can tell the kind of failure apart; the filename and
   * playlist id extras are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  public static String getActionPrefix()
  {
    // Every action and broadcast string in this class starts with this prefix.
    return "com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses this manager, and onCreate runs before any intent is handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A file being written during SAVING is not touched; only a read that is pending or running is
    // marked cancelled.
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning())))
      this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // An intent with an unknown action, or with the CANCEL action, falls through every branch and
    // does nothing.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded before the filename is checked, so an empty name moves from LOADING
        // to ERROR_LOADING.
        setStatus(PlaylistManagerStatus.LOADING);
        String filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME");
        // Without this extra the maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one
        // day.
        long maxAgeMillis = intent.getLongExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The result is dropped if a cancellation shows up in the service flag, the file state
          // or the builder; in that case CANCELLED_LOADING and an error broadcast are sent
          // instead.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets this
              // playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(loadedIntent);
              return;
            }
            // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);
        // Works on a snapshot of the shared playlist. If no playlist has been loaded, the result
        // is ERROR_EXPANDING with no playlist id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // An id extra that is absent gives 0. All four ids must name string-array resources for
          // getStringArray below to succeed.
          int filesResId = intent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME");
          // A save needs the flag and a non-empty filename. A null filename gets past this check,
          // and savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A CANCEL that arrived before this point stops the expansion before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field so that CANCEL or onDestroy can cancel the build while
              // addTracks runs.
              this.builder = new Playlist.Builder(playlist.id, playlist.title);
              if (this.builder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist keeps the original's id, title, timestamp, category,
                // description and extras; only the tracks come from the resource arrays.
                this.builder.timestamp = playlist.timestamp;
                this.builder.category = playlist.category;
                this.builder.description = playlist.description;
                this.builder.extras = playlist.extras;
                expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after build returns, so a cancelled build reports CANCELLED_EXPANDING even if
          // it produced a playlist.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // After a successful expansion the status becomes EXPANDED, the audio service is told,
            // the shared playlist is replaced and a broadcast is sent; an optional save then moves
            // the status on to SAVED or ERROR_SAVING.
            setStatus(PlaylistManagerStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.SAVE".equals(action))
      {
        // If the filename is valid, savePlaylist sets SAVING again; otherwise the status goes
        // straight on to ERROR_SAVING.
        setStatus(PlaylistManagerStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL was handled in onStartCommand; its queued intent does nothing here.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread while the worker may be busy, so it can interrupt the read or build
    // in progress. The intent still goes to super, which queues it for onHandleIntent.
    if ((intent != null) && ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      // Stopping the service leads to onDestroy, which repeats the cancellation of any pending or
      // running read or build.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
