/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with the intent's action selecting the operation and each ending in a local broadcast of
 * success or error. Progress is kept as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can query it through the static getStatus and is*
 * helpers. The static currentPlaylist is shared state: a successful load or expansion stores its
 * result there, and expand and save read from it. A cancel intent is caught in onStartCommand on
 * the main thread, before queuing, so it can flag a loader or expander that is still running.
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

public class Audio305852_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is reachable through getCurrentPlaylist
	 * and setCurrentPlaylist; it stays null until a load or expansion succeeds or a caller sets
	 * it.
	 */
	private static Playlist currentPlaylist;

	private static final String SHARED_PREFS_NAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager";
	/**
	 * Preference key holding the status enum's name, as written by setStatus.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio305852_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a load built here reads
		// the file whatever its timestamp; an intent without this extra gets the one-day default
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet; stored values always come from setStatus as
	 * enum names, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(null != prefs) {
			if(prefs.contains(STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading and also as saving, since an expansion can end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio305852_PlaylistManager() {
		super("Audio305852_PlaylistManager");
	}

	/**
	 * Called by Android when the Service is created.
	**/
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by Android when the Service is destroyed.
	**/
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not marked cancelled; otherwise a
		// running or pending load has its state set straight to CANCELLED.
		if(status != PlaylistStatus.SAVING && null != fileHandler) {
			if(fileHandler.isRunning() || fileHandler.isPending()) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(null != expander) {
			if(expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Invoked by Android to handle start commands.
	 * 
	 * @param intent The start intent.
	 * @param flags Intent flags.
	 * @param startId The start id.
	 * @return Value specifying what an operating system should do if our
	 * Service is restarted by Android.
	**/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			// This runs before the intent is queued, so a cancel reaches work that onHandleIntent
			// is still doing; the cancel intent is still queued afterwards and does nothing there.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				// Never reset, so after one cancel every later load or expand handled by this
				// instance reports a cancelled status.
				cancelled = true;
				if(null != fileHandler) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called by Android when the Service is ready to process commands.
	 * 
	 * @param intent The start intent.
	**/
	@Override
	protected void onHandleIntent(Intent intent) {
		if(null != intent) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, maxAge defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms, one
				// day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				if(null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel overrides a result even if the file was read and AudioService was
					// already told of it.
					if(cancelled
					|| (fileHandler!=null && fileHandler.isCancelled())
					|| (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(null != playlist) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE
						// or NOT_FOUND.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The four ids must name string-array resources; a missing extra gives 0, which
				// getStringArray cannot resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one passes here and then ends in
				// ERROR_SAVING inside savePlaylist.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// The shared playlist is read once into a local, so its id and metadata stay
				// consistent through the expansion.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if(null != playlist) {
					playlistId = playlist.id;
					Playlist expandedPL = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					} else if(null != playlist) {
						Resources res = getResources();
						if(null != res) {
							// The expander takes the id, category, name, subtitle, description and
							// options from the current playlist, so the built playlist keeps its
							// metadata and gains the tracks from the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.category);
							if(null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								expander.name = playlist.name;
								expander.subtitle = playlist.subtitle;
								expander.description = playlist.description;
								expander.options = playlist.options;
								expandedPL = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand during addTracks,
					// so this check comes before the built result is used.
					if(null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else if(null != expandedPL) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist get the expanded one.
						AudioService.onPlaylistExpanded(expandedPL);
						broadcastPlaylistExpanded(playlistId, expandedPL);
						// Saving runs in the same request, after the expanded playlist has become
						// current.
						if(saveAfter)
							savePlaylist(expandedPL, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename gives ERROR_SAVING plus an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Opens the file, then compares its timestamp with the time taken just before opening, so time
	 * spent opening is not counted as age. With maxAge 86,400,000 and a file 90,000,000 ms old,
	 * the status becomes STALE and null is returned. A timestamp in the future makes fileAge
	 * negative, which is also stale unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		fileHandler = new Playlist.PlaylistLoader();
		if(null != fileHandler) {
			try {
				long now = System.currentTimeMillis();
				fileHandler.open(this, filename);
				if(!fileHandler.isCancelled() && !fileHandler.isFailed()) {
					long fileAge = now - fileHandler.timestamp;
					// && binds tighter than ||, so any maxAge of 0 or less accepts the file before
					// its age is looked at.
					if(maxAge <= 0l || fileAge >= 0l && fileAge <= maxAge) {
						result = fileHandler.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(fileHandler.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saver is stored in the shared field so that a cancel intent can reach it;
			// onDestroy skips it while the status is SAVING.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if(null == fileHandler)
				return;
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(null != playlist) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast goes out, so receivers calling
			// getCurrentPlaylist already see it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(String originPlaylistId, Playlist playlist) {
		if(null != playlist) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as for a load: the expanded playlist is current before receivers hear
			// of it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed and how, for example
		// CANCELLED_EXPANDING versus ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The field is set first so the broadcasts that follow report the new value; commit() writes
	 * synchronously, so a getStatus from another component right afterwards reads the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
}
