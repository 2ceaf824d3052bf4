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
 * Acts as View.OnClickListener for the transport and indicator buttons wired in onCreate, and as
 * the row-click and row-context-menu callbacks that PlaylistAdapter is given in
 * refreshPlaylistAdapter.
 */
public class Audio304477 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean flagEnabled = true;

    /**
     * Starts at -1 and is filled from AppInfo.getAppNameId in onCreate. It is then passed to
     * AppInfo.getAppName to build the fallback share text when no track label is available.
     */
    int defaultStationId = -1;

    /**
     * Holds a ringtone, notification or alarm request (codes 1 to 3) and the track index across
     * the write-settings screen, the permission rationale dialog and the permission result. -1 in
     * both means nothing is pending, and every path that finishes or abandons a request sets both
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only by onToolbarSwatchReady when it receives a background color other than -1.
     */
    private int toolbarColor;
    /**
     * Created lazily by showToast and then reused, so a quick run of shuffle or repeat toggles
     * replaces the text on one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColors. The shuffle and repeat indicators read them
     * later to show an on state (activeColor) or an off state (inactiveColor).
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * These four flags gate the matching context-menu entries in onCreateTrackContextMenu and the
     * matching cases in onContextItemSelected. Nothing in this class assigns them after
     * initialisation.
     */
    private boolean ringtoneEnabled = true;

    private boolean alarmEnabled = true;

    private boolean notificationEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu forces the toolbar share item to show as an icon action; when
     * false, it removes that item.
     */
    private boolean showShareAction = true;

    /**
     * Obtained in onCreate. Each receiver field below is non-null exactly while its receiver is
     * registered: onStart registers it only when the field is null, and onStop unregisters it and
     * nulls the field.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state and is
     * compared with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * These views are looked up lazily and cached. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so the next update finds them again and updateSeekBar refills the
     * title from the service.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each tick of the blinker runnable to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
     * clears only serviceBound.
     */
    private AudioService audioService;
    /**
     * bindRequested is set before bindService is called, so onStart does not bind a second time
     * while the connection is still pending. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. showTrackInfo relies on it to move dialog work onto that thread.
     */
    private final Handler uiHandler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when a refresh action is needed. progressWhenReady records a
     * refresh request made before the menu existed, so the indicator can start once the item is
     * found.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * The activity's own playlist. It is replaced whenever the PlaylistManager broadcasts a loaded
     * or expanded list, and after onServiceConnected it can be the very same object the service
     * holds.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0, provided
     * the service is idle; it is cleared once that has been done.
     */
    private boolean startPlayPending;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * once by refreshPlaylistAdapter or by onServiceConnected, whichever runs with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources need the PlaylistManager's load and expand steps rather than a
     * direct build. It is saved across recreation and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Started when the cache service connects and cancelled in onStop, so a stale pass cannot
     * outlive the binding.
     */
    private CacheSyncTask cacheTask;
    private boolean retainingConfig;
    private CacheController controlsCallback;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Content of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the inflated view, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    private View infoDialogView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The track whose information is being fetched. It is set before the waiting dialog is shown
     * and cleared when the result, an error or a cancel arrives, and it is saved as a parcelable
     * so a rotation mid-fetch still knows the item.
     */
    AudioItem pendingItem;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled. It
     * is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata or tag task. The waiting dialog's cancel and onDestroy call
     * cancel(true) on it.
     */
    PendingLoadTask trackInfoTask;
    /**
     * isNewTrackInfo compares the item uri against this value; in this class it is assigned only
     * from saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * Asset folder the resource playlist is built under. onPrepareDialog also uses it to open an
     * asset track when the playlist has not been built yet.
     */
    private static final String PLAYLIST_ASSET_PATH = "Audio304477/playlist_786806_647135_304477";
    /**
     * File name passed to Audio304477_PlaylistManager for every load, save and expand request.
     */
    private static final String PLAYLIST_PATH = "Audio304477_playlist.json";

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. The list
     * position and playback state go into the separate file returned by getPreferences.
     */
    private static final String PREFS_NAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity";

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Managed-dialog ids passed to showDialog and removeDialog and dispatched on in onCreateDialog
     * and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 are used both as permission request codes and as the values
     * generatedSetRingtore and onRequestPermissionsResult switch on. 50 is the activity-result
     * code for the write-settings screen and is kept apart from them.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Builds share text for a track. A non-empty title is followed by album, artist and year in
     * that order, joined with ", " and wrapped in parentheses. For example, title "Song", album
     * "A" and year "2001" give "Song (A, 2001)". A remote item then gets a space and its uri
     * appended. Without a title the uri alone is used, and a null item gives an empty string; in
     * every case the result is passed through the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one detail exists, so "Song" with
                // no details stays "Song" rather than becoming "Song ()".
                if (hasAlbum || hasArtist || hasYear) {
                    String trackDetails = "";
                    if (hasAlbum) {
                        trackDetails += album;
                        if (hasArtist) {
                            trackDetails += ", " + artist;
                        }
                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDetails += artist;
                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDetails += year;
                    }

                    title = name + " (" + trackDetails + ")";
                } else {
                    title = name;
                }

                // Remote items also carry their address, so shared text for a stream still tells
                // the receiver where to listen.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // Because the text is wrapped in the listening_to resource, the returned string is not
        // empty even when title is.
        return this.getString(R.string.listening_to, title);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Otherwise the device counts as a
     * phone when the phone type is anything other than 0, which is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (mgr == null) {
            return true;
        }

        return mgr.getPhoneType() != 0;
    }

    /**
     * Checks the request in order: shared storage mounted, playlist present, index valid, item not
     * a live stream, and for TYPE_RINGTONE only, a phone radio present. It then hands the item,
     * the playlist folder and the type to SetRingtoneService. Each failed check shows a long toast
     * and stops. The service replies with broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so removed, shared or read-only
        // storage stops the request here.
        if (!"mounted".equals(state)) {
            String logMsg = getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, logMsg, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, so it reaches the error toast below
                // instead of throwing from getItem.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errMsg = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without a phone
                    // radio; only the ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Maps a RingtoneManager type to its user-facing label. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(stringId);
    }

    /**
     * First step when the app may not change system settings. It stores the request and asks the
     * user for permission; OK opens the system write-settings screen for this package, and
     * onActivityResult continues from there with code 50. Cancel, back or an outside touch drop
     * the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.djremix.takbir.nonstop.offline.berkahandroid"));
                        Audio304477.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // showConfirmDialog gives this same listener to both buttons, so the negative
                    // button and any other button land here and clear the request.
                    default:
                        Audio304477.this.pendingRequestCode = -1;
                        Audio304477.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio304477.this.pendingRequestCode = -1;
                Audio304477.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); on earlier releases the permission is
     * granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step, reached once settings may be written. If storage write permission is missing,
     * it either shows a rationale dialog before asking or asks directly, passing type (1 to 3) as
     * the request code so onRequestPermissionsResult can pick the sound type. If the permission is
     * already held, it acts at once and clears the pending request.
     */
    private void handleRingtonePermission(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission
                // is requested again once the user confirms.
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio304477.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio304477.this.pendingRequestCode = -1;
                                Audio304477.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio304477.this.pendingRequestCode = -1;
                        Audio304477.this.pendingItemIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // type is the request code; the result arrives in
                // onRequestPermissionsResult.
            }
        } else {
            // generatedSetRingtore reads the pending fields assigned at the top of this method, so
            // those assignments must stay before this call and the reset must stay after it.
            generatedSetRingtore();

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Turns the pending request code into a RingtoneManager type for setRingtone; any other value,
     * including -1, does nothing.
     */
    private void generatedSetRingtore() {
        switch (this.pendingRequestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_PERMISSION:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_PERMISSION:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument. The cancel
     * listener covers back presses and outside touches, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, okListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, okListener);
        alertBuilder.setOnCancelListener(cancelListener);
        AlertDialog dlg = alertBuilder.create();
        dlg.show();
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it sets
     * progressWhenReady, and onCreateOptionsMenu calls this method again once it has found the
     * item.
     */
    private void updateRefreshAction() {
        boolean waitingForUI = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitingForUI = false;
        }

        progressWhenReady = waitingForUI;
    }

    /**
     * Clears progressWhenReady as well, so a menu created later does not restart the indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * statusText is stored even when the view cannot be found yet, so the text survives to
     * onSaveInstanceState and is applied again in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Used when playback stops, so the bar and the label return to the start together.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * The blinker may have left the label INVISIBLE mid-cycle, so it is forced visible after
     * stopping.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each time BlinkController runs this runnable, the current-time label alternates between
     * visible and invisible; paused playback is shown this way.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself through
     * seekBar.postDelayed only while isPlaying is true, so pausing or stopping ends the loop. A
     * position of -1 means no position is known, and the label then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        Audio304477.this.setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        Audio304477.this.setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound and holds a playlist that isSameAs this activity's. The
     * receivers, the seek bar and the prev/next buttons use it to avoid steering another screen's
     * playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));

    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track it is playing. If the
     * service's list is not isEqualTo the current one, the method continues only when that list
     * isSameAs the new one. Otherwise it returns and the service keeps its list. The
     * PlaylistManagerReceiver callers assign playlist first, so playlist and newPlaylist are the
     * same object there.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                if (!(playing.isEqualTo(playlist))) {
                    if (!(playing.isSameAs(newPlaylist))) {
                        return;
                    }

                    // The service list's own index is trusted when its item matches the service's
                    // current item. For example, index 2 holding the playing item moves the new
                    // list to index 2. Otherwise the playing item is searched in the new list,
                    // first as an item and then by uri, so a list whose entries moved still lands
                    // on the same track.
                    int playingLoc = playing.getCurrentIndex();
                    if (playingLoc == -1 ||
                            !AudioItem.areSame(playing.getItem(playingLoc),
                                    audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingLoc = newPlaylist.indexOf(playingItem);
                            if (playingLoc == -1) {
                                playingLoc = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingLoc = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingLoc)) {
                        newPlaylist.setCurrentIndex(playingLoc);
                    }
                }

                // The service's playback state is copied so the adapter shows the row as playing
                // or paused after the swap.
                newPlaylist.playbackState =
                        audioService.getState();
            }

            // startPosition is reset so the swapped-in list does not resume from an offset left by
            // an earlier play request.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in this
     * activity's getPreferences file. NO_POSITION, for example on an empty list, is stored as 0.
     * commit writes synchronously, so the values are on disk before onPause returns.
     * refreshPlaylistAdapter reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON file, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.action.LOAD",
                null, this, Audio304477_PlaylistManager.class);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_PATH);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so rows keep their
     * views. It then scrolls to the saved position and consumes any pending autoplay.
     * autoPlayTrack takes priority over startPlayPending, and either one plays only when the
     * service is stopped, or paused on a different playlist, so active playback is not
     * interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio304477);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service nothing is consumed here; onServiceConnected runs the same
        // pending autoplay once the connection arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was played, so the launch intent's track is tried only
                // once.
                autoPlayTrack = -1;
            } else if (startPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear, so the method returns before the
                // reset below.
                return;
            }

            startPlayPending = false;
        }
    }

    /**
     * Moves the local playlist to the index, installs that playlist in the service and starts the
     * service's play action with the TRACK_INDEX extra. The item is read through the adapter, so
     * recyclerView must already exist; onCreate sets it. If the item or the service is missing,
     * only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateSeekBar to refill the title from the service's now-playing text instead
            // of keeping the previous track's title.
            titleView = null;

            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected updates the seek bar once it arrives; when it is bound, the bar
            // is updated now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reconciles the activity with the service once bound. It syncs the seek bar, resumes blinking
     * if the service is paused, and merges playlists: an empty service list gets ours, while an
     * equivalent one replaces ours, so both screens work on one object and one current index. A
     * different non-empty service list is left alone. Pending autoplay and both mode indicators
     * are then applied.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playing)) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // so the adapter highlights the track that is actually playing.
                    playlist = playing;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playing);
                    }
                }

                // Covers the case where the playlist was ready before the connection arrived, when
                // refreshPlaylistAdapter had to skip autoplay for lack of a service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Looks the seek bar up again on every call. It is enabled only when the service is playing
     * this activity's playlist. The maximum is the track duration; a position or duration of -1
     * shows as "0:00". Polling starts only while playing, and the change listener is installed
     * again each time, replacing the previous one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // titleView is null only after onStop or playTrack, which is when the title
                    // needs fetching from the service.
                    if (titleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posText = TimeFormat.format(pos);
                        this.setCurrentTimeText(posText);
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    }

                    this.setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the poller and the position
                        // broadcast arrive with fromUser false, so only a drag by the user seeks.
                        // The label follows the drag even when the service is on another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String posText = TimeFormat.format(progress);
                            Audio304477.this.setCurrentTimeText(posText);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while this activity's playlist is playing,
     * play otherwise, including when forPlayback is false.
     */
    private void updatePlayPauseButtons(boolean forPlayback) {
        boolean playingCurrentList = forPlayback && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect it selects the cache "audio_cache.dat", loads "Audio304477_cache.dat" and runs a
     * CacheSyncTask that holds this activity. Disconnect clears only cacheBound and
     * controlsCallback; onStop is where cacheService is nulled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio304477_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio304477.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            controlsCallback = null;
        }
    };

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the static
     * setCurrentPlaylist slot, which is filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.action.SAVE",
                null, this, Audio304477_PlaylistManager.class);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_PATH);
        Audio304477_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml. Callers pass an item uri;
     * with lastBadHtml null, any non-null uri counts as new.
     */
    private boolean isNewTrackInfo(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Can be called from a task callback on any thread. It clears the task fields at once and
     * posts the UI work to uiHandler. The info title gets the stream title after a blank line, and
     * the metadata text lists status, listener counts and bitrate, one per line. Artist, album and
     * year are emptied so a previous dialog's values do not show, and the scroll position starts
     * at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The waiting dialog is removed first so it does not stay on screen above the
                    // info dialog.
                    Audio304477.this.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

                    String metadata = null;
                    // TrackMetadata.empty() is compared by identity, so only that exact instance
                    // means no metadata was fetched.
                    if (info != null && info != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        infoTitle = item.title;
                        if (info.getStreamTitle().length() > 0) {
                            infoTitle += newline + newline + info.getStreamTitle();
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadata += newline;
                        metadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        metadata += newline;
                        metadata += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        metadata += newline;
                        metadata += getString(R.string.metadata_max_listeners, info.maxListeners);
                        metadata += newline;
                        metadata += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        metadata = "";
                    }

                    infoShoutcast = metadata;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    Audio304477.this.showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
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
     * Applies service broadcasts to the controls. Every broadcast is ignored unless this
     * activity's playlist is the one playing, so another screen's playback does not move this seek
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATE");
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    // Preparing a new track: the title switches to the service's text, the pause
                    // button shows, and the position starts at zero.
                    case Preparing:
                        if (audioService != null) {
                            Audio304477.this.setTrackTitle(audioService.getNowPlayingText());
                        }

                        Audio304477.this.updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Audio304477.this.setCurrentTimeText("0:00");
                        break;
                    // The title is blanked unless it already shows the no_track placeholder, which
                    // is then kept.
                    case Stopped:
                        resetSeekBar();
                        Audio304477.this.updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(Audio304477.this.getString(R.string.no_track))) {
                            Audio304477.this.setTrackTitle("");
                        }
                        break;
                    // updateSeekBar sets the new duration and restarts the once-a-second poll,
                    // which stops on its own when playback ends.
                    case Playing:
                        updateSeekBar();
                        Audio304477.this.updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // The seek bar keeps the paused position, and the time label starts blinking.
                    case Paused:
                        Audio304477.this.updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn for every state change so each row reflects the new playing, paused or
                // stopped state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    Audio304477.this.setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = Audio304477.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(Audio304477.this.getString(R.string.no_track))) {
                    titleText = "";
                }

                Audio304477.this.setTrackTitle(titleText);
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio304477.this.setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED both adopt the manager's static
     * playlist, overwrite its modes with the stored ones, merge it into the service and refresh
     * the list and indicators. LOADED also saves the list back and resyncs the seek bar,
     * NOT_LOADED starts an expand from resources, and EXPANDED always stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or has
                // one that isSameAs the old activity playlist. The service is then re-pointed at
                // the new list even if mergePlaylist returned early.
                boolean serviceIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the swap, so a loaded file's own shuffle and
                // repeat values never override the user's choice.
                Playlist.RepeatMode old_rm = getRepeatMode();
                Playlist.PlaylistMode old_sm = getShuffleMode();
                Playlist pl = Audio304477_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = old_rm;
                    playlist.playlistMode = old_sm;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the seek bar is rebuilt, and blinking resumes when the
                    // service is paused on this playlist.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode old_rm = getRepeatMode();
                Playlist.PlaylistMode old_sm = getShuffleMode();
                Playlist pl = Audio304477_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {

                    playlist = pl;
                    playlist.repeatMode = old_rm;
                    playlist.playlistMode = old_sm;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist was published, so a failed expand still ends the
                // indicator started by expandPlaylist.
                stopRefreshAnimation();
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect: it ends the indicator started by expandPlaylist.
                String status = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS");
                PlaylistStatus pstatus;
                if (status != null) {
                    pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus) {
                        case ERROR_SAVING:
                            break;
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
     * Builds a skeleton playlist with the asset path, the current modes and this class as owner,
     * and publishes it through the manager's static slot. It then sends EXPAND with the resource
     * array ids for files, titles, descriptions and types, asking for a save afterwards. The reply
     * is PLAYLIST_EXPANDED or ERROR, either of which stops the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio304477_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.path = PLAYLIST_ASSET_PATH;
        exp.loadMode = Playlist.LoadMode.AUTOMATIC;
        exp.playlistMode = this.getShuffleMode();
        exp.repeatMode = this.getRepeatMode();
        exp.ownerClassName = this.getClass().getName();
        Audio304477_PlaylistManager.setCurrentPlaylist(exp.build());
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304477_track_files);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304477_track_titles);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304477_track_descriptions);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304477_track_types);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_PATH);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        updateRefreshAction();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass that reconciles the cache records for each playlist item with the files on
     * disk and with what the service is doing. It returns a Boolean telling whether any record
     * changed, and onPostExecute redraws the list only then. Each loop checks isCancelled, so
     * onStop's cancel(true) ends it between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio304477 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean canCache = CachePreferences.isCachingEnabled();
                boolean keepDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = null;
                    if (samePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    AudioItem item;
                    for (int index = 0; (index < count && !isCancelled()); ++index) {
                        item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean playingTrack = item.isSameAs(serviceItem);
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A record marked playable whose file is gone, or with caching
                            // disabled, is made unplayable so the list does not offer a missing
                            // file.
                            if (cacheItem.playable) {
                                if (!canCache || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setPlayable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                changed = true;
                                if (canCache && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setPlayable(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            // The state is taken from the CacheItem read at the top of this item,
                            // before any updates made in this pass.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With automatic downloading on, queued entries are handed to the
                            // download queue again, but only for cacheable tracks that are not
                            // live streams.
                            if (keepDownloads && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !playingTrack) {
                                    changed = true;
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while it
                        // plays and PAUSED while it is paused. For example, a streamed track that
                        // is playing gets STREAMING here even if the check above had just set
                        // STOPPED.
                        if (samePlaylist && playingTrack) {
                            if (activity.audioService.isPlaying()) {
                                changed = true;
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                changed = true;
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the playable and downloaded consistency
                    // is checked. The continue statements skip the changed flag for items that
                    // needed no update.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count && !isCancelled()); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.playable) {
                                    if (!canCache || (!activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setPlayable(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && (activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setPlayable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground. isCancelled is checked again
            // because cancel can happen after the background work ends.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means the foreground color comes from the toolbar theme; any other value is used as
     * given. If -1 arrives and no toolbar theme is set, activeColor keeps its previous value. The
     * transport buttons and labels get activeColor, and the shuffle and repeat indicators start
     * with inactiveColor until their update methods recolor them.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                overrideColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = overrideColor;
            }
        } else {
            activeColor = overrideColor;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor. SEQUENTIAL and any other mode reset the icon and
     * tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it for SHUFFLE, and then to the service's
     * playlist. The service list is reshuffled only when there is no local list or
     * sharesOrderWith(playlist) is false. The mode is stored with commit, and a non-empty toast
     * text is shown.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toast) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !serviceList.sharesOrderWith(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                prefEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when nothing is stored. The stored name must
     * match a PlaylistMode constant, because valueOf throws otherwise.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(mode_name);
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
     * The icon and tint show the three repeat states: OFF uses the plain icon in inactiveColor,
     * ONE_TRACK the repeat-one icon in activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (img == null) {
            return;
        }

        switch (mode) {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                img.setColorFilter(color);
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored; the stored name must
     * match a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(mode_name);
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
     * The service is updated first, then the local playlist, the indicator and the stored
     * preference, so all of them agree before the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A named file, unlike getPreferences, which keys its file by this activity's class name and
     * holds the list position instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Resolves the file name through the cache service and checks that the file exists. It returns
     * false when the service is unbound or the name is null or empty.
     */
    private boolean isCachedFile(String file) {
        if (cacheService != null && file != null && file.length() > 0) {
            String cachedFile = cacheService.getCachedFilePath(file);
            File cacheFile = new File(cachedFile);
            if (cacheFile.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Managed dialogs are created once per id and reused, so this method only builds them;
     * onPrepareDialog fills in the content each time one is shown. OK and cancel on the info
     * dialog clear showingTrackInfo, so a later recreation does not treat it as still open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            // Cancelling the waiting dialog cancels the fetch and removes the dialog, so the next
            // request builds a fresh one.
            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(this.getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio304477.this.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });

                dialog = pdlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream metadata, description) shows
     * its heading, divider and text only when its value is non-empty. The title falls back to
     * track_has_no_title. For the waiting dialog, it starts the fetch that fits pendingItem; with
     * no pending item it posts the error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        // Posting defers the scroll until the dialog has been laid out; scrolling
                        // now would be clamped against an unmeasured view.
                        if (scrollView != null) {
                            // restore the scroll position once the layout has been applied
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For a live stream, metadata is fetched only when isNewTrackInfo accepts the uri.
                // Otherwise the info dialog opens with TrackMetadata.empty() and so shows only the
                // title and description.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        MetadataTask shoutcastTask = new MetadataTask(new Audio304477InfoListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                DetailsListener tagListener = new Audio304477DetailsListener(this, item);

                // Asset tracks are read through an AssetFileDescriptor; any other item goes to
                // RemoteInfoTask by uri. Both report to the same DetailsListener.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A playlist still loading after a restart has no folder yet; the album's own is used.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_ASSET_PATH;
                        // Folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty folder leaves
                        // the uri as the whole path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio304477ErrorRunnable(this));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            if (uiHandler != null) {
                uiHandler.post(new Audio304477ErrorRunnable(this));
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio304477_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Only the write-settings screen is handled here. Its result code is not read;
     * canWriteSettings is checked again instead. If the app may now write settings and a request
     * is pending, it moves on to the storage-permission step; otherwise the request is dropped.
     * The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    this.handleRingtonePermission(pendingRequestCode, pendingItemIndex);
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
     * Play installs this activity's playlist in the service and plays its current index, or 0
     * without a playlist. Prev and next go to the service only when it plays this playlist;
     * otherwise they move the local selection and redraw. Shuffle toggles between the two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE is sent as 0 here, as in the other play and start intents in this
                // class.
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceCause.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        int groupId = item.getGroupId();
        boolean handled = false;
        if (index != -1) {
            Intent intent;
            // Group ids match the menu.add calls in onCreateTrackContextMenu (1 ringtone, 2
            // notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download,
            // 19 delete download). The item id carries the track index.
            switch(groupId) {
                // Each of the three sound cases first needs permission to write settings and then
                // storage write permission. When the app may already write settings, it goes
                // straight to the storage step.
                case 1:
                    if (ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtonePermission(REQUEST_SET_RINGTONE_PERMISSION, index);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, index);
                        }
                    }

                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtonePermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
                        }
                    }

                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtonePermission(REQUEST_SET_ALARM_PERMISSION, index);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, index);
                        }
                    }

                    handled = true;
                    break;

                // Shares the track's label as plain text, with the app-name sentence as the
                // fallback. A missing track or playlist shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String desc = buildTrackLabel(track);
                                if (desc.length() == 0) {
                                    desc = this.getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultStationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                // The waiting dialog's onPrepareDialog starts the fetch for pendingItem, so
                // pendingItem must be set before showDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingItem = track;
                            Audio304477.this.showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                // Download and play: builds a PendingIntent that plays this index on AudioService,
                // carrying the playlist id, the manager action prefix, the title and a second
                // PendingIntent that reloads the playlist file. The cache service gets it directly
                // when bound, or inside a DOWNLOAD intent otherwise. Each PendingIntent gets its
                // own RequestCodes.next() value, because intents that differ only in extras would
                // otherwise share one PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_ID", pl.id);
                                }

                                playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio304477_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio304477_PlaylistManager.createLoadIntent(this, PLAYLIST_PATH);
                                playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                // Download only, queued through the bound service or, without a binding, through a
                // DOWNLOAD intent with AUTOPLAY false. Live streams and non-cacheable items are
                // skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(track.uri);
                                } else {
                                    intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }

                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause, stop and restart act only when the index is the current track of the
                // playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                // Restart seeks the current track to 0 and clears the saved progress stored under
                // the item's key. A track that is not current only has its saved progress cleared,
                // and that needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        boolean handledLocalMedia = false;
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(index), 0);
                            }

                            handledLocalMedia = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                            handledLocalMedia = true;
                        }

                        if (handledLocalMedia) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                default:
                    break;
            }
        }

        // Unhandled groups go to the superclass.
        return handled ? handled : super.onContextItemSelected(item);
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the track index as its item id and the action as its group id, the pair
     * onContextItemSelected reads. The ringtone entry also needs a phone radio. Delete download
     * needs a bound cache service whose record for the item is playable.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                if (cacheService != null && cacheService.getCacheItem(item.uri).playable) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores the saved dialog and title state, and picks a
     * playlist source. If the manager is idle, an expandable playlist is loaded from its file;
     * otherwise the playlist is built straight from the resource arrays. If the manager is busy,
     * the activity waits for its broadcast and only rebuilds its flags on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio304477_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own id from music_controls rather than
            // giving it a new one.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // recyclerView is used without null checks elsewhere, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultStationId == -1) {
            defaultStationId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // These keys match the ones onSaveInstanceState writes.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch cut off by recreation counts as restoring track info, which selects the 0
            // max age below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so recreation after a rotation does not play the track
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlayPending = false;
        if (!Audio304477_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio304477_track_types,
                    R.array.Audio304477_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead while the info dialog is shown or
                // being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ASSET_PATH;
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio304477_track_files,
                        R.array.Audio304477_track_titles,
                        R.array.Audio304477_track_descriptions,
                        R.array.Audio304477_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation these flags already came from the saved state, so they are
                // worked out from the resource arrays only on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio304477_track_types, R.array.Audio304477_track_files);
            }

            // If an expand is already running, the refresh indicator is shown now, or once the
            // menu exists.
            if (Audio304477_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the foreground color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The refresh item is kept only when the playlist is expandable. If a refresh was requested
     * before the menu existed, its indicator starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu opens
     * showing the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position before expanding again, so the expanded list can scroll
     * back. Share prefers the service's now-playing text, skipping the no_track placeholder, plus
     * a remote uri; then the local current item's label; then the app-name sentence. The shuffle
     * entries apply the mode but report false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc = desc + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = buildTrackLabel(playlist.getCurrentItem());
                }

                String shareText = desc.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationId)) : desc;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The content-ad container is handed to AdHelper again whenever the superclass signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback does not post dialogs for a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        // The blinking time label would go on ticking for a destroyed screen.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list position survives the activity being killed in the
        // background.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * A grant for codes 1 to 3 runs setRingtone with the stored index and the matching sound type.
     * Other codes go to the superclass. The pending request is cleared afterwards for any code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted. Continue the action.
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted. Continue the action.
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted. Continue the action.
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status decides what happens on return:
     * EXPANDED expands from resources again, and SAVED reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio304477_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is captured only while the info dialog is shown; otherwise no
     * scroll key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is already bound or pending. It
     * registers the three receivers whose fields are null and binds the cache service when needed;
     * that connection then starts the cache sync. Ends by syncing the seek bar with whatever
     * service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On connection, cacheConnection selects and loads the cache and starts CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * sync and releases both bindings and all three receivers. Cached views are dropped so the
     * next onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio304477_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet; bindService
        // registered the connection, so it is unbound either way.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background as it is. The foreground value goes to
     * applyThemeColors, where -1 likewise means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
