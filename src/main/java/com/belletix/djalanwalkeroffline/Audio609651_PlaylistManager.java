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

//Loading, saving and expansion of playlists from resource arrays, run by this IntentService
public class Audio609651_PlaylistManager extends IntentService
{
    //Playlist handlers
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.Builder expander;

    //Currently loaded (and possibly expanded) playlist
    private static Playlist currentPlaylist;

    //Current state of the service; it is also stored by name in SharedPreferences, so other
    //components can check whether a playlist is still being loaded/saved/expanded
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile boolean cancelled;

    //Broadcasts events to the app's components
    private LocalBroadcastManager broadcastManager;

    //Constructor must be public and take no arguments, so the system can instantiate the service
    public Audio609651_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio609651_PlaylistManager");
    }

    //Create Intent that may be passed to the 'startService' method to run a request to load
    //the given playlist file
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        //Explicitly set the service component to be local to my app
        Intent loadIntent = new Intent("com.belletix.djalanwalkeroffline.Audio609651.PlaylistManager.action.LOAD",
                null, context, Audio609651_PlaylistManager.class);

        //Max playlist age = 0 disables the age check
        loadIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    //Try to load a playlist; considers a playlist as stale if it is more than maxAgeMillisecs old.
    //Pass zero for maxAgeMillisecs to skip the age check
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        try
        {
            fileHandler = new Playlist.PlaylistFile();
            if (fileHandler != null)
            {
                //Throws FileNotFoundException if the file is missing, IOException on other failures
                long now = System.currentTimeMillis();

                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                fileHandler.read(this, playlistFilename);

                if (!fileHandler.isCancelled())
                    if (!fileHandler.hasFailed())
                    {
                        //See if the playlist file is fresh enough to be used

                        long ageMillisecs = now - fileHandler.timestamp;
                        // A negative age, meaning a modification time later than now, is also
                        // treated as stale. With maxAgeMillisecs = 86400000, a file modified
                        // 90000000 ms earlier is stale, and one modified 3600000 ms earlier is
                        // fresh.
                        if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
                        {
                            //Playlist is stale, so it is not used; the caller reports this
                            setStatus(PlaylistManagerStatus.STALE);
                            return null;
                        }
                        else
                        {
                            //Get corresponding playlist object and publish it
                            playlist = fileHandler.toPlaylist(this);

                            setStatus(PlaylistManagerStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    else
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException exc)
        {
            // No playlist is returned, so onHandleIntent reports it with PLAYLIST_NOT_LOADED
            // carrying NOT_FOUND.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * This must match the action string built in createLoadIntent, or LOAD requests fall through
     * every branch of onHandleIntent.
     */
    public static String getActionPrefix() { return "com.belletix.djalanwalkeroffline.Audio609651.PlaylistManager."; }
    static PlaylistManagerStatus getStatus(ContextWrapper context)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // This must be the same preferences file and key that setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences("com.belletix.djalanwalkeroffline.Audio609651.PlaylistManager", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistManagerStatus
        // constant. Renaming a constant therefore breaks reading a value stored earlier.
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistManagerStatus status = getStatus(context); return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING; }
    static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistManagerStatus status = getStatus(context); return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING; }
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistManagerStatus.EXPANDING; }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Bad input is rejected before the status becomes SAVING. A null filename leaves the
        // FILENAME extra out of the error intent.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        fileHandler = new Playlist.PlaylistFile(playlist);
        if (fileHandler != null)
        {
            try
            {
                fileHandler.write(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistManagerStatus newStatus)
    {
        this.status = newStatus;

        //Save status to preferences, so it can be retrieved by other components at will
        SharedPreferences prefs = getSharedPreferences("com.belletix.djalanwalkeroffline.Audio609651.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    //Broadcast a standard error, with the current status, when loading, saving or expanding
    //a playlist fails
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever setStatus stored last, so callers must set the error status before
        // calling this.
        intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        //Try cancelling any expansion/loading process if still running
        if (status != PlaylistManagerStatus.SAVING) //No need to prevent playlist from saving
            if (fileHandler != null)
                if (fileHandler.isRunning() || fileHandler.isPending())
                    fileHandler.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        super.onDestroy();
    }

    //Handle all requests by executing them in a background thread, and reporting result through
    //Broadcast Intents
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                //Load a playlist from a playlist file
                setStatus(PlaylistManagerStatus.LOADING);

                String playlistFilename = intent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME");
                // 24 × 60 × 60 × 1000 = 86400000 ms. Intents from createLoadIntent always carry
                // 0L, so they skip the age check instead of using this default.
                long maxAgeMillisecs = intent.getLongExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        //Default is one day
                        86400000L);
                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // The cancel check comes before the null check, so a cancel reported while loading
                // wins over NOT_FOUND or STALE.
                if (cancelled || (this.fileHandler != null && this.fileHandler.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                else if (playlist == null)
                {
                    //Playlist could not be loaded (e.g. file not found or stale); report it
                    //with the current status
                    Intent notLoadedIntent = new Intent(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else
                {
                    //Notify subscribing components of the newly loaded playlist
                    Intent loadedIntent = new Intent(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXPAND and SAVE read this static field, so a load that fails or is stale
                    // leaves the previous playlist in place.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME", playlistFilename);
                    loadedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                //Add tracks to the current playlist from resource string arrays
                setStatus(PlaylistManagerStatus.EXPANDING);

                // This takes a snapshot of the static field, so replacing currentPlaylist during
                // expansion does not change what is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured before expansion and used for the error broadcasts below.
                String playlistId = playlistToExpand.id;

                //Intent extras contain the res IDs of the string arrays with filenames, titles,
                //descriptions and track types
                int filesResId = intent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFilename = intent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null filename does not. A null
                // filename leads to ERROR_SAVING in savePlaylist.
                boolean saveAfter = !"".equals(playlistFilename) && intent.getBooleanExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                //Expand playlist, if resources are available and an expander object can be created
                Playlist updatedPlaylist;
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Storing the expander in a field lets onStartCommand and onDestroy cancel
                        // it while addTracks runs.
                        expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null)
                        {
                            // All four res IDs must be supplied. A missing extra leaves the ID at
                            // 0, and getStringArray throws Resources.NotFoundException for an ID
                            // that does not exist. Nothing here catches it.
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypesNames = resources.getStringArray(trackTypesResId);

                            //Copy the basic properties of the original playlist, then build
                            //the expanded one
                            expander.timestamp = playlistToExpand.timestamp;
                            expander.category = playlistToExpand.category;
                            expander.description = playlistToExpand.description;
                            expander.extras = playlistToExpand.extras;
                            updatedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypesNames).build();
                        }
                        else
                            updatedPlaylist = null;
                    }
                    else
                        updatedPlaylist = null;
                }
                else
                    updatedPlaylist = null;
                if (expander != null)
                {
                    // A cancel that lands during addTracks is caught here, before the result
                    // replaces currentPlaylist or gets saved.
                    if (expander.isCancelled())
                    {
                        //If cancelled, don't publish or save the expanded playlist
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                if (updatedPlaylist != null)
                    {
                        //Publish the expanded playlist so subscribing components can refresh themselves
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(updatedPlaylist);
                        Intent expandedIntent = new Intent(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after AudioService.onPlaylistExpanded
                        // has been called.
                        currentPlaylist = updatedPlaylist;
                        expandedIntent.putExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        //Save it if required; in that case, SAVING status supersedes EXPANDED
                        if (saveAfter)
                            savePlaylist(updatedPlaylist, playlistFilename);
                    }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                //Save the current playlist to the given file
                setStatus(PlaylistManagerStatus.SAVING);

                Playlist playlistToSave = currentPlaylist;
                String playlistFilename = intent.getStringExtra("com.belletix.djalanwalkeroffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, playlistFilename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                //See onStartCommand
            }
        }
     }

    //Handle cancel requests right away; the work running in onHandleIntent checks the
    //cancelled state and stops itself
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent is busy on the worker
            // thread. That lets a cancel take effect before the queued requests ahead of it
            // finish.
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                this.cancelled = true;
                if (fileHandler != null)
                    fileHandler.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() without a start id stops the service even if requests are still
                // queued, and onDestroy then runs.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
