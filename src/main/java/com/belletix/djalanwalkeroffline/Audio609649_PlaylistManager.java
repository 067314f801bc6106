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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio609649_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand() writes them on the main thread while
     * onHandleIntent() reads them on the IntentService worker thread.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistFile loader;
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This is static, so the current playlist outlives any single service instance within the
     * process.
     */
    private static Playlist currentPlaylist = null;

    // Prefixes.
    private static final String ACTION_PREFIX = "com.example.offlineplayer.Audio609649.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.offlineplayer.PlaylistManager.";

    // Persistent status.
    private static final String PREFERENCES_NAME = "com.example.offlineplayer.Audio609649.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    // Intent actions.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions.
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    public Audio609649_PlaylistManager() {
        super("Audio609649_PlaylistManager");
        this.status = PlaylistManagerStatus.UNKNOWN;
    }
    
    /**
     * Creates an intent that starts this service in order to load the
     * specified playlist filename, without checking the file's age.
     * 
     * @param context The context from where the originating action occurs.
     * @param filename The playlist filename that is to be loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist() skip the freshness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609649_PlaylistManager.class);
        intent.putExtra(Audio609649_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio609649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        /*
         * Obtain an instance of the local broadcast manager.
         */
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);   	
    }

    @Override
    public void onDestroy() {
    	// Cancel the loader in case it is alive but it's safe to do so.
        if(this.status != PlaylistManagerStatus.SAVING &&
            this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // Cancel the expander in case it is alive.
        if(this.expander != null &&
            (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before reading, so isLoadingOrExpanding() reports it during
            	// the read.
            	this.setStatus(PlaylistManagerStatus.LOADING);
            	final String filename = intent.getStringExtra(Audio609649_PlaylistManager.EXTRA_FILENAME);
            	// Defaults to one day.
            	final long max_age_millisecs = intent.getLongExtra(Audio609649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename gives ERROR_LOADING, and the error broadcast then omits
                // the filename when it is null.
                if (filename != null &&
                    !"".equals(filename)) {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, max_age_millisecs);

                    // Build an appropriate broadcast.
                    if (!this.cancelled &&
                        (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {
                        if(loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before broadcasting, so receivers
                            // calling getCurrentPlaylist() get the new one.
                            Audio609649_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_FILENAME, filename);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                    	this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistManagerStatus.EXPANDING);
            	
                // Extract the current playlist ID.
                final Playlist basePlaylist = Audio609649_PlaylistManager.currentPlaylist;
                if(basePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String currentPlaylistId = basePlaylist.id;

                    // Extract the resources IDs.
                	final int filesResId = intent.getIntExtra(Audio609649_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(Audio609649_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(Audio609649_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(Audio609649_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                	
                	// Extract the file name.
                	final String filename = intent.getStringExtra(Audio609649_PlaylistManager.EXTRA_FILENAME);

                	// Extract the "save after expanding" flag.
                	boolean saveAfterExpanding = false;
                	// A null filename passes this test, and savePlaylist() then rejects it with
                	// ERROR_SAVING.
                	if(!"".equals(filename) &&
                	    intent.getBooleanExtra(Audio609649_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                		saveAfterExpanding = true;
                	}

                    // Nothing in this class clears the flag, so once it is set, every later intent
                    // on this instance reports cancellation.
                    if(this.cancelled) { // The user cancelled the task.
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if(basePlaylist != null) {
                    	final Resources resources = this.getResources();
    	                if(resources != null) {
    	                    // The builder is stored in the field before the long addTracks() call,
    	                    // so onStartCommand() and onDestroy() can cancel it mid-build.
    	                    this.expander = new Playlist.Builder(basePlaylist.id, basePlaylist.title);
    	                    if (this.expander != null) {
    	                    	final String[] files = resources.getStringArray(filesResId);
    	                    	final String[] titles = resources.getStringArray(titlesResId);
    	                    	final String[] descriptions = resources.getStringArray(descriptionsResId);
    	                    	final String[] trackTypes = resources.getStringArray(trackTypesResId);
    	                    	// These properties are copied so the expanded playlist keeps the
    	                    	// base playlist's date and classification. The ID and title
    	                    	// come through the constructor.
    	                    	this.expander.timestamp = basePlaylist.timestamp;
    	                    	this.expander.category = basePlaylist.category;
    	                    	this.expander.description = basePlaylist.description;
    	                    	this.expander.extras = basePlaylist.extras;
    	                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
    	                    }
    	                }
                    }

                    // Builder cancellation takes priority, so a build that still returned a
                    // playlist is reported as CANCELLED_EXPANDING.
                    if(this.expander != null &&
                        this.expander.isCancelled()) { // Playlist expansion cancelled.
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    }
                    else if(expandedPlaylist != null) { // Playlist expansion succeeded.
                    	this.setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Set the previously expanded playlist class data member.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio609649_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        
                        // Save the current playlist if instructed to do so.
                        if(saveAfterExpanding) {
                            // Saving overwrites the persisted status with SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED does not remain as the final status.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                    	this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    	this.broadcastError(null, currentPlaylistId);
                    }
                }
                else { // There is no playlist to expand.
                	this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistManagerStatus.SAVING);
            	final Playlist basePlaylist = Audio609649_PlaylistManager.currentPlaylist;
            	// This saves whatever playlist is current. A null playlist or an empty filename
            	// gives ERROR_SAVING.
            	final String filename = intent.getStringExtra(Audio609649_PlaylistManager.EXTRA_FILENAME);
            	this.savePlaylist(basePlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
            	// The cancellation logic is already in onStartCommand().
            	// Nothing to do here.
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {
			final String intent_action = intent.getAction();
			if(Audio609649_PlaylistManager.ACTION_CANCEL.equals(intent_action)) {
				// The incoming intent is a cancellation request.
				// Treat it here so it is executed immediately
				// and is not queued like all the other actions.
				this.cancelled = true;

				// Cancel the loader in case it is alive.
				if(this.loader != null) {
					// Unlike onDestroy(), this cancels the loader even while it is saving.
					this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}

				// Cancel the expander in case it is alive.
				if(this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Loads the contained playlist from device storage.

     * @param playlistFilename The name of the file to use for loading the
     * playlist.
     * @param maxAgeInMilliseconds The maximum age a file can have for the data to
     * be considered fresh enough for reuse. Files older than this are reported
     * as stale and null is returned. A value of 0 or less disables the age check.
     *
     * @return The loaded playlist; null if the playlist was not loaded, either
     * because it doesn't exist or the data is considered too old for reuse.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of
                // loading.
                long timeNow = System.currentTimeMillis();
                this.loader.read(this, playlistFilename);
                if(!this.loader.isCancelled() &&
                    !this.loader.hasFailed()) {
                    long playlistAge = timeNow - this.loader.timestamp;
                    // Example: a file modified 2 h ago with the one-day default is fresh. A
                    // negative age, meaning a modification time in the future, counts as stale
                    // unless the check is disabled.
                    if(maxAgeInMilliseconds <= 0 ||
                        (playlistAge >= 0 && playlistAge <= maxAgeInMilliseconds)) { // Check the maximum age, if necessary.
                        loadedPlaylist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is notified only for fresh loads, never for stale or failed
                        // ones.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else { // The data is too old to be reused.
                    	this.setStatus(PlaylistManagerStatus.STALE);
                    }
                }
                else if(this.loader.hasFailed()) { // The content is not a saved playlist.
                    this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	// No data file found.
            	this.setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

		return(loadedPlaylist);
    }
    
    /**
     * Saves a playlist in storage.
     * 
     * @param savePlaylist The playlist to be saved.
     * @param filename The filename to be used for the save.
     */
    private void savePlaylist(Playlist savePlaylist, String filename) {
    	
    	// The inputs are validated before SAVING is set, so a rejected save never appears as in
    	// progress.
    	if(savePlaylist == null || filename == null || "".equals(filename)) {
    		this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
        	this.broadcastError(filename, null);
    		return;
    	}
    	
        this.setStatus(PlaylistManagerStatus.SAVING);

        // The loader field is reused for writing, so cancel requests also reach a running save.
        this.loader = new Playlist.PlaylistFile(savePlaylist);
        if(this.loader == null) {
            return;
        }

        try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistManagerStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_FILENAME, filename);
            this.localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the current class status and stores it in the app's shared preferences
     * so it can be accessed by all the activities that interact with the playlist
     * manager.
     *  
     * @param status Playlist manager's current status.
     */
    private void setStatus(PlaylistManagerStatus status) {
    	// The in-memory status is set first, so broadcastError() sends the same value that is
    	// persisted. commit() writes synchronously on the worker thread.
    	this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if(preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCE_STATUS, status.name());
                preferencesEditor.commit();
            }
        }    	
    }
    
    /**
     * Locally broadcasts an ERROR message.
     * 
     * @param filename The playlist filename, if any.
     * @param playlistId The current playlist's ID, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio609649_PlaylistManager.BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present. The filename and playlist ID are added only when
        // non-null.
        broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_STATUS, this.status.name());
    	if(filename != null) {
    		broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		broadcastIntent.putExtra(Audio609649_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	}
    	this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }    
    
	/**
	 * Reads the last–known status of the service from the app's persistent preferences.
	 * 
	 * @param context An activity, service, or receiver.
	 * @return The class's status last stored in persistence.
	 */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null &&
            preferences.contains(PREFERENCE_STATUS)) {
            // The stored string must name a current enum constant. Renaming a constant makes
            // valueOf() throw IllegalArgumentException for previously saved values.
            status = PlaylistManagerStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        
        return(status);
    }
    
	/**
	 * Returns the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio609649_PlaylistManager.currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param currentPlaylist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio609649_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns the action prefix for the PlaylistManager's actions and broadcast actions.
	 * 
	 * @return The action prefix for the PlaylistManager's actions and broadcast actions.
	 */
	public static String getActionPrefix() {
		return(ACTION_PREFIX);
	}
	
	/**
	 * Returns whether the playlist manager is currently expanding.
	 * 
	 * @param context An activity or a service.
	 * @return True if the playlist manager is currently expanding; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, not the service field, so it works when the service is
		// not running. It reflects whatever was last committed.
		PlaylistManagerStatus status = Audio609649_PlaylistManager.readStatus(context);
		return (status == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * Returns whether the playlist manager is currently loading or expanding.
	 * 
	 * @param context An activity or a service.
	 * @return True if the playlist manager is currently loading or expanding; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = Audio609649_PlaylistManager.readStatus(context);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * Returns whether the playlist manager is currently saving or expanding.
	 * 
	 * @param context An activity or a service.
	 * @return True if the playlist manager is currently saving or expanding; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = Audio609649_PlaylistManager.readStatus(context);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}
}
