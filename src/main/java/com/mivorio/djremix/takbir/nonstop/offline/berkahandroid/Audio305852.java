/*
 * Drives a screen that lists one album's audio tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded, expanded and saved
 * in the background by Audio305852_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so player and manager updates reach this screen only
 * between those two calls. Shuffle and repeat modes are stored in a named preference file and
 * pushed to both the local playlist and the service's playlist. Context menus, dialogs and a
 * two-step permission flow add track info, downloads, sharing and setting a track as ringtone,
 * notification or alarm sound.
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

/**
 * Acts as its own click, row-click and row-context listener, so the control buttons and every
 * PlaylistAdapter row call back into the methods below.
 */
public class Audio305852 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * string "material" to decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is a different file from
     * the activity-private one returned by getPreferences, which savePlaybackState and refreshList
     * use for the scroll position and current track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity", 0);
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored. Enum.valueOf
     * either returns a constant or throws for an unknown name, so the fallback chain below (local
     * playlist, then service, then SEQUENTIAL) is reached only when prefs is null.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls strip.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it once, and it is later passed to AppInfo.getAppName
     * when the default share text is built.
     */
    int accentColor = -1;

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default; the null fallback
     * below is likewise reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null, so a repeated onStart cannot register a
     * second copy.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * audioService is set in onServiceConnected and cleared only in onDestroy, so it can still
     * point to the last service after an unbind.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection completes; bindPending turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is in flight, and
     * onStop still unbinds a request that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service instance out of the binder, brings the seek bar and play buttons up to
        // date, then reconciles playlists and starts any play request that was waiting for the
        // connection.
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player makes the elapsed-time label flash; stopBlink is the call that
            // starts the blinker.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                stopBlink();

            // An empty service gets this screen's playlist without autoplay. A service already
            // holding a list that isSameAs this one keeps its own instance, and this screen and
            // the adapter adopt it so both share one current index. A different, non-empty service
            // playlist is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePl = audioService.getPlaylist();
                if (servicePl == null || servicePl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePl))
                {
                    playlist = servicePl;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePl);
                }

                // A track index from the launching intent takes priority over a pending
                // auto-expand request; both are cleared once used so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                }
                else if (autoExpandPending)
                {
                    playTrack(0);
                    autoExpandPending = false;
                }
            }

            // Runs even when there is no playlist, so the shuffle and repeat icons always match
            // the saved modes after a connection.
            refreshIcons();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * cacheService is non-null only from onServiceConnected until onStop unbinds; cacheBound
     * mirrors that binding and guards the bind in onStart.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheController cacheSession;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once the cache service is available it selects and loads the cache files, then starts a
        // CacheSyncTask that reconciles each track's cache entry with the files on disk and with
        // the player state.
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio305852_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio305852.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }

    };

    /**
     * True when the track resources must be expanded by Audio305852_PlaylistManager; the list is
     * then loaded, expanded and saved through that service instead of being built in onCreate. It
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList with a bound service starts track 0;
     * onCreate clears it on every creation.
     */
    private boolean autoExpandPending;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing loadDelay as the
     * maximum age in milliseconds; onCreate passes 0 when a track-info dialog is being restored.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long loadDelay)
    {
        Intent expand = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.action.LOAD", null, this, Audio305852_PlaylistManager.class);
        expand.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio305852_playlist.json");
        expand.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", loadDelay);
        startService(expand);
    }

    private boolean retainingInstance;

    /**
     * Records that the activity is handing over state to its next instance; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu finds it, and null
     * again when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress should show but the menu item did not exist yet;
     * onCreateOptionsMenu sees the flag and shows the progress then. Also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
     * playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog (id 2) is open; saved and restored so the dialog and its
     * contents come back after recreation.
     */
    boolean infoShowing;

    /**
     * Playlist shown in the list. After onServiceConnected or syncPlaylist it can be the very
     * instance the AudioService holds, so index and mode changes made here then affect playback.
     */
    private Playlist playlist;

    /**
     * Contents of the track-info dialog, filled by fillTrackInfo and written to the saved state so
     * onPrepareDialog can rebuild the dialog after recreation; infoScrollY restores the scroll
     * offset of its description.
     */
    private View infoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Last text put in the title view; saved and restored, and compared with the no-track string
     * when deciding whether to blank the title.
     */
    private String statusText;

    /**
     * One Toast is reused so that a new message replaces the text of the current one.
     */
    private Toast toast = null;

    /**
     * Both colors start equal until applyThemeColors replaces them; colorNormal tints idle
     * controls and switched-on mode icons, colorActive tints shuffle and repeat while they are
     * off.
     */
    private int colorNormal = 0xDFFFFFFF;
    private int colorActive = 0xDFFFFFFF;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Visibility the blink runnable applies on its next tick; it flips every tick so the
     * elapsed-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * touch dialogs and views even when posted from background callbacks.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;
    private BlinkController blinker;

    /**
     * Track whose info is being fetched; non-null while the progress dialog (id 3) is up, and
     * saved so the lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Uri compared by hasNewHtml and saved across recreation; volatile, so a write made on another
     * thread is seen by the main thread.
     */
    volatile String lastHtml;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    PendingLoadTask pendingTask;

    /**
     * Pending ringtone request kept across the write-settings screen and the permission prompt:
     * requestAction is 1, 2 or 3 (ringtone, notification, alarm) and requestType holds the track
     * index. -1 in either means no request.
     */
    private int requestAction = -1;
    private int requestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the blink controller. Its runnable toggles the elapsed-time label each tick and does
     * nothing until currentTimeView has been looked up.
     */
    public Audio305852()
    {
        blinker = new BlinkController(new Runnable()
        {
            public void run()
            {
                if (currentTimeView != null)
                {
                    int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * True only when the service is known and holds a playlist that isSameAs this screen's one;
     * the transport buttons, seek bar and broadcast receiver use it to decide whether service
     * state belongs to this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up the controls, restores dialog and refresh state, and then chooses how the playlist
     * is obtained: built at once from resources, loaded in the background by the manager, or left
     * to a manager job already running, whose broadcast delivers it later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305852_activity_title);

        // setInflatedId(NO_ID) keeps the inflated layout's own root id, so R.id.music_controls and
        // the button ids found below stay valid; a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            View controls = null;
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is looked up once; a layout without a control simply leaves it null and
        // unwired.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // Later methods such as playTrack use recyclerView without checking for null, so
        // audio_main has to contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an accent color that has not been computed yet.
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameId(this);

        // restoringInfo is true when the info dialog was open or a lookup was pending before
        // recreation; it makes the playlist load below ask for a maximum age of 0.
        boolean restoringInfo = false;
        if (savedInstanceState != null)
        {
            infoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringInfo = infoShowing;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back at once keeps the title from showing empty after
            // a rotation.
            if (statusText != null)
                setTitleText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack; after recreation autoPlayTrack stays -1, so the
        // same track is not started a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoExpandPending = false;

        // 1000 * 60 * 60 * 24 = 86,400,000, small enough for int arithmetic before it widens to
        // long.
        final long loadDelay = 1000 * 60 * 60 * 24;  // 24 hours
        // While the manager is idle this screen starts its own work; otherwise a load or expansion
        // started earlier is still running and its broadcast will deliver the playlist.
        if (!Audio305852_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305852_track_types, R.array.Audio305852_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!infoShowing && !restoringInfo ? loadDelay : 0);
            }
            else
            {
                // Fixed playlist: files, titles, descriptions and types come from parallel
                // resource arrays under the album's asset folder, and the saved shuffle and repeat
                // modes are applied before it is built and shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio305852/playlist_786806_647135_305852";
                Playlist.PlaylistExpander resBuilder = builder.fromResources(this, R.array.Audio305852_track_files, R.array.Audio305852_track_titles, R.array.Audio305852_track_descriptions, R.array.Audio305852_track_types);
                resBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resBuilder.playlistMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                resBuilder.ownerClassName = getClass().getName();
                playlist = resBuilder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation these flags came from the saved state, so they are recomputed only
            // on a fresh start; an expansion in progress shows the refresh progress.
            if (savedInstanceState == null)
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio305852_track_types, R.array.Audio305852_track_files);
            if (Audio305852_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager win = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = win.getDefaultDisplay();
        if (disp != null)
            displayRotation = disp.getRotation();

        // -1 tells applyThemeColors to read the text color from the toolbar theme, since no swatch
        // has arrived yet.
        applyThemeColors(-1);
    }

    /**
     * Loads the content ad again into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Audio305852.this, adLayout);
    }

    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Builds the long-press menu for one row. Every entry's item id is the row position and its
     * group id names the action, which onContextItemSelected switches on: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 download and play, 12 download, 19 delete download.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem current = playlist.getItem(position);
            if (current != null)
            {
                menu.setHeaderTitle(current.title);
                menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs both its flag and a phone radio; hasTelephony also answers
            // true when no TelephonyManager is available.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
            if (current != null && current.isCacheable())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                // Delete is offered only when the cache entry for the track's uri is marked
                // playable.
                if (cacheService != null && cacheService.getCacheItem(current.uri).playable)
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Feature switches for the context and options menus, all on; shareMenuAsAction pins share to
     * the toolbar in onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuAsAction = true;

    /**
     * A row tap plays that row; a negative position, which means no valid row, is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        String eventName = getEventName();
        String activity = getActivityTitleForAnalytics();
    }

    /**
     * Reads the row position back from the item id and dispatches on the group id set in
     * onCreateTrackContextMenu. An id of -1, or a group not listed here, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1)
        {
            handled = true;
            AudioItem selectedItem = null;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case Menu.NONE + 11:  // download and play
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                        // Only remote, non-live tracks can be downloaded; a live stream has no
                        // file to fetch.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                        {
                            // Builds a play request for this track that the cache service fires
                            // once the download finishes. Two separate request codes from
                            // RequestCodes.next() keep this PendingIntent apart from the
                            // playlist-load one below, since PendingIntent returns an existing
                            // instance when request code and intent match.
                            int autoPlayRequest = RequestCodes.next();
                            Playlist cacheList = playlist;
                            String title = selectedItem.title;
                            Intent playTrackIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.PLAY", null, this, AudioService.class);
                            playTrackIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", position);
                            playTrackIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                            if (cacheList != null)
                                playTrackIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_ID", cacheList.id);
                            playTrackIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_MANAGER_PREFIX", Audio305852_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playTrackIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TITLE", title);
                            // A PendingIntent that loads the saved playlist file travels inside
                            // the play request alongside the playlist id and manager prefix.
                            Intent loadIntent = Audio305852_PlaylistManager.createLoadIntent(this, "Audio305852_playlist.json");
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playTrackIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequest, playTrackIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // With the cache service bound the download starts directly;
                                // otherwise the same request goes out as a DOWNLOAD intent
                                // carrying the uri, the autoplay flag and the play request.
                                if (cacheService != null)
                                    cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                                else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            String eventName = getEventName();
                            String activity = getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;

                case Menu.NONE + 12:  // download
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                        {
                            // Plain download: queued in the cache service, or sent as a DOWNLOAD
                            // intent with autoplay false.
                            if (cacheService != null)
                                cacheService.enqueueDownload(selectedItem.uri);
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            break;
                        }
                    }
                    break;

                case Menu.NONE + 13:  // cancel download
                    if (playlist != null && cacheService != null)
                    {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                            break;
                        }
                    }
                    break;

                case Menu.NONE + 14:  // play
                case Menu.NONE + 15:  // play
                    playTrack(position);
                    String eventName = getEventName();
                    String activity = getActivityTitleForAnalytics();
                    break;

                case Menu.NONE + 16:  // pause
                {
                    // Pause acts only when the service is playing this playlist and the row is its
                    // current track, so it never pauses a different track.
                    boolean playing = this.audioService != null && playlist != null && playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (audioService == null || !playing)
                        break;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

                case Menu.NONE + 17:  //stop
                {
                    boolean playing = this.audioService != null && playlist != null && playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (audioService == null || !playing)
                        break;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

                case Menu.NONE + 18:  // reset
                {
                    // Rewinds one track. If it is the track in the player, the player seeks to 0;
                    // in both branches the cache's saved progress for the item key becomes 0, and
                    // the list is redrawn so the row's progress updates.
                    boolean changed = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                // Remembers the item and shows the progress dialog; onPrepareDialog case 3 then
                // starts the lookup for pendingItem.
                case Menu.NONE + 6:  // show info
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            boolean ultimateInfo = false;
                            ultimateInfo = selectedItem.type.isLiveStream();

                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Deletes the downloaded copy, directly or through a DELETE intent to the cache
                // service.
                case Menu.NONE + 19:  // delete cached file
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCache(selectedItem.uri);
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                            break;
                        }
                    }
                    break;

                // Ringtone, notification and alarm share one flow: without permission to write
                // system settings the user is sent to the system settings page first, otherwise
                // the storage permission is checked next. Action numbers 1, 2 and 3 are carried
                // through as permission request codes.
                case Menu.NONE + 1:  // ringtone
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                }
                break;

                case Menu.NONE + 2:  // notification sound
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                }
                break;

                case Menu.NONE + 3:  // alarm sound
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                }
                break;

                case Menu.NONE + 4:  // share
                {
                    if (shareMenuEnabled)
                    {
                        // The share text comes from describeItem; if that is empty, a generic
                        // message naming the app is sent instead.
                        String msg = "";
                        Intent send = null;
                        if (playlist != null)
                        {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                msg = describeItem(selectedItem);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (send != null)
                            startActivity(send);
                    }
                }
                break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Receives the toolbar's colors. An actualColor of -1 leaves the controls background as it is;
     * themeColor goes on to applyThemeColors, where -1 means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actualColor, int themeColor)
    {
        if (actualColor != -1)
        {
            toolbarColor = actualColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(themeColor);
    }

    /**
     * Works out colorNormal from themeColor or, when it is -1, from the toolbar theme's primary
     * text color, then derives colorActive as that theme's inactive variant of colorNormal and
     * tints every control. Without a toolbar theme attribute colorActive simply equals
     * colorNormal.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                colorNormal = themeColor;
            }
        }
        else
            colorNormal = themeColor;
        colorActive = colorNormal;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            colorActive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), colorNormal);

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null)
            imgView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null)
            imgView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null)
            txtView.setTextColor(colorNormal);
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null)
            txtView.setTextColor(colorNormal);

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null)
            imgView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null)
            imgView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the off tint; updateShuffleIcon and updateRepeatIcon switch
        // them to colorNormal when their mode is on.
        if (imgView != null)
            imgView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null)
            imgView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null)
            txtView.setTextColor(colorNormal);
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted the pending
     * ringtone request resumes with its saved action and track index; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (requestAction != -1 && requestType != -1)
                        requestRingtonePermission(requestAction, requestType);
                }
                else
                {
                    requestAction = -1;
                    requestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Redraws both mode icons from the saved preferences.
     */
    private void refreshIcons()
    {
        Playlist.PlaylistMode mode = getShuffleMode();
        updateShuffleIcon(mode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Remembers the action and track, then asks whether to open the system write-settings page for
     * this package; the answer comes back in onActivityResult with code 50. Any button other than
     * OK, or cancelling the dialog, clears the pending request.
     */
    private void requestWriteSettingsPermission(final int action, final int trackIndex)
    {
        requestAction = action;
        requestType = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.djremix.takbir.nonstop.offline.berkahandroid"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        requestAction = -1;
                        requestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                requestAction = -1;
                requestType = -1;
            }
        };
        showConfirmDialog(msg, okListener, cancelListener);
    }

    /**
     * Second step of the ringtone flow. Without storage permission it either shows an explanation
     * first or asks directly, using the action (1, 2 or 3) as the request code so
     * onRequestPermissionsResult can map it back; with the permission it sets the sound at once
     * and clears the pending request.
     */
    private void requestRingtonePermission(final int action, final int trackIndex)
    {
        requestAction = action;
        requestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case AlertDialog.BUTTON_POSITIVE:
                                // requestAction holds the same 1, 2 or 3 that was passed in as
                                // action.
                                ActivityCompat.requestPermissions(Audio305852.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestAction);
                                break;

                            default:
                                requestAction = -1;
                                requestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        requestAction = -1;
                        requestType = -1;
                    }
                };
                showConfirmDialog(msg, okListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }
        // Example: action 2 for track 5 calls setAsRingtone(5, TYPE_NOTIFICATION).
        switch (action)
        {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        requestAction = -1;
        requestType = -1;
    }

    /**
     * Request codes 1 to 3 match the ringtone actions; on a grant the track saved in requestType
     * is applied with the matching type. An empty grantResults, as when the prompt is interrupted,
     * counts as a denial. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(requestType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        requestAction = -1;
        requestType = -1;
    }

    /**
     * SHUFFLE tints the icon with colorNormal; SEQUENTIAL and any other mode put back the shuffle
     * drawable in colorActive.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling when
     * shuffle is turned on, then updates the icon, stores the mode and shows the toast when one is
     * given.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePl = null;
        if (audioService != null)
            servicePl = audioService.getPlaylist();
        if (servicePl != null)
        {
            servicePl.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no local list or
                // sharesOrderWith reports that it does not follow the local list's order.
                if (playlist == null || !servicePl.sharesOrderWith(playlist))
                    servicePl.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode reads it again.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat icon in colorActive; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS keeps the plain one, both ending in colorNormal.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then updates the icon and stores the
     * mode the same way setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Looks the label up on first use and keeps the reference; a layout without it makes the call
     * do nothing.
     */
    private void setTotalTime(String timeFormat)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeFormat);
    }

    private void setCurrentTime(String timeFormat)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeFormat);
    }

    /**
     * Starts the blink controller, so the elapsed-time label flashes; called while playback is
     * paused.
     */
    private void stopBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the blink controller and leaves the elapsed-time label visible; called for preparing,
     * playing and stopped states, and does nothing before currentTimeView has been found.
     */
    private void startBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the elapsed-time label after a stop.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Keeps statusText in step with the title view, so the text is saved across recreation even
     * when the view is not found.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * When the refresh item exists, its action view is expanded and the deferred flag cleared;
     * when it does not, refreshInProgress is set so onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void showRefreshProgress()
    {
        boolean startHideActionTimer;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startHideActionTimer = false;
        }
        else
        {
            startHideActionTimer = true;
        }
        refreshInProgress = startHideActionTimer;
    }

    /**
     * Collapses the refresh action view and clears the deferred flag, so a later menu rebuild does
     * not show progress again.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
     * a phone radio when the type is a ringtone. Each failure shows a toast; success hands the
     * item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent rtIntent = new Intent(Audio305852.this, SetRingtoneService.class);
                        rtIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_ITEM", item);
                        rtIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        rtIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(rtIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used in this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action, so the service works on that instance; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.action.SAVE", null, this, Audio305852_PlaylistManager.class);
        save.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio305852_playlist.json");
        Audio305852_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Builds a playlist carrying only the album folder and the saved modes, hands it to the
     * manager, and asks it to fill it from the resource arrays and save the result. The expanded
     * list arrives as PLAYLIST_EXPANDED; refresh progress shows until then or until an expansion
     * error.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305852_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio305852/playlist_786806_647135_305852";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist list = builder.build();
        Audio305852_PlaylistManager.setCurrentPlaylist(list);
        expand.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305852_track_files);
        expand.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305852_track_titles);
        expand.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305852_track_descriptions);
        expand.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305852_track_types);
        expand.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio305852_playlist.json");
        expand.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshProgress();
    }

    /**
     * Binds playlist to the adapter, creating the adapter on first use, and scrolls to the saved
     * first visible row. With a bound service it then starts a pending auto-play track, or track 0
     * when auto-expand is pending, provided the service is stopped or paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // create the adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio305852.this, Audio305852.this, this, playlist, R.layout.audio_list_row_audio305852));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaybackState, in onPause and before a refresh.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            boolean playing = false;
            if (autoPlayTrack >= 0)
            {
                playing = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && !playing).
                if (audioService.isStopped() || audioService.isPaused() && !playing)
                    playTrack(autoPlayTrack);
                // The index is consumed even when playback was not started, so a later refresh
                // does not start it.
                autoPlayTrack = -1;
            }
            else if (autoExpandPending)
            {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing)
                    playTrack(0);
            }
            else
                return;
            autoExpandPending = false;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        String className = "Audio";
        className = className.toLowerCase();
        return className + "_event";
    }

    /**
     * Binds the cache service and the audio service (the START action carries player type 0), then
     * registers the three local receivers. Each step is guarded, so an onStart without an onStop
     * in between does not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // First seek bar update; if the service is not connected yet, onServiceConnected calls it
        // again once it is.
        updateSeekBar();
    }

    /**
     * Enables the bar only while the service plays this screen's playlist; it then copies duration
     * and position from the service, showing 0:00 for -1, restarts the one-second progress loop
     * when playing and lets user drags seek the player. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Only after playTrack or onStop has cleared titleView is the title refreshed
                    // from the service's now-playing text.
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    String total = "0:00";
                    if (dur != -1)
                        total = TimeFormat.format(dur);
                    setTotalTime(total);
                    // Starts the once-per-second polling in progressUpdater, which reposts itself
                    // for as long as the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Checked again because the service may have switched playlists since
                            // the listener was set; the label follows the drag either way.
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks index as current, gives the playlist to the service and sends a play request for that
     * index. titleView is cleared so the next updateSeekBar reloads the now-playing text. When the
     * service is not bound the same intent is used to bind; with no adapter item or no service
     * nothing is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio305852.this, audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
            startService(playTrackIntent);
            titleView = null;
            if (!serviceBound)
            {
                bindPending = true;
                bindService(playTrackIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Polls the service position once per second while it plays, showing 0:00 for -1. It stops
     * rescheduling when playback stops, and ends early once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Transport and mode buttons. Play starts the playlist's current index (0 without a playlist);
     * previous and next go to the service only when it holds this playlist, otherwise they just
     * move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                String eventName = getEventName();
                String activity = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio305852.this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio305852.this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dialog 2 shows the track info held in the info fields, and closing it by OK or cancel clears
     * infoShowing. Dialog 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id)
        {
            case 2:  // Info
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int result)
                            {
                                infoShowing = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                infoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:  // Getting info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            // Cancelling with a running task stops it and removes the dialog so a
                            // fresh one is built next time; with no task, cancelling only closes
                            // the dialog.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progress;
                break;
        }
        if (dlg == null)
            dlg = super.onCreateDialog(id);
        return dlg;
    }

    /**
     * Runs on every showDialog, including the re-show after recreation, so dialog 2 is refilled
     * from the saved fields and dialog 3 starts its lookup again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:  // Info
                // The title always shows, with a placeholder when empty; each optional section
                // (artist, album, year, shoutcast, description) shows its heading, divider and
                // text only when its value is non-empty.
                if (infoShowing && infoView != null)
                {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String txt = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(txt);
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    TextView txtView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (txtView != null)
                        {
                            txtView.setText(infoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txtView != null)
                            txtView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    txtView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (txtView != null)
                        {
                            txtView.setText(infoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txtView != null)
                            txtView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    txtView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (txtView != null)
                        {
                            txtView.setText(infoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txtView != null)
                            txtView.setVisibility(View.GONE);
                    }
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    txtView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (txtView != null)
                        {
                            txtView.setText(infoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txtView != null)
                            txtView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    txtView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (txtView != null)
                        {
                            txtView.setText(infoDescription);
                            txtView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new description text has
                                // been laid out.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txtView != null)
                            txtView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:  // Getting info
                // Starts the info lookup for pendingItem. Live items use MetadataTask, unless
                // hasNewHtml is false for the uri, in which case empty info is shown. Assets are
                // read through an AssetFileDescriptor, and other items through RemoteInfoTask.
                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        if (hasNewHtml(pendingItem.uri))
                        {
                            final AudioItem item = this.pendingItem;
                            MetadataTask provider = new MetadataTask(new Audio305852InfoListener(this, item));
                            pendingTask = provider;
                            provider.execute(item.uri);
                        }
                        else
                            showTrackInfo(this.pendingItem, TrackMetadata.empty());
                    }
                    else
                    {
                        final AudioItem item = this.pendingItem;
                        DetailsListener listener = new Audio305852DetailsListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                String assetName = item.uri;
                                // Asset names are relative to the playlist folder when a folder is
                                // set, as in "folder/track.mp3".
                                // A playlist still loading after a restart has no folder yet; the album's own is used.
                                String folder = playlist != null ? playlist.folder : "Audio305852/playlist_786806_647135_305852";
                                if (folder != null && !"".equals(folder))
                                    assetName = folder + "/" + assetName;
                                // openFd throws IOException when the asset cannot be opened; the
                                // task is then dropped and an error dialog replaces the progress
                                // dialog, posted because this runs inside onPrepareDialog.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            AlertDialog.Builder b = new AlertDialog.Builder(Audio305852.this);
                                            String msg = getString(R.string.track_info_file_not_found, item.uri);
                                            b.setMessage(msg);
                                            b.create().show();
                                        }
                                    });
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item selected, a toast is posted instead of starting a lookup.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showToast(getString(R.string.track_info_no_file_selected));
                        }
                    });
                }
        }
    }

    /**
     * True when uri is non-null and differs from lastHtml; a live item whose uri equals lastHtml
     * is shown with empty info and no lookup.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Called when a lookup finishes. It clears the pending task and item at once, then posts the
     * UI work to the main thread: remove the progress dialog, fill the info fields, reset the
     * scroll and show dialog 2.
     */
    void showTrackInfo(AudioItem item, TrackMetadata info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio305852.this.removeDialog(3);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    infoShowing = true;
                    showDialog(2);
                    Audio305852.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Without metadata the dialog shows only the item's title and description. With metadata the
     * stream title follows the item title after a blank line, and a status block lists online or
     * offline, current and unique listeners, peak and maximum listeners and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info)
    {
        if (info == null || info == TrackMetadata.empty())
        {
            infoTitle = item.title;
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoShoutcast = "";
            infoDescription = item.description;
        }
        else
        {
            String lineFeed = System.getProperty("line.separator");
            String tempTitle = item.title;
            String tempActual = info.getStreamTitle();
            infoTitle = tempActual.length() > 0 ? (tempTitle + lineFeed + lineFeed + tempActual) : tempTitle;
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoShoutcast = "";
            StringBuilder shoutcast = new StringBuilder();
            // Any non-zero status counts as online.
            int statusResId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast.append(getString(statusResId)).append(lineFeed);
            shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineFeed);
            shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineFeed);
            shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineFeed);
            shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));
            infoShoutcast = shoutcast.toString();
            infoDescription = item.description;
        }
    }

    /**
     * Writes every field that onCreate reads back, under the same keys; the scroll offset is
     * sampled from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", infoShowing);
        if (infoShowing && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back from the background, an expandable playlist is brought up to date: an EXPANDED
     * status starts a fresh expansion and SAVED a load with the 24-hour maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio305852_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                final long loadDelay = 1000 * 60 * 60 * 24;  // 24 hours
                loadPlaylist(loadDelay);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state and current index, in the activity-private preferences that refreshList
     * reads.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        firstIndex = firstIndex != RecyclerView.NO_POSITION ? firstIndex : 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Undoes onStart: unbinds the cache service, saves an expandable playlist unless the manager
     * is already saving, cancels the cache sync, unbinds the player, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (playlistExpandable && !Audio305852_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending also covers a bind that never connected; that request still has to be
        // released.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With titleView and seekBar cleared, updateSeekBar fetches fresh references after a
        // restart and progressUpdater stops at its null check.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels any info lookup and drops the item and service references before the activity goes
     * away.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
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
     * Pins share to the toolbar or removes it, and keeps the refresh item only when refreshNeeded;
     * a refresh that began before the menu existed shows its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes every time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = null;
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistMode currentMode = getShuffleMode();
                int id = currentMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        subMenu = null;
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and starts an expansion. The shuffle entries leave handled
     * false so the superclass also sees them; repeat entries are handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activity = getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio305852.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                handled = true;
                // Share text prefers the service's now-playing text plus the item's uri when it is
                // shareable; otherwise it describes the playlist's current item, and an empty
                // result falls back to a message naming the app.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String txt = audioService.getNowPlayingText();
                    AudioItem currentItem = null;
                    if (txt != null && txt.length() > 0 && !txt.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, txt);

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        String uri = currentItem.uri;
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = describeItem(playlist.getCurrentItem());

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for shareable
     * items, and wraps the result in the listening_to string. Example: title Intro, artist Band,
     * album Live gives "Intro (Band, Live)". An item without a title contributes only its uri.
     */
    private String describeItem(AudioItem selectedItem)
    {
        String listeningTo = "";
        if (selectedItem != null)
        {
            String title = selectedItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                String newTitle = title;
                if (selectedItem.isShareable())
                {
                    String uri = selectedItem.uri;
                    if (newTitle.length() > 0)
                        newTitle += " ";
                    newTitle += uri;
                }
                listeningTo = newTitle;
            }
            else
            {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0)
                    listeningTo = selectedItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Handles the player's local broadcasts, but only while the service holds this screen's
     * playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Preparing and Playing show the pause button and keep the time label steady;
                    // Paused makes it flash; Stopped resets progress and the title. The list is
                    // redrawn after any state change.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        startBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        startBlink();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        stopBlink();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        startBlink();
                        // A stopped player blanks the title unless it is null or already the
                        // no-track text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            ;
                        else
                            setTitleText("");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // An empty or missing text becomes the no-track text; new text while the
                    // player is stopped becomes an empty title, unless the title is null or the
                    // no-track text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTitleText(text);
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTitleText(msg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes, sync it with the service and redraw; LOADED also saves it
     * again and refreshes the seek bar, while EXPANDED ends the refresh progress. NOT_LOADED
     * starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: true when a service
                // exists and holds no playlist or the same one, so the new list is pushed only to
                // a player that this screen already drives.
                boolean syncPlayer = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();

                Playlist list = Audio305852_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = mode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIcons();

                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        stopBlink();
                }
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist came back, so an expansion from the resource arrays
                // starts.
                expandPlaylist();
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean syncPlayer = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();

                Playlist list = Audio305852_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = mode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIcons();

                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305852.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on an unknown status; only ERROR_EXPANDING changes state
                    // here, by ending the refresh progress.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes list the service's playlist while keeping playback in place. When the service's list
     * differs from playlist but isSameAs list, the index is carried over: the service's own index
     * if its item is still the playing one, otherwise the playing item's position in list, by item
     * then by uri. Example: playing item found at 7 gives index 7; not found gives -1, which
     * leaves the index alone.
     */
    private void syncPlaylist(Playlist list)
    {
        if (audioService == null || list == null)
            return;

        Playlist servicePl = audioService.getPlaylist();
        if (servicePl != null)
        {
            Playlist.prepare();
            if (!servicePl.isEqualTo(playlist))
            {
                // A service list that is not isSameAs list belongs to other content, so the
                // service keeps it.
                if (!servicePl.isSameAs(list))
                    return;
                int index = servicePl.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePl.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        int i = list.indexOf(current);
                        if (i == -1)
                            i = list.indexOfUri(current.uri);
                        index = i;
                    }
                    else
                        index = -1;
                }
                if (list.isValidIndex(index))
                    list.setCurrentIndex(index);
            }

            // The service's playback state is copied so the rows draw the right playing or paused
            // marks.
            list.playbackState = audioService.getState();
        }

        audioService.setPlaylist(list);
        audioService.startPosition = 0;
    }

    /**
     * True when the cache service maps path to a file that exists on disk; false without a bound
     * cache service or with an empty path.
     */
    private boolean hasCachedFile(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Reconciles each track's cache entry with the disk and the player in the background. Playable
     * entries lose that flag when caching is off or the file is gone; DOWNLOADED entries become
     * playable when caching is on and the file exists, else reset to NONE. With a player known it
     * also queues downloads, stops stale playing marks and marks the current item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; doInBackground reads the activity's fields from the worker thread.
         */
        Audio305852 activity;

        final protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                boolean keepCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean current = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is false and currentItem is
                    // AudioItem.empty(), so no row is marked as playing.
                    AudioItem currentItem = current ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    int i = 0;
                    while (i < count)
                    {
                        // Checked once per track, so cancel(true) from onStop ends the loop early.
                        if (isCancelled())
                            break;

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isLoaded(path))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(path);
                                if (cacheItem.playable)
                                {
                                    if (!keepCache || !this.activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        this.activity.cacheService.setPlayable(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (!keepCache || !this.activity.hasCachedFile(cacheItem.fileName))
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    else
                                        this.activity.cacheService.setPlayable(path, true);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, entries in QUEUED are sent to the
                                // download queue again if remote and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                }
                                else
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        if (!current || !matchesCurrent)
                                        {
                                            this.activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the player.
                            if (current && matchesCurrent)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else
                {
                    int count = this.activity.playlist.size();
                    int i = 0;
                    while (i < count)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (this.activity.cacheService.isLoaded(path))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(path);
                                if (cacheItem.playable)
                                {
                                    if (!keepCache || !this.activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        this.activity.cacheService.setPlayable(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCache && this.activity.hasCachedFile(cacheItem.fileName))
                                        this.activity.cacheService.setPlayable(path, true);
                                    else
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.cacheService;
            }
            // changed tells onPostExecute whether any entry was updated and the list needs
            // redrawing.
            return changed;
        }

        final protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread; redraws the list only when an entry changed and the task was
         * not cancelled.
         */
        final protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
