/*
 * Runs playlist work one request at a time on a background handler thread: a queued intent either
 * loads a playlist from a file, expands the current playlist with tracks read from string-array
 * resources, or saves it, while onStartCommand handles cancel requests before they reach the
 * queue. Results go out as local broadcasts carrying the filename, the playlist id or the status,
 * and loaded or expanded playlists are also handed to AudioService. setStatus mirrors progress
 * into shared preferences, so the static status checks can read it from any context. The static
 * current playlist is shared across instances: load and expand replace it, and save writes it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio304483_PlaylistManager extends IntentService {

	/**
	 * Intent actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, and CANCEL is acted on
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through the LocalBroadcastManager, each with the default category
	 * added, so a receiver's filter must match both.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used by incoming requests and outgoing broadcasts alike; EXTRA_FILENAME travels
	 * both ways.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives one service instance and the static getter can reach it; it is set by
	 * setCurrentPlaylist and by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * the class only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the status; other components read the copy that setStatus stores in
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel work that is running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onCreate; every broadcast below goes through it, so none can be sent before onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio304483_PlaylistManager() {
		super("Audio304483_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio304483_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null if the loader fails or is cancelled, the file is
	 * missing, a read throws, or the saved copy is older than maxAgeMillis; each of these paths
	 * except a plain cancel records a status first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before opening, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds
				// the limit and the result is STALE; a negative age, from a timestamp in the
				// future, also counts as stale.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0) {
					// Max age specified, check it to see if we need a new playlist:
					if (age < 0L || age > maxAgeMillis) {
						// Stop the load and return null
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = playlistLoader.readPlaylist(this);

				// Done - update status and return result
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the preference name with a trailing dot appended, which is not the exact name that
	 * readStatus and setStatus pass to getSharedPreferences.
	 */
	public static String getPrefsName() {
		return "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483." + "PlaylistManager"
				+ ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes pl to playlistFilename and broadcasts SAVED with the filename; a null playlist, a
	 * null or empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String playlistFilename) {
		if (pl != null && playlistFilename != null
				&& !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
				localBroadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error path below, which is reached only on bad input or
				// a failed save.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the status before calling this;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks read the persisted status, so they need no handle on a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If loading/expanding, stop it
		// but let saving complete
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// The loader is marked cancelled only while it is pending or running.
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Each LOAD, EXPAND and SAVE request sets a status first and ends in at least one broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a one-day limit of 86400000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If cancelled, update status
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// Cancellation is checked before the null test, so a cancelled load
						// reports CANCELLED_LOADING instead of a not-loaded broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The not-loaded broadcast carries the status left by loadPlaylist, such
						// as STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcastPlaylistNotLoaded(filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local copy shadows the static field; the static playlist changes only when
				// broadcastPlaylistExpanded runs.
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Callers must supply all four resource ids, because getStringArray throws
					// Resources.NotFoundException for the default id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns off saving after expansion, and savePlaylist also
					// rejects a null name.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist newPlaylist = null;
					// A cancel that arrived before this request started stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the current playlist's metadata so the expanded playlist
								// keeps its artist, image, album and genre along with the same id
								// and name.
								playlistExpander.artist = currentPlaylist.artist;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.album = currentPlaylist.album;
								playlistExpander.genre = currentPlaylist.genre;
								newPlaylist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// If cancelled, update status
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the new playlist, as the broadcast below is.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							broadcastPlaylistExpanded(newPlaylist);
						}
						// The save's SAVED or error broadcast follows the EXPANDED one already
						// sent.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached when no playlist is current, so playlistId is still null and the error
				// broadcast carries only the status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;

			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist checks its input, so a rejected save moves
				// from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist holds; with none set, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;

			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes the current one, which later EXPAND and SAVE requests work
		// on.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the current one, so a later SAVE writes the expanded
		// tracks.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, not in queue order, so a cancel
	 * reaches a loader or expander that is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
