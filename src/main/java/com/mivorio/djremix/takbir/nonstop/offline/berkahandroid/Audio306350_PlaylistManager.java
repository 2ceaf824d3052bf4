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
 * Background service that loads, expands and saves playlists one intent at a time, reporting
 * results through local broadcasts and persisting its status in shared preferences so other
 * components can query it.
 */
public class Audio306350_PlaylistManager extends IntentService {
	/**
	 * Action requesting that the service load a playlist:
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} contains the name of the file to load the
	 * playlist from</li>
	 * </ul>
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	/**
	 * Action requesting that the service expand a playlist:
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} contains the name of the file to load the
	 * playlist from; this may be an empty string if the playlist will not be
	 * saved following expansion</li>
	 * <li>{@link #EXTRA_FILES_RES_ID} contains the resource ID for the array
	 * with the file indices</li>
	 * <li>{@link #EXTRA_TITLES_RES_ID} contains the resource ID for the array
	 * with the titles</li>
	 * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID} contains the resource ID for the
	 * array with the descriptions</li>
	 * <li>{@link #EXTRA_TRACK_TYPES_RES_ID} contains the resource ID for the
	 * array with track type ID values</li>
	 * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} contains a boolean value which is
	 * true if the playlist should be saved to the file specified in
	 * {@link #EXTRA_FILENAME} after expanding</li>
	 * </ul>
	 */
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	/**
	 * Action requesting that the service save the playlist. It is an error to
	 * call this if there is no current playlist retrieved via
	 * {@link #getCurrentPlaylist()}.
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} contains the name of the file to save the
	 * playlist to</li>
	 * </ul>
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	/**
	 * Action to cancel the current operation.
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Sent when a playlist has been loaded:
	 * <ul>
	 * <li>{@link #EXTRA_PLAYLIST_ID} contains the ID of the new
	 * playlist</li>
	 * <li>{@link #EXTRA_FILENAME} contains the name of the file that was loaded
	 * </ul>
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a playlist has not been loaded:
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} contains the name of the file that was loaded
	 * </ul>
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent when a playlist has been saved:
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} contains the name of the file that the
	 * playlist was saved to</li>
	 * </ul>
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Sent when a playlist has been expanded:
	 * <ul>
	 * <li>{@link #EXTRA_PLAYLIST_ID} contains the ID of the new
	 * playlist</li>
	 * </ul>
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent when an error occurred (e.g. the operation couldn't be started and
	 * no other broadcast is appropriate); note that the playlist-specific
	 * broadcasts are more appropriate mechanisms for reporting errors within
	 * those specific activities.
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} contains the file associated with the
	 * operation if relevant</li>
	 * <li>{@link #EXTRA_PLAYLIST_ID} contains the playlist associated with the
	 * operation if relevant</li>
	 * <li>{@link #EXTRA_STATUS} contains the status of the operation at the
	 * time that the error occurred</li>
	 * </ul>
	 */
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Parameter to {@link #ACTION_LOAD} to specify the filename of the
	 * playlist.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME";

	/**
	 * Parameter to {@link #ACTION_EXPAND} to specify the resource ID of the
	 * array with the list of file indices.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Parameter to {@link #ACTION_EXPAND} to specify the resource ID of the
	 * array with the list of titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Parameter to {@link #ACTION_EXPAND} to specify the resource ID of the
	 * array with the list of descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Parameter to {@link #ACTION_EXPAND} to indicate whether the playlist
	 * should be saved automatically after it is expanded. When true, the
	 * passed filename may not be null or an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Parameter to {@link #ACTION_EXPAND} to specify the resource ID of the
	 * array with the list of track type ID values.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Parameter to various broadcasts to specify the playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Parameter to various broadcasts to specify the manager status.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS";

	/**
	 * Parameter to {@link #ACTION_LOAD} which contains the maximum age (in
	 * milliseconds) to consider a playlist as fresh from the time it was
	 * created; if older than this age, the playlist is considered to be stale.
	 * If this value is 0, then the playlist is not checked to see if it is
	 * fresh (i.e. all playlists are considered to be fresh). The default value
	 * is one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Key for the status in the playlist manager preferences.
	 */
	private static final String KEY_PREFIX = "STATUS";

	/**
	 * Shared across service instances; it outlives any one run of the service and is the playlist
	 * that save and expand operate on.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because it is read from onDestroy and broadcastError on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader fileLoader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request on the main thread and read by the worker thread; once set it is
	 * never cleared for this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Creates a new {@code Audio306350_PlaylistManager}.
	 */
	public Audio306350_PlaylistManager() {
		// The name is used for the worker thread of the intent service.
		super(Audio306350_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an {@link Intent} for loading a playlist.
	 * 
	 * @param context
	 *            the context to use for the intent
	 * @param filename
	 *            the name of the file to load the playlist from
	 * @return an intent for loading a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio306350_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the freshness check, so a load built here accepts a playlist of any age;
		// omitting this extra would apply the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed; the status
	 * written to preferences tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileLoader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;

		if (fileLoader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				long beforeLoad = System.currentTimeMillis();
				fileLoader.open(this, filename);

				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long savedAt = fileLoader.timestamp;
					long ageMillis = beforeLoad - savedAt;

					// A negative age means the saved timestamp is in the future, which is treated
					// as stale too. Example: max age 86400000 and age 90000000 gives STALE.
					if (maxAgeMillis > 0L
							&& (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Reads the status another process step wrote; an absent key yields UNKNOWN. A stored name
	 * that is not a constant of the enum makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(KEY_PREFIX)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_PREFIX,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);

			if (fileLoader == null) {
				return;
			}

			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Also reached when the write throws, so every failed save ends in ERROR_SAVING plus an
		// error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status first, then commits synchronously so that readStatus from other
	 * components sees the change at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(KEY_PREFIX, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the status at the moment of the error, so callers must set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				Playlist newPlaylist = null;
				// Written before validating the filename so that isLoadingOrExpanding reports true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading because a cancel can arrive on the main thread while
					// the load runs.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success; a failed or stale load keeps the previous current
					// playlist.
					currentPlaylist = newPlaylist;
					newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(newIntent);
				} else {
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(newIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}

				// Captured now so that the error broadcasts below still name the original
				// playlist.
				String playlistId = oldPlaylist.id;

				int fileIndicesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;

				// An empty filename disables saving regardless of the save flag; a null filename
				// passes this check and is then rejected inside savePlaylist.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = this.getResources();

					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.name);

						if (expander != null) {
							// A resource ID left at the default of 0 is not a valid array, so
							// getStringArray throws here.
							String[] fileIndices = res
									.getStringArray(fileIndicesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.artist = oldPlaylist.artist;
							expander.album = oldPlaylist.album;
							expander.genre = oldPlaylist.genre;
							expander.imageUrl = oldPlaylist.imageUrl;
							newPlaylist = expander.addTracks(fileIndices, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Notified with the expanded playlist, before currentPlaylist is switched to
					// it.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(newIntent);
					}

					// Runs after the expanded broadcast, so listeners may see EXPANDED followed by
					// a later SAVED or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because queued intents run one at a
		// time; waiting for its turn would arrive only after the running work had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stops the service once the flags are set; the running worker checks them and reports
			// the cancellation.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
