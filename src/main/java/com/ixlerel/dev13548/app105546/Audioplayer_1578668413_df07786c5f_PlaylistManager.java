/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A successful load or expansion is kept in the
 * static cachedPlaylist, which EXPAND and SAVE then read, so a LOAD (or setCachedPlaylist) must
 * come before them. Each status change goes both into the volatile status field and into
 * SharedPreferences, so the static readStatus helpers can check progress from other components. A
 * CANCEL intent is handled in onStartCommand on the main thread, where it marks the running loader
 * and expander cancelled while onHandleIntent is still busy with them.
 */
package com.ixlerel.dev13548.app105546;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev13548.app105546.Playlist.PlaylistBuilder;
import com.ixlerel.dev13548.app105546.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578668413_df07786c5f_PlaylistManager extends IntentService
{
	/**
	 * File handler for the current load or save, replaced by each one; volatile because the main
	 * thread reads it in onStartCommand and onDestroy while the worker writes it.
	 */
	private volatile PlaylistFile loader;
	/**
	 * Builder for the current expansion, reachable here so the cancel paths can stop it mid-build.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Last value passed to setStatus; its name goes into the NOT_LOADED and ERROR broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service: holds the last loaded or expanded playlist, the input to
     * EXPAND and SAVE.
     */
    private static Playlist cachedPlaylist;
    static void setCachedPlaylist(Playlist playlist) { cachedPlaylist = playlist; }
    static Playlist getCachedPlaylist() { return cachedPlaylist; }

	/**
	 * Prefix for the action and broadcast names only; the EXTRA_ keys below use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlerel.dev13548.app105546.PlaylistManager.extra.STATUS";
	
	public Audioplayer_1578668413_df07786c5f_PlaylistManager() 
	{
		// The name passed to IntentService becomes the name of its worker thread.
		super("Audioplayer_1578668413_df07786c5f_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();		
        // Created once a Context exists; every broadcast below goes through it and stays inside
        // the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A running load is marked cancelled on shutdown, but not while the status is SAVING, so
		// an in-progress save is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		    if (loader.isLoading() || loader.isSaving())
		        loader.mode = PlaylistFile.Mode.CANCELLED;
		
	    if ( (expander != null) && (expander.isRunning() || expander.isStarted()))
	        expander.cancel();
	    
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so
		// CANCEL takes effect at once against work on the worker thread instead of waiting behind
		// it.
		if (intent != null)			
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
			    cancelled = true;
			    
			    if (loader != null)
			        loader.mode = PlaylistFile.Mode.CANCELLED;
			    
                if (expander != null)
                    expander.cancel();
                
		        // Stopping the service also runs onDestroy, which cancels whatever loader or
		        // expander is still active.
		        stopSelf();
			}
			
		// The CANCEL intent is still queued here, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId); 
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
			{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{	
				// Set before any work so isLoadingOrExpanding reports the load from other
				// components.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the limit is 24 h, 86,400,000 ms; createLoadIntent passes
				// 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if ((filename != null) && !"".equals(filename)) 
				{
					Playlist freshPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after the load returns. A cancelled load is reported as ERROR with
					// status CANCELLED_LOADING, not as NOT_LOADED.
					if (cancelled || ((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (freshPlaylist != null)						
					{
	                	if (freshPlaylist != null)
	    				{
	    				    Intent response = new Intent();
	    					response.setAction(ACTION_PLAYLIST_LOADED);
	    					response.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    					// The cache is set before the broadcast goes out, so receivers of
	    					// PLAYLIST_LOADED find the new playlist through getCachedPlaylist.
	    					cachedPlaylist = freshPlaylist;
	    					response.putExtra(EXTRA_FILENAME, filename); 
	    					response.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);	
	    					broadcastManager.sendBroadcast(response);
	    				}
					}
					else
                    {
                        // No playlist and no cancel: the status left by loadPlaylist (NOT_FOUND,
                        // STALE or ERROR_LOADING) travels in EXTRA_STATUS so receivers can tell
                        // why.
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(response);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{	
				setStatus(PlaylistStatus.EXPANDING);
	
				// Without a cached playlist the error broadcast carries neither a filename nor a
				// playlist ID.
				Playlist playlist = cachedPlaylist;
				if (playlist != null)
				{
					String playlistID = playlist.id;
	
					// Each ID defaults to 0 and is passed unchanged to Resources.getStringArray.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
	
					// The empty-string test does not reject a null filename; in that case
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist expandedPlaylist;
					// A cancel that arrived before expansion ends the intent at once, without
					// building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						expandedPlaylist = null;
						return;
					}
					else
						expandedPlaylist = expandPlaylist(playlist, getResources(), filesResID, titlesResID, descriptionsResID, trackTypesResID);
	
					// Catches a cancel that reached the builder during the build, from
					// onStartCommand or onDestroy.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}	
					else if (expandedPlaylist != null)
					{
					    setStatus(PlaylistStatus.EXPANDED);
					    AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null)
                        {
                            Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
            
                            // The expanded playlist replaces the cache, so a later SAVE writes the
                            // expanded version.
                            cachedPlaylist = expandedPlaylist;
                            response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(response);
                        }

						// The save runs on the same thread after the EXPANDED broadcast, so
						// receivers get EXPANDED before SAVED or ERROR.
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever is cached now; if the cache or filename is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				//do nothing, just returns
			} 
		}
	}
		
	/**
	 * Returns a playlist only when the file was read and is fresh; otherwise returns null with
	 * status NOT_FOUND, ERROR_LOADING or STALE, or still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Kept in the field so the cancel paths can reach it while load() is running.
		loader = new PlaylistFile();
		
		if (loader != null)    
			try
			{
				// Taken before load(), so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
	
				loader.load(this, filename);
                
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                
				// Example: timestamp 10,000 ms before now with max 86,400,000 gives age 10,000, so
				// fresh. A timestamp in the future gives a negative age and counts as stale, and a
				// max of 0 or less skips the check.
				long age = now - loader.timestamp;
				
				if ((maxAgeMillisecs > 0) && ((age < 0L) || (age > maxAgeMillisecs)))
					setStatus(PlaylistStatus.STALE);
				else
				{
					Playlist playlist = loader.toPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);					
					// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				}
			}
			catch (FileNotFoundException e) 
			{
			    setStatus(PlaylistStatus.NOT_FOUND);
 			}             
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
					
		return null;                  
	}

	// broadcasts ACTION_ERROR if either parameter is null or empty,
	// or if writing the playlist file fails
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Set again so onDestroy, which spares work while the status is SAVING, does not
			// cancel this write.
			setStatus(PlaylistStatus.SAVING);
		    // Replaces any earlier loader, so a later cancel reaches this save's handler.
		    loader = new PlaylistFile(playlist);
		            
			if (loader == null)
				return;
			
			try 
			{ 
				loader.save(this, filename);
	
				setStatus(PlaylistStatus.SAVED);
		        broadcastSaved(filename);
			}
			catch (IOException e) 
			{ 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING); 
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastSaved(String filename)
	{
        Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
	}

	private void broadcastError(String filename, String playlistID)
	{
        // Always carries the current status name; filename and ID appear only when non-null, so
        // receivers use the status to tell which operation failed.
        Intent response = new Intent();
        response.setAction(ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        	response.putExtra(EXTRA_FILENAME, filename);
        
		if (playlistID != null)
			response.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
        broadcastManager.sendBroadcast(response);
	}
	
	/**
	 * Builds a new playlist with the source's id and title, copies description, author, folder and
	 * artwork, then adds tracks from four string-array resources, one array per track field.
	 * Returns null when the playlist or resources are null.
	 */
	private Playlist expandPlaylist(Playlist playlist, Resources res, int filesResID, int titlesResID, 
            int descriptionsResID, int trackTypesResID)
    {
		Playlist expandedPlaylist = null;
		
		String files[], titles[], descriptions[];
		
		if (playlist != null && res != null)
		{
		    // Kept in the field so a cancel can stop the build.
		    expander = new PlaylistBuilder(playlist.id, playlist.title);
		    		    
		    if (expander != null)
	    	{
    			files = res.getStringArray(filesResID);
    			titles = res.getStringArray(titlesResID);
    			descriptions = res.getStringArray(descriptionsResID);

                String[] trackTypes = res.getStringArray(trackTypesResID);

                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.folder = playlist.folder;
                expander.artwork = playlist.artwork;

                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    	}
		}

        return expandedPlaylist;
    }

	private void setStatus(PlaylistStatus status)
	{
		// Writing to both the field and the preferences keeps readStatus in other components in
		// step with this service.
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(String key, PlaylistStatus status)
	{		
    	// Must match the preferences name in readStatus. commit() writes synchronously, which is
    	// acceptable here because this runs on the worker thread.
    	SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();				
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{		
	    // Returns UNKNOWN when nothing has been stored yet.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev13548.app105546.Audioplayer_1578668413_df07786c5f.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))                  
        {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
        }
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Builds a LOAD intent with max age 0, so any file that is read successfully counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1578668413_df07786c5f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0x0L);		
		
		return intent;
	}
}
