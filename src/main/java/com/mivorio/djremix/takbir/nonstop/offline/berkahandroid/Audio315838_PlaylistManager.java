/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. A load reads a file through Playlist.PlaylistLoader,
 * keeps it only if it is young enough, and stores it as the static current playlist. An expand
 * rebuilds that current playlist with tracks from four string-array resources and can then save
 * it, while a save writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in shared preferences, which the static isLoading, isExpanding and isSaving
 * helpers read, and results go out as local broadcasts. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the live loader or expander.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio315838_PlaylistManager extends IntentService
{
	/*
	 * Loads, expands and saves playlists on the service's worker
	 * thread. Dispatch a request to start the service (i.e., into
	 * its onHandleIntent() method), query the status from time to
	 * time to see what's happening with the requests you dispatched,
	 * and respond to the events broadcast about them.
	 */

	private static final String basePkg = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager";
	/**
	 * Root for the action and broadcast names; extras use the separate PRE_EXTRA root, so their
	 * names do not start with this prefix.
	 */
	public static String getPackagePrefix() { return basePkg + '.'; }
	
	// action constants
	private static final String PRE_ACTION = getPackagePrefix() + "action.";
	/**
	 * Each action picks one branch of onHandleIntent, except ACTION_CANCEL, whose work happens in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = PRE_ACTION + "LOAD";
	private static final String ACTION_EXPAND = PRE_ACTION + "EXPAND";
	private static final String ACTION_SAVE = PRE_ACTION + "SAVE";
	private static final String ACTION_CANCEL = PRE_ACTION + "CANCEL";
	
	// extra constants
	private static final String PRE_EXTRA = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = PRE_EXTRA + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = PRE_EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PRE_EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PRE_EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PRE_EXTRA + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PRE_EXTRA + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = PRE_EXTRA + "MAX_AGE_MILLISECS";
	/**
	 * These two are public because receivers read them from the broadcasts; EXTRA_FILENAME is also
	 * put on broadcasts but is private.
	 */
	public static final String EXTRA_PLAYLIST_ID = PRE_EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = PRE_EXTRA + "STATUS";
	
	// broadcast constants
	private static final String PRE_BROADCAST = getPackagePrefix() + "broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them; ERROR carries the status name plus whichever of filename or playlist id applies.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PRE_BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PRE_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PRE_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PRE_BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PRE_BROADCAST + "ERROR";
	
	// shared preference keys
	private final static String PREF_STATUS = "STATUS";
	
	// maximum age of a playlist in millisecs; 0 = any age is okay
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // 1 day
	
	/**
	 * Once a cancel intent sets this, it stays true for the life of this service instance, so
	 * every later load and expand that checks it ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted copy rather than the field, so callers need no service instance; it
	 * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
	 * stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			context.getSharedPreferences(basePkg, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			value = PlaylistStatus.valueOf(
				sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	/**
	 * Volatile because the main thread reads these to cancel work that the worker thread is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	/**
	 * Static, so it outlives each service instance and is shared across the process; load and
	 * expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist list) { currentPlaylist = list; }
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio315838_PlaylistManager()
	{
		super("Audio315838_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, since every result broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// unblock any threads waiting on loader, expander to complete,
		// by signaling to abort further processing
		if (status != PlaylistStatus.SAVING && // a save in progress is left to finish
			loader != null &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled even while a save is in progress.
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Used with the zero max age, the load skips the age check in loadPlaylist; without the extra,
	 * onHandleIntent falls back to the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio315838_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // means, accept any age
		return intent;
	}
	
	// note, when using the intent extras fields, you lose type safety;
	// got to make sure you know what you're doing
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before validation, so even a rejected filename passes
				// through this state before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// set playlistId to null so the intent doesn't get
					// treated as an expansion error
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Any of three cancel signals ends the load as cancelled, even if loadPlaylist
				// returned a playlist.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// set playlistId to null so the intent doesn't get
					// treated as an expansion error
					broadcastError(filename, null);
					return;
				}
				
				// A null result means loadPlaylist already set STALE, NOT_FOUND or ERROR_LOADING,
				// and that status travels in the NOT_LOADED broadcast.
				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						final Intent broadcast =
							new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that query it see the new one.
						setCurrentPlaylist(loadedPlaylist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast =
						new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist curPlaylist = getCurrentPlaylist();
				// Expanding needs an earlier load or setCurrentPlaylist call; without one it ends
				// in ERROR_EXPANDING with neither filename nor id.
				if (curPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here so the cancel and error broadcasts below can name the
				// playlist being expanded.
				final String expandedCurPlaylistId = curPlaylist.id;

				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for id 0, so callers must supply all four.
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save, but a null one passes this test;
				// savePlaylist then rejects it and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
				final Playlist expandedPlaylist;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// set filename to null so the intent doesn't get
					// treated as a load error
					broadcastError(null, curPlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else if (curPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander keeps the id and name of the current playlist, and its
						// metadata is copied over, so only the track list changes.
						expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = curPlaylist.description;
							expander.author = curPlaylist.author;
							expander.link = curPlaylist.link;
							expander.imageUrl = curPlaylist.imageUrl;
							// The four arrays are passed in parallel, in the order files, titles,
							// descriptions, track types.
							Playlist.PlaylistExpander res = expander.addTracks(files, titles, descriptions, trackTypes);
							expandedPlaylist = res.build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}
				
				// A cancel that arrives while addTracks or build runs is caught here, and the
				// result is discarded.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// set filename to null so the intent doesn't get
					// treated as a load error
					broadcastError(null, expandedCurPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					// AudioService is told about the swap before any receiver hears of it through
					// the broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					// the expanded playlist is being swapped in, so tell the service about it...
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						final Intent broadcast =
							new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs in this same request, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// set filename to null so the intent doesn't get
					// treated as a load error
					broadcastError(null, expandedCurPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist curPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename makes savePlaylist broadcast
				// ERROR_SAVING.
				savePlaylist(curPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread when the intent arrives, not after queued requests finish,
		// which is why it can stop work in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			// unblock any threads waiting on loader, expander to complete,
			// by signaling to abort further processing
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf with no start id stops the service even if more requests are queued.
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent's branch for it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException, and sets a matching status for every case except cancellation.
	 */
	private Playlist loadPlaylist(String filename,
		long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// compare the age of the playlist with maxAgeMillis;
				// if the playlist is too old, return null.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (loader.isCancelled())
				{
					return playlist;
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				else
				{
					// For example, with a max age of 86,400,000 (one day) and a file stamped two
					// days ago, loadAge is 172,800,000, which is too old, so the status is STALE;
					// a future timestamp gives a negative loadAge and is also STALE unless
					// maxAgeMillis is 0 or less.
					final long loadAge = now - loader.timestamp;
					// handle case where modifiedTime is a future time
					if (maxAgeMillis <= 0 || 
						(loadAge >= 0 && loadAge <= maxAgeMillis))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist); // service needs to know about new playlist
						return playlist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			
	    	// Reached only after a general IOException.
	    	setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(
		Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The saver replaces the loader field, so a cancel in onStartCommand would flag the save,
		// while onDestroy leaves it alone as long as the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcast =
				new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the calling thread, so readStatus returns the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// persist the status
		SharedPreferences audioPrefs =
			getSharedPreferences(basePkg, MODE_PRIVATE);
		if (audioPrefs != null)
		{
			SharedPreferences.Editor ed = audioPrefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must call setStatus first for the broadcast to carry the
	 * right status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
