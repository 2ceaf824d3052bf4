/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current one with tracks from resource arrays, saves it, or cancels, depending on the intent
 * action. Each step records a PlaylistStatus in a volatile field and also commits it to private
 * SharedPreferences, so the static getStatus, isLoading, isSaving and isExpanding helpers can read
 * it without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field shared
 * across service instances, and EXPAND and SAVE read that field, so a load or setCurrentPlaylist
 * call has to come first. CANCEL is caught in onStartCommand on the main thread, where it sets a
 * flag and marks the live loader and expander cancelled.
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

public class Audio303757_PlaylistManager extends IntentService {
    /**
     * Shared by LOAD, EXPAND and every broadcast action; ACTION_SAVE and ACTION_CANCEL are spelled
     * out in full but resolve to the same prefix, while the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303757.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303757.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action" + ".LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";
    private static final String ACTION_SAVE = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303757.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303757.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.FILENAME";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action" + ".EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast" + ".ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";

    /**
     * The current playlist. Static to preserve across instances.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by a CANCEL intent on the main thread; the LOAD and EXPAND branches
     * check it on the worker thread.
     */
    private volatile boolean cancelled;

    public Audio303757_PlaylistManager() {
        super("Audio303757_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip the age check, whereas a LOAD intent without this
     * extra gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio303757_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Stores a fresh loader in the field so a cancel can reach it, opens the file, and reads it
     * only when it is neither cancelled nor failed and is young enough. It returns null on cancel,
     * failure, a stale or missing file, or an I/O error, with the status recording which case
     * occurred; a cancel leaves the status at LOADING for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before open, so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Loading was either cancelled or failed; a failure is recorded here.
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: a timestamp 1,000 ms before now with a max of 500 gives 1000 > 500, so
                // STALE; a negative age (a timestamp in the future) is also STALE unless the max
                // is 0 or less.
                final long fileAge = now - playlistLoader.timestamp;
                if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent sets
                    // currentPlaylist and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // File was too old
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException e) {
                // This catch must precede the IOException catch, since FileNotFoundException is a
                // subclass; a missing file therefore reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current playlist manager status.
     *
     * @return PlaylistStatus The current status
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * The prefix shared by the manager's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an error broadcast,
     * without touching the loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy, which skips cancelling while
        // SAVING, leaves the write running.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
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
     * commit() writes before returning, so a static getStatus call made right afterwards, from any
     * context, already sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                //Commit synchronously
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must be called before this; filename and
     * id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving in the two helpers below, while this one matches
     * EXPANDING alone.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast needs this; onCreate runs before onStartCommand and onHandleIntent, so
        // it is set by then.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is not SAVING, so a write in progress is
        // not cut off; the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a null or empty name moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns and wins even if a playlist was
                // read: currentPlaylist stays unchanged and CANCELLED_LOADING is reported. An
                // expander cancelled by an earlier EXPAND on this instance also counts.
                if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent respIntent = new Intent();
                            respIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            respIntent.putExtra(EXTRA_FILENAME, filename);
                            respIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(respIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent respIntent = new Intent();
                        respIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        respIntent.putExtra(EXTRA_STATUS, status.name());
                        respIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(respIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist this branch ends at ERROR_EXPANDING and a null playlist
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the save extra set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding = saveAfterExpanding
                                         && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so CANCEL or onDestroy can stop it mid-build; it
                            // inherits the current playlist's id and name.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] trackFiles = resources.getStringArray(trackFilesResId);
                                final String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                final String[] trackDescriptions = resources.getStringArray(
                                    trackDescriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Use metadata from original playlist
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;

                                // The arrays are passed in the order files, titles, descriptions,
                                // types; a null result from build() leads to ERROR_EXPANDING
                                // below.
                                expandedPlaylist = playlistExpander.addTracks(trackFiles, trackTitles,
                                    trackDescriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // A null expander here means resources were null and nothing was built, so
                    // expandedPlaylist is null too and the result is ERROR_EXPANDING; a cancelled
                    // expander discards any built playlist.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener gets the expanded playlist before currentPlaylist
                            // is swapped to it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent respIntent = new Intent();
                                respIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Swapped before the broadcast, so a receiver calling
                                // getCurrentPlaylist gets the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                respIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(respIntent);
                            }
                            // When saving follows, the status goes EXPANDED, then SAVING, then
                            // SAVED or ERROR_SAVING, and the saved broadcast comes after the
                            // expanded one.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist; a null current playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so CANCEL takes effect while a LOAD
     * or EXPAND is still running on the worker; the queued CANCEL later reaches onHandleIntent,
     * which does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, the expander through
                    // cancel().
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
