/*
 * Runs the track-list screen for one fixed audio album and controls a separately running playback
 * service through a bound connection, start intents and local broadcasts. onStart binds the
 * playback and cache services and registers three local receivers, and onStop undoes each of
 * these. The playlist is built straight from resource arrays, or, when it is expandable, a
 * playlist manager service loads or expands it and broadcasts back. PlaylistManagerReceiver then
 * replaces the playlist field and pushes it into the playback service. Shuffle and repeat modes
 * are stored in shared preferences and read back on every query. Context menu entries, told apart
 * by group id, lead to set-as-sound flows gated by permissions, sharing, a track info dialog and
 * cache downloads.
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
import android.content.pm.PackageManager;
import android.media.AudioManager;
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

public class Audio304483
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    private static boolean VERBOSE_LOGGING = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a custom swatch arrives, and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * accentColor tints the transport buttons, the time labels and active mode icons, and
     * tintColor tints inactive mode icons; onCreate calls applyThemeColors, which replaces both
     * starting values.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * The list this screen shows. It may be a different object from the playback service's
     * playlist; onServiceConnected can swap in the service's instance when both describe the same
     * list, and PlaylistManagerReceiver replaces it after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * -1 means not looked up yet; onCreate fills it, and the share fallbacks use it to name the
     * app.
     */
    int appCategory = -1;
    private Toast toast = null;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it and resets it to -1, so the track starts once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from track 0 once the service and the playlist are both ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Mirrors the text last put in the title view by setStatusText, so it can be saved and
     * restored across recreation.
     */
    private String statusText;
    /**
     * Track info dialog state. These fields fill dialog 2 in onPrepareDialog and are written to
     * and read from the instance state bundle, so an open dialog survives rotation with its text
     * and scroll offset.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Stream uri whose metadata lookup is skipped: when a live item's uri equals it,
     * onPrepareDialog shows the basic info at once. Declared volatile so a value written on
     * another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
     * dialog or system settings screen is open; -1 in both means nothing is pending. Every dialog
     * exit and permission result resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * pendingTrack is the item whose info is being fetched for the progress dialog, and
     * pendingTask the background fetch; both are cleared when results arrive, on cancel and in
     * onDestroy.
     */
    AudioItem pendingTrack;
    PendingLoadTask pendingTask;

    /**
     * Decided in onCreate from the track type and file arrays, or restored from the bundle. When
     * true, the playlist goes through the manager service, is saved on stop and is reloaded or
     * re-expanded on restart.
     */
    private boolean playlistIsExpandable;

    private AudioService audioService;
    /**
     * serviceBound turns true only in the connection callback, while bindRequested turns true as
     * soon as bindService is called. onStart checks both so it does not bind twice before the
     * callback arrives, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by onCreateTrackContextMenu, which adds an entry only when its switch
     * is on, and by onContextItemSelected before acting on a choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController playbackSession;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistLoadTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a progress spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then expands the refresh item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * What the next blink tick shows: true makes the time label visible, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Built with no looper argument, so it posts to the thread that creates the activity, which is
     * the UI thread; dialog work from background listeners goes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private View trackInfoView;

    /**
     * Connection to the playback service. Once connected it shows the service's progress,
     * reconciles the two playlists and consumes any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() hands back the running
            // instance, which every later call uses directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            isDebugLoggingEnabled();
            // A paused service starts the blinking current-time label right away, so a freshly
            // opened screen shows the pause state.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty list that isSameAs this one, the
                // screen adopts the service's object, so both share the current index and state.
                // When the service's list is missing or empty, this screen's list is handed to it
                // instead. A different non-empty list in the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // isCachingEnabled always returns false, so auto-play is switched off
                        // here.
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it takes this screen's list from the
                    // start.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // Auto-play is consumed here when the playlist arrived before the connection;
                // resetting both fields keeps refreshPlaylistView from starting the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last, once the service can also answer mode questions.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it opens the cache files and starts the
     * background check that reconciles cache entries with files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache is selected before it is loaded; the load reads this activity's own cache
            // file into the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio304483_cache.dat");
            // A fresh task is made per connection, since an AsyncTask runs only once. The activity
            // field must be set before execute because doInBackground reads it at once.
            cacheTask = new PlaylistLoadTask();
            cacheTask.activity = Audio304483.this;
            cacheTask.execute();
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service reference itself is kept here; onStop is where it is set to null.
            cacheBound = false;
            playbackSession = null;
            isCachingEnabled();
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label and then the flag. Example: the flag starts false, so the
            // first tick hides the label and sets the flag to true, and the next tick shows it
            // again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so polling stops by itself after a pause or stop. updateSeekBar starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    // -1 means the service has no position yet; the label then shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Posting on the seek bar ties the callback to that view; the loop ends as
                    // soon as isPlaying is false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isDebugLoggingEnabled();
            }
        }
    };

    private static boolean isStateLoggingEnabled() {
        return true;
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    /**
     * Always false, so each setAutoPlay(isCachingEnabled()) call turns auto-play off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Builds the text for sharing one track. A titled track becomes "title (album, artist, year)"
     * with only the parts present, and a remote track also gets its uri appended. An untitled
     * track falls back to its uri. The result is always wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one part is present. Example: title
                // "T", no album, artist "A", year "Y" gives "T (A, Y)"; with all three parts empty
                // the title stays "T".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote tracks carry their uri so the shared text includes where to listen; the
                // space is added only after non-empty text.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }

                trackDescription = title;
            }
            else {
                // With no title, the uri alone is used; if the uri is also empty, the description
                // stays the empty string.
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    trackDescription = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Second step of setting a track as a sound, reached once writing system settings is allowed.
     * It records the type and index first, because the permission result arrives later in
     * onRequestPermissionsResult with the type as request code. When storage permission is already
     * granted it calls setAsSound at once.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingRequestExtra = trackIndex;
        // Without storage permission, either a rationale dialog is shown first or the system
        // prompt is requested directly; either way the work resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener; anything but OK drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio304483.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        Audio304483.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode
                );
            }
        }
        else {
            // The menu type maps to a sound kind: 1 to 1, 2 to 2 and 3 to 4. Example: choosing
            // alarm (type 3) calls setAsSound with 4, the only value getSoundTypeName accepts for
            // alarms.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            // The request is finished, so the pending state is cleared for the next one.
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. maxAgeMillis goes along
     * as the maximum age extra; onCreate passes 86400000, which is 24 × 60 × 60 × 1000, one day,
     * or 0 while track info is being shown or restored. The result comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.action.LOAD",
                null,
                this,
                Audio304483_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio304483_playlist.json");
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields read by onPrepareDialog for dialog 2. Metadata other than the shared empty
     * instance (compared by identity) adds the stream title under the item title, after a blank
     * line, and five status and listener lines. Otherwise only the item title is used.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast = "";
        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = info.getStreamTitle().length() > 0 ? item.title + newline + newline + info.getStreamTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackTitle = item.title;
        }

        trackShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for freshly
        // fetched info.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called when a background info fetch finishes. Pending fields are cleared first so a later
     * save of instance state does not restart the fetch. The dialog work is posted to the
     * UI-thread handler, where the progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A new dialog always opens at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both this screen's list and the service's list, then updates the icon,
     * saves the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.playlistMode = mode;
            // When the service's list shares its order with this one, shuffling this list already
            // reordered it, so it is shuffled only when the orders differ.
            boolean playingThis = playlist != null ? p.sharesOrderWith(playlist) : false;
            if (mode == Playlist.PlaylistMode.SHUFFLE && !playingThis) {
                p.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, which getShuffleMode reads back, so the choice
                // outlives the activity.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint, SHUFFLE keeps the drawable and
     * uses the accent color, and any other mode resets to the inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int colorId = tintColor;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE: {
                    colorId = accentColor;
                    break;
                }

                default: {
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            // The switch only picks colorId; this one filter call applies it for both named modes.
            shuffleIcon.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat drawable and ONE_TRACK the repeat-one drawable.
     * Active modes get the accent color and OFF the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colorId = tintColor;
            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final filter call after the switch replaces this filter with the accent
                    // color.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio304483.this, R.attr.colorPrimary));
                    colorId = accentColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = accentColor;
                    break;
                }

                default: {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIcon.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then this list, the icon, the saved preference and the optional
     * toast; a missing service or playlist is skipped without error.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must tell them apart by the which argument.
     * The cancel listener covers dismissal by back button or outside touch, where no button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The argument means playing. Play and pause buttons are mutually exclusive, and pause is
     * shown only when this screen's list is the one the service holds. Example: the service plays
     * another list, so hideButton is false and play stays visible.
     */
    private void updatePlayPauseButtons(boolean hide) {
        boolean hideButton = hide && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hideButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hideButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last stream with unusable metadata;
     * onPrepareDialog then fetches metadata for it.
     */
    private boolean isDifferentBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise the cache service
     * maps the name to a path that is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * First step of setting a sound when system settings cannot be written. On OK it opens the
     * system screen for this app's package with request code 50, and onActivityResult resumes the
     * flow; any other exit clears the pending request.
     */
    private void requestSettingsPermission(final int requestCode, int soundIndex) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = soundIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.djremix.takbir.nonstop.offline.berkahandroid"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded playlist to the service. When the service plays a list that isSameAs
     * the new one but is not this screen's old object, the new list's current index is moved to
     * the service's playing item so playback position is kept. When the service plays an unrelated
     * list, the method returns without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it still points at the item
                    // the service is playing; otherwise the item is looked up in the new list,
                    // first as an item and then by uri.
                    int gotoIndex = serviceList.getCurrentIndex();
                    if (gotoIndex == -1 || !AudioItem.areSame(serviceList.getItem(gotoIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            gotoIndex = newPlaylist.indexOf(item);
                            if (gotoIndex == -1) {
                                gotoIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            gotoIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(gotoIndex)) {
                        newPlaylist.setCurrentIndex(gotoIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, so the new list
                // reports playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int id) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (id < 0) {
            return;
        }

        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * One Toast object is reused, so quick repeated taps replace the text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch color: the accent then comes from the toolbar theme's primary text color,
     * if the theme attribute is set. The tint is derived from the accent as its inactive variant.
     * Both are then applied to every control in the music bar.
     */
    private void applyThemeColors(int toolbarSwatchId) {
        if (toolbarSwatchId != -1) {
            accentColor = toolbarSwatchId;
        } else {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevButt = (ImageView) findViewById(R.id.prev);
        if (prevButt != null) {
            prevButt.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButt = (ImageView) findViewById(R.id.next);
        if (nextButt != null) {
            nextButt.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButt = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButt != null) {
            shuffleButt.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButt = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButt != null) {
            repeatButt.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Checks the conditions for setting a track as a sound, then hands the work to
     * SetRingtoneService. It fails with a toast when external storage is not mounted, the item is
     * a live stream, or a ringtone is requested on a device without telephony.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    Audio304483.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // Only the ringtone kind (1) needs telephony; notification and alarm sounds go
                // ahead on any device.
                if (!isTelephonyActive()) {
                    if (type == 1) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                }

                // The item, its playlist folder and the sound kind travel as extras; the service
                // reports back through the RINGTONE_SET and ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The view is looked up once and kept; onStop does not clear this reference.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a chosen track: it sets the list's index, gives the service this list and sends a
     * play intent carrying the index. The item is looked up through the adapter, so nothing
     * happens before the adapter exists or while the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio304483.this,
                    audioService.getClass()
            );
            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
            // Starting the service keeps it running after this screen unbinds; binding with the
            // same intent happens only when not yet bound or bind-requested.
            startService(playIntent);
            // Dropping the cached title view makes updateSeekBar, which checks it for null, set
            // the now-playing text again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the sound kinds 1, 2 and 4 and throws for others. Menu type 3 must be turned
     * into 4 before it gets here, as setSoundWithPermission and onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 1: {
                id = R.string.ringtone;
                break;
            }

            case 2: {
                id = R.string.notification_sound;
                break;
            }

            case 4: {
                id = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A custom color of -1 leaves the controls background unchanged. The material color, which may
     * also be -1, goes to applyThemeColors, where -1 means use theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorCustom, int colorMaterial) {
        if (colorCustom != -1) {
            toolbarColor = colorCustom;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorMaterial);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestSettingsPermission. If the user granted write
        // access, the stored request is retried through setSoundWithPermission, which still checks
        // storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestExtra);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M apps need no special grant to write system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Also true when no telephony manager is returned; only a reported phone type of NONE blocks
     * the ringtone option.
     */
    private boolean isTelephonyActive() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The blink may have stopped while the label was hidden, so it is forced visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both modes come from the saved preferences rather than from the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reacts to playback service broadcasts, but only while the service holds this screen's list;
     * broadcasts about another list are dropped before any action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATE");
                intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text, the pause button and a zeroed seek bar
                    // before any position is reported.
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A "no track" message is kept; any other status text is cleared once
                        // playback stops.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }

                    case Playing: {
                        isStateLoggingEnabled();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Every state change repaints the rows, since the adapter shows each track's
                // playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates that arrive while the seek bar is not looked up are
                    // dropped.
                    int pos = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                }
                else {
                    isDebugLoggingEnabled();
                }
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                String newText = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" message. While stopped, new text is blanked
                // unless the current status is that message. Example: stopped with status "T" and
                // new text "U" sets "".
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setStatusText(newText);
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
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
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * list, re-apply the stored modes, sync the service and repaint; only LOADED saves the list
     * again. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old list.
                boolean needSetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio304483_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // The loaded list is written back, so the saved copy matches what is now
                    // shown.
                    savePlaylistToFile();

                    // When the service had no list or was playing the old one, it is pointed at
                    // the new object even if syncServicePlaylist already did so.
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isStateLoggingEnabled();
                    updateSeekBar();
                    isDebugLoggingEnabled();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from resources; that result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio304483_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }
                // Expansion is finished even if no list came back, so the refresh spinner is
                // collapsed in every case.
                disableRefreshItem();
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Loading and saving errors change
                    // nothing here; only an expansion error collapses the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            disableRefreshItem();
                            break;
                        }

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Builds the controls, restores the track info and menu state, then chooses how the playlist
     * is obtained. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio304483_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 the inflated controls keep the ids from their own layout,
            // which the lookups below rely on.
            musicControls.setInflatedId(-1);
            View inflatedStub = musicControls.inflate();
            if (inflatedStub == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up, given this activity as click listener, and skipped if absent
        // from the layout.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next= (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip layout passes when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appCategory == -1) {
            appCategory = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending fetch in the bundle means the info dialog is on its way, so it counts as
            // restoring track info, like an open dialog.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString( "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so rotation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this screen decides the source. An expandable list is loaded
        // from its saved file; otherwise the list is built directly from the resource arrays and
        // shown at once.
        if (!Audio304483_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio304483_track_types,
                                                    R.array.Audio304483_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 86400000L;
                // A track info dialog is open or being restored, so 0 is passed as the maximum age
                // instead of a day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio304483/playlist_786806_647135_304483";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio304483_track_files, R.array.Audio304483_track_titles,
                                R.array.Audio304483_track_descriptions, R.array.Audio304483_track_types);
                // The list built from resources takes the stored modes and names this activity
                // class as owner.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy and its result will arrive by broadcast. Only a fresh start
            // recomputes expandability; a restart keeps the bundle's values.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio304483_track_types,
                        R.array.Audio304483_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion already in progress shows the refresh spinner, or marks it to show once
            // the menu exists.
            if (Audio304483_PlaylistManager.isExpanding(this)) {
                enableRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded when the screen is created.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colors from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once here and then prepared by onPrepareDialog on every show.
     * Dialog 2 shows track info and dialog 3 is the progress shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            // Closing the dialog either way clears the flag, so it
                                            // is not reopened after rotation.
                                            showingTrackInfo = false;
                                        }
                                   }
                          )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                                   }
                          )
                        .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one and starts a new fetch in onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an action icon when enabled. The refresh item is kept only when
     * needRefreshAction is set; its reference is stored so later expansions can show progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion started before the menu existed set this flag, so the spinner is shown
            // now.
            if (startProgressWhenReady) {
                enableRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info fetch is cancelled and the service reference dropped; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        // The blinking time label would go on ticking for a destroyed screen.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Named file shared by every activity that opens it under this name; it holds PLAYLIST_MODE
     * and REPEAT_MODE. Per-activity state such as list position uses getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text plus the uri of a remote track. Without
            // a service track it describes this list's current item, and failing both it names the
            // app.
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appCategory));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the superclass also receives them and
            // decides the return value.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            // Repeat entries are handled only when a playlist exists; otherwise the superclass
            // receives them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio304483.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track fields, or, for dialog 3, starts the background fetch for
     * pendingTrack. Dialog 2 is filled only while showingTrackInfo is set and its view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch stream metadata unless their uri matched the last unusable one.
            // Bundled assets are read from the assets folder, and other items are fetched by uri.
            if (pendingTrack != null) {
                final AudioItem item = pendingTrack;
                if (item.type.isLiveStream()) {
                    if (isDifferentBadHtml(item.uri)) {
                        pendingTrack = item;
                        // The listener receives this activity and the item; the task takes the
                        // stream uri as its only parameter.
                        final MetadataTask metadataTask = new MetadataTask(new Audio304483InfoListener(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        // This stream already returned unusable metadata; show the basic info only
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrack = item;
                    DetailsListener listener = new Audio304483DetailsListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            // The playlist folder is prefixed to the uri. Example: folder "F" and
                            // uri "a.mp3" open "F/a.mp3"; an empty folder leaves the uri as is.
                            String filename = item.uri;
                            // A playlist still loading after a restart has no folder yet; the album's own is used.
                            String folder = playlist != null ? playlist.folder : "Audio304483/playlist_786806_647135_304483";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio304483ErrorRunnable(this));
                            }
                        }
                    } else {
                        RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // Nothing is pending, for example when the dialog is prepared again after the
                // fetch finished, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int itemId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // An unmatched mode leaves the OFF entry selected by default.
                switch (mode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem modeItem = repeatModeMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type, so 3 becomes the alarm kind 4. The pending fields are
     * cleared after any result, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED re-expands, SAVED reloads a copy up to a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio304483_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves pending fetch, track info, menu flags and status text, which onCreate reads back under
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept in the field but not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service, then binds (without starting) the playback service, and registers
     * each receiver once. Every step is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player type is re-read on every start, so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
            // Binding with auto-create starts the service if needed; the connection callback
            // finishes the setup.
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means nothing is registered, which keeps this from registering
        // twice; onStop sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, serviceFilter);
            }
        }
        // Enables the seek bar at once if the service was already connected.
        updateSeekBar();
    }

    /**
     * Undoes onStart: unbinds both services, saves an expandable list when the manager is idle,
     * cancels the cache check, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Saving is skipped while the manager is saving or expanding, since that work ends in its
        // own save.
        if (playlistIsExpandable &&
            !Audio304483_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups find the current ones.
        titleView = null;
        seekBar = null;

        disableRefreshItem();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use (this activity serves as context and both row listeners) or
     * swaps in the current list, then restores the saved scroll position and handles any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio304483
                ));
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

            if (playlist != null && audioService != null) {
                boolean needRefresh = false;

                // Auto-play starts only when the service is stopped, or paused on another list; a
                // paused track of this list is left paused. The request is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needRefresh = true;
                }
                else if (autoPlayPending) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrack(0);
                    }
                    needRefresh = true;
                }

                if (needRefresh) {
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with what the service
     * is doing. It returns whether anything changed, so the list is repainted only then.
     */
    final class PlaylistLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute; doInBackground and onPostExecute read this
         * activity's fields through it.
         */
        Audio304483 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean repaintList = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                // With a connected service the pass also fixes playing and queued states; without
                // one only the file checks below run.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // no row counts as current.
                    AudioItem serviceItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks cancellation, so onStop can end it between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A playable entry whose file is gone, or whose storage is
                                // unavailable, loses its playable flag. A downloaded but
                                // unplayable entry becomes playable if its file exists, or is
                                // reset to NONE if it does not.
                                if (cacheItem.playable) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPlayable(path, false);
                                        repaintList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPlayable(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    repaintList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed to the downloader only when
                                // auto-download is on and the item is a downloadable file, never a
                                // live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current item of this list is marked stopped.
                                    if (!playingThis || !isCurrent) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        repaintList = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: streaming or playing
                            // while it plays, paused while paused, unchanged when stopped.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    repaintList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    repaintList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same disk checks as above, without any state tied to playback.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.playable) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPlayable(path, false);
                                        repaintList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPlayable(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    repaintList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return repaintList;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled pass, or one that changed nothing, leaves the list as
         * it is.
         */
        @Override
        protected final void onPostExecute(Boolean repaintList) {
            if (!isCancelled()) {
                if (repaintList && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * With no menu item yet, remembers to show progress when onCreateOptionsMenu runs; otherwise
     * expands the item's action view now.
     */
    private void enableRefreshItem() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void disableRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the text for saving and sets it on the title view, looking the view up again after it
     * was dropped.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the seek bar up afresh each call, since onStop drops it. It is enabled only while the
     * service holds this list; then it shows position and duration, starts the one-second poll
     * while playing and wires user seeks.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The service's duration becomes the bar's maximum, so progress values are in the
                // same units as positions.
                if (audioService.hasTrack()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // A dropped title view means the status text may be stale, so it is refreshed
                    // from the service.
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int firstPos = audioService.getCurrentPosition();
                    if (firstPos != -1) {
                        seekBar.setProgress(firstPos);
                        setCurrentTime(TimeFormat.format(firstPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A second duration read feeds the total-time label; -1 shows "0:00".
                    int percent = audioService.getDuration();
                    if (percent != -1) {
                        setTotalTime(TimeFormat.format(percent));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            boolean playingThis = isPlayingThisPlaylist();
                            if (playingThis) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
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
     * The test most of this screen uses to decide whether the service's state belongs to this
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Used when the service is not playing this list: the back button only moves the list's cursor
     * and repaints, without starting playback.
     */
    private void playOnEmpty() {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as playOnEmpty but moves forward, as a manual advance.
     */
    private void playNextOnEmpty() {
        playlist.advance(Playlist.AdvanceCause.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The menu item's id carries the row position and its group id the action, as set in
     * onCreateTrackContextMenu; Menu.FIRST is 1, so ringtone through share use groups 1 to 4.
     * Handled groups return true and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound groups first need write access to system settings; without it the system
                // settings screen is opened and the flow resumes in onActivityResult.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        }
                        else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        }
                        else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        }
                        else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4: {
                    // Shares the chosen row's description; a missing playlist or item shows an
                    // error toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String trackDescription = describeTrack(track);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appCategory));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                            }
                            else {
                                Toast.makeText(
                                        Audio304483.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                    Audio304483.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Storing the item and then showing dialog 3 makes onPrepareDialog start the
                // fetch, so the field must be set first.
                case 6: {
                    if (playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();

                            pendingTrack = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download and play: a play intent for this row is wrapped in a PendingIntent that
                // is fired after the download. It carries the playlist id, the manager's prefs
                // name and a PendingIntent that reloads the saved list, so the service can rebuild
                // the list itself.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), so one does not match and replace an earlier
                            // one with an equal intent.
                            int requestCode = RequestCodes.next();
                            String title = track.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio304483_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio304483_PlaylistManager.createLoadIntent(this, "Audio304483_playlist.json");
                            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Flags of 0 return an existing matching PendingIntent or create a new
                            // one; a null result is reported and the menu choice still counts as
                            // handled.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(
                                        Audio304483.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                                return true;
                            }

                            // A bound cache service is called directly; otherwise an intent with
                            // the same data starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {
                    // Queues a download without playing; live streams and non-downloadable items
                    // are skipped.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only on the service's current item of this list; other rows
                // do nothing.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Resets the stored progress to 0. The current item of this list is also sought to
                // 0 right away, and the rows are repainted when anything changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached download, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music bar buttons. Transport actions go to the service as intents. Shuffle
     * toggles between its two modes and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            int id = target.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list before play, so the button plays this screen's
                    // list even if another list was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio304483.this,
                            audioService.getClass()
                    );
                    // Plays the list's current index, or 0 without a playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0 );
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio304483.this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio304483.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it holds this list; otherwise they
                // move the list's cursor locally, or show an error with no list.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio304483.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playOnEmpty();
                    }
                    else {
                        Toast.makeText(
                                Audio304483.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio304483.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playNextOnEmpty();
                    }
                    else {
                        Toast.makeText(
                                Audio304483.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, with 0 when no row is fully visible, plus the playback
     * state and current track. The values go to this activity's own preferences, where
     * refreshPlaylistView reads listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The saved preference wins and defaults to SEQUENTIAL; valueOf throws on an unknown stored
     * name. The fallbacks to the playlist, the service and then SEQUENTIAL are reached only when
     * no preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode theMode = null;

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(
                    "PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            theMode = Playlist.PlaylistMode.valueOf(modeName);
        }

        if (theMode == null) {
            if (playlist != null) {
                theMode = playlist.playlistMode;
            }
            else if (audioService != null) {
                theMode = audioService.getPlaylistMode();
            }
            else {
                theMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return theMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode theMode = null;

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            theMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (theMode == null) {
            if (playlist != null) {
                theMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                theMode = audioService.getRepeatMode();
            }
            else {
                theMode = Playlist.RepeatMode.OFF;
            }
        }

        return theMode;
    }

    /**
     * The list reaches the manager service through a static setter rather than the intent, so it
     * is set before the service is started; the save result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.action.SAVE",
                null,
                this,
                Audio304483_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio304483_playlist.json");
        Audio304483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A starting list with
     * the stored modes is placed in the manager first. The array ids and file name go as extras,
     * with a request to save after expanding, and the spinner runs until PLAYLIST_EXPANDED or an
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio304483.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio304483_PlaylistManager.class
        );

        // Same folder, load mode and owner as the list built directly in onCreate, so both paths
        // produce comparable lists.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio304483/playlist_786806_647135_304483";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio304483_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304483_track_files);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304483_track_titles);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304483_track_descriptions);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304483_track_types);
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio304483_playlist.json");
        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        enableRefreshItem();
    }

    /**
     * Builds a row's long-press menu. Each entry uses the row position as item id and an action
     * code as group id, which onContextItemSelected switches on; an invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with telephony, matching the check in
                // setAsSound.
                if (isTelephonyActive()) {
                    menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Download entries appear only for cacheable items; delete appears only when the cache
            // service is bound and reports the cached copy playable.
            if (item != null && item.isCacheable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null && audioCacheService.getCacheItem(item.uri).playable) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

}
