/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Intents are handled one at a time in onHandleIntent, except CANCEL, which
 * onStartCommand acts on at once by setting a flag and cancelling the live loader and expander.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through readStatus. Results go out as local broadcasts, and the static
 * current playlist is replaced before a loaded or expanded broadcast is sent.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317817_PlaylistManager extends IntentService 
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Set only by a CANCEL in onStartCommand; once true it stays true for the life of this service
	 * instance, so later LOAD and EXPAND intents in the same instance report a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the loading
	 * broadcasts send its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Shared by every instance; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces
	 * it.
	 */
	private static Playlist currentPlaylist;	
	
	public Audio317817_PlaylistManager() 
	{
        super("Audio317817_PlaylistManager");
    }
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	// LOAD action
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	/**
	 * Maximum file age in milliseconds; zero or less turns off the staleness check in
	 * loadPlaylist.
	 */
	private static final String MAX_AGE_MILLISECS_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Passes a maximum age of 0, so a playlist loaded through this intent is never rejected as
	 * stale.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio317817_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
        
        return intent;
    }
	
	/**
	 * Returns null, leaving a status for the caller to broadcast, when the file is missing
	 * (NOT_FOUND), unreadable (ERROR_LOADING), too old (STALE) or the loader was cancelled (status
	 * stays LOADING, and onHandleIntent then sees the cancel).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					// reject a stale file if a maximum age is specified
					long age = now - loader.timestamp;
					
					// Example: with a maximum of 86,400,000 ms and a file timestamp 90,000,000 ms
					// before now, age exceeds the maximum and the file is rejected; a timestamp
					// later than now gives a negative age and is rejected as well.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						p = null;
						setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the new playlist here, before
						// onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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
		}
		
		return p;
	}
	
	// EXTRAS
	private static final String FILENAME_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME";
	/**
	 * Each resource-id extra names a string array; EXPAND reads them in parallel and defaults a
	 * missing id to 0.
	 */
	private static final String FILES_RES_ID_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name so receivers can tell why an operation failed.
	 */
	private static final String STATUS_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_KEY = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.PLAYLIST_ID";	
	
	// BROADCASTS
	private static final String playlistLoadedAction = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String playlistNotLoadedAction = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String playlistExpandedAction = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String playlistSavedAction = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String errorAction = getActionPrefix() + "broadcast.ERROR";
	
	// SAVE action
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast; an IOException from save falls through to the same ending.
	 */
	private void savePlaylist(Playlist p, String filename) 
	{
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(p);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// On success the method returns before the error path below, so SAVED is the
					// final status.
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(playlistSavedAction);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_KEY, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    
                    return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();					
				}
			}
			else
			{
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}
	
	// CANCEL action
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	
	public static String getActionPrefix() 
	{ 
		return "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.";        	
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// booleans
	static boolean isExpanding(ContextWrapper ctx) 
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;		
	}

	static boolean isSaving(ContextWrapper ctx) 
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isLoading(ContextWrapper ctx) 
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}

	/**
	 * Status is kept in preferences rather than only in the field so code outside this service can
	 * query it by name.
	 */
	private static final String PREFS_NAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name must match a PlaylistStatus
	 * constant, since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREFS_KEY))
			{
				String sName = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());				
				rc = PlaylistStatus.valueOf(sName);
			}			
		}
		
		return rc;
	}
	
	/**
	 * commit writes synchronously, so a readStatus right after this call already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
		
			if (editor != null)
			{		
				editor.putString(STATUS_PREFS_KEY, status.name());
				editor.commit();
			}			
		}
	}
	
	/**
	 * Callers set the failing status first, because its name is read from the field here.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(errorAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_KEY, status.name());
        if (filename != null) intent.putExtra(FILENAME_KEY, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() 
	{
		// A loader doing a save is left alone so the write can finish; only a loader still pending
		// or running a load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel(); 
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);				

		        final String filename = intent.getStringExtra(FILENAME_KEY);
		        // The 24-hour default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
		        // extra is absent; createLoadIntent always supplies 0.
		        final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 24L * 60L * 60L * 1000L);		        
		        
		        Playlist p = null;
		        
		        if (filename != null && !"".equals(filename))
		        {
		        	p = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);					
					}
					else 
					{
						if (p == null)
						{
							// The status name here is whatever loadPlaylist left, such as STALE or
							// NOT_FOUND.
							Intent freshIntent = new Intent();
							freshIntent.setAction(playlistNotLoadedAction);
		                    freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    freshIntent.putExtra(STATUS_KEY, status.name());
		                    freshIntent.putExtra(FILENAME_KEY, filename);
		                    localBroadcastManager.sendBroadcast(freshIntent);
						}
						else
						{						
							if (p != null)
							{
								Intent freshIntent = new Intent();
								freshIntent.setAction(playlistLoadedAction);
			                    freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // The current playlist is replaced before sending, so a receiver
			                    // that calls getCurrentPlaylist gets this playlist.
			                    setCurrentPlaylist(p);
			                    freshIntent.putExtra(FILENAME_KEY, filename);
			                    freshIntent.putExtra(PLAYLIST_ID_KEY, p.id);
			                    localBroadcastManager.sendBroadcast(freshIntent);
							}
						}			           		            
			        }
		        }
		        else
		        {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	
		        	broadcastError(filename, null);
		        }
			}
			else
			if (EXPAND_ACTION.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				boolean doSave = false;
				String playlistId = null;
				Playlist p = getCurrentPlaylist();
				
				if (p != null) // the current playlist
				{
					playlistId = p.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					String filename = intent.getStringExtra(FILENAME_KEY);
					
					// A null filename passes the empty-string test, so doSave follows the flag
					// alone; savePlaylist then rejects the null name with ERROR_SAVING.
					doSave = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
						
					// A cancel that arrived earlier stops the expand before any resources are
					// read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, p.id);
						return;
					}
					else
					{
						Resources res = p != null
							? getResources()
							: null;
						
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							
							if (expander != null)
							{								
								String[] resourceNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);												
								
								expander.description = p.description;
								expander.imageUrl = p.imageUrl;									
								expander.author = p.author;
								expander.link = p.link;
									
								// expandedPlaylist stays null if no resources were available, which leads to
								// the ERROR_EXPANDING branch.
								expandedPlaylist = expander.addTracks(resourceNames, titles, descriptions, trackTypes).build();
							}
						}					
					}
				
					// The expander can be cancelled from onStartCommand while addTracks runs, so
					// its state is checked after building.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						
						broadcastError((String) null, playlistId);					
					}
					else 
					{
						if (expandedPlaylist != null)
						{							
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(playlistExpandedAction);
					            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // As with LOAD, the expanded playlist becomes current before the
					            // broadcast goes out.
					            setCurrentPlaylist(expandedPlaylist);
					            expandedIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
					            localBroadcastManager.sendBroadcast(expandedIntent);
							}
							
							if (doSave)
							{
								// savePlaylist also sets the status
								savePlaylist(expandedPlaylist, intent.getStringExtra(FILENAME_KEY));
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError((String) null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError((String) null, (String) null);
				}
			}
			else
			if (SAVE_ACTION.equals(action)) 
			{
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
				// playlist it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
								
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME_KEY));
			}
			else 
			if (CANCEL_ACTION.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Handled here on the main thread, because onHandleIntent would only reach a CANCEL
			// after the running intent finished.
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		int retval = super.onStartCommand(intent, flags, startId);
		
		return retval;
	}
	
	
	// EXPAND action
	private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
}
