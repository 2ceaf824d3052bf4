/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist into the
 * static loadedPlaylist, subject to an optional age limit. An expand builds a larger playlist from
 * that one plus string-array resources and can then save it, and a save writes loadedPlaylist to a
 * file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding helpers can check progress from other components.
 * A cancel intent is caught in onStartCommand on the main thread and flags the running loader or
 * expander.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303768_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra";
	public static final String ACTION_PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303768.PlaylistManager.action";
	public static final String BROADCAST_PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303768.PlaylistManager.broadcast";
	
	private static final String PREFS_NAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303768.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";	
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent on the main thread and read by the worker; it stays true for the life
	 * of this service instance, so later load and expand requests queued to the same instance are
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel the
	 * loader or expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives single intents and service instances; EXPAND and SAVE both
	 * work on whatever a prior LOAD, EXPAND or setLoadedPlaylist left here.
	 */
	private static Playlist loadedPlaylist;

	public Audio303768_PlaylistManager() {
		super("Audio303768_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
	 * age is read.
	 */
	static Intent loadIntent(final Context ctxt, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio303768_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist read from filename, or null when it is stale, missing, failed,
	 * cancelled or unreadable; the status set on each path tells which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
				
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a one-day limit (86,400,000 ms) and a timestamp two days old,
					// the age is 172,800,000, which is over the limit, so the result is STALE; a
					// timestamp in the future gives a negative age, which is also STALE.
					long ageMillis = loadTime - loader.timestamp; // age of the stored playlist in millisecs					
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE); // stored playlist is too old
						return null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH); // loaded fresh playlist
						// The listener is told before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);						
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component; it returns UNKNOWN when no key
	 * is stored. Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(
				STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303768.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING and an error broadcast, without touching
	 * any file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist and also becomes the field that onDestroy checks.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value before the next step runs on
	 * this thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell what failed; the filename and playlist
	 * ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts here as loading, just as isSaving counts it as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING; otherwise a pending or running load
		// is marked CANCELLED, and a pending or running expander is cancelled as the service shuts
		// down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day (DateUtils.DAY_IN_MILLIS); loadIntent passes 0
			// instead.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (playlistFileName != null && !"".equals(playlistFileName)) {				
				final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);				
				// A cancel takes priority over whatever loadPlaylist returned, including a good
				// playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Stale, missing or failed loads send PLAYLIST_NOT_LOADED, carrying the status
					// that loadPlaylist set, rather than an error broadcast.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// An absent or empty filename counts as a load error, not as a not-loaded result.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the last loaded playlist; without one it fails at once.
			final Playlist playlist = loadedPlaylist;			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String idOfPlaylistToExpand = playlist.id;
			// Each of the four IDs must name a string array resource; the arrays are read with
			// getStringArray and passed together to addTracks.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save follows only when it is requested and filename is not empty; a null filename
			// passes this check and then fails in savePlaylist with ERROR_SAVING.
			boolean futureSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources r = getResources();
				if (r != null) {
					// The new expander keeps the source playlist's ID and name and copies its
					// author, description and image URL before the resource tracks are added.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						final String[] filePaths = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);
						
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;						
						expandedPlaylist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();						
					}
				}
			}

			// Checked after build, so a cancel that arrives from onStartCommand during expansion
			// wins over the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
				broadcastError(null, idOfPlaylistToExpand);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The listener receives the expanded playlist, which then replaces
				// loadedPlaylist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is replaced only after the listener has been called; then the
					// new ID is broadcast, and the optional save below runs last, on the expanded
					// playlist.
					loadedPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (futureSave) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, idOfPlaylistToExpand);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is currently in loadedPlaylist; if nothing has been loaded,
			// savePlaylist reports ERROR_SAVING.
			final Playlist playlistToSave = loadedPlaylist;
			savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand already running on the worker instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on to the queue, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
