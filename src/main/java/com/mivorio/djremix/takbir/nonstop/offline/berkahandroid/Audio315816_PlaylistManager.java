/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in shared preferences and reports outcomes through local broadcasts.
 * A LOAD reads a playlist file through a loader and keeps the result in a static field, which
 * EXPAND and SAVE later read, so a successful load must come first. EXPAND adds tracks from
 * string-array resources to that playlist and can then save it. CANCEL is acted on in
 * onStartCommand on the main thread while a request may still be running, by flagging the loader
 * and expander that the worker checks.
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

public class Audio315816_PlaylistManager extends IntentService {		
	/**
	 * Mirrors the last value given to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and is shared by later EXPAND and
	 * SAVE requests and by the static accessors.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Replaced for each load or save on the worker thread, and read on the main thread by
	 * onStartCommand and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only set, never cleared, in this class; once CANCEL arrives, every later request on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio315816_PlaylistManager() {
		super("Audio315816_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent without
	 * this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context ctx, String path) {
		Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.LOAD", null, ctx, Audio315816_PlaylistManager.class);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", path);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);		
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error, setting the matching
	 * status in each case except a plain cancel, which leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening is not counted in the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAge 86,400,000 a file stamped two hours ago gives age
					// 7,200,000 and loads; one stamped 25 hours ago is STALE, as is any future
					// timestamp (negative age) unless maxAge is 0 or less.
					long age = now - loader.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Lets other components query progress without a service instance; returns UNKNOWN until the
	 * first status is written.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the prefix without its trailing dot, the same name
		// setStatus writes to.
		SharedPreferences settings = cw.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf accepts only exact constant names, which setStatus stores via name().
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the loader and reports ERROR_SAVING; an
	 * IOException leaves success false and reaches the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a CANCEL in onStartCommand can reach it; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", filename);
					// PLAYLIST_SAVED is sent only after save returns without throwing.
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (!success) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field is updated before the preferences, and commit writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Counts EXPANDING as loading.
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Also counts EXPANDING, so an expansion reads as both loading and saving.
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled; every broadcast in this class goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless a save is in progress; an
		// active expander is cancelled too.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles intents for loading, expanding and saving
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read despite a
					// cancel is discarded and not stored.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast status
						if (playlist != null) {
							Intent bcIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcIntent.addCategory("android.intent.category.DEFAULT");
							// The static playlist changes only on success; after a failed load the
							// previous one stays.
							loadedPlaylist = playlist;
							bcIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", filename);
							bcIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(bcIntent);
						}
					}
					else {
						// Broadcast status
						Intent bcIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcIntent.addCategory("android.intent.category.DEFAULT");
						// The status here is what loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						bcIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS", status.name());
						bcIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(bcIntent);
					}
				}
			}
			else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String originalPlaylistId = null;
				// Expansion works on whatever the last load or expansion stored.
				Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					
					// A missing resource-id extra gives 0, so all four extras must name
					// string-array resources.
					int filesId = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))? intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false): false;
					
					// Expand playlist
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.baseDir);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] desc = res.getStringArray(descsId);
								String[] trackTypes = res.getStringArray(typesId);
								// The expander starts from the loaded playlist's lists, and the
								// four resource arrays are then passed to addTracks before build.
								expander.files = originalPlaylist.fileList;
								expander.titles = originalPlaylist.titleList;
								expander.descriptions = originalPlaylist.descriptionList;
								expander.trackTypes = originalPlaylist.trackTypeList;
								expanded = expander.addTracks(files, titles, desc, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the static playlist is replaced.
						AudioService.onPlaylistExpanded(expanded);
						
						// Broadcast status
						if (expanded != null) {
							Intent bcIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcIntent.addCategory("android.intent.category.DEFAULT");
							// Replacing the static playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expanded;
							bcIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							localBroadcastManager.sendBroadcast(bcIntent);
						}
						if (saveAfterExpanding) {
							// Runs after EXPANDED is set, so the final status becomes SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					// No playlist has been loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is currently stored; if nothing is, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Intercept commands to cancel the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, so a CANCEL is seen while an
		// earlier request is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander still active.
				stopSelf();
			}
		}
		// The intent is still queued, CANCEL included; onHandleIntent treats CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
