/*
 * Shows an audio playlist screen that plays tracks through a bound AudioService and offers
 * per-track actions: setting a ringtone, notification or alarm sound, sharing, downloading to a
 * cache and showing track details. onCreate builds the playlist directly from resource arrays, or,
 * when the playlist is expandable, asks Audio315816_PlaylistManager to load or expand it and waits
 * for PlaylistManagerReceiver to deliver it. onStart binds the player and cache services and
 * registers three local broadcast receivers, and onStop releases all of them. The playlist field
 * is shared with the service: playerConnection and adoptPlaylist decide which Playlist instance
 * both sides use, and isPlaylistPlaying gates most UI updates on the service holding this screen's
 * list. Track info is fetched in two steps: the progress dialog starts an async task in
 * onPrepareDialog, and its listener calls showTrackInfo to switch to the info dialog.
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioService.PlaybackState;
import com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Playlist.AdvanceCause;
import com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Playlist.LoadMode;
import com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Playlist.PlaylistExpander;
import com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Playlist.PlaylistMode;
import com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio315816 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    /**
     * Keys for the activity-private getPreferences store written by savePlaybackPosition. Only
     * KEY_LIST_INDEX is read back, by refreshAdapter, to scroll the list to the row that was at
     * the top.
     */
    private final static String KEY_CURRENT_TRACK = "currentTrack";
    private final static String KEY_LIST_INDEX = "listIndex";
    private final static String KEY_PLAYER_STATE = "playerState";
    /**
     * Repeat and shuffle modes live in the separate PREFS_NAME store as enum constant names;
     * getSavedRepeatMode and getSavedShuffleMode read them back with valueOf, so a stored value
     * must match an existing constant name exactly.
     */
    private final static String KEY_REPEAT_MODE = "REPEAT_MODE";
    private final static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys for the saved instance state. They carry the track-info dialog text and scroll offset,
     * the item whose info was being fetched, and the refresh-menu flags, so onCreate can rebuild
     * the same state after recreation.
     */
    private final static String KEY_BAD_7_HTML = "LastBad7Html";
    private final static String KEY_PENDING_ITEM = "GettingTrackInfo";
    private final static String KEY_SHOWING_DIALOG = "ShowingTrackInfo";
    private final static String KEY_DIALOG_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    private final static String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";

    /**
     * Shared preferences file holding the repeat and shuffle modes; getPrefs opens it with
     * MODE_PRIVATE.
     */
    private final static String PREFS_NAME =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity";

    /**
     * Actions put on intents sent to AudioService and AudioCacheService; the cache actions are
     * used only when the cache service is not bound and the request must go through startService.
     */
    private final static String ACTION_START =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.START";
    private final static String ACTION_PLAY =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.PLAY";
    private final static String ACTION_CACHE_DOWNLOAD =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD";
    private final static String ACTION_CACHE_DELETE =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE";

    private final static String EXTRA_TRACK_INDEX =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE";
    private final static String EXTRA_PLAYLIST_ID =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_TITLE =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TITLE";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_FROM_URI =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT";
    /**
     * Extras read back from player broadcasts in AudioServiceReceiver: the playback state as a
     * PlaybackState constant name, the seek position in the same units as the seek bar, the
     * now-playing text and an error message.
     */
    private final static String EXTRA_STATE =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATE";
    private final static String EXTRA_SEEK_POSITION =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE";

    /**
     * Local broadcast actions from the player service; onStart registers AudioServiceReceiver for
     * all five with the default category and onStop unregisters it.
     */
    private final static String BROADCAST_STATE_CHANGED =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED";
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_ERROR =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR";

    /**
     * Actions and extras shared with SetRingtoneService: startSetRingtone sends the item, the
     * playlist folder and a RingtoneManager type, and the two broadcast actions come back to
     * SetRingtoneReceiver.
     */
    private final static String RINGTONE_BROADCAST_RINGTONE_SET =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET";
    private final static String RINGTONE_BROADCAST_ERROR =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR";
    private final static String RINGTONE_EXTRA_AUDIO_ITEM =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_ITEM";
    private final static String RINGTONE_EXTRA_AUDIO_FOLDER =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_FOLDER";
    private final static String RINGTONE_EXTRA_RINGTONE_TYPE =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions for Audio315816_PlaylistManager and the local broadcasts it replies with;
     * PlaylistManagerReceiver listens for LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR.
     */
    private final static String PLAYLIST_ACTION_LOAD =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.LOAD";
    private final static String PLAYLIST_ACTION_SAVE =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.SAVE";
    private final static String PLAYLIST_ACTION_EXPAND =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.action.EXPAND";
    private final static String PLAYLIST_EXTRA_FILENAME =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME";
    private final static String PLAYLIST_EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String PLAYLIST_EXTRA_FILES_RES_ID =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID";
    private final static String PLAYLIST_EXTRA_TITLES_RES_ID =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID";
    private final static String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String PLAYLIST_EXTRA_STATUS =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS";
    private final static String PLAYLIST_BROADCAST_LOADED =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_BROADCAST_NOT_LOADED =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_BROADCAST_SAVED =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_BROADCAST_EXPANDED =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_BROADCAST_ERROR =
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315816.PlaylistManager.broadcast.ERROR";

    /**
     * File name the playlist manager uses to load and save this screen's playlist; the load,
     * expand and save intents and the play-now reload intent all pass it.
     */
    private final static String PLAYLIST_JSON = "Audio315816_playlist.json";

    /**
     * Menu group ids. Each context menu entry stores the track position as its item id and the
     * action as its group, so onContextItemSelected switches on the group. The ringtone,
     * notification and alarm values also serve as permission request codes that
     * requestRingtoneStoragePermission and onRequestPermissionsResult map back to a
     * RingtoneManager type.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_GET_TRACK_INFO = 6;
    private final static int MENU_GROUP_PLAY_NOW = 11;
    private final static int MENU_GROUP_CACHE_SONG = 12;
    private final static int MENU_GROUP_CANCEL_CACHING = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_SELECTED = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_REWIND = 18;
    private final static int MENU_GROUP_DELETE_CACHED_TRACK = 19;

    /**
     * Ids of the two managed dialogs, created in onCreateDialog and filled in onPrepareDialog
     * before each showing.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_PROGRESS = 3;

    /**
     * Interval between progressUpdater polls of the service position; with 1000 the current-time
     * label changes about once a second while playing.
     */
    private final static int UPDATE_SEEKBAR_DELAY_MSECS = 1000;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request only for this code.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Used as the analytics type and, lowercased, to form the event name in getEventName, giving
     * "audio_event".
     */
    private final static String ANALYTICS_TYPE = "Audio";

    private static boolean defaultEnabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state so onCreate can restore the title, and the stopped-state handling
     * compares it with the no-track text to decide whether to blank the title.
     */
    private String statusText;

    /**
     * audioService is set only in playerConnection.onServiceConnected and cleared only in
     * onDestroy, so it can still be non-null after onStop unbinds; code that uses it checks for
     * null because clicks and broadcasts may arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop; onPostExecute ignores
     * its result once cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View inflated for the track-info dialog in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset of the track-info dialog, kept in fields so the dialog can be rebuilt
     * after recreation; fillTrackInfo sets them and onPrepareDialog hides any section whose text
     * is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched and the task fetching it. Both are set in
     * onPrepareDialog and cleared by showTrackInfo, by a cancel of the progress dialog or in
     * onDestroy. A non-null pendingItem in saved state makes onCreate load the playlist with a
     * zero max age.
     */
    AudioItem pendingItem;
    PendingLoadTask pendingTask;
    /**
     * Compared with an item uri by isNewBadHtml; when it equals a live stream's uri,
     * onPrepareDialog shows empty metadata instead of starting a fetch. It is saved and restored
     * with the instance state.
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource arrays describe a playlist the manager service must expand. It
     * decides whether onCreate loads through the service, whether onRestart reloads, and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean shouldAutoStart;
    private boolean configurationRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * progressPending records that the refresh spinner should run while the refresh menu item does
     * not exist yet, so onCreateOptionsMenu can start it later; needRefresh decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean progressPending;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController playbackObserver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate replaces it with AppInfo.getAppNameId, and it is passed to
     * AppInfo.getAppName when a share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * The ringtone request waiting on a permission: the menu group used as the request code and
     * the track position. -1 in both means nothing is pending; each permission path resets them
     * once it completes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused by showToast, so a new message replaces the text of the same toast
     * rather than creating another.
     */
    private Toast toast = null;

    /**
     * Tints for the controls and mode indicators; applyThemeColors overwrites both, and the
     * indicator updaters choose activeColor when a mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives; onStart checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All true here; each flag also gates its handler in onContextItemSelected, so setting one
     * false both hides the entry and ignores the action. shareActionEnabled controls the share
     * item of the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Blink phase: each tick of blinker shows the label when true and hides it when false, then
     * flips the flag.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is instantiated on the main thread, so runnables posted to it
     * from task callbacks run on the UI thread where views may be touched.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once, either when the player connects or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService binds: it syncs the seek bar, buttons and blinking, reconciles the
     * service playlist with this screen's, plays any pending auto-play track, and repaints the
     * mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            // Calling updateSeekBar() takes care of updating play/pause buttons
            updateSeekBar();

            // The paused state of this screen's playlist is shown by blinking the time label. Only
            // the bind and state broadcasts start it.
            if (isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // playlist is still null while the manager service is loading it;
            // PlaylistManagerReceiver does the reconciliation through adoptPlaylist once it
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When the service already holds the same list, its instance replaces the
                    // local one so both sides share one current index and playback state, and the
                    // adapter is pointed at that shared instance.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;

                        // Each time this screen gives the service a playlist, startPosition is
                        // reset to 0 and autoplay is turned off; the same pair follows setPlaylist
                        // throughout this class.
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);

                        RecyclerView rv = recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // There is no current playlist, so set it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                }

                // An index from the launch intent takes precedence over shouldAutoStart; both are
                // cleared afterwards so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    shouldAutoStart = false;
                } else if (shouldAutoStart) {
                    playTrack(0);
                    shouldAutoStart = false;
                }
            }

            // The indicators are taken from the saved preferences rather than the service, so they
            // show the user's last choice even when the service holds another list.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file, loads this screen's own cache file and only then
     * starts a CacheSyncTask, so the task reads the entries just loaded. On disconnect it clears
     * the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.loadCache("Audio315816_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads all activity state through this reference, so it is set before
            // execute.
            cacheSyncTask.activity = Audio315816.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackObserver = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick alternates the label between visible and invisible; stopBlinking
                // forces it visible again when playback resumes or stops.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every UPDATE_SEEKBAR_DELAY_MSECS only while
     * the service is playing, so the loop ends by itself on pause or stop; updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service reports no position; the bar is given -1, which a SeekBar
                // clamps to 0, and the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, UPDATE_SEEKBAR_DELAY_MSECS);
                }
            }
        }
    };

    /**
     * Builds share text: the title, then the non-empty artist, album and year in parentheses
     * joined by commas, then the uri when the item is shareable. For example title "Song", artist
     * "A" and year "Y" give "Song (A, Y)", and a shareable item adds a space and its uri. An item
     * with no title uses its uri alone. The result is passed through the listening-to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistHasData = (artist != null && artist.length() > 0) ? true : false;
                boolean albumHasData = (album != null && album.length() > 0) ? true : false;
                boolean yearHasData = (year != null && year.length() > 0) ? true : false;

                // The nested branches join only the fields that have data, with no leading or
                // trailing comma; for example album "B" and year "Y" alone give " (B, Y)".
                if (artistHasData || albumHasData || yearHasData) {
                    nowPlayingText += " (";

                    if (artistHasData) {
                        nowPlayingText += artist;
                        if (albumHasData) {
                            nowPlayingText += ", " + album;
                            if (yearHasData) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (yearHasData) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (albumHasData) {
                        nowPlayingText += album;
                        if (yearHasData) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (yearHasData) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks the external-storage write permission before a ringtone is set. When granted it calls
     * startSetRingtone at once for the ringtone, notification or alarm code; otherwise it shows a
     * rationale or requests directly, and onRequestPermissionsResult finishes the job. The pending
     * fields are stored first because the dialog callbacks and the permission result read them.
     */
    private void requestRingtoneStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the dialog's OK button makes the request; the cancel
            // button, any other button or a cancel of the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why storage access is needed
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio315816.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // Permission is already held, so the request code selects the ringtone type; any other
        // code does nothing. pendingItemIndex was set from position just above.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM_SOUND:
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the immediate path; the deferred paths clear them in the dialog callbacks
        // or in onRequestPermissionsResult.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist subject to maxAgeMillis;
     * the reply arrives as PLAYLIST_BROADCAST_LOADED or NOT_LOADED. onCreate passes 0 while the
     * info dialog is involved and one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null,
                                   Audio315816.this, Audio315816_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_JSON);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. With metadata, the
     * stream title is appended to the item title after a blank line when it is non-empty, and a
     * five-line block gives online or offline status, current and unique listeners, peak, maximum
     * and bitrate. Artist, album and year are always set empty, so those dialog sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcastText;

        // The empty instance is compared by identity, so only TrackMetadata.empty() itself counts
        // as "no info".
        if (info != null && info != TrackMetadata.empty()) {
            // Two separators put a blank line between the item title and the stream title, for
            // example "Title", an empty line, then the stream title.
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                item.title + lineSeparator + lineSeparator + info.getStreamTitle() :
                item.title;

            // A status of 0 selects the offline text and any other value the online text.
            shoutcastText = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives fetched info from the task listeners. The pending state is cleared at once, and the
     * dialog work is posted to the main-thread handler so callers need not run on the UI thread.
     * The progress dialog is removed before the info dialog is shown, and the scroll offset is
     * reset so a new dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button active for SHUFFLE and inactive otherwise; only the non-shuffle
     * branches reset the drawable, so SHUFFLE keeps the drawable the button already has.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button == null) return;

        switch (playlistMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode and shows the toast. Turning shuffle on reorders the local list, and the
     * service list is reshuffled only when it does not already share the local order, so lists
     * that share one order are not shuffled twice.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;

            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.sharesOrderWith(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        // The stored mode is what getSavedShuffleMode returns, and both the shuffle button toggle
        // and onPrepareOptionsMenu read it, so it must be written before the next click.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator == null) return;

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on the service directly and on the local playlist, updates the icon and stores
     * the mode; a null or empty toastMessage, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
           showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener handles a dismissal by cancel such as the back key.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons; each view is found once and then kept in
     * its field.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button while this playlist is playing.
        playing = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; CacheSyncTask uses it to decide whether a cache entry can
     * really be played.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastErrorHtml; a null uri counts as not new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Explains, then opens the system write-settings screen for this package. The result returns
     * to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which continues to the storage
     * permission step if writing is now allowed; any answer but OK clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.mivorio.djremix.takbir.nonstop.offline.berkahandroid"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Hands a newly delivered playlist to the service without moving playback.
     * PlaylistManagerReceiver assigns the new list to playlist before calling this, so the
     * isEqualTo test compares the service's list with the new one. If they differ and are not the
     * same list, the service's list is left untouched and nothing is set; if they are the same
     * list, the service's current track is located in the new list. The new list then takes the
     * service's playback state.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int selectedIndex = currentPlaylist.getCurrentIndex();

                    // The service's stored index is used only if the item there is what the
                    // service is playing; otherwise the playing item is searched in the new list,
                    // first as an item and then by uri. For example, if the stored index is 3 but
                    // item 3 is not the current item, and the current uri is at position 5 of the
                    // new list, 5 is used.
                    if (selectedIndex == -1 || !AudioItem.areSame(
                        currentPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {

                        // Look up the playing item in the new playlist.
                        selectedIndex = -1;

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // A result of -1 or out of range leaves the new list's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives activeColor from the given color, or, when it is -1, from the toolbar theme's
     * primary text color, and derives inactiveColor from the theme's inactive variant. When the
     * theme attribute is missing, activeColor keeps its previous value and inactiveColor equals
     * it. Transport controls and time labels get activeColor.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int attrResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrResourceId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.getThemedContext(this, attrResourceId));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }

        this.inactiveColor = this.activeColor;

        int attrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, attrResId), this.activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive tint here whatever the current modes;
        // updateShuffleIndicator and updateRepeatIndicator set the mode-dependent tint.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks preconditions, then hands the item to SetRingtoneService: external storage must be
     * mounted, a playlist must exist, the position must be valid, the item must not be a live
     * stream, and the ringtone type needs telephony. Each failure shows a long toast and returns.
     * getRingtoneTypeLabel throws for an unknown type, so only the three RingtoneManager types may
     * be passed.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getRingtoneTypeLabel(ringtoneType));

            Toast.makeText(Audio315816.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;

            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }

            if (selectedItem == null) {
                Toast.makeText(Audio315816.this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();

                return;
            }

            if (selectedItem.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeLabel(ringtoneType));

                Toast.makeText(Audio315816.this, message, Toast.LENGTH_LONG).show();

                return;
            }

            // Notification and alarm sounds are still allowed on devices without telephony; only
            // the phone ringtone is refused.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio315816.this, R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();

                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, selectedItem);
            intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);

            startService(intent);
        } else {
            Toast.makeText(Audio315816.this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the local current index, gives the service this playlist and sends its play action with
     * the index. The item is looked up through the adapter, so nothing plays before refreshAdapter
     * has created it or for a position it has no item for.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView rv = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();
        AudioItem selectedTrack = adapter == null ? null : adapter.getItem(position);

        if (selectedTrack == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(), null, Audio315816.this,
                audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the now-playing text from
            // the service again.
            trackTitleView = null;

            // audioService can be set while unbound, as after onStop; the service is then bound
            // again with the same intent, and playerConnection updates the seek bar once
            // connected.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Records the text in statusText before showing it, so the saved state and the stopped-state
     * checks see the latest title even when the view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * as JSON afterwards. A playlist built with only this screen's id, saved modes and owner class
     * is registered with the manager first, and the result comes back as
     * PLAYLIST_BROADCAST_EXPANDED. The refresh spinner starts now and is hidden on the expanded or
     * expand-error broadcast, or in onStop.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null,
                                   getApplicationContext(), Audio315816_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);

        builder.id = "Audio315816/playlist_786806_647135_315816";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.playlistMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio315816_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio315816_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio315816_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio315816_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio315816_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_JSON);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards points it at the current playlist, then
     * scrolls to the row saved by savePlaybackPosition. It also consumes a pending auto-play: the
     * track plays only if the service is stopped, or paused on another list, so a paused session
     * of this list is not restarted. autoPlayTrack is reset whether or not it played.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio315816));
        } else {
            RecyclerView rv = recyclerView;
            PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private store, separate from getPrefs; the saved row
        // defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean samePlaylists = playlist.isSameAs(currentPlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                // Start playing if stopped, or paused on another playlist
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (shouldAutoStart) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean samePlaylists = playlist.isSameAs(currentPlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                // Start playing if stopped, or paused on another playlist
                playTrack(0);
            }
        } else {
            // Nothing is pending, so shouldAutoStart is left as it is.
            return;
        }

        shouldAutoStart = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, with OFF when nothing is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs
                .getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                // Try to read it from the playlist
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Try to read it from the audio service
                repeatMode = audioService.getRepeatMode();
            } else {
                // just return the default
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode name, with SEQUENTIAL when nothing is stored; valueOf throws
     * for a name that is not a PlaylistMode constant.
     */
    private PlaylistMode getSavedShuffleMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            playlistMode = PlaylistMode.valueOf(prefs
                .getString(KEY_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                // Try to read it from the playlist
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                // Try to read it from the audio service
                playlistMode = audioService.getPlaylistMode();
            } else {
                // just return the default
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. onPause and the refresh action call it, so
     * refreshAdapter can scroll back to the same row after the list is rebuilt.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) return;

        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, firstVisiblePosition);

                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds the same list as this screen, whatever its playback state;
     * every AudioServiceReceiver broadcast and most seek bar and button updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            return playlist.isSameAs(currentPlaylist);
        }
        return false;
    }

    /**
     * Acts only once the time label has been found; the label is forced visible because the
     * blinker may have left it hidden mid-cycle.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean deviceHasTelephony = true;

        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();

            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                deviceHasTelephony = false;
            }
        }

        return deviceHasTelephony;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; when the menu has not
     * been built yet, progressPending tells onCreateOptionsMenu to do it later.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Puts the bar and the current-time label back to the start, finding the bar first if it was
     * cleared by onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view if the item exists and always clears progressPending, so a
     * rebuilt menu does not show the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Re-finds the seek bar on every call and enables it only while the service holds this list.
     * With a track it sets the maximum to the duration, the position and time labels, fills the
     * title if its view was cleared, and starts progressUpdater when playing. It then installs the
     * drag listener and updates play and pause; otherwise the bar is only disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitleView, as left by playTrack and onStop, means the title
                    // should be refreshed from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position, shown as 0 and 0:00; the duration
                    // below uses the same convention.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The poll loop started here reposts itself only while the service keeps
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_SEEKBAR_DELAY_MSECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only while it still holds this list; the time label
                // follows the thumb either way. Programmatic progress changes are ignored through
                // fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to write PLAYLIST_JSON; the playlist itself is handed over through the
     * static setLoadedPlaylist, not through the intent.
     */
    private void savePlaylistToService() {
        Intent saveIntent = new Intent(PLAYLIST_ACTION_SAVE, null,
                                       this, Audio315816_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_JSON);
        Audio315816_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Repaints both mode indicators from the stored modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * A negative position is ignored; any other row starts playing at once through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the track position as its item id and the action as its group, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony; download entries
     * appear only for cacheable items, and delete only when the bound cache service marks the item
     * playable.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(MENU_GROUP_GET_TRACK_INFO,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(MENU_GROUP_ALARM_SOUND,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(MENU_GROUP_SHARE,
                        position, 0,
                        R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable()) {
                contextMenu.add(MENU_GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(MENU_GROUP_CACHE_SONG, position, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null && audioCacheService.getCacheItem(item.uri).playable) {
                    contextMenu.add(MENU_GROUP_DELETE_CACHED_TRACK, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio315816_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is not consulted; canWriteSettings is checked again instead. When writing is
     * allowed and a request is pending, it continues to the storage permission step, otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtoneStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play gives the service this playlist and plays
     * its current index; prev and next go through the service only when it holds this list,
     * otherwise they only move the local selection and refresh the list without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        int viewId = v.getId();
        String message;

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());

                // With no local playlist, track 0 is requested and the service has just been given
                // a null playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
            return;
        }

        if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView rv = recyclerView;

                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio315816.this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(AdvanceCause.MANUAL);

                RecyclerView rv = recyclerView;

                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio315816.this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
            return;
        }

        // The toggle reads the stored mode rather than the playlist's, so it works before the
        // playlist has loaded.
        if (viewId == R.id.indicator_shuffle) {
            if (getSavedShuffleMode() == PlaylistMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(PlaylistMode.SHUFFLE, message);
            } else {
                message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(PlaylistMode.SEQUENTIAL, message);
            }

            return;
        }

        if (viewId == R.id.indicator_repeat) {
            // Each press advances the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            RepeatMode repeatMode = getSavedRepeatMode();

            switch (repeatMode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track position, so -1 means no position and is passed to the
     * superclass. Cases that break reach the final return true, so a disabled or failed action
     * still counts as handled; only the default case defers to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        AudioItem item;

        int menuId = menuItem.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        switch (group) {
            // The fetch itself starts in onPrepareDialog for DIALOG_PROGRESS, which reads
            // pendingItem, so it must be set before showDialog.
            case MENU_GROUP_GET_TRACK_INFO:
                if (playlist != null) {
                    item = playlist.getItem(menuId);
                    if (item != null) {
                        boolean isLiveStream = item.type.isLiveStream();

                        pendingItem = item;

                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Without write-settings permission the system settings screen comes first;
                // onActivityResult then continues to the storage permission check.
                if (canWriteSettings()) {
                    requestRingtoneStoragePermission(MENU_GROUP_RINGTONE, menuId);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_RINGTONE, menuId);
                }
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtoneStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, menuId);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, menuId);
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtoneStoragePermission(MENU_GROUP_ALARM_SOUND, menuId);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, menuId);
                }
                return true;

            case MENU_GROUP_SHARE: {
                if (!shareMenuEnabled) {
                    break;
                }

                int errorMessageResId = 0;
                intent = null;

                if (playlist != null) {
                    item = playlist.getItem(menuId);

                    if (item != null) {
                        String songTitleText = buildNowPlayingText(item);
                        // An empty share text falls back to the app name passed through the
                        // listening-to format string.
                        if (songTitleText.length() == 0) {
                            songTitleText = getString(R.string.listening_to,
                                AppInfo.getAppName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, songTitleText);
                    } else {
                        errorMessageResId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorMessageResId = R.string.error_no_playlist;
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }

                Toast.makeText(Audio315816.this, errorMessageResId, Toast.LENGTH_LONG).show();
                break;
            }

            // Downloads the track and plays it through the cache service's autoplay path. A play
            // intent with the track index, playlist id, manager prefix, title and a PendingIntent
            // that reloads the playlist JSON is wrapped in a service PendingIntent. Each
            // PendingIntent gets a fresh RequestCodes.next() code, so it is not merged with an
            // earlier one built from a similar intent.
            case MENU_GROUP_PLAY_NOW: {
                if (playlist != null) {
                    item = playlist.getItem(menuId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        intent = new Intent(ACTION_PLAY, null,
                                   Audio315816.this, AudioService.class);

                        intent.putExtra(EXTRA_TRACK_INDEX, menuId);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (currentPlaylist != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }

                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                            Audio315816_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, trackTitle);
                        }

                        Intent loadIntent = Audio315816_PlaylistManager.createLoadIntent(
                            Audio315816.this, PLAYLIST_JSON);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(
                                Audio315816.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent =
                            PendingIntent.getService(Audio315816.this, requestCode, intent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(Audio315816.this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Without a bound cache service the same request goes out as a download
                        // intent with EXTRA_AUTOPLAY set and the PendingIntent attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                ACTION_CACHE_DOWNLOAD,
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);

                            startService(downloadIntent);
                        }

                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;
            }

            // Only queues the download; when unbound the same request goes out as an intent with
            // autoplay off.
            case MENU_GROUP_CACHE_SONG: {
                if (playlist != null) {
                    item = playlist.getItem(menuId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }

                        intent = new Intent(
                            ACTION_CACHE_DOWNLOAD,
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, item.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);

                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the bound service; with no service or no item the case breaks and
            // still returns true.
            case MENU_GROUP_CANCEL_CACHING: {
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(menuId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }

            // Both play groups play the position stored in the item id.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_SELECTED: {
                playTrack(menuId);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                return true;
            }

            // Pause and stop act only when the service holds this list and the position is its
            // current track; otherwise they break and still return true.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Rewinds the service to 0 when this is the current track, and in either case resets
            // the cache service's stored progress for the item key, then refreshes the list so the
            // row shows the reset.
            case MENU_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(menuId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(menuId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes through the bound cache service, or sends a delete intent to
            // AudioCacheService when it is not bound.
            case MENU_GROUP_DELETE_CACHED_TRACK: {
                if (playlist != null) {
                    item = playlist.getItem(menuId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }

                        intent = new Intent(
                            ACTION_CACHE_DELETE,
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, item.uri);

                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the click listeners, restores dialog and refresh state, then
     * obtains the playlist. If the manager service is not already loading, an expandable playlist
     * is requested from it and a plain one is built from the resource arrays and shown at once; if
     * the manager is busy, the playlist arrives through PlaylistManagerReceiver after onStart
     * registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio315816_activity_title);

        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout
        // rather than giving it a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        // Local copies of the dialog flags choose the load max age below; the field
        // showingTrackInfo gets the same restored value.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_DIALOG);
            this.showingTrackInfo = showingTrackInfo;

            lastErrorHtml = savedInstanceState.getString(KEY_BAD_7_HTML);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_PENDING_ITEM);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_DIALOG_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack keeps -1,
        // so a restore does not replay the request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoStart = false;

        if (!Audio315816_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Audio315816.this,
                R.array.Audio315816_track_types, R.array.Audio315816_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A zero max age is passed while the info dialog is showing or being fetched,
                // otherwise one day, 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ?
                    0 : (24 * 60 * 60 * 1000L);

                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);

                builder.id = "Audio315816/playlist_786806_647135_315816";

                PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio315816_track_files,
                        R.array.Audio315816_track_titles,
                        R.array.Audio315816_track_descriptions,
                        R.array.Audio315816_track_types);
                resourceBuilder.loadMode = LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the expandable flag; a
            // restore keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio315816.this,
                    R.array.Audio315816_track_types, R.array.Audio315816_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already running keeps the refresh spinner on, or asks the menu to start
            // it once built.
            if (Audio315816_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies others.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog before each
     * showing. Closing the info dialog by OK or by cancel clears showingTrackInfo, so saved state
     * no longer records it as showing. Cancelling the progress dialog cancels the running task and
     * removes the dialog, so the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder = null;
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Removes the share item when sharing is off and keeps the refresh item only when needRefresh
     * is set, replaying a refresh spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        // The blinking time label would go on ticking for a destroyed screen.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the current-track, refresh, repeat, share, shuffle and stop items. Refresh saves the
     * scroll position first so the rebuilt list can return to it. The shuffle cases leave handled
     * false, so they are also passed to the superclass, and the repeat cases count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PlaylistMode shuffleMode;
        RepeatMode repeatMode;
        boolean handled = false;

        Intent intent;
        String title;
        String musicTitleText;
        AudioItem episodeInfo;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio315816.this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh: {
                savePlaybackPosition();

                expandPlaylistFromResources();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text, unless it is the no-track text,
            // plus the uri of a shareable current item; this holds even when the service plays
            // another list. Without a service track it uses this list's current item, and the app
            // name is the last resort.
            case R.id.share:
                musicTitleText = "";

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        musicTitleText = getString(R.string.listening_to, title);
                    }

                    episodeInfo = audioService.getCurrentItem();
                    if (episodeInfo != null && episodeInfo.isShareable()) {
                        if (musicTitleText.length() > 0) {
                            musicTitleText += " ";
                        }

                        musicTitleText += episodeInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex of -1 means no selection, so the share text then falls
                    // through to the app name.
                    musicTitleText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (musicTitleText.length() == 0) {
                    musicTitleText = getString(R.string.listening_to,
                                               AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicTitleText);

                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the scroll row and current track on every pause so a later refreshAdapter can restore
     * the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        configurationRetained = false;
    }

    /**
     * For the info dialog, shows each section only when its text is non-empty and restores the
     * saved scroll offset. For the progress dialog, starts the fetch for pendingItem: live streams
     * use MetadataTask unless their uri matches lastErrorHtml, assets use AssetInfoTask on an
     * opened file descriptor, other items use RemoteInfoTask. A null pendingItem posts an error
     * runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleLabel = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(titleLabel);
                }

                View heading;
                View headingLine;
                View descriptionText;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                headingLine = trackInfoView.findViewById(R.id.artist_line);
                descriptionText = trackInfoView.findViewById(R.id.artist_text);

                TextView textView = (TextView)descriptionText;
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                descriptionText = trackInfoView.findViewById(R.id.album_text);

                textView = (TextView)descriptionText;
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                descriptionText = trackInfoView.findViewById(R.id.year_text);

                textView = (TextView)descriptionText;
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                descriptionText = trackInfoView.findViewById(R.id.shoutcast_text);

                textView = (TextView)descriptionText;
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = trackInfoView.findViewById(R.id.description_text);

                textView = (TextView)descriptionText;
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new text; the saved offset is applied only when the description
                            // section is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            case DIALOG_PROGRESS:
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio315816ErrorRunnable(this));
                    }
                    return;
                }

                // A live stream whose uri equals lastErrorHtml gets the empty metadata at once
                // instead of another fetch.
                if (item.type.isLiveStream()) {
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // pendingTask is set before execute so a cancel of the progress dialog can
                    // reach the running task.
                    pendingItem = item;

                    MetadataTask provider = new MetadataTask(new Audio315816InfoListener(this, item));
                    pendingTask = provider;
                    provider.execute(new String[] { item.uri });
                } else {
                    pendingItem = item;

                    DetailsListener listener = new Audio315816DetailsListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        pendingTask = task;

                        try {
                            String path = item.uri;

                            // Asset paths are relative to the playlist's audio folder when one is
                            // set; for example, folder "a" and uri "b.mp3" give "a/b.mp3".
                            // A playlist still loading after a restart has no folder yet; the album's own is used.
                            String folder = playlist != null ? playlist.folder : "Audio315816/playlist_786806_647135_315816";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the pending state is cleared and
                            // the info dialog is posted from the item alone.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio315816ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are fetched by uri with
                        // RemoteInfoTask, using the same details listener.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        PlaylistMode playlistMode;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                playlistMode = getSavedShuffleMode();

                int shuffleResId = playlistMode == PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(shuffleResId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();

                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatResId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatResId = R.id.repeat_mode_all; break;
                    default: break;
                }

                item = subMenu.findItem(repeatResId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each ringtone request code maps to its RingtoneManager type, and the item comes from
     * pendingItemIndex; a denial or an empty result only clears the pending request. Other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only for expandable playlists: after resetting AdHelper, it re-expands when the manager's
     * status is EXPANDED and reloads a saved copy when it is SAVED; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }
        AdHelper.reset();

        PlaylistStatus status = Audio315816_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylistFromResources();
        } else if (status == PlaylistStatus.SAVED) {
            // Reload a saved playlist that is older than a day.
            loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The dialog scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_PENDING_ITEM, pendingItem);
        }

        outState.putString(KEY_BAD_7_HTML, lastErrorHtml);

        outState.putBoolean(KEY_SHOWING_DIALOG, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_DIALOG_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the cache and player services and registers the three local receivers, each guarded so
     * repeated starts do not bind or register twice; onStop releases them in the same groups.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // The player is bound with ACTION_START and BIND_AUTO_CREATE, so the service is created if
        // needed; serviceBinding blocks a second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);

            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_RINGTONE_SET);
            filter.addAction(RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_SAVED);
            filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            filter.addAction(PLAYLIST_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When audioService is still null this only disables the bar; playerConnection calls
        // updateSeekBar again once bound.
        updateSeekBar();
    }

    /**
     * Unbinds both services, saves an expandable playlist unless a save is already running,
     * cancels the cache sync, unregisters the receivers and hides the refresh spinner. The cached
     * title view and seek bar are cleared so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Saving only when the manager is not already saving avoids sending a second save request
        // on top of a running one.
        if (playlistExpandable && !Audio315816_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the
     * foreground, possibly -1, goes to applyThemeColors, which falls back to the theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do here.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_BROADCAST_RINGTONE_SET.equals(action)) {
                return;
            }

            if (RINGTONE_BROADCAST_ERROR.equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the delivered playlist with the
     * stored modes, reconcile it with the service through adoptPlaylist, and refresh the list and
     * indicators; LOADED also saves it back and resyncs the seek bar and blinking. NOT_LOADED
     * falls back to expanding from resources, and an ERROR_EXPANDING status hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_BROADCAST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with
                // this screen's previous one: true when the service has none or held that previous
                // list.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                PlaylistMode playlistMode = getSavedShuffleMode();

                // The playlist comes through the manager's static slot, not the broadcast intent;
                // a null slot leaves the screen unchanged.
                Playlist p = Audio315816_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    adoptPlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    savePlaylistToService();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
                expandPlaylistFromResources();
                return;
            }

            // Same install steps as LOADED, without saving back; the spinner is hidden whether or
            // not a playlist was delivered.
            if (PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                PlaylistMode playlistMode = getSavedShuffleMode();

                Playlist p = Audio315816_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    adoptPlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
                return;
            }

            // Only ERROR replies reach this branch; a SAVED reply needs no action.
            if (!PLAYLIST_BROADCAST_SAVED.equals(action) && PLAYLIST_BROADCAST_ERROR.equals(action)) {
                String statusText = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                PlaylistStatus status;

                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates for this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All broadcasts are ignored while the service holds another list, so another screen's
            // playback never changes these controls.
            if (!isPlaylistPlaying()) return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String playbackStateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Preparing and Playing show pause and stop blinking, Stopped resets the bar and
                // blanks the title, Paused shows play and starts blinking; afterwards the list is
                // refreshed so rows can show the new state.
                PlaybackState state = PlaybackState.valueOf(playbackStateName);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked unless it already shows the no-track text, so that
                        // placeholder stays after a stop.
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position is applied only once the seek bar has been found; a missing extra moves
            // it to 0.
            if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

                return;
            }

            // An empty title becomes the no-track text; a non-empty one arriving while stopped is
            // blanked, unless the no-track text is already shown.
            if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
                return;
            }

            if (BROADCAST_TRACK_CHANGED.equals(action)) {
                return;
            }

            if (BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; all playlist and service state is read through
         * it.
         */
        Audio315816 activity;

        /**
         * Walks each playlist item that has a cache entry and corrects it: a playable entry whose
         * file is missing, or with caching off, becomes unplayable, and a DOWNLOADED entry becomes
         * playable if its file exists or is reset to NONE. With the player bound, queued items are
         * enqueued again when auto-download is on, stale PLAYING or STREAMING entries become
         * STOPPED, and the current track gets its state from the player. It returns whether
         * anything changed, checking isCancelled between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is an empty item, so no item here
                    // counts as current.
                    AudioItem currentItem = playlistPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.playable) {
                                // storageAvailable comes from isCachingEnabled, so with caching
                                // off every playable entry is marked unplayable.
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setPlayable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry becomes playable only with caching on and its
                                // file present; otherwise it goes back to NONE so it can be
                                // downloaded again.
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPlayable(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are handed to the download queue only for
                            // downloadable, non-live items, and this does not count as a change.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!playlistPlaying || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // A stopped player leaves the current item's state as it is; only playing,
                        // streaming or paused states are written.
                        if (playlistPlaying && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player only the file checks run and no playback state is
                    // written.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.playable) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPlayable(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPlayable(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The result is the Boolean from doInBackground; the list is refreshed only when something
         * changed and the task was not cancelled, as onStop does.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
