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

/**
 * An IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * caught in onStartCommand on the main thread, so it can reach work already in progress; that is
 * why the shared fields are volatile. Each status is also written to preferences so other
 * components can read it through the static getters.
 */
public class Audio609650_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; getCurrentPlaylist reads it.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.Builder builder;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  public Audio609650_PlaylistManager()
  {
    super("Audio609650_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, because only a positive age is
   * tested. The one-day default (86400000 ms) applies only when this extra is missing.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.LOAD", null, paramContext, Audio609650_PlaylistManager.class);
    localIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null without changing the status when the read is cancelled, and with ERROR_LOADING
   * when the content is not a saved playlist. The start time is taken before the read, so read
   * time does not count toward the age. Example: start 10000, file timestamp 4000, age 6000. A max
   * age of 5000 gives STALE.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist.PlaylistFile localPlaylistFile = this.playlistFile;
    Playlist localPlaylist = null;
    if (localPlaylistFile != null)
    {
      PlaylistManagerStatus localPlaylistStatus;
      try
      {
        long localStartTime = System.currentTimeMillis();
        this.playlistFile.read(this, paramString);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          long localAge = localStartTime - this.playlistFile.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((localAge < 0L) || (localAge > paramLong)))
          {
            setStatus(PlaylistManagerStatus.STALE);
            return null;
          }
          localPlaylist = this.playlistFile.toPlaylist(this);
          setStatus(PlaylistManagerStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (this.playlistFile.hasFailed())
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistManagerStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistManagerStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Mode 0 is MODE_PRIVATE. A missing key gives UNKNOWN. A stored name that matches no constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistStatus = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistManagerStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistManagerStatus.LOADING) || (localPlaylistStatus == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistManagerStatus.SAVING) || (localPlaylistStatus == PlaylistManagerStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty file name skips the write and ends as ERROR_SAVING. So does
   * an IOException. In both cases the error broadcast carries the file name when it is not null.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.write(this, paramString);
        setStatus(PlaylistManagerStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The field is set first because broadcastError reads it. commit() writes synchronously, so
   * getStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistManagerStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra holds whatever status is current, so callers set the status before calling
   * this. Null arguments are left out of the intent.
   */
  private void broadcastError(String paramFileName, String paramPlaylistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.STATUS", this.status.name());
    if (paramFileName != null)
      localIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", paramFileName);
    if (paramPlaylistId != null)
      localIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
    this.broadcaster.sendBroadcast(localIntent);
  }

  /**
   * Actions and broadcasts share this prefix. Extras use the shorter "PlaylistManager.extra."
   * prefix and do not start with it.
   */
  public static String getActionPrefix()
  {
    return "com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While SAVING, the file is not cancelled, so a write in progress is allowed to finish.
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning())))
      this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String localAction = paramIntent.getAction();
      if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.LOAD".equals(localAction))
      {
        // LOADING is set before the file name check, so a null or empty name ends as
        // ERROR_LOADING.
        setStatus(PlaylistManagerStatus.LOADING);
        String localFileName = paramIntent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME");
        long localMaxAge = paramIntent.getLongExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localFileName != null) && (!"".equals(localFileName)))
        {
          Playlist localPlaylist = loadPlaylist(localFileName, localMaxAge);
          // A cancel flag, a cancelled file or a cancelled builder each turn the result into
          // CANCELLED_LOADING, even if a playlist was loaded.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localLoadedIntent = new Intent();
                localLoadedIntent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The current playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                currentPlaylist = localPlaylist;
                localLoadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", localFileName);
                localLoadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.broadcaster.sendBroadcast(localLoadedIntent);
              }
              return;
            }
            // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
            Intent localNotLoadedIntent = new Intent();
            localNotLoadedIntent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
            localNotLoadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.STATUS", this.status.name());
            localNotLoadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", localFileName);
            this.broadcaster.sendBroadcast(localNotLoadedIntent);
            return;
          }
          setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(localFileName, null);
        return;
      }
      if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.EXPAND".equals(localAction))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null)
        {
          String localPlaylistId = localPlaylist.id;
          boolean localSaveAfterExpanding = false;
          // Each id defaults to 0 when absent; all four must name string-array resources.
          int localFilesResId = paramIntent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILES_RES_ID", 0);
          int localTitlesResId = paramIntent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int localDescriptionsResId = paramIntent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int localTrackTypesResId = paramIntent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String localFileName = paramIntent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, since "".equals(null) is false; savePlaylist then
          // reports ERROR_SAVING.
          if ((!"".equals(localFileName)) && (paramIntent.getBooleanExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            localSaveAfterExpanding = true;
          Playlist localExpandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            localExpandedPlaylist = null;
            return;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.builder = new Playlist.Builder(localPlaylist.id, localPlaylist.title);
              if (this.builder != null)
              {
                String[] localFiles = localResources.getStringArray(localFilesResId);
                String[] localTitles = localResources.getStringArray(localTitlesResId);
                String[] localDescriptions = localResources.getStringArray(localDescriptionsResId);
                String[] localTrackTypes = localResources.getStringArray(localTrackTypesResId);
                Playlist.Builder localBuilder = this.builder;
                // These fields are copied from the source playlist. extras is assigned by
                // reference, so both playlists point to the same object.
                localBuilder.timestamp = localPlaylist.timestamp;
                localBuilder.category = localPlaylist.category;
                localBuilder.description = localPlaylist.description;
                localBuilder.extras = localPlaylist.extras;
                localExpandedPlaylist = localBuilder.addTracks(localFiles, localTitles, localDescriptions, localTrackTypes).build();
              }
              else
              {
                localExpandedPlaylist = null;
              }
            }
            else
            {
              localExpandedPlaylist = null;
            }
          }
          else
          {
            localExpandedPlaylist = null;
          }
          // A builder cancelled during the build takes precedence over any playlist it returned.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylistId);
            return;
          }
          if (localExpandedPlaylist != null)
          {
            setStatus(PlaylistManagerStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localExpandedPlaylist);
            if (localExpandedPlaylist != null)
            {
              Intent localExpandedIntent = new Intent();
              localExpandedIntent.setAction("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localExpandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist becomes current before the broadcast and before it is saved.
              currentPlaylist = localExpandedPlaylist;
              localExpandedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
              this.broadcaster.sendBroadcast(localExpandedIntent);
            }
            if (localSaveAfterExpanding)
            {
              savePlaylist(localExpandedPlaylist, localFileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, localPlaylistId);
          }
          return;
        }
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.SAVE".equals(localAction))
      {
        // SAVING is set here even when savePlaylist rejects its input and switches to
        // ERROR_SAVING.
        setStatus(PlaylistManagerStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.CANCEL".equals(localAction);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramFlags, int paramStartId)
  {
    // This runs on the main thread before the intent is queued, so it can interrupt the current
    // LOAD or EXPAND. The CANCEL intent itself is still queued, and onHandleIntent ignores it. The
    // cancelled flag stays set for the rest of this instance's life.
    if ((paramIntent != null) && ("com.belletix.djalanwalkeroffline.Audio609650.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      // stopSelf leads to onDestroy, which cancels any file or builder still pending or running.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramFlags, paramStartId);
  }
}
