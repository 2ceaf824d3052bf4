/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying a filename, a playlist id or a status
 * name. Every step writes a PlaylistStatus to a volatile field and to private SharedPreferences,
 * so other components can query progress through readStatus and the is… helpers. A successful load
 * or expand stores its playlist in the static currentPlaylist, which later EXPAND and SAVE
 * requests read, so an expand needs a prior load or a setCurrentPlaylist call. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it marks the running loader or expander as
 * cancelled.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by local broadcasts.
 */
public class Audio303789_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, and kept so onStartCommand and onDestroy can mark the running
     * loader cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced on each expand; the load branch also checks it, so an expander left cancelled by an
     * earlier request makes a later load end as CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives, every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a service instance that is destroyed between requests; written by a
     * successful LOAD, a successful EXPAND and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The ACTION_ constants are dispatched in onHandleIntent; ACTION_CANCEL is also intercepted
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.action.CANCEL";

    /**
     * The extra keys use a prefix without the Audio303789 segment, so getPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS";

    /**
     * Each broadcast action is sent through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.broadcast.ERROR";

    /**
     * Matches the start of the ACTION_ and broadcast constants.
     */
    public static String getPrefix() {
        return "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager.";
    }

    public Audio303789_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio303789_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylistFile skip the age check; without this extra,
        // onHandleIntent would apply its one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio303789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the file is young enough; otherwise it returns null and leaves a status explaining why
     * (ERROR_LOADING, STALE or NOT_FOUND). A cancelled loader leaves the status at LOADING.
     * Example: a timestamp 30 minutes old gives an age of 1,800,000 ms, which a max age of
     * 86,400,000 accepts and a max age of 600,000 rejects as STALE.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before open, so the time spent opening the file does not count
                // toward its age.
                long nowMillisecs = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // A negative age, meaning the file timestamp is later than the clock, fails
                    // the range test below and ends as STALE whenever a positive max age is set.
                    long fileAge = nowMillisecs - loader.timestamp;
                    // a max age of zero or less accepts a file of any age
                    if (maxAgeInMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMilliseconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file gets NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so it works from any
     * ContextWrapper, even when the service is not running; it returns UNKNOWN if nothing is
     * stored. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE operate on without going through a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
     * broadcast. Otherwise it wraps the playlist in a new loader and saves it, then sends
     * PLAYLIST_SAVED with the filename, or on IOException sets ERROR_SAVING and broadcasts an
     * error. While the status is SAVING, onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call on another thread sees the new value once
     * this returns. The field is set first because broadcastError and the NOT_LOADED broadcast
     * read status.name() right after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio303789.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must call setStatus before this; the filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, this reads the persisted status, so it reports the last value
     * committed rather than whether a request is actually running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent, which sends every broadcast, only runs after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file is written out; a pending or running load
        // is cancelled by setting its state directly, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default max age is 86,400,000 ms (24 hours).
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAgeInMilliseconds);
                    // Even when a playlist was read, any cancellation flag routes to
                    // CANCELLED_LOADING and an ERROR broadcast, and currentPlaylist is left
                    // unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status extra carries the reason loadPlaylistFile set, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell these cases
                            // apart.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written before currentPlaylist is checked, so isExpanding and
                // isLoadingOrExpanding report true throughout this branch.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist filePlaylist = currentPlaylist;
                if (filePlaylist != null) {
                    // The id is captured before expanding so that error broadcasts name the
                    // playlist listeners already know.
                    String listenersPlaylistId = filePlaylist.id;
                    Playlist expandedPlaylist;

                    // An absent extra yields 0, which getStringArray cannot resolve and rejects
                    // with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // If the filename extra is absent, the value is null and !"".equals(null) is
                    // true, so the boolean extra alone decides; savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked once before any work; the early return skips the
                    // expansion and the save.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filePlaylist.id);
                        return;
                    }
                    else if (filePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the original id and name and copies author,
                            // description, image URL and link, then adds tracks from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(filePlaylist.id, filePlaylist.name);
                            if (expander != null) {
                                String[] titles, descriptions;
                                String[] files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = filePlaylist.author;
                                expander.description = filePlaylist.description;
                                expander.imageUrl = filePlaylist.imageUrl;
                                expander.link = filePlaylist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;

                    // Checked after build because onStartCommand can cancel the expander from the
                    // main thread while addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listenersPlaylistId);
                    }
                    else if (expandedPlaylist != null) {

                        // The order is: status, then AudioService, then currentPlaylist replaced
                        // and the broadcast sent, then the optional save, so the file written is
                        // the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listenersPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again, or
                // ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a request
        // already running on the worker. The CANCEL intent itself is still passed to super and is
        // ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
