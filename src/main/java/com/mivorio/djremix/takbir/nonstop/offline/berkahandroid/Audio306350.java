/*
 * Runs the player screen for one album: it lists the album's tracks, drives playback through a
 * bound AudioService and manages downloads through a bound AudioCacheService. On a fresh start the
 * playlist is either built at once from resource arrays or requested from
 * Audio306350_PlaylistManager, which hands the finished Playlist back through its static
 * current-playlist slot and announces it with a local broadcast that PlaylistManagerReceiver
 * handles. Buttons, list taps and menus send action intents to the service, and the service
 * reports state, position and now-playing text back through AudioServiceReceiver. onStart binds
 * both services and registers the receivers; onStop undoes all of it, so the two must stay paired.
 * Shuffle and repeat modes are kept in SharedPreferences and copied into both the local and the
 * service playlist.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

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

public class Audio306350 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{
  private static boolean enabled = true;

  /**
   * One checker is shared by every instance; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set only when playerConnection connects and cleared in onDestroy; almost every control path
   * checks it for null, because the bind completes some time after onStart.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set when cacheConnection connects and cleared in onStop after unbinding; while it is null, the
   * context-menu download and delete actions fall back to starting AudioCacheService with explicit
   * intents.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A fresh task is started each time the cache service connects, and onStop cancels it because
   * its background loop reads this activity's fields.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, kept across restarts. showTrackInfo resets it to 0 for
   * a newly opened dialog, and onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose details are being fetched for progress dialog 3; a non-null value means a fetch
   * is in progress. It is saved under "GettingTrackInfo" so that onCreate can treat the dialog as
   * still open after a restart.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch, kept so that cancelling the progress dialog or destroying the activity
   * can stop it.
   */
  PendingLoadTask pendingTask;
  /**
   * A live-stream uri equal to this value makes isNewBadHtml false, so dialog 3 shows empty
   * metadata for that stream instead of starting a MetadataTask. volatile makes a write from any
   * thread visible to the others.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable says the resource tracks need expanding; the playlist then
   * comes from the manager service and is saved back to Audio306350_playlist.json in onStop and
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshAdapter or the service connection starts track 0 as soon as both the
   * playlist and the service exist.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a refresh-animation request made before onCreateOptionsMenu has found refreshItem;
   * onCreateOptionsMenu replays the request.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheController serviceHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and the share actions
   * pass it to AppInfo.getAppName for the fallback text.
   */
  int themeColor = -1;
  /**
   * Request code and playlist index of a ringtone request that is waiting on a permission dialog
   * or the settings screen; -1 in both means nothing is pending. Every exit path of that flow
   * resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestIndex = -1;
  /**
   * Refreshed in each onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both tint colours are overwritten by applyColors, which onCreate calls; the initial values
   * hold only until then.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound becomes true only in onServiceConnected, but bindRequested is set as soon as
   * bindService is called. onStart uses the pair so it binds only once, and onStop uses it to
   * unbind even when the connection has not arrived yet.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on each blinker tick to alternate the time label between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
   * run there; dialog work is routed through it.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
   * once, by refreshAdapter or onServiceConnected, whichever first has both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;

  /**
   * Produces "audio_event", the lower-cased prefix followed by "_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Dispatches the control-bar buttons by view id. Play hands the activity's playlist to the
   * service and starts it at the playlist's current index. Pause and stop send the matching action
   * to the service. Prev and next go through the service only while it plays this playlist;
   * otherwise they only move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    Intent serviceIntent;
    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        // Reset to 0 before every play request, as playTrack and the playlist hand-offs also do.
        audioService.startPosition = 0;
        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // With no playlist yet, index 0 is sent.
        serviceIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else
    {
      if (id == R.id.pause)
      {
        if (audioService != null)
        {
          serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else
      {
        if (id == R.id.stop)
        {
          if (audioService != null)
          {
            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        else if (id == R.id.prev)
        {
          // When the service is on another playlist or on none, prev must not interrupt that
          // playback, so only the highlighted row moves.
          if (isPlayingCurrentPlaylist())
          {
            serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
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
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
        }
        else if (id == R.id.next)
        {
          // Same rule as prev: the local cursor advances with AdvanceCause.MANUAL when the service
          // is not playing this playlist.
          if (isPlayingCurrentPlaylist())
          {
            serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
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
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
        }
        else if (id == R.id.indicator_shuffle)
        {
          // Toggles between the two modes; setPlaylistMode stores the choice, retints the
          // indicator and shows the toast.
          if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          else
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
          // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
          // step; for example, a tap while ONE_TRACK is set switches to ALL_TRACKS.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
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
          default:
            break;
          }
        }
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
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
    return this.getString(R.string.Audio306350_activity_title);
  }

  private static boolean isUsingBlinkingEffect() {
    return true;
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  private static boolean isLoggingEnabled() {
    return false;
  }

  private static boolean isCacheEnabled() {
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor)
  {
    // A darkVibrantColor of -1 means no dark swatch, so the control bar keeps its background;
    // applyColors falls back to theme colours when vibrantColor is -1 too.
    if (darkVibrantColor != -1)
    {
      this.toolbarColor = darkVibrantColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.toolbarColor);
    }
    applyColors(vibrantColor);
  }

  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists only from API 23; earlier versions need no runtime grant for
    // system settings, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only a device reporting
    // PHONE_TYPE_NONE returns false, which hides and blocks the ringtone option.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the screen in order: control-bar stub, button listeners, list, restored state, then the
   * playlist source. The playlist is built at once from resources, requested from the manager, or
   * left to an already-running manager job whose result arrives after onStart registers the
   * receiver.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio306350_activity_title);

    // The stub is inflated with the music_controls layout; passing -1 (View.NO_ID) to
    // setInflatedId lets the inflated root keep the id it has in that layout.
    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (null == inflated) {
        stub.setVisibility(View.GONE);
      }
    }
    // Each button is looked up only if not already cached and gets this activity as its click
    // listener; a missing button is skipped.
    if (this.playButton == null)
      this.playButton = ((ImageButton)this.findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton)this.findViewById(R.id.next);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)this.findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeColor == -1) {
      this.themeColor = AppInfo.getAppNameId(this);
    }
    // true while track info was shown or was being fetched before the restart
    boolean restoringTrackInfo;
    // The keys read here must match those written in onSaveInstanceState; a key that is absent
    // yields null, false or 0.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null)
        restoringTrackInfo = true;
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // A restored status text is shown again right away, so the title does not go blank after a
      // rotation.
      if (this.statusText != null)
        this.setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent autoPlayIntent = getIntent();
    // The auto-play extra is read only on a fresh launch, so a rotation does not start the track
    // again.
    if (autoPlayIntent != null && savedInstanceState == null) {
      this.autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
      autoPlayIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is idle, an expandable playlist is loaded from its saved JSON and anything
    // else is built directly from the four resource arrays.
    if (!Audio306350_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306350_track_types, R.array.Audio306350_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // A fresh launch with no track-info dialog asks for a saved playlist at most 86400000 ms
        // (one day) old; when the dialog was open or its fetch was running before the restart, 0
        // is passed instead.
        long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
        this.loadPlaylist(maxAge);
      }
      else
      {
        // The non-expandable path builds the playlist synchronously, so refreshAdapter can bind it
        // to the list at once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio306350/playlist_786806_647135_306350";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio306350_track_files, R.array.Audio306350_track_titles, R.array.Audio306350_track_descriptions, R.array.Audio306350_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.playlistMode = this.getShuffleMode();
        resourceExpander.repeatMode = this.getRepeatMode();
        resourceExpander.ownerClassName = this.getClass().getName();
        this.playlist = resourceExpander.build();
        this.refreshAdapter();
      }
    }
    else
    {
      // The manager is already loading or expanding, for example after a rotation, so no second
      // job is started. A fresh launch recomputes the flags, a restart keeps the restored ones,
      // and an expansion in progress resumes the refresh animation.
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306350_track_types, R.array.Audio306350_track_files);
      if (Audio306350_PlaylistManager.isExpanding(this))
        this.startRefreshAnimation();
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.rotation = display.getRotation();
    // Theme colours tint the controls until onToolbarSwatchReady supplies a palette colour.
    applyColors(-1);
  }

  @Override
  protected void onPause()
  {
    // The list scroll position and playback cursor are written on every pause, so refreshAdapter
    // can restore them on the next start.
    super.onPause();
    this.savePlaylistState();
    this.retainingInstance = false;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Expandable playlists re-read the manager's stored status: EXPANDED starts a new expansion,
    // SAVED reloads with a one-day maximum age, and any other status does nothing.
    if (this.playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Audio306350_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        this.expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        this.loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onStart()
  {
    // Starts the two binds and registers the three local receivers; each registration is guarded
    // by a null check and is cleared in onStop, so repeated starts never register a receiver
    // twice.
    super.onStart();

    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      // The bind uses the START action with player type 0; onServiceConnected continues the setup
      // once the binder arrives.
      Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      // The filter carries the DEFAULT category, so broadcasts that include that category still
      // match.
      IntentFilter audioFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }
    // Before the service connects, the bar is disabled here; onServiceConnected calls
    // updateSeekBar again once the service exists.
    this.updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Tear-down mirrors onStart: the cache binding, the pending playlist save, the sync task, the
    // player binding and the receivers are all released, so onStart can set them up fresh.
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
    }
    // The playlist is saved only when the manager is not already saving or expanding, so the two
    // jobs do not overlap.
    if ((this.playlistExpandable) && (!Audio306350_PlaylistManager.isSavingOrExpanding(this)))
      this.savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // Unbinding also happens when the bind was only requested, and both flags are reset so the
    // next onStart binds again.
    if (this.serviceBound || this.bindRequested)
    {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }

    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Clearing the cached views makes the next setTrackTitle and updateSeekBar look them up again;
    // a null trackTitleView also lets updateSeekBar refresh the title from the service.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // The fetch is cancelled and its item dropped so that no callback opens a dialog for a
    // destroyed screen.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    // The blinking time label would go on ticking for a destroyed screen.
    this.blinker.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Only a non-null pending item is stored, and the scroll offset only while the info dialog is
    // showing; otherwise onCreate reads the offset back as 0.
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle instance)
  {
    super.onRestoreInstanceState(instance);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Managed dialogs: id 2 is the track-info dialog and id 3 is the progress dialog shown while
   * details are fetched. Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can
   * fill it and onSaveInstanceState can read its scroll offset.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Clearing the flag on OK or cancel keeps a later restart from reopening the dialog.
          Audio306350.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Audio306350.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog kills the fetch and forgets its item; removeDialog
            // discards the dialog so the next showDialog(3) builds a new one.
            if (Audio306350.this.pendingTask != null)
            {
              Audio306350.this.pendingTask.cancel(true);
              Audio306350.this.pendingTask = null;
              Audio306350.this.pendingItem = null;
              Audio306350.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs on every showDialog call. Dialog 2 fills each section of the info view from the track
    // fields, and dialog 3 starts the fetch whose result later replaces it with dialog 2.
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((!this.showingTrackInfo) || (this.trackInfoView == null))
        return;
      TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (textView != null)
      {
        // An empty or null title shows the track_has_no_title string instead.
        textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
      }
      View view = this.trackInfoView.findViewById(R.id.artist_heading);
      View line = this.trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      int visibility;
      // Each of the five sections follows this pattern: a non-empty value shows its heading,
      // divider line and text, and an empty or null value hides all three.
      if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
      {
        visibility = View.VISIBLE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
        {
          textView.setText(this.trackArtist);
          textView.setVisibility(visibility);
        }
      }
      else
      {
        visibility = View.GONE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
          textView.setVisibility(visibility);
      }

      view = this.trackInfoView.findViewById(R.id.album_heading);
      line = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
      {
        visibility = View.VISIBLE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
        {
          textView.setText(this.trackAlbum);
          textView.setVisibility(visibility);
        }
      }
      else
      {
        visibility = View.GONE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
          textView.setVisibility(visibility);
      }

      view = this.trackInfoView.findViewById(R.id.year_heading);
      line = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackYear != null) && (this.trackYear.length() > 0))
      {
        visibility = View.VISIBLE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
        {
          textView.setText(this.trackYear);
          textView.setVisibility(visibility);
        }
      }
      else
      {
        visibility = View.GONE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
          textView.setVisibility(visibility);
      }

      view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
      {
        visibility = View.VISIBLE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
        {
          textView.setText(this.trackShoutcast);
          textView.setVisibility(visibility);
        }
      }
      else
      {
        visibility = View.GONE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
          textView.setVisibility(visibility);
      }

      view = this.trackInfoView.findViewById(R.id.description_heading);
      line = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
      {
        visibility = View.VISIBLE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
        {
          textView.setText(this.trackDescription);
          textView.setVisibility(visibility);
          // The scroll is posted so it runs after the dialog's views are laid out; it restores the
          // saved offset, which is 0 for a dialog newly opened through showTrackInfo.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            scrollView.post(new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, Audio306350.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        visibility = View.GONE;
        if (view != null)
          view.setVisibility(visibility);
        if (line != null)
          line.setVisibility(visibility);
        if (textView != null)
          textView.setVisibility(visibility);
      }
    }
    else if (id == 3)
    {
      // A live stream whose uri isNewBadHtml rejects (null or equal to lastBadHtml) gets empty
      // metadata at once; any other live stream is fetched by MetadataTask. Non-stream items go to
      // AssetInfoTask when bundled as an asset and to RemoteInfoTask otherwise; each task's
      // listener receives the result.
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (!this.isNewBadHtml(item.uri))
          {
            this.showTrackInfo(item, TrackMetadata.empty());
          }
          else
          {
            this.pendingItem = item;
            Audio306350InfoListener listener = new Audio306350InfoListener(this, item);
            MetadataTask audioInfoProvider = new MetadataTask(listener);
            this.pendingTask = audioInfoProvider;
            audioInfoProvider.execute(new String[] { item.uri });
          }
        }
        else
        {
          this.pendingItem = item;
          Audio306350DetailsListener callback = new Audio306350DetailsListener(this, item);
          if (item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            this.pendingTask = assetInfoTask;
            try
            {
              String uri = item.uri;
              // A playlist still loading after a restart has no folder yet; the album's own is used.
              String folder = this.playlist != null ? this.playlist.folder : "Audio306350/playlist_786806_647135_306350";
              // For example, folder "Audio306350/playlist_786806_647135_306350" and uri "a.mp3"
              // open "Audio306350/playlist_786806_647135_306350/a.mp3"; a null or empty folder
              // opens the uri alone.
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the pending state is cleared before
              // Audio306350ShowInfoRunnable is posted with the item.
              e.printStackTrace();
              this.pendingTask = null;
              this.pendingItem = null;
              if (this.handler != null)
                this.handler.post(new Audio306350ShowInfoRunnable(this, item));
            }
          }
          else
          {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
            this.pendingTask = remoteInfoTask;
            remoteInfoTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        // Reached when dialog 3 is shown with no pending item; Audio306350ErrorRunnable is posted
        // instead.
        this.handler.post(new Audio306350ErrorRunnable(this));
      }
    }
  }

  /**
   * Polls the service once per second to move the seek bar and the elapsed-time label. It
   * reschedules itself only while the service reports playing, so a pause or stop ends the loop. A
   * position of -1 is passed to setProgress, which clamps it to the bar's minimum, and is shown as
   * "0:00".
   */
  private final Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (Audio306350.this.audioService != null)
      {
        if (Audio306350.this.seekBar != null)
        {
          int position = Audio306350.this.audioService.getCurrentPosition();
          if (position != -1)
          {
            Audio306350.this.seekBar.setProgress(position);
            Audio306350.this.setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            Audio306350.this.seekBar.setProgress(position);
            Audio306350.this.setCurrentTime("0:00");
          }
          if (Audio306350.this.audioService.isPlaying())
          {
            Audio306350.this.seekBar.postDelayed(Audio306350.this.progressUpdater, 1000L);
          }
          return;
        }
        isLoggingEnabled();
      }
    }
  };

  /**
   * Computes the two tints and paints the controls. With -1, the active colour is the primary text
   * colour of the toolbar_theme attribute, and it stays unchanged when that attribute is missing;
   * any other value is used as given. The inactive colour is derived from the active one only when
   * the theme attribute resolves, and otherwise equals it. Transport buttons, the title and the
   * times get the active colour; the shuffle and repeat indicators start inactive until their
   * update methods retint them by mode.
   */
  private void applyColors(int newColor)
  {
    int templateColor;
    if (newColor == -1)
    {
      templateColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (templateColor != 0)
      {
        this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, templateColor));
      }
    }
    else
    {
      this.activeColor = newColor;
    }

    this.inactiveColor = this.activeColor;
    templateColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (templateColor != 0)
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, templateColor), this.activeColor);
    ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)this.findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView)this.findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(this.activeColor);
    textView = (TextView)this.findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(this.activeColor);
    imageView = (ImageView)this.findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)this.findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView)this.findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(this.activeColor);
  }

  /**
   * Request codes 1, 2 and 3 come from saveTrackWithPermission; a grant (result 0,
   * PERMISSION_GRANTED) replays setRingtone with the stored index as the ringtone, notification or
   * alarm type. The stored request is cleared on every path, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  { switch (requestCode)
  {
  case 1:
    if ((grantResults.length > 0) && (grantResults[0] == 0))
    {
      this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
    }
    break;
  case 2:
    if ((grantResults.length > 0) && (grantResults[0] == 0))
    {
      this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
    }
    break;
  case 3:
    if ((grantResults.length > 0) && (grantResults[0] == 0))
    {
      this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
    }
    break;
  default:
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    break;
  }
  this.pendingRequestCode = -1;
  this.pendingRequestIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the result of the write-settings screen opened by requestWriteSettings.
    // resultCode is not used; the permission is checked again, and if granted the stored request
    // continues to the storage-permission step, which clears it, while a refusal clears it here.
    if (requestCode == 50)
    {
      if (this.canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingRequestIndex != -1))
        {
          this.saveTrackWithPermission(this.pendingRequestCode, this.pendingRequestIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and, for TYPE_RINGTONE (1), that the device has telephony; each
   * failure shows a toast. On success SetRingtoneService gets the item, folder and type, and its
   * outcome comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setRingtone(int index, int type)
  { if ("mounted".equals(Environment.getExternalStorageState()))
  {
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        }
        else if ((!this.hasTelephony()) && (type == 1))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_ITEM", item);
          serviceIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          serviceIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(serviceIntent);
        }
      }
      else
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  else
  {
    // getRingtoneTypeName throws for types other than 1, 2 and 4, so callers pass only the
    // RingtoneManager type constants.
    String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(type) });
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // One click listener serves both buttons, which it tells apart by the which argument; the
    // cancel listener covers back presses and taps outside the dialog.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Step two of the ringtone flow, after write-settings access is confirmed. The request code and
   * index are stored first, because the permission result arrives later in
   * onRequestPermissionsResult and needs them there. Request codes 1, 2 and 3 map to the ringtone,
   * notification and alarm types; for example, code 3 becomes
   * setRingtone(index, RingtoneManager.TYPE_ALARM).
   */
  private void saveTrackWithPermission(int requestCode, int index)
  { this.pendingRequestCode = requestCode;
  this.pendingRequestIndex = index;
  // A result of 0 is PERMISSION_GRANTED, so any other value means storage access must be requested
  // first.
  if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
  {
    // When Android advises a rationale, the confirm dialog explains the request first and OK then
    // asks with the stored code; otherwise the system prompt appears directly. Either way the
    // answer arrives in onRequestPermissionsResult.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
    {
      this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            ActivityCompat.requestPermissions(Audio306350.this,
              new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
              pendingRequestCode);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
          }
        }
      }
      , new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingRequestIndex = -1;
        }
      });
    }
    else
    {
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
    }
  }
  else
  {
    // Storage access is already granted, so the matching ringtone type is applied at once and the
    // stored request cleared.
    switch (requestCode) {
    case 1:
      this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      this.setRingtone(index, RingtoneManager.TYPE_ALARM);
    }

    this.pendingRequestCode = -1;
    this.pendingRequestIndex = -1;
  }
  }

  /**
   * Step one of the ringtone flow, used when canWriteSettings is false. It stores the request, and
   * OK opens the system write-settings screen for this package with request code 50, which
   * onActivityResult picks up; cancelling clears the stored request.
   */
  private void requestWriteSettings(int requestCode, int index)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestIndex = index;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.djremix.takbir.nonstop.offline.berkahandroid"));
          Audio306350.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio306350.this.pendingRequestCode  = -1;
          Audio306350.this.pendingRequestIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        Audio306350.this.pendingRequestCode  = -1;
        Audio306350.this.pendingRequestIndex = -1;
      }
    }
    );
  }

  /**
   * The menu item id carries the playlist position and the group id selects the action, matching
   * the groups added in onCreateTrackContextMenu. Id -1 and unknown groups go to super. A known
   * group whose action cannot apply still returns true through the final line.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    AudioItem audioItem;
    Intent intent;
    int groupId = item.getGroupId();
    // Group 6 opens the info flow: the item becomes pendingItem and showDialog(3) starts its fetch
    // in onPrepareDialog.
    if (groupId == 6) {
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          this.pendingItem = audioItem;
          this.showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        // Groups 1 to 3 set the ringtone, notification or alarm sound; write-settings access is
        // checked first, and a missing grant routes through requestWriteSettings.
        if (this.ringtoneEnabled) {
          if (this.canWriteSettings())
            this.saveTrackWithPermission(1, position);
          else
            this.requestWriteSettings(1, position);
          return true;
        }
        break;
      case 2:
        if (this.notificationEnabled) {
          if (this.canWriteSettings())
            this.saveTrackWithPermission(2, position);
          else
            this.requestWriteSettings(2, position);
          return true;
        }
        break;
      case 3:
        if (this.alarmEnabled) {
          if (this.canWriteSettings())
            this.saveTrackWithPermission(3, position);
          else
            this.requestWriteSettings(3, position);
          return true;
        }
        break;
      case 4:
        if (this.shareEnabled) {
          // Sharing uses the item's listening text, or "listening to" plus the app name when that
          // text is empty; with no playlist or item only a toast is shown.
          intent = null;
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
              String listeningText = this.buildListeningText(audioItem);
              String shareText = listeningText.length() == 0
                      ? this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeColor) })
                      : listeningText;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            this.startActivity(intent);
            return true;
          }
        }
        break;
      // Download-and-play builds a PLAY PendingIntent carrying the track index, playlist id,
      // manager prefix, the title if any, and a nested PendingIntent that reloads
      // Audio306350_playlist.json. This is handed to the cache service with the download. Each
      // PendingIntent gets its own RequestCodes.next() value so they do not replace one another.
      case 11:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_MANAGER_PREFIX", Audio306350_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TITLE", title);
            }
            Intent loadIntent = Audio306350_PlaylistManager.createLoadIntent(this, "Audio306350_playlist.json");
            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service takes the download directly; otherwise a DOWNLOAD intent with
            // the same uri and auto-play data starts the service.
            if (this.cacheService != null) {
              this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT", autoPlayIntent);
              this.startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        // Download-only queues the uri, either through the bound service or with a DOWNLOAD intent
        // whose AUTOPLAY is false; live streams and non-downloadable items are skipped.
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (this.cacheService != null) {
              this.cacheService.enqueueDownload(audioItem.uri);
              return true;
            }
            intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false);
            this.startService(intent);
            return true;
          }
        }
        break;
      case 13:
        // Cancelling a download needs the bound cache service.
        if (this.playlist != null && this.cacheService != null) {
          audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            this.cacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only on the service's current track in this same playlist, and they
        // clear auto-play first.
        if ((this.audioService != null) && (this.playlist != null)
                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(intent);
          return true;
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)
                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
          return true;
        }
        break;
      case 18:
        // Resetting progress on the current track seeks the service to 0 and clears the saved
        // cache progress; on any other track only the cache progress is cleared, which needs the
        // bound cache service. The list is redrawn when either happened.
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean changed = false;
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getItemKey(position), 0);
            }
            changed = true;
          } else if (this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getItemKey(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        // Deleting a download goes through the bound service, or else through a DELETE intent for
        // the item's uri.
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            if (this.cacheService != null) {
              this.cacheService.deleteCache(audioItem.uri);
              return true;
            }
            intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", audioItem.uri);
            this.startService(intent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds a share line from the item's fields. For example, title "T" with album "A" and artist
   * "B" gives "T (A, B)", and title "T" with only an artist "B" gives "T (B)". A shareable item
   * appends a space and its uri. With no title the uri alone is used. Any non-empty text is
   * wrapped in the listening_to string; an empty result stays "" so callers can substitute their
   * own fallback.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        String artist = item.artist;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        String year = item.year;
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear)) {
          String details = title + " (";
          if (hasAlbum) {
            details = details + album;
            if (hasArtist)
              details = details + ", " + artist;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasArtist) {
            details = details + artist;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear) {
            details += year;
          }
          title = details + ")";
        }
        if (item.isShareable())
        {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else
        {
          text = title;
        }
      }
      else {
        String itemUrl = item.uri;
        if ((itemUrl != null) && (itemUrl.length() > 0)) {
          text = item.uri;
        }
      }
    }

    return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : "";
  }

  /**
   * Starts an expansion of the resource tracks. The playlist shell with path, modes and owner goes
   * to the manager through setCurrentPlaylist, while the intent carries the four resource array
   * ids and the JSON file name and asks for a save after expanding. The result arrives as
   * PLAYLIST_EXPANDED, or as an ERROR carrying ERROR_EXPANDING; both stop the refresh animation
   * started here.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio306350_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.path = "Audio306350/playlist_786806_647135_306350";
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.playlistMode = this.getShuffleMode();
    playlistExpander.repeatMode = this.getRepeatMode();
    playlistExpander.ownerClassName = this.getClass().getName();
    Audio306350_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306350_track_files);
    expandIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306350_track_titles);
    expandIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306350_track_descriptions);
    expandIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306350_track_types);
    expandIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio306350_playlist.json");
    expandIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    this.startRefreshAnimation();
  }

  /**
   * The first call creates the adapter, with this activity as the click and context listener;
   * later calls only swap in the current playlist. The saved list position is then restored. A
   * queued auto-play starts only when the service is stopped, or paused on a different playlist,
   * so it never interrupts active playback; autoPlayTrack is consumed even when nothing plays.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null) {
      PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio306350);
      this.recyclerView.setAdapter(listAdapter);
    }
    else {
       PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else {
        // With no auto-play pending, nothing more is needed.
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          this.playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * The stored preference wins; when it is absent the default name SEQUENTIAL applies. The
   * fallback to the playlist, then the service, then SEQUENTIAL is used only when no preferences
   * object is returned.
   */
  private Playlist.PlaylistMode getShuffleMode()
  {
    Playlist.PlaylistMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String String = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
      shuffleMode = Playlist.PlaylistMode.valueOf(String);
    }
    if (shuffleMode == null) {
      if (this.playlist != null)
        shuffleMode = this.playlist.playlistMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getPlaylistMode();
      else
        shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * A named preferences file, separate from the activity-private getPreferences file that holds
   * the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Resolved the same way as getShuffleMode, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String String = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(String);
    }
    if (repeatMode == null) {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * The first fully visible row is stored, or 0 when no row is fully visible, with the playlist's
   * playback state and current index. commit writes synchronously so the values exist before the
   * activity may be stopped.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null) {
      int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
        firstCompletelyVisibleItemPosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service's playlist is the same as the one shown here; the transport
   * controls and AudioServiceReceiver depend on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * True only when the cache service is bound and the cached file for the path exists on disk.
   */
  private boolean isCachedFileAvailable(String path) {
    return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
  }

  /**
   * True for a non-null uri that differs from lastBadHtml.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  private void startBlinking() {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * Stopping the blink also forces the label visible, so it is not left hidden halfway through a
   * cycle.
   */
  private void stopBlinking() {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    this.setCurrentTime("0:00");
  }

  private void updateModeIndicators() {
    this.updateShuffleIndicator(this.getShuffleMode());
    this.updateRepeatIndicator(this.getRepeatMode());
  }

  /**
   * Pause is shown only when the service is playing this playlist, and play is shown in every
   * other case; when both buttons exist, exactly one of them is visible.
   */
  private void updatePlayButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (this.isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)this.findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the inactive tint, SHUFFLE keeps the current icon in the
   * active tint, and any other value falls back to the inactive look.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
  {
    ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (null != shuffleView)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.activeColor;
        break;
      default:
        shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
   * active tint, and ALL_TRACKS the plain icon in the active tint, since the final SRC_IN filter
   * replaces the primary-colour filter.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (null != repeatView)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS:
        repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default:
        repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Moves the local cursor first, then takes the item from the adapter, which shows the same
   * playlist. Without an item or a service only the cursor moves. Otherwise the service gets this
   * playlist and a PLAY intent for the index, and the cached title view is dropped so the seek-bar
   * update refreshes the title. If the service is not bound yet, the same intent binds it and
   * onServiceConnected continues.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
    if ((selectedItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      serviceIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
      this.startService(serviceIntent);
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        this.updateSeekBar();
      }
    }
  }

  /**
   * Both time setters look their label up lazily and do nothing when the layout lacks it.
   */
  private void setTotalTime(String timeString) {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)this.findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(timeString);
  }

  private void setCurrentTime(String timeString) {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)this.findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(timeString);
  }

  /**
   * Looks the bar up again on every call, since onStop drops it. The bar is enabled only while the
   * service plays this playlist. Its max is the track duration, and a position or duration of -1
   * is shown as "0:00". The one-second updater is scheduled while playing, and user drags seek the
   * service only when it still plays this playlist, though the label follows the drag in any case.
   */
  private void updateSeekBar()
  {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (this.seekBar == null)
      return;
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        if (this.trackTitleView == null)
          this.setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getCurrentPosition();
        String timeString;
        if (position != -1) {
          this.seekBar.setProgress(position);
          timeString = TimeFormat.format(position);
        }
        else {
          this.seekBar.setProgress(0);
          timeString = "0:00";
        }

        this.setCurrentTime(timeString);

        int duration = this.audioService.getDuration();
        String durationString;
        if (duration != -1) {
          durationString = TimeFormat.format(duration);
        } else {
          durationString = "0:00";
        }

        this.setTotalTime(durationString);
        if (this.audioService.isPlaying())
        {
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }

      }
      else
      {
        this.seekBar.setProgress(0);
      }

      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if ((fromUser) && (Audio306350.this.audioService != null))
          {
            if (isPlayingCurrentPlaylist())
            {
              Audio306350.this.audioService.seekTo(progress);
            }
            Audio306350.this.setCurrentTime(TimeFormat.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      }
      );
      this.updatePlayButtons(this.audioService.isPlaying());
    }
    else {
      this.seekBar.setEnabled(false);
    }
  }

  private void setTrackTitle(String text) {
    // The text is also kept in statusText, so onSaveInstanceState can carry it across restarts.
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, shuffling each when
   * switching to SHUFFLE. The service's list is reshuffled only when it does not already share its
   * order with the local one, so one shared order is not shuffled twice. The mode is then stored
   * and the toast shown.
   */
  private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText)
  {
    if (this.playlist != null)
    {
      this.playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist serviceCurrentPlaylist = null;
    if (this.audioService != null)
      serviceCurrentPlaylist = this.audioService.getPlaylist();
    if (serviceCurrentPlaylist != null)
    {
      serviceCurrentPlaylist.playlistMode = mode;
      if ((mode == Playlist.PlaylistMode.SHUFFLE) && ((this.playlist == null) || (!serviceCurrentPlaylist.sharesOrderWith(this.playlist))))
        serviceCurrentPlaylist.shuffle();
    }
    this.updateShuffleIndicator(mode);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      this.showToast(toastText);
  }

  /**
   * The service, the local playlist and the stored preference all receive the new mode, so a
   * playlist loaded later picks it up through getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    this.updateRepeatIndicator(mode);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      this.showToast(toastText);
  }

  /**
   * The playlist reaches the manager through setCurrentPlaylist and not through the intent, so
   * that call must come before startService.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.action.SAVE", null, this, Audio306350_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio306350_playlist.json");
    Audio306350_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
   * falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent playlistIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.action.LOAD", null, this, Audio306350_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio306350_playlist.json");
    playlistIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(playlistIntent);
  }

  /**
   * Finishes the info flow: pending state is cleared at once, then the handler swaps progress
   * dialog 3 for info dialog 2 after filling the fields and resetting the scroll offset.
   * showingTrackInfo is set so the dialog survives a restart.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata info)
  {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Audio306350.this.removeDialog(3);
          Audio306350.this.fillTrackInfo(item, info);
          Audio306350.this.trackInfoScrollY = 0;
          Audio306350.this.showingTrackInfo = true;
          Audio306350.this.showDialog(2);
          Audio306350.this.isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * With real metadata, the title becomes the item title, two line separators and the stream title
   * when that is non-empty. The shoutcast block has five lines: online or offline (any non-zero
   * status counts as online), current and unique listeners, peak, maximum and bitrate. Artist,
   * album and year are blanked so onPrepareDialog hides those sections, and the description comes
   * from the item.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata info)
  {
    String shoutcastText;
    // Compared by reference against TrackMetadata.empty(), the same instance that showTrackInfo
    // receives for live streams with no fetch.
    if (info != null && info != TrackMetadata.empty())
    {
      String separator = System.getProperty("line.separator");
      this.trackTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
      shoutcastText = new StringBuilder()
              .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
              .append(separator)
              .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
              .append(separator)
              .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
              .append(separator)
              .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
              .append(separator)
              .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
              .toString();
    }
    else
    {
      this.trackTitle = item.title;
      shoutcastText = "";
    }
    this.trackShoutcast = shoutcastText;
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    this.trackDescription = item.description;
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    this.playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id of each entry names its action and the item id carries the position, as
   * onContextItemSelected expects. The ringtone entry needs telephony, the download entries need a
   * cacheable item, and delete appears only when the bound cache service reports the entry as
   * playable.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (this.playlist == null || !this.playlist.isValidIndex(position))
      return;
    AudioItem item = this.playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((this.ringtoneEnabled) && (this.hasTelephony()))
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (this.notificationEnabled)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (this.alarmEnabled)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (this.shareEnabled)
      menu.add(4, position, 0, R.string.audio_context_menu_share);

    if (item != null && item.isCacheable())
    {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
      if (cacheService != null && cacheService.getCacheItem(item.uri).playable)
      {
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the action bar as an icon; when sharing is disabled the item is
    // removed.
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set, and a refresh animation
    // requested before the menu existed is started now.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        this.startRefreshAnimation();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Menu actions return true when handled and otherwise go to super. Refresh stores the list
   * position and starts a new expansion. The repeat choices need a playlist, and stop needs the
   * service.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      this.savePlaylistState();
      this.expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      else
        handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      else
        handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      else
        handled = false;
      break;
    case R.id.share:
      {
        // Share text comes from the service's now-playing text, unless it equals no_track,
        // followed by the current item's uri when shareable. Without a service track, the
        // playlist's current item is used. If both give nothing, the text is "listening to" plus
        // the app name.
        String text = "";
        if (this.audioService != null && this.audioService.hasTrack())
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable())
          {
            if (text.length() > 0)
              text = text + " ";
            text = text + currentItem.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
        {
          text = this.buildListeningText(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
    case R.id.shuffle_mode_off:
      this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  /**
   * On connect the service is adopted and its state mirrored: bar, blink when paused, and mode
   * indicators. If the service holds a non-empty playlist that is the same as ours, its instance
   * replaces ours so both share one cursor; an empty service gets our playlist; a different
   * playlist is left alone. A queued auto-play runs last, with autoPlayTrack before
   * autoPlayPending.
   */
  private final ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio306350.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      Audio306350.this.serviceBound = true;
      Audio306350.this.updateSeekBar();
      isLoggingEnabled();
      if (Audio306350.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio306350.this.startBlinking();
      }
      if ((Audio306350.this.playlist != null) && (Audio306350.this.audioService != null)) {
        Playlist serviceCurrentPlaylist = Audio306350.this.audioService.getPlaylist();
        if ((serviceCurrentPlaylist != null) && (serviceCurrentPlaylist.size() != 0)) {
          if (Audio306350.this.playlist.isSameAs(serviceCurrentPlaylist)) {
            Audio306350.this.playlist = serviceCurrentPlaylist;
            Audio306350.this.audioService.startPosition = 0;
            Audio306350.this.audioService.setAutoPlay(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter listAdapter = (PlaylistAdapter)Audio306350.this.recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.setPlaylist(serviceCurrentPlaylist);
            }
          }
        }
        else {
          Audio306350.this.audioService.setPlaylist(Audio306350.this.playlist);
          Audio306350.this.audioService.startPosition = 0;
          Audio306350.this.audioService.setAutoPlay(isCacheEnabled());
        }
        isCacheEnabled();
        if (Audio306350.this.autoPlayTrack >= 0) {
          Audio306350.this.playTrack(Audio306350.this.autoPlayTrack);
          Audio306350.this.autoPlayTrack = -1;
          Audio306350.this.autoPlayPending = false;
        }
        else if (Audio306350.this.autoPlayPending) {
          Audio306350.this.playTrack(0);
          Audio306350.this.autoPlayPending = false;
        }
      }
      Audio306350.this.updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Audio306350.this.serviceBound = false;
    }
  };

  /**
   * On connect the cache files are selected and loaded, then a CacheSyncTask reconciles the cache
   * entries with the files on disk and the player's state.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio306350.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Audio306350.this.cacheBound = true;
      Audio306350.this.cacheService.selectCache("audio_cache.dat");
      Audio306350.this.cacheService.loadCache("Audio306350_cache.dat");
      Audio306350.this.cacheTask = new CacheSyncTask();
      Audio306350.this.cacheTask.activity = Audio306350.this;
      Audio306350.this.cacheTask.execute();
      isCacheEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      Audio306350.this.cacheBound = false;
      Audio306350.this.serviceHolder = null;
      isCacheEnabled();
    }
  };

  /**
   * Each tick flips the current-time label between visible and invisible; startBlinking and
   * stopBlinking drive it from the pause state.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
      if (Audio306350.this.currentTimeView != null)
      {
        Audio306350.this.currentTimeView.setVisibility(Audio306350.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Audio306350.this.blinkVisible = !Audio306350.this.blinkVisible;
      }
    }
  });

  /**
   * Hands a newly loaded playlist to the service while keeping its place. When the service's list
   * differs from the new one but is the same playlist, the current track carries over. The
   * service's index is kept if its item matches the playing item; otherwise the playing item is
   * looked up in the new list, first by item and then by uri. For example, a service index of -1
   * while item X plays sets the new list's index to where X is found. A different playlist makes
   * it return untouched.
   */
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
   * value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtone_type) {
    int resid;
    switch (ringtone_type) {
    case 1:
      resid = R.string.ringtone;
      break;
    case 2:
      resid = R.string.notification_sound;
      break;
    case 4:
      resid = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtone_type);
    }

    return getString(resid);
  }

  /**
   * Each time the menu opens, the checked shuffle and repeat sub-items are set from the stored
   * modes, with repeat defaulting to off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null) {
        int idToCheck = this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem itemToCheck = shuffleSubMenu.findItem(idToCheck);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int idToCheck = R.id.repeat_mode_off;
        switch(repeatMode) {
          case ONE_TRACK:
            idToCheck = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            idToCheck = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem itemToCheck = repeatSubMenu.findItem(idToCheck);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheEnabled();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { String action = intent.getAction();
    // Every broadcast is ignored unless the service plays this screen's playlist.
    if (!Audio306350.this.isPlayingCurrentPlaylist()) {
      return;
    }
    if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
      String StateString = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATE");
      intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
      // Preparing shows the new title, the pause button and a zeroed bar; Stopped resets the bar
      // and blanks the title unless it already reads no_track; Playing restarts the bar updates;
      // Paused starts the blink. The list is then redrawn so rows reflect the new state.
      switch (AudioService.PlaybackState.valueOf(StateString)) {
        case Preparing:
          if (Audio306350.this.audioService != null) {
            Audio306350.this.setTrackTitle(Audio306350.this.audioService.getNowPlayingText());
          }
          Audio306350.this.updatePlayButtons(true);
          Audio306350.this.stopBlinking();
          if (Audio306350.this.seekBar != null) {
            Audio306350.this.seekBar.setProgress(0);
          }
          Audio306350.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Audio306350.this.resetProgress();
          Audio306350.this.updatePlayButtons(false);
          Audio306350.this.stopBlinking();
          if (Audio306350.this.statusText != null && !Audio306350.this.statusText.equals(Audio306350.this.getString(R.string.no_track)))
          {
            Audio306350.this.setTrackTitle("");
          }
          break;
        case Playing:
          isUsingBlinkingEffect();
          Audio306350.this.updateSeekBar();
          Audio306350.this.updatePlayButtons(true);
          Audio306350.this.stopBlinking();
          break;
        case Paused:
          Audio306350.this.updatePlayButtons(false);
          Audio306350.this.startBlinking();
          break;
        default:
          break;
      }
      RecyclerView.Adapter adapter = Audio306350.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
      if (Audio306350.this.seekBar != null) {
        // A missing position extra counts as 0.
        int position = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.SEEK_POSITION", 0);
        Audio306350.this.seekBar.setProgress(position);
        Audio306350.this.setCurrentTime(TimeFormat.format(position));
      } else {
        isLoggingEnabled();
      }
    } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      isNowPlayingTextEnabled();
      String newText = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.NOW_PLAYING_TEXT");
      // Empty text shows no_track. While the service is stopped and the title is not no_track, the
      // text is blanked, matching the Stopped state handling.
      if ((newText == null) || (newText.length() == 0))
        newText = Audio306350.this.getString(R.string.no_track);
      else if ((Audio306350.this.audioService != null) && (Audio306350.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio306350.this.statusText != null) && (!Audio306350.this.statusText.equals(Audio306350.this.getString(R.string.no_track))))
      {
        newText = "";
      }
      Audio306350.this.setTrackTitle(newText);
    } else if (!"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR".equals(action))
    {
      // ERROR shows its message as the title; TRACK_CHANGED matches the filter but changes nothing
      // here.
      String message = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE");
      if (message != null) {
        Audio306350.this.setTrackTitle(message);
      }
    }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED adopt the manager's current playlist, apply the stored modes, sync it with
   * the service and redraw; LOADED also saves it back and refreshes the seek bar and blink.
   * NOT_LOADED falls back to expansion, and ERROR stops the animation only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Playlist.RepeatMode repeatMode;
      Playlist.PlaylistMode shuffleMode;
      String status_text;
      boolean attachToService = true;
      Playlist currentPlaylist;
      String action = intent.getAction();
      if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // attachToService must be computed before the playlist field is replaced, since it
        // compares the service's list with the old one: it stays true only when the service exists
        // and holds no playlist or the same one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
          attachToService = false;
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        currentPlaylist = Audio306350_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          savePlaylist();
          if (attachToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isUsingBlinkingEffect();
          updateSeekBar();
          isLoggingEnabled();
          if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
          isCacheEnabled();
        }
      }
      else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
          attachToService = false;
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        currentPlaylist = Audio306350_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          if (attachToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isCacheEnabled();
        }

        stopRefreshAnimation();
      }
      else if (!"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio306350.PlaylistManager.broadcast.ERROR".equals(action))
      {
        status_text = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS");
        if (status_text != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status_text);
          switch (playlistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * When the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
   * starts the animation later.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Background pass over the playlist that corrects cache entries. Entries marked playable lose
   * that mark when caching is disabled or their file is missing. DOWNLOADED entries become
   * playable when the file is present and otherwise reset to NONE. QUEUED entries are re-queued
   * when auto-download is on. The current item takes its state from the player. activity must be
   * assigned before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio306350 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null)
      {
        boolean readable = CachePreferences.isCachingEnabled();
        boolean writable = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, samePlaylist is false, and both later uses of
          // isCurrent are combined with it, so the empty item's match result never decides
          // anything.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked for each item so that a cancel from onStop ends the pass early.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.cacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.playable)
                {
                  if (!(readable && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.cacheService.setPlayable(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (readable && activity.isCachedFileAvailable(cacheItem.fileName))
                    activity.cacheService.setPlayable(uri, true);
                  else
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (writable && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    activity.cacheService.enqueueDownload(audioItem.uri);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (samePlaylist && isCurrent)
              {
                CacheItem.CacheState playState;
                // The current item becomes STREAMING or PLAYING while playing, or PAUSED while
                // paused; any other player state leaves it unchanged.
                if (activity.audioService.isPlaying())
                {
                  playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setStatus(uri, playState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run; play states are left as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (activity.cacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.playable)
                {
                  if (readable && activity.isCachedFileAvailable(cacheItem.fileName))
                    continue;
                  activity.cacheService.setPlayable(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (readable && activity.isCachedFileAvailable(cacheItem.fileName))
                    activity.cacheService.setPlayable(uri, true);
                  else
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list is redrawn only for an uncancelled pass that changed something.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
