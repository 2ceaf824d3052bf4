/*
 * Shows a track list with playback, shuffle and repeat controls, playing through a bound
 * AudioService and downloading through a bound AudioCacheService. Expandable lists are loaded,
 * expanded and saved by Audio317817_PlaylistManager, which receives the list through its static
 * current-playlist slot and answers with local broadcasts that PlaylistManagerReceiver handles;
 * other lists are built from resource arrays. onStart binds the services and registers the
 * receivers, and onStop undoes each step. Player broadcasts reach AudioServiceReceiver, which
 * updates the seek bar, title and buttons. Shuffle and repeat choices live in shared preferences
 * and are reread whenever a list is rebuilt.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio317817 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Copies the player's broadcasts into this screen's controls. onStart registers it with the
     * local broadcast manager for the state, position, now-playing text, track and error actions,
     * and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about some other list must not move this screen's seek bar, buttons or
            // title, so every action is ignored unless the service holds a list that isSameAs this
            // one.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATE");
                int playerTypeVal = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is no PlaybackState
                // constant, and NullPointerException when the STATE extra is missing, so the
                // sender has to include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    // updateSeekBar rereads duration and position and posts the one-second
                    // progress tick. startBlinking stops the blinker, so the elapsed time stays
                    // visible while sound plays.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // stopBlinking starts the blinker, so while paused the elapsed-time label
                    // flashes on and off.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;

                    // A new track is being prepared. Its title is taken from the service, and the
                    // position shows 0:00 until POSITION_CHANGED or the progress tick reports a
                    // real value.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0" + ":00");
                        break;

                    // The title is blanked only when it holds something other than the no_track
                    // string. That message survives a stop, while a real track title is removed.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                }

                // Rows show each track's play state, so the whole list is redrawn on any state
                // change. recyclerView is set in onCreate, which runs before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
                // Before the seek bar has been looked up the position update is dropped, not
                // queued; the next updateSeekBar or progress tick brings the bar up to date.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string. A real text is replaced by
                // an empty title when the player is stopped and the screen already shows a real
                // title, which matches the Stopped branch above.
                String status = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }

                setTrackTitle(status);
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR".equals(action)) {
                // The player's error text replaces the track title; a missing message leaves the
                // title as it was.
                String status = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles Audio317817_PlaylistManager's replies. A loaded or expanded list replaces the shown
     * one, a missing saved list starts an expansion, and an expansion error ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, because it asks whether the service
                // holds the list that was on screen before the reload. After the assignment the
                // comparison would be made against the new list instead.
                boolean shouldMerge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Shuffle and repeat are restored from preferences onto the new list, so a reload
                // keeps the modes the user picked rather than whatever the saved list carried.
                Playlist.RepeatMode previousMode = loadRepeatMode();
                Playlist.PlaylistMode previousShuffle = loadShuffleMode();
                // The manager hands the result over through its static current-playlist slot, not
                // through the intent. Null means nothing usable arrived, and the screen keeps its
                // old list.
                Playlist loadedPlaylist = Audio317817_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousMode;
                    playlist.playlistMode = previousShuffle;
                    // mergePlaylist carries the player's current track index onto the new list
                    // when the player is on it, then hands the list to the service. refreshList
                    // then shows it and may start a pending auto-play.
                    mergePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // The freshly loaded list is written back through the manager's SAVE action.
                    // saveCurrentPlaylist fills the static slot before it starts the service.
                    saveCurrentPlaylist();
                    if (shouldMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // After a reload while this list is paused in the player, stopBlinking starts
                    // the blinker, so the screen looks the same as after onServiceConnected or a
                    // Paused broadcast.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                stopBlinking();
                            }
                        }
                    }
                }

            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so expandPlaylist starts the manager's EXPAND
                // action and the refresh spinner; the EXPANDED and ERROR branches below end that
                // spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same takeover as for PLAYLIST_LOADED, except that nothing is saved here,
                // because expandPlaylist already set SAVE_AFTER_EXPANDING on its request.
                boolean shouldMerge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode previousMode = loadRepeatMode();
                Playlist.PlaylistMode previousShuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio317817_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousMode;
                    playlist.playlistMode = previousShuffle;
                    mergePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (shouldMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no list arrived, so every EXPANDED reply ends the spinner that
                // expandPlaylist started.
                stopRefresh();
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and valueOf throws for any
                // other name. Only ERROR_EXPANDING has an effect here: it ends the refresh
                // spinner.
                String status = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch(pstatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;

                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's per-track entries in line with the files on disk and with what
     * the player is doing, off the main thread. cacheConnection creates it, sets activity and
     * executes it once the cache file is loaded; onStop cancels it. doInBackground reports whether
     * any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. The task reads the screen's list and both services through it.
         */
        Audio317817 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true whenever an entry's status or playable flag is rewritten, so the list
            // is redrawn only when something visible may differ.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoSave = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                Playlist currentPlaylist = null;
                AudioItem currentItem = null;

                // With the player bound, playback statuses are reconciled as well; the else branch
                // further down checks only the files.
                if (activity.audioService != null) {
                    currentPlaylist = activity.audioService.getPlaylist();
                    boolean playingSameList = activity.playlist.isSameAs(currentPlaylist);
                    if (playingSameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another list the current item is AudioItem.empty(). Since
                        // playingSameList is false, the PLAYING/STREAMING branch below stops every
                        // such entry whatever match is.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // isCancelled is checked before each track, so cancelling from onStop ends the
                    // loop after the track in progress.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameAs(currentItem);
                            // Tracks with no loaded cache entry skip the file checks, but they can
                            // still receive a playback status in the block at the end of the loop.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // A track marked playable loses that mark when caching is off or
                                // its file is gone from the cache path.
                                if (ci.playable) {
                                    boolean playable = autoSave && activity.isCachedFile(ci.fileName);
                                    if (!playable) {
                                        activity.cacheService.setPlayable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes playable when caching is on and
                                    // its file exists; otherwise it falls back to NONE. Both
                                    // outcomes count as a change.
                                    boolean playable = autoSave && activity.isCachedFile(ci.fileName);
                                    if (playable) {
                                        activity.cacheService.setPlayable(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued tracks are handed to the download
                                // queue, but only downloadable ones that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // player's current track of this list is set to STOPPED, so
                                    // only one row shows as active.
                                    if (!playingSameList || !match) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the player is on gets STREAMING or PLAYING while sound
                            // runs and PAUSED while paused. In any other player state its entry
                            // keeps the status it had.
                            if (playingSameList && match) {
                                AudioService service = activity.audioService;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (service.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file rules run: playable entries whose files are
                    // gone are demoted, and finished downloads are promoted or reset. The continue
                    // statements skip the change flag when nothing was rewritten.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.playable) {
                                    boolean playable = autoSave && activity.isCachedFile(ci.fileName);
                                    if (!playable) {
                                        activity.cacheService.setPlayable(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean playable = autoSave && activity.isCachedFile(ci.fileName);
                                    if (playable) {
                                        activity.cacheService.setPlayable(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The primitive result is boxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The adapter is redrawn only when the background pass reported a change and the task
            // was not cancelled meanwhile.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own instance
     * when both describe the same list; from then on, index changes made by either side are seen
     * by both.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; onServiceDisconnected
     * resets only serviceBound.
     */
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the cache service connects and nulled in onStop right after unbinding, so each null
     * check on it also covers a stopped screen.
     */
    private AudioCacheService cacheService;
    /**
     * Keeps onStart from binding the cache service a second time while a connection exists.
     */
    private boolean cacheBound;
    private CacheController cacheController;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, whichever of onServiceConnected or refreshList first sees both a list and a bound
     * player starts track 0 and clears the flag. onCreate sets it to false.
     */
    private boolean needsAutoStart;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, kept even when there is no title view. It is saved as
     * StatusText and compared with the no_track string to tell a real title from that message.
     */
    private String statusText;
    /**
     * Track to start once the player is bound, read from the launching intent's AutoPlayTrack
     * extra on a fresh start. -1 means none, and it is reset to -1 after use so the track starts
     * only once.
     */
    private int autoPlayTrack;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the list goes
     * through the playlist manager, onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity retains a non-configuration instance; onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * True while dialog 2 is showing. It is saved across recreation, and while it is set onCreate
     * reloads the list with a zero maximum age.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it.
     */
    int infoScrollY;
    /**
     * Texts for the track-info dialog, filled by setTrackInfo, shown by onPrepareDialog and saved
     * in the instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is saved as GettingTrackInfo and restored in
     * onCreate, and it is cleared once showTrackInfo runs or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Dialog 3's cancel listener and onDestroy cancel it.
     */
    PendingLoadTask infoTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Id passed to AppInfo to name the app in share texts; -1 until onCreate looks it up.
     */
    int appId;
    /**
     * The ringtone request in progress (1 ringtone, 2 notification, 3 alarm) and the row it
     * targets; -1 in both means none. They survive the permission dialogs and the system settings
     * screen, and each outcome of that flow resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefresh runs before the menu exists; onCreateOptionsMenu then starts the
     * spinner. It is saved across recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Found in onCreateOptionsMenu; expanding its action view serves as the refresh spinner.
     */
    private MenuItem refreshItem;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast;
    /**
     * Tints for active and inactive controls. The values set in the constructor remain until
     * applyColors assigns a theme or swatch color.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * marks a bind already issued, so onStart does not bind again while the first connection is
     * pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareItem;
    /**
     * Current phase of the blink; the blinker's runnable flips it on each tick.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to switch dialogs later.
     */
    private final Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * The last toolbar swatch applied to the controls bar.
     */
    private int swatchColor;
    /**
     * A stream uri that differsFromLastBad compares against; a live stream whose uri equals it
     * gets empty metadata instead of a query. volatile makes a write from another thread visible
     * here. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinker;

    /**
     * Builds the two service connections and the blink controller before onCreate. onStart binds
     * with these objects, and unbinding needs the same instances.
     */
    public Audio317817() {
        toast = null;
        // These tints remain until applyColors replaces them. When applyColors is passed -1 and
        // finds no toolbar theme, activeColor keeps this value.
        activeColor = -0x20000001;
        inactiveColor = -0x20000001;
        serviceBound = false;
        bindRequested = false;
        autoPlayTrack = -1;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareItem = true;
        blinkOn = false;
        handler = new Handler();
        rotation = -1;
        appId = -1;
        // Player connection. It adopts or hands over the playlist, then plays any pending
        // auto-start track.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries the service in its serviceRef. The cast expects the player to
                // bind with a ServiceBinder.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                }
                // Three cases. An empty player receives this list. A player already holding the
                // same list keeps its instance, and this screen switches to it, so the player's
                // current index and state show here. A player on a different list is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        // Handing a list over only loads it; setAutoPlay(false) keeps the player
                        // from starting on its own.
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track from the launching intent wins over the generic autostart.
                    // Both are cleared, so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsAutoStart = false;
                    }
                    else {
                        if (needsAutoStart) {
                            playTrack(0);
                            needsAutoStart = false;
                        }
                    }
                }
                // Shuffle and repeat buttons are redrawn from the saved preferences once the
                // player is known.
                updateIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Order matters. The cache file is selected and loaded before the sync task runs,
                // because the task skips any track whose entry isLoaded does not report.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadCache("Audio317817_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio317817.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Resetting cacheBound makes the next onStart bind again; cacheService keeps its
                // last value until onStop.
                cacheBound = false;
                cacheController = null;
            }
        };

        // Each tick flips the elapsed-time label. Starting from blinkOn false, the first tick
        // hides it and sets blinkOn to true, the second shows it again, and so on. startBlinking
        // forces the label visible after stopping the ticks.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Posted through seekBar.postDelayed. It reschedules itself one second later only while the
     * service plays, so pausing or stopping ends the chain after one more run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // -1 means the service has no position. The bar receives -1 as given, and the label
            // shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0" + ":00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Fills the info fields that onPrepareDialog shows in dialog 2. Without metadata only the item
     * title is used. With metadata, the stream's current title follows two line separators, and a
     * five-line block gives the online state (any status other than 0 counts as online),
     * listeners, peak, maximum and bitrate. Artist, album and year are cleared each time. Example:
     * title A with stream title B gives A, a blank line, then B.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastHr = "";
        if (metadata == null || metadata == TrackMetadata.empty()) {
            infoTitle = item.title;
        }
        else {
            String os = System.getProperty("line.separator");
            if (!metadata.getStreamTitle().isEmpty()) {
                infoTitle = item.title + os + os + metadata.getStreamTitle();
            }
            else {
                infoTitle = item.title;
            }

            shoutcastHr = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastHr += os;
            shoutcastHr += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcastHr += os;
            shoutcastHr += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcastHr += os;
            shoutcastHr += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcastHr += os;
            shoutcastHr += getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        infoShoutcast = shoutcastHr;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Builds the share text by passing a description into the listening_to format. Example: title
     * Song, album Live, artist X and no year give "Song (Live, X)"; a shareable item then gets a
     * space and its uri appended. Without a title the uri alone is used, whether the item is
     * shareable or not, and a null item passes an empty string into the format.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                result = trackTitle;

                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }

                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private boolean differsFromLastBad(String html) {
        // A null value yields false, so an item without a uri is not queried.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFile(String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the service maps the name to; every other case counts as not cached.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    private static String logEvent() {
        // Builds the analytics event name: "Audio" lower-cased plus "_event" gives audio_event.
        // The method has no side effect.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager type constants to a label: 1 ringtone, 2 notification, 4 alarm.
     * Anything else throws IllegalArgumentException, including 3, the request number used for
     * alarms. Callers therefore convert request 3 into TYPE_ALARM before calling setAsSound.
     */
    private String ringtoneName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The checks run in order: external storage must be mounted, a playlist must exist, the index
     * must be valid, the track must not be a live stream, and a ringtone needs a phone radio. Each
     * failure shows a long toast. Otherwise SetRingtoneService is started with the item, the
     * list's folder and the type.
     */
    private void setAsSound(int which, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean externalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (!externalStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(which)) {
                item = playlist.getItem(which);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.ringtoneName(type)), Toast.LENGTH_LONG).show();
                } else {
                    boolean telephone = hasTelephony();
                    // Only the ringtone needs telephony; notification and alarm sounds go ahead on
                    // devices without a phone radio.
                    if (!telephone && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent srIntent = new Intent(this, SetRingtoneService.class);
                        srIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_ITEM", item);
                        srIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        srIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(srIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the fetch state at once, so a recreation after this point does not save a pending
     * item. It then posts the dialog switch to the handler: progress dialog 3 is removed, the
     * fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stores the request, then either calls setAsSound at once when writing to storage is already
     * granted, or asks for the permission, first showing the explanation dialog when the system
     * says one is due. The request type doubles as the permission request code, so
     * onRequestPermissionsResult knows which sound to set. Example: a ringtone for row 5 with the
     * permission held maps request 1 to TYPE_RINGTONE and calls setAsSound(5, 1).
     */
    private void requestWriteStorage(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The button codes are DialogInterface's. -1 (positive) starts the system
                        // request; -2 (negative), -3 (neutral) and any other value drop the
                        // pending request.
                        switch (which) {
                            default:
                            case -3:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case -2:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case -1:
                                // Uses the stored type, which equals requestType unless another
                                // request has overwritten the pending fields while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio317817.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // On the granted path, requests 1, 2 and 3 become RingtoneManager types 1, 2 and 4.
            // pendingTrackIndex equals trackIndex here, since both were set at the top of the
            // method.
            switch(requestType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always explains first, then on OK opens the system screen that lets this package write
     * system settings, with request code 50. On return, onActivityResult checks canWriteSettings
     * and, if writing is allowed, continues with requestWriteStorage using the kept type and row.
     * Example: an alarm for row 2 without the right stores 3 and 2, opens the settings screen, and
     * after it is granted calls requestWriteStorage(3, 2), which ends in setAsSound(2,
     * TYPE_ALARM).
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case -3:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case -2:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.djremix.takbir.nonstop.offline.berkahandroid");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the mode on this screen's list and on the player's list, shuffling each for SHUFFLE. It
     * then updates the button, stores the mode under PLAYLIST_MODE and shows the message if one is
     * given. The menu items pass null, so they show no toast.
     */
    private void applyShuffle(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The player's list is shuffled on its own only when there is no local list or
                // sharesOrderWith reports false; otherwise it is left as it is after the local
                // shuffle.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        setShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next loadShuffleMode sees the new value; the
                // shuffle button uses it to decide which way to toggle.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the button with the active color. SEQUENTIAL and any other mode reset the icon
     * and tint it with the inactive color, returning before the shared tint line.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default:
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS pick their icons and end with the active-color tint below the
     * switch, which replaces the colorPrimary filter set for ALL_TRACKS. OFF and any other mode
     * get the plain repeat icon in the inactive color.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK: {
                    color = activeColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    color = activeColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                default:
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the player first, then to this screen's list. It then updates the button,
     * stores the mode under REPEAT_MODE with a synchronous commit so loadRepeatMode sees it, and
     * shows the message when one is given.
     */
    private void applyRepeat(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the button code. A back press or
     * an outside touch goes to the cancel listener instead, so both listeners have to drop the
     * pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        alert.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the player holds this list; in
        // every other case the play button shows. Each button is looked up on first use and kept.
        boolean canPause = ((playing) && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands pl to the player unless the player holds an unrelated list. When the player's list
     * differs from the screen's list but isSameAs pl, the playing position is carried over first.
     * It comes from the player list's own current index if that item is the one playing; otherwise
     * pl is searched for the playing item, first as an object, then by uri. Example: index 3
     * holding the playing item sets pl to 3; with no index and the playing item at 5 in pl, pl is
     * set to 5.
     */
    private void mergePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // the service plays another list; only take over its position if it plays the new one
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }
                    int spIndex = servicePlaylist.getCurrentIndex();
                    int index = -1;
                    if (spIndex != -1) {
                        AudioItem spItem = servicePlaylist.getItem(spIndex);
                        AudioItem item = audioService.getCurrentItem();
                        if (AudioItem.areSame(spItem, item)) {
                            index = spIndex;
                        }
                    }
                    if (index == -1) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = pl.indexOf(item);
                            if (index == -1) {
                                index = pl.indexOfUri(item.uri);
                            }
                        }
                    }
                    // An index that is not found (-1) is not applied, so pl keeps its own current
                    // index.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto pl whenever the player holds a list; a player
                // without one simply receives pl.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * Fills the manager's static slot with a list built from the expander settings and the saved
     * modes, then starts the EXPAND action with the ids of the resource arrays.
     * SAVE_AFTER_EXPANDING asks the manager to save the result, so the PLAYLIST_EXPANDED branch
     * does not save. startRefresh shows the spinner until a reply stops it.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio317817_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio317817/playlist_786806_647135_317817";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist p = expander.build();
        Audio317817_PlaylistManager.setCurrentPlaylist(p);
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317817_track_files);
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317817_track_titles);
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317817_track_descriptions);
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317817_track_types);
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio317817_playlist.json");
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        startRefresh();
    }

    /**
     * Asks the manager to read the saved list file, passing maxAgeMillis on. onCreate passes one
     * day (24 × 3600 × 1000 = 86400000 ms), or 0 while track info is being restored; onRestart
     * passes one day. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * answers.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pmIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.action.LOAD", null, this, Audio317817_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio317817_playlist.json");
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(pmIntent);
    }

    /**
     * The adapter is created once and afterwards only handed the new list. The scroll position
     * comes from listIndex, which savePosition stores in the activity's own preferences, separate
     * from the file that getPrefs opens. A pending auto-play is acted on only when the player is
     * bound; otherwise onServiceConnected handles it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317817));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                    // An autostart happens only when the player is stopped, or paused on a
                    // different list, so a paused session of this list is not restarted.
                    boolean playingPlaylist = (audioService.isStopped() || (audioService.isPaused() && !playingSameList));
                    // Example: launched with AutoPlayTrack 4 while the player is stopped, track 4
                    // starts. If the player is paused on this same list nothing starts, but the
                    // request is still cleared.
                    if (playingPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoStart = false;
                }
                else if (needsAutoStart) {
                    boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingPlaylist = (audioService.isStopped() || (audioService.isPaused() && !playingSameList));
                    if (playingPlaylist) {
                        playTrack(0);
                    }
                    needsAutoStart = false;
                }
            }
        }
    }

    /**
     * Marks the track as current, hands the list to the player and sends the play action with
     * TRACK_INDEX. The item is looked up through the adapter, so an index the adapter cannot
     * resolve, or a missing player, plays nothing, although the list's current index has moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate; this method is reached only from clicks, menus and
        // connection callbacks after that.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the following updateSeekBar ask the service for the
                // now-playing text, because it sets the title only while titleView is null;
                // setTrackTitle then looks the view up again.
                titleView = null;
                // If the player is not bound yet, binding with the play intent lets
                // onServiceConnected fill in the controls; otherwise the seek bar is refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. listIndex, playerState and
     * currentTrack go to getPreferences, the activity's own file, instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf throws for a
     * stored name that is no RepeatMode constant. The fallbacks to the list, the player and OFF
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as
     * the default.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible; refreshList scrolls
     * back to it. The list's playback state and current index are saved with it. Nothing is saved
     * before onCreate has set layoutManager.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (first != RecyclerView.NO_POSITION ? first : 0);
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor pe = prefs.edit();
                if (pe != null) {
                    pe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        pe.putString("playerState", playlist.playbackState.name());
                        pe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    pe.commit();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static slot, so the slot is filled before the SAVE
     * intent is started.
     */
    private void saveCurrentPlaylist() {
        Intent pmIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.action.SAVE", null, this, Audio317817_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio317817_playlist.json");
        Audio317817_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * A device without a telephony manager counts as phone-capable. Only PHONE_TYPE_NONE counts as
     * lacking telephony, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no refresh item, so the request is kept in
     * showRefreshProgress, and onCreateOptionsMenu calls this method again once it finds the item.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        }
        else {
            showRefreshProgress = true;
        }
    }

    /**
     * Collapses the spinner if present and drops any deferred request, so a menu created later
     * shows no spinner.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * True only when the player holds a list that isSameAs the one shown. Most controls use it to
     * choose between driving the player and only moving the local index.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stops the blinker and forces the label visible, since a tick may have left it hidden. It is
     * called for the Playing, Preparing and Stopped states.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the blinker; it is called when the player is paused on this list.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar if needed, puts it at 0 and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0" + ":00");
    }

    /**
     * Reads both modes from preferences rather than from the list, so the buttons show what was
     * last chosen.
     */
    private void updateIndicators() {
        setShuffleIndicator(loadShuffleMode());
        setRepeatIndicator(loadRepeatMode());
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. It is enabled only
     * when the player holds this list. With a track loaded, its maximum becomes the duration and
     * the labels show position and length, a -1 from the service showing as 0:00. While playing,
     * the progress tick is posted, and a listener sends the user's drags to the player.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0" + ":00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration != -1 ? TimeFormat.format(duration) : "0" + ":00"));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // fromUser keeps the tick's own setProgress calls from seeking the player. The
                    // elapsed label follows a drag even if the player has meanwhile moved to
                    // another list.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar sb) { }
                @Override
                public final void onStopTrackingTouch(SeekBar sb) { }
            });
            // The play and pause buttons follow the player's current state each time the bar is
            // refreshed.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means there is no swatch: the controls bar keeps its background, but the text color
        // is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317817_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores the saved dialog and
     * status fields. The playlist then comes from the manager when the list is expandable, or
     * straight from resources otherwise. When the manager is already busy, its reply is awaited
     * instead.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio317817_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1, which is View.NO_ID, the inflated root keeps whatever id its own layout
            // gives it.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means dialog 3 was fetching when the screen went away. That
            // counts as restoring track info too, and it makes the playlist reload with a zero
            // maximum age.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is honored only on a fresh start, so a recreation after rotation
        // does not start the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoStart = false;
        // With no manager job running, an expandable list is loaded from its saved file; any other
        // list is built from the resource arrays and shown at once.
        if (!Audio317817_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio317817_track_types, R.array.Audio317817_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload immediately when track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built from the four resource arrays with the saved modes, without the manager or
                // any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio317817/playlist_786806_647135_317817";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio317817_track_files, R.array.Audio317817_track_titles, R.array.Audio317817_track_descriptions, R.array.Audio317817_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.playlistMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // A manager job is already running, and its reply reaches PlaylistManagerReceiver. The
            // expandable flag is recomputed only on a fresh start, because a restored bundle
            // already carried it. An expansion in progress gets the spinner.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio317817_track_types, R.array.Audio317817_track_files);
            }
            if (Audio317817_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to take the colors from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the shown list to the player and starts it at the list's current
                // index, or at 0 when no list exists.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        logEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop go straight to the player; without a bound player they do
                // nothing.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the player holds this list, previous and next are sent to it. Otherwise
                    // only this screen's current index moves and the list is redrawn, without any
                    // sound.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceCause.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Toggles from the saved mode: SEQUENTIAL goes to SHUFFLE, and anything else
                    // goes to SEQUENTIAL.
                    Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        applyShuffle(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        applyShuffle(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with
                    // its own toast.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case ONE_TRACK:
                            applyRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            applyRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            logEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id selects the action and the item id carries the row; onContextItemSelected
        // reads both back. Track info is offered only for a non-null item, the ringtone needs
        // telephony, the download entries need a cacheable item, and delete also needs the item's
        // cache entry to be playable.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                if (selectedItem != null && selectedItem.isCacheable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    if (cacheService != null && cacheService.getCacheItem(selectedItem.uri).playable) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position travels as the item id; -1 goes straight to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            int menuId = menuItem.getGroupId();
            switch (menuId) {
                case 1: { //ringtone
                    if (!ringtoneEnabled) break;
                    // Setting a sound first needs the right to write system settings and then
                    // storage permission. Requests 1, 2 and 3 stand for ringtone, notification and
                    // alarm along the whole chain.
                    if (canWriteSettings()) {
                        requestWriteStorage(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                    break;
                }

                case 2: {
                    if (!notificationEnabled) break;
                    if (canWriteSettings()) {
                        requestWriteStorage(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                    break;
                }

                case 3: {   // Alarm sound
                    if (!alarmEnabled) break;
                    if (canWriteSettings()) {
                        requestWriteStorage(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                    break;
                }

                case 4: {   // Share
                    if (!shareEnabled) break;
                    // The labeled block lets each error toast skip straight past the share.
                    continueShare: {
                        Intent shareIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break continueShare;
                        }
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break continueShare;
                        }
                        String desc = describeItem(selectedItem);
                        // An empty description falls back to the app name.
                        if (desc.length() == 0) {
                            CharSequence appName = AppInfo.getAppName(this, appId);
                            desc = getString(R.string.listening_to, appName);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: {   // Track info
                    // Only stores the item and shows dialog 3; onPrepareDialog starts the fetch
                    // for pendingItem.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            boolean isStream = selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: { // Download active
                    // Builds a play intent for the player carrying the row, the playlist id, the
                    // manager prefix, the title and a pending intent that reloads the saved list
                    // file. It wraps this in a PendingIntent and hands it to the download, so
                    // playback can start once the file is there. Each PendingIntent gets its own
                    // RequestCodes.next() value, so the system does not treat the two as one.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            boolean downloadable = (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream());
                            if (downloadable) {
                                int requestCode = RequestCodes.next();
                                Playlist p = playlist;
                                String title = selectedItem.title;

                                Intent maIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.PLAY", null, this, AudioService.class);
                                maIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", position);
                                maIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                                if (p != null)
                                    maIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_ID", p.id);

                                maIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_MANAGER_PREFIX", Audio317817_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    maIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio317817_PlaylistManager.createLoadIntent(this, "Audio317817_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                maIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, maIntent, 0);
                                if (playIntent != null) {
                                    // A bound cache service takes the download directly. Without
                                    // one, AudioCacheService is started with a DOWNLOAD action
                                    // carrying the same autoplay pending intent.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, playIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    logEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case 12: { // Download background

                    // Queues the download without playback; live streams and items that are not
                    // downloadable are skipped.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            boolean downloadable = (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream());
                            if (downloadable) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(selectedItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: { // Cancel downloader
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 18: { // Reset progress
                    // Resets the stored progress for the row's cache key to 0. When this row is
                    // the player's current track of this list, the player also seeks to 0. The
                    // list is redrawn only if something was reset.
                    boolean needsUpdate = false;
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playable = playingCurrentPlaylist && playlist.isCurrentIndex(position);
                        if (playable) {
                            // playlist is active; rewind the player as well
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            }
                            needsUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                                needsUpdate = true;
                            }
                        }
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 14:   // Play
                case 15: {
                    playTrack(position);
                    logEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: { // Pause
                    // Pause and stop act only when the row is the player's current track of this
                    // list, so a context action on another row cannot halt unrelated playback.
                    boolean canPause = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (canPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: { // Stop
                    boolean canStop = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the superclass; the known ones return true after their
                // break.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write-settings screen. The right is checked again,
        // since the user may have left without granting it. If it was granted and a request is
        // pending, the flow continues with storage permission; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestWriteStorage(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, an expandable list is refreshed according to the
        // manager's last recorded status. After an expansion it is expanded again; after a save it
        // is reloaded with a one-day maximum age. Any other status keeps the current list.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio317817_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here match those read back in onCreate. The dialog's scroll position is
        // written only while dialog 2 is showing; otherwise the key is absent and onCreate reads
        // 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;

        if (showingTrackInfo && infoView != null) {
            scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the cache and player services unless they are already bound or requested,
        // registers the three receivers, and refreshes the seek bar. onStop unbinds and
        // unregisters each of them and nulls the receiver fields, so the null checks here register
        // them again on the next start.
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio317817.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Runs in order: unbind the cache service and null it; save an expandable list unless the
        // manager is already saving; cancel the sync task; unbind the player; unregister the
        // receivers; drop the cached title view and seek bar so they are looked up again; stop the
        // refresh spinner.
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (playlistExpandable) {
            if (!Audio317817_PlaylistManager.isSaving(this))
                saveCurrentPlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the player reference before the superclass tears
        // the activity down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        // The blinking time label would go on ticking for a destroyed screen.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its inflated view is kept in infoView for onPrepareDialog and
        // for saving its scroll. Dialog 3 is an indeterminate progress dialog shown while details
        // are fetched. Other ids go to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);

                infoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(infoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag on close keeps a later recreation from saving the
                        // dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next request builds a fresh one. Without a task, cancelling does
                        // nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = null;
                break;
            }
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section (artist, album, year, stream status, description) shows its
        // heading, divider and text only when its field is non-empty, and the title falls back to
        // track_has_no_title. For dialog 3 the fetch for pendingItem starts here, so it begins
        // each time the dialog is shown.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView textView;
                View heading;
                View line;

                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                }

                heading = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out and
                            // the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {   // get info on track
            AudioItem item = pendingItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                // Live streams query stream metadata, unless the uri equals lastBadHtml; then the
                // dialog shows at once with empty metadata.
                if (isStream) {
                    boolean shouldQuery = differsFromLastBad(item.uri);
                    if (shouldQuery) {
                        pendingItem = item;
                        Audio317817InfoListener listener = new Audio317817InfoListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio317817DetailsListener listener = new Audio317817DetailsListener(this, item);
                    // Bundled assets are read through a file descriptor under the list's folder. A
                    // file that cannot be opened clears the fetch state and posts
                    // Audio317817ShowInfoRunnable for the item. Any other item is fetched remotely
                    // by its uri.
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            // A playlist still loading after a restart has no folder yet; the album's own is used.
                            String prefix = playlist != null ? playlist.folder : "Audio317817/playlist_786806_647135_317817";
                            // Example: folder F and uri a.mp3 give the asset path F/a.mp3; an
                            // empty folder leaves the uri as it is.
                            if (prefix != null && !"".equals(prefix)) {
                                path = prefix + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio317817ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, an error runnable is posted through the handler instead of
                // a fetch.
                if (handler != null) {
                    handler.post(new Audio317817ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when enabled. The refresh item exists only
        // for lists that need it, and a spinner requested before the menu existed is started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the saved shuffle and repeat
        // modes are checked.
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu subMenu = shuffleSubmenu.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                int checkedId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu subMenu = repeatSubmenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
        // check passes.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true. The shuffle items leave used false, so after the mode is
        // applied they are still offered to the superclass; the repeat items do the same when no
        // playlist exists.
        boolean used = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                logEvent();
                getActivityTitleForAnalytics();
                used = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
            }
            case R.id.share: {
                // The share text prefers the player: its now-playing text unless that is the
                // no_track string, plus the current uri for a shareable item. Without a loaded
                // track it describes the list's current item, and an empty result falls back to
                // the app name.
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            subject = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    subject = describeItem(currentItem);
                }
                if (subject.length() == 0) {
                    CharSequence appName = AppInfo.getAppName(this, appId);
                    subject = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                used = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                used = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffle(Playlist.PlaylistMode.SHUFFLE, null);
                used = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffle(Playlist.PlaylistMode.SEQUENTIAL, null);
                used = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeat(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;
            }
        }

        if (!used) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        // The request code is the request type set in requestWriteStorage: 1, 2 and 3 become
        // RingtoneManager types 1, 2 and 4. A denial sets nothing, and the pending request is
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, requestedPermissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so onSaveInstanceState keeps the
        // latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        // The time labels are looked up on first use and kept; onStop does not clear these two
        // fields.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick successive messages replace each other's text instead
            // of queueing up.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColors(int color) {
        // -1 asks for the primary text color of the toolbar theme; any other value is used as
        // given. The inactive tint is derived from the active one through the theme, or equals it
        // when there is no toolbar theme. Playback buttons and labels get the active tint and the
        // shuffle and repeat buttons the inactive one, which the indicator methods replace per
        // mode when they run.
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRes;
        themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }
        ImageView iconView;
        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView;
        labelView = (TextView)findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(activeColor);
        }
        labelView = (TextView)findViewById(R.id.time_current);
        if (labelView != null) {
            labelView.setTextColor(activeColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        labelView = (TextView)findViewById(R.id.time_total);
        if (labelView != null) {
            labelView.setTextColor(activeColor);
        }
    }
}
