/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist through Playlist.PlaylistLoader and keeps it only if it is recent enough. EXPAND
 * builds a larger playlist from the shared one plus string-array resources, and SAVE writes the
 * shared playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so static helpers can read it without a service instance, and the
 * playlist itself is handed over in a static field. Results reach callers only as
 * LocalBroadcastManager broadcasts, while CANCEL is acted on in onStartCommand on the main thread
 * and seen by a running job through cancel flags.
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
public class Audio304477_PlaylistManager extends IntentService {
    /**
     * Shared prefix for every action, broadcast and extra key, and for the preference file name.
     */
    private static final String ACTION_BASE = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";

    private static final String ACTION_LOAD = ACTION_BASE
            + "Audio304477.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE
            + "Audio304477.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE
            + "Audio304477.PlaylistManager.action.SAVE";
    /**
     * CANCEL is also queued for onHandleIntent, but all of its work is done earlier in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL = ACTION_BASE
            + "Audio304477.PlaylistManager.action.CANCEL";

    //Pseudo-broadcast actions for callers to listen for.
    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_BASE
            + "Audio304477.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Receivers read results from extras: LOADED carries the filename and playlist id, NOT_LOADED
     * the status name and filename, EXPANDED the playlist id, and SAVED the filename.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_BASE
            + "Audio304477.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_BASE
            + "Audio304477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_BASE
            + "Audio304477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * ERROR carries the status name set just before it, plus the filename and original playlist id
     * when those are non-null.
     */
    public static final String ERROR_BROADCAST = ACTION_BASE
            + "Audio304477.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use ACTION_BASE + "PlaylistManager." without "Audio304477.", so they do not start
     * with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = ACTION_BASE
            + "PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a missing extra falls back to MAX_AGE_MILLISECS, and zero or a negative
     * value turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MS = ACTION_BASE
            + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays for EXPAND; a missing extra defaults to 0, which
     * Resources.getStringArray cannot resolve.
     */
    private static final String EXTRA_FILES_RES_ID = ACTION_BASE
            + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ACTION_BASE
            + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_BASE
            + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_BASE
            + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = ACTION_BASE
            + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_BASE
            + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = ACTION_BASE
            + "PlaylistManager.extra.STATUS";

    //Default max playlist age of 1 day in milliseconds.
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Status is kept in this private preferences file so isLoading, isExpanding and isSaving can
     * be answered from any ContextWrapper, even after the service has stopped.
     */
    private static final String MY_PREFERENCES_NAME = ACTION_BASE + "Audio304477.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Static, so the loaded or expanded playlist outlives each service instance; LOAD and EXPAND
     * replace it, EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * These volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL; checked after a load returns and before an expand starts building.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast constant starts with this string; the extra keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + "Audio304477.PlaylistManager.";
    }

    /**
     * Replaces the playlist that EXPAND and SAVE use next, without changing the status or sending
     * a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio304477_PlaylistManager.sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio304477_PlaylistManager.sharedPlaylist;
    }

    /**
     * Reads the persisted status, not an instance field, so it reflects whatever the last instance
     * stored; EXPANDING counts as both loading here and saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    public Audio304477_PlaylistManager() {
        super("Audio304477_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result is sent through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistLoader holds the saving loader and is left alone; in any other
        // status a pending or running loader has its state forced to CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled in every status, SAVING included.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // An empty or missing filename fails at once with ERROR_LOADING; otherwise the outcome
            // depends on the status loadPlaylist left.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MS,
                        MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename,
                            max_age);
                    // Cancellation wins over any result: the CANCEL flag, or a loader or expander
                    // cancelled by onStartCommand or onDestroy, gives CANCELLED_LOADING and the
                    // loaded playlist is dropped.
                    if (cancelRequested
                            || (playlistLoader != null && playlistLoader
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(PLAYLIST_LOADED_BROADCAST);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one; the status stays FRESH
                            // as set in loadPlaylist.
                            Audio304477_PlaylistManager.sharedPlaylist = loadedPlaylist;
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    } else {
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded
                                .setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, for example STALE for a too-old
                        // file or NOT_FOUND for a missing one.
                        intentNotLoaded.putExtra(EXTRA_STATUS,
                                this.status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
                // it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = Audio304477_PlaylistManager.sharedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so the error broadcasts below can still name the base playlist.
                    String basePlaylistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty;
                    // savePlaylist rejects a null filename with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked once before building; a cancel that arrives during addTracks or
                    // build is seen afterwards through playlistExpander.isCancelled().
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before use so onStartCommand and onDestroy
                                // can cancel it while it runs.
                                playlistExpander = new Playlist.PlaylistExpander(
                                        basePlaylist.id,
                                        basePlaylist.name);
                                if (playlistExpander != null) {
                                    // Each of the four ids must name a string array, or
                                    // getStringArray throws Resources.NotFoundException out of
                                    // onHandleIntent, leaving the status EXPANDING.
                                    String[] files = res
                                            .getStringArray(filesResId);
                                    String[] titles = res
                                            .getStringArray(titlesResId);
                                    String[] descriptions = res
                                            .getStringArray(descsResId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResId);
                                    // The expanded playlist takes its storage paths and
                                    // directories from the base playlist.
                                    playlistExpander.extFilePath = basePlaylist.extFilePath;
                                    playlistExpander.intFilePath = basePlaylist.intFilePath;
                                    playlistExpander.currAppDir = basePlaylist.currAppDir;
                                    playlistExpander.extDownloadsDir = basePlaylist.extDownloadsDir;
                                    Playlist.PlaylistExpander expander = playlistExpander
                                            .addTracks(files, titles,
                                                    descriptions, trackTypes);
                                    expandedPlaylist = expander
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancelled expander outranks a built result, which is then dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the shared
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded
                                    .setAction(PLAYLIST_EXPANDED_BROADCAST);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio304477_PlaylistManager.sharedPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // Saving after expanding moves the status on from EXPANDED through SAVING
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no shared playlist, or an empty or missing filename, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Audio304477_PlaylistManager.sharedPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing... already handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker thread is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to IntentService and queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field and the preference change together; commit() writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_KEY, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                MY_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        STATUS_PREFERENCE_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * A max age of 0 turns off the freshness check, so a playlist loaded through this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio304477_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return result;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        boolean abort = false;
        // Stored in the field so cancellation from the main thread can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                abort = playlistLoader.isCancelled()
                        || playlistLoader.isFailed();
                if (!abort) {
                    // Example: with maxAge 86,400,000 (one day), a file stamped 3,600,000 ms ago
                    // is read as FRESH; one stamped two days ago, or stamped in the future
                    // (negative age), is STALE; maxAge 0 skips both tests.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = playlistLoader
                                .readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader, stored in playlistLoader so onDestroy sees it during
     * SAVING, and broadcasts PLAYLIST_SAVED only after save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentSaved = new Intent();
                    intentSaved.setAction(PLAYLIST_SAVED_BROADCAST);
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Call only after setStatus, because the status it sends is read from the field at this
     * moment.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent intentError = new Intent();
        intentError.setAction(ERROR_BROADCAST);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }
}
