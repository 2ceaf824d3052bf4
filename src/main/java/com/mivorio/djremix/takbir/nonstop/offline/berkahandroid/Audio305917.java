/*
 * Shows a playlist of audio tracks with transport controls, and keeps that list in step with a
 * bound playback service and a bound download cache service. The list is either built straight
 * from resource arrays or requested from the playlist manager service, which answers with local
 * broadcasts; PlaylistManagerReceiver then takes the shared current playlist, syncs it with the
 * player and redraws the rows. onStart binds both services and registers the broadcast receivers,
 * and onStop reverses all of it and saves the playlist. Shuffle and repeat choices live in shared
 * preferences and are read back wherever a mode is needed. Setting a track as a system sound first
 * asks for the write-settings and storage permissions, holding the request in pendingRequestCode
 * and pendingTrackIndex between callbacks.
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

public class Audio305917 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
    /**
     * Background pass that checks every cached entry of the owner's playlist against the cache
     * settings and the files on disk, then marks the playback state of the track now playing.
     * doInBackground returns whether any entry changed, and onPostExecute redraws the rows only in
     * that case. The task reads the owner's fields from a worker thread. The owner is assigned
     * just before execute() in the cache service connection, and the task is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes the task's result. It is boxed to a Boolean and unboxed again in
            // onPostExecute.
            boolean changed = false;
            Playlist p = owner.playlist;
            // With no playlist or no bound cache service, the pass does nothing and reports no
            // change.
            if (p != null && owner.audioCacheService != null) {
                // Both preferences are read once, so every item in one pass is judged by the same
                // settings even if the user changes them while the loop runs.
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a bound player, the pass also updates the playing, streaming, paused and
                // stopped markers. Without one, only the playable flags are reconciled, in the
                // branch below.
                if (owner.playerService != null) {
                    // isNowPlaying is only ever read together with isCurrent, either ANDed with it
                    // or behind !isCurrent. So when the service holds a different playlist,
                    // whatever nowPlaying matches has no effect on the markers.
                    boolean isCurrent = owner.playlist.isSameAs(owner.playerService.getPlaylist());
                    AudioItem nowPlaying = isCurrent ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the pass between items and never partway through updating one.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlaying);
                        if (owner.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // A playable entry loses its flag when caching is turned off or its
                            // file is gone. For example, with caching enabled but the file deleted
                            // from the cache folder, setPlayable(uri, false) runs and changed
                            // becomes true.
                            if (cacheItem.playable) {
                                if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setPlayable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))
                                    owner.audioCacheService.setPlayable(uri, true);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // The state comes from the cacheItem fetched at the top of this
                            // iteration. It is not fetched again after the setPlayable or
                            // setStatus calls above.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries go to the download queue only when auto-download is
                            // on and the track is remote and not a live stream. Enqueueing does
                            // not set changed, so on its own it does not trigger a redraw.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isNowPlaying)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This block sits outside the isCached check, so the current track gets a
                        // marker even when it has no cache entry. If the service is neither
                        // playing nor paused, the marker is left as it is.
                        if (isCurrent && isNowPlaying) {
                            if (owner.playerService.isPlaying()) {
                                if (owner.playerService.isStreaming())
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (owner.playerService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (owner.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.playable) {
                                if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setPlayable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))
                                    owner.audioCacheService.setPlayable(uri, true);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cs = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground always returns a boolean, so this cast and the unboxing below never
            // meet null.
            Boolean result = (Boolean) obj;
            // onPostExecute runs on the main thread. That makes it the place where the adapter can
            // be told to redraw. A cancelled pass skips the redraw.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Must be set before execute(). doInBackground dereferences it without a null check.
         */
        Audio305917 owner;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player service's local broadcasts. All of them are ignored unless the service
     * holds this screen's playlist, so playback of another list never changes these controls. It
     * is registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // starts the elapsed time at zero before the first position arrives.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // When stopped, the title is cleared unless it already shows the no-track
                    // text, so that message stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        setupSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // Paused brings back the play button and makes the elapsed time blink until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show each track's playback state, so every state change redraws the whole
                // list. recyclerView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String positionText = TimeFormat.format(pos);
                    setCurrentTime(positionText);
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    /**
     * Receives the playlist manager service's broadcasts. A loaded or expanded list is not carried
     * in the intent; it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service only takes the new playlist if it has none or already plays this one
                boolean needsServiceUpdate = !((playerService == null) || (playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)));

                // The modes come from preferences and overwrite those stored in the loaded list,
                // so the user's last choice wins over whatever was saved with the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist manager = Audio305917_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // syncPlaylist keeps the service's current track index in the new list before
                    // handing it over. Only after that are the rows, icons and saved file updated,
                    // so they all see the synced index.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Only the load path saves here. expandPlaylist asks the manager to save after
                    // expanding, so the expanded branch below does not need to.
                    savePlaylist();
                    if (needsServiceUpdate) {
                        // needsServiceUpdate is false whenever playerService is null, so this
                        // dereference happens only with a bound service.
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    setupSeekBar();
                    // setupSeekBar does not start blinking itself, so a paused state has to be
                    // restored here after the list is swapped.
                    if (playerService != null && isPlaybackActive() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, a fresh one is requested by expansion. That
                // also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsServiceUpdate = !((playerService == null) || (playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist manager = Audio305917_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (needsServiceUpdate) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                // The refresh animation from expandPlaylist is stopped whether or not the manager
                // supplied a list.
                stopRefreshAnimation();
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion failure needs UI work, namely ending the spinner that
                        // expandPlaylist started. Save and load failures are ignored.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Returns the name of the analytics event for this activity type.
     */
    private static String getEventName() {
        // "Audio" lowercased gives "audio", so this always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Describes the track that is currently playing.
     *
     * @param track desired AudioItem
     * @return a description of the currently playing track
     */
    private String describeNowPlaying(AudioItem track) {
        // Builds the share text from the track's tags. For example, title "Song", artist "A", no
        // album and year "2001" gives "Song (A, 2001)". Only the title gives "Song". A title-less
        // track falls back to its uri. The result is then formatted into the listening_to string.
        String description = "";
        if (track != null) {
            String title = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.year;

            if (title != null && title.length() > 0) {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket holds the non-empty tags in artist, album, year order, joined by ",
                // ". With only an album and a year, "Song" becomes "Song (Alb, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // The uri is added after a space only for shareable tracks that have a title. A
                // title-less track shows its uri anyway, whether or not it is shareable.
                if (track.isShareable()) {
                    if (description.length() > 0)
                        description += " ";
                    description += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // A null track, or one with neither title nor uri, puts an empty string into the format.
        return getString(R.string.listening_to, description);
    }

    /**
     * Responds to a user selection to set an audio file as the default
     * ringtone, alarm, or notification sound.
     *
     * @param requestCode the originally requested code, which can be
     *                    either SET_RINGTONE_REQUEST,
     *                    SET_NOTIFICATION_REQUEST, or
     *                    SET_ALARM_REQUEST
     * @param trackIndex  the index of the corresponding track
     */
    private void setAsSound(int requestCode, int trackIndex) {
        // save the request
        pendingRequestCode = requestCode;
        // Saving the request first lets the permission dialog callbacks and
        // onRequestPermissionsResult finish or cancel it later with the same track.
        pendingTrackIndex = trackIndex;

        // Storage permission is needed before SetRingtoneService is started. Without it, the
        // request either goes through an explanation dialog or straight to the system prompt, and
        // this method returns without setting anything.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask the user for permission
                                ActivityCompat.requestPermissions(Audio305917.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the explanation dialog abandons the request, so the
                                // pending values return to their -1 sentinels.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(title, listener, cancelListener);
                return;
            }
            // Direct request when no explanation is due. The result also arrives in
            // onRequestPermissionsResult under this same code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With permission already granted, the sound is set at once. An unknown code does nothing,
        // but the pending state is still cleared below.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_REQUEST:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_REQUEST:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // we're done with the request, so clear its state
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Updates the shuffle button state.
     *
     * @param shuffle the new value for shuffle mode
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffle) {
        // SEQUENTIAL resets the icon and uses the dimmer tint. SHUFFLE keeps the drawable and uses
        // the accent color. Any other value resets both and returns early. A null mode makes the
        // switch throw NullPointerException.
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (shuffle) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat button state.
     *
     * @param repeat the new value for repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // OFF shows the plain repeat icon in the dim tint. ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the plain icon, both ending in the accent color applied after the switch.
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color;
            switch (repeat) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are read back from preferences, so the icons reflect the stored choice rather
     * than the playlist's own fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Syncs the playlist with the current playback state and hands it to the service.
     *
     * @param list the desired playlist
     */
    private void syncPlaylist(Playlist list) {
        // Hands the list to the bound service while keeping its current track. If the service
        // plays a different list, this returns without handing anything over. The same list with
        // changed contents has its index realigned first. Otherwise the list simply takes the
        // service's playback state and is handed over.
        if ((playerService != null) && (list != null)) {
            Playlist current = playerService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(list)) {
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    // The index is looked up again when the service's list has no current index,
                    // or when that index no longer points at the service's current item.
                    if ((currentIndex == -1) || (!AudioItem.areSame(current.getItem(currentIndex), playerService.getCurrentItem()))) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the playing item now sits at position 5 of the new
                            // list, currentIndex becomes 5. If neither the item nor its uri is
                            // found, currentIndex stays -1 and the isValidIndex check below leaves
                            // the list's own index unchanged.
                            currentIndex = list.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so rows that draw state from it
                // agree with the player.
                list.playbackState = playerService.getState();
            }
            // This runs even when the service had no playlist at all. Only a different playlist
            // causes the early return above.
            playerService.setPlaylist(list);
            playerService.startPosition = 0;
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode the desired ShuffleMode
     * @param message     the message to display to the user
     *                    (null for no message)
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        // The screen's list is reordered first. The service's list is then shuffled too, unless
        // sharesOrderWith reports it shares this list's new order, so the two do not end up in
        // separately shuffled orders.
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (playerService != null) {
            current = playerService.getPlaylist();
        }
        if (current != null) {
            current.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean reshuffleNeeded = true;
                if (playlist != null) {
                    if (current.sharesOrderWith(playlist)) {
                        reshuffleNeeded = false;
                    }
                }
                if (reshuffleNeeded) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored enum name is what getShuffleMode parses back with valueOf. Renaming a
                // PlaylistMode constant would make that call throw for values already saved.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes to disk synchronously before returning, so the mode is stored
                // before the toast appears.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode the desired RepeatMode
     * @param message    the message to display to the user
     *                   (null for no message)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode through its setter, and this screen's list field is
        // updated directly. The name is stored the same way as the shuffle mode, and getRepeatMode
        // parses it back with valueOf.
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Codes 1 to 3 serve both as the pending request codes and as runtime permission request
     * codes. WRITE_SETTINGS_REQUEST is the startActivityForResult code for the system settings
     * screen, chosen apart from them.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Preference keys in the app-level file from getAppPrefs, read back by getShuffleMode and
     * getRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME";
    /**
     * One file name is shared by save, load, expand and the reload intent built for
     * download-and-play, so all of them touch the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio305917_playlist.json";
    /**
     * Path given to the playlist expander. It is also the asset folder used when no playlist is
     * loaded.
     */
    private static final String PLAYLIST_NAME = "Audio305917/playlist_786806_647135_305917";

    /**
     * -1 means no request is pending. setAsSound and requestWriteSettings set these fields, and
     * every completion, denial or cancel path puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Displays a dialog to explain a required app permission to the user.
     *
     * @param title the dialog title
     * @param listener to be informed when a button is pressed
     * @param cancelListener to be informed if the dialog is cancelled
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant.
        // Dismissing the dialog without a button goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Requests permission to modify system settings.
     *
     * @param requestCode the privileged code to be executed once permission has been granted
     * @param trackIndex the track index required to execute the request
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // save the request
        pendingRequestCode = requestCode;
        // The request stays pending while the system settings screen is open. onActivityResult
        // picks it up again under WRITE_SETTINGS_REQUEST.
        pendingTrackIndex = trackIndex;

        // request the permission
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open Settings to ask the user for permission
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme makes the settings screen open on this app's own
                        // entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.djremix.takbir.nonstop.offline.berkahandroid"));
                        // The user's choice comes back through onActivityResult with
                        // WRITE_SETTINGS_REQUEST, where canWriteSettings is checked again.
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(title, listener, cancelListener);
    }

    /**
     * Shows the pause button if playback is active.
     *
     * @param restore show the pause button if playback is active, or the play button if it isn't
     */
    private void updatePlayControls(boolean restore) {
        // Play and pause are always shown one at a time. Pause appears only when restore is true
        // and the service holds this screen's playlist. Both buttons are looked up once and
        // cached.
        boolean displayPause = false;
        if ((restore) && (isPlaybackActive())) {
            displayPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file at the cache
     * service's path for that name. CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances of this screen and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved in the bundle and restored in
     * onCreate, and it is compared with the no-track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when the player connection is established and cleared in onDestroy. It stays set after a
     * disconnect, when only serviceBound is cleared.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop, so a pass never outlives
     * the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog contents, filled by fillTrackInfo, drawn by onPrepareDialog, and saved and
     * restored through the bundle so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. It is saved as a parcelable so a recreated screen
     * resumes the lookup. It is cleared when the lookup finishes or is cancelled.
     */
    AudioItem pendingItem;
    PendingLoadTask currentTask;
    /**
     * Restored from and saved to the bundle. hasNewHtml compares a stream's uri against it to
     * decide whether a metadata fetch is needed.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly in onCreate. It gates the refresh menu item, the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and refreshList start track 0. Both clear it once used.
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu item existed. onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been resolved yet. onCreate fills it once.
     */
    int sharePrefixRes = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors, overwritten by applyToolbarColors at the end of onCreate and again when
     * the toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection reports in. This keeps onStart
     * from binding twice and lets onStop unbind a binding that has not connected yet.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean currentTimeHidden = false;
    /**
     * Created with the activity on the main thread. Lookup callbacks post dialog work through it
     * so that the work runs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, played once when the service connects or the list is
     * refreshed. -1 means none.
     */
    private int autoPlayIndex = -1;

    /**
     * When the player connects, the screen refreshes its controls. An empty service receives this
     * list without autoplay. If the service already holds the same list, its instance is adopted
     * instead, so screen and service share one object. A pending autoplay or refresh request then
     * starts a track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder svcBinder = (ServiceBinder) service;
            playerService = (AudioService) svcBinder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && playerService != null) {
                Playlist manager = playerService.getPlaylist();
                if (manager == null || manager.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                } else {
                    // From here on, playlist and the service's list are the same object, so index
                    // changes the service makes show up in the rows.
                    if (playlist.isSameAs(manager)) {
                        playlist = manager;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        // recyclerView is assigned in onCreate, before onStart binds the service,
                        // so it is non-null here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(manager);
                        }
                    }
                }
                // autoPlayIndex takes priority over a pending refresh. Both are cleared so neither
                // fires again on a later reconnect.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * After binding, the cache service is pointed at its cache and loads this screen's cache file.
     * Only then does the sync pass start, so it reads the entries this screen uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder svcBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) svcBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio305917_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio305917.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed time label between visible and invisible. currentTimeHidden
     * records which phase was shown last.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // alternate the elapsed time between shown and hidden
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Reads the service's position, updates the bar and label, and posts itself again 1000 ms
     * later. It keeps doing so only while the service is playing, so the loop ends on its own
     * after pause or stop. A position of -1 shows "0:00".
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int curPos = playerService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        String positionText = TimeFormat.format(curPos);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stopping the timer alone could leave the label hidden in its off phase, so visibility is
     * forced back on.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The seek bar is looked up again if onStop dropped the cached reference.
     */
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
     * Handles the result of a request to set app files as the default system sounds.
     *
     * @param requestCode  the code indicating which sound type we need to set
     * @param permissions  the requested permissions
     * @param grantResults the grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 come from setAsSound. A grant starts the ringtone service with the saved
        // track index, and an empty result array means the prompt was dismissed. The pending state
        // is cleared afterwards for every code, including those passed to super.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // allow the parent class to handle the response
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // clear the pending state
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the result of the request to modify system settings.
     *
     * @param requestCode the original request code
     * @param resultCode  the returned result code
     * @param data        returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only the settings screen opened by requestWriteSettings is handled. Any other code
            // goes straight to super below.
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // permission granted - set the ringtone
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        // Re-entering setAsSound stores the pending values again before it may ask
                        // for storage permission, so they survive until
                        // onRequestPermissionsResult.
                        setAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // permission denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports whether or not this app is allowed to modify system settings.
     *
     * @return whether or not this app is allowed to modify system settings
     */
    private boolean canWriteSettings() {
        // From API 23 the app needs a grant the user gives in system settings. Below that, this
        // always returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            // system settings were writable by default before Marshmallow
            return true;
        }
    }

    /**
     * Reports whether or not this device has telephony.
     * @return true if the phone type is known and not none,
     * or if no telephony manager is available
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // means no phone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts a background service to set the selected audio item
     * as the device's ringtone (or notification
     * sound or alarm sound).
     *
     * @param childIndex the 0-based index of the child to be set
     * @param type       the type of sound (RingtoneManager.TYPE_RINGTONE,
     *                   RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM)
     */
    private void startSetRingtone(int childIndex, int type) {
        // The checks run in this order: storage mounted, playlist present, a valid index with a
        // non-null item, not a live stream, and telephony when a ringtone is wanted. The first
        // failure shows a long toast. On success SetRingtoneService gets the item, the playlist
        // folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(childIndex)) {
                    item = playlist.getItem(childIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String prefix = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, prefix);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // start a background service to set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String prefix = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, prefix);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the specified type of RingtoneManager sound.
     *
     * @param type the desired type of sound
     * @return the type's name
     */
    private String getSoundTypeName(int type) {
        String prefix;
        // Any type other than the three RingtoneManager constants throws. Every call in this class
        // passes one of those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                prefix = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                prefix = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                prefix = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return prefix;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles a button click.
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        // Transport and mode buttons. Play hands the whole list to the service and sends the
        // list's current index, or 0 when there is no list. Previous and next go to the service
        // only while it plays this list; otherwise they move the list's index locally and redraw
        // the rows.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    // The action string comes from the service and the component is the service's
                    // own class, so the intent goes to exactly that service through
                    // onStartCommand.
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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

    /**
     * The first three keys are stored in this activity's own preferences by savePlaybackState. The
     * rest up to TRACK_INFO_SCROLL_Y are instance-state bundle keys, and the last two are launch
     * intent extras.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    private static final String AUTO_PLAY_SELECTION = "AutoPlayTrack";

    /**
     * The list is published through the manager's static setter before the service starts, so the
     * SAVE request handles the list this screen holds right now.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.action.SAVE", null, this, Audio305917_PlaylistManager.class);
        String filename = PLAYLIST_FILENAME;
        serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        Audio305917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the track at the given position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which lets onContextItemSelected find the
        // track again. The group id names the action. Ringtone is offered only on devices with
        // telephony, and delete only when the cache holds a playable copy.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }

            // Download entries appear only for cacheable tracks. The handlers additionally require
            // a remote, non-live track.
            if (item != null && item.isCacheable()) {
                menu.add(CONTEXT_MENU_CACHE_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null && audioCacheService.getCacheItem(item.uri).playable) {
                    menu.add(CONTEXT_MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Context menu group ids, all distinct, which onContextItemSelected switches on. The dialog
     * ids belong to showDialog's separate numbering.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_ALT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    protected static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // A -1 item id did not come from a track menu, since those carry row positions.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The lookup itself starts in onPrepareDialog for the progress dialog, which reads
        // pendingItem. That is why the field is set before showDialog.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings permission is checked first. setAsSound then checks storage
                    // permission, so a fresh request can pass through two prompts.
                    if (canWriteSettings()) {
                        setAsSound(SET_RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SET_RINGTONE_REQUEST, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(SET_NOTIFICATION_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_REQUEST, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(SET_ALARM_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SET_ALARM_REQUEST, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE_TRACK: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String message = describeNowPlaying(track);
                            // If the description comes back empty, the app name stands in for the
                            // track.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, sharePrefixRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_CACHE_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // The two PendingIntents get distinct request codes from
                        // RequestCodes.next. Extras are not part of PendingIntent matching, so
                        // this keeps them apart from earlier ones with the same action.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_MANAGER_PREFIX", Audio305917_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TITLE", title);
                        }
                        // The nested PendingIntent reloads the saved playlist file. It travels
                        // with the play request so the list can be restored when the download
                        // finishes.
                        Intent loadIntent = Audio305917_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download,
                        // with autoplay and the play PendingIntent, is requested by starting the
                        // service with the DOWNLOAD action.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case CONTEXT_MENU_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Download only, without autoplay. The intent path sets AUTOPLAY to false
                        // explicitly.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_CACHE_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_ALT:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the row is the service's current track of this same
                // list. A tap on any other row is consumed without effect.
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                return true;
            case CONTEXT_MENU_RESET: {
                if (playerService != null && playlist != null) {
                    boolean reset = false;
                    // On the current track, playback seeks to 0 and the stored progress is
                    // cleared. On other rows only the stored progress is cleared, which needs the
                    // cache service. The rows are redrawn only if something was reset.
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // A bound service deletes directly. Otherwise a DELETE action intent
                        // carries the uri to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio305917_activity_title);
        // With NO_ID as the inflated id, the inflated layout root keeps the id from its own layout
        // file. Later lookups find the controls by those ids.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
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
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Many methods dereference recyclerView without a null check. They rely on this lookup
        // finding the view in the content layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sharePrefixRes == -1)
            sharePrefixRes = AppInfo.getAppNameId(this);

        boolean navigationRequested;
        // After recreation, navigationRequested is true if the track info dialog was showing or a
        // lookup was in progress. Either one selects a zero age limit for the load below.
        if (savedInstanceState != null) {
            navigationRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = navigationRequested;
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                navigationRequested = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            navigationRequested = false;
        }

        Intent updateIntent = this.getIntent();
        // The launch extras are read only on a fresh start. A recreated screen keeps its restored
        // state and does not replay the autoplay request.
        if (updateIntent != null && savedInstanceState == null) {
            autoPlayIndex = updateIntent.getIntExtra(AUTO_PLAY_SELECTION, -1);
            updateIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        refreshPending = false;

        // While the manager is already loading or expanding, no second request is started. The
        // expandable flag is recomputed only on a fresh start, and the spinner resumes if an
        // expansion is under way.
        if (!Audio305917_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305917_track_types, R.array.Audio305917_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // accept a saved playlist up to a day old unless track info is being restored
                boolean recentOnly = !(navigationRequested || showingTrackInfo);
                // For example, a fresh launch without track info passes 86400000, while restoring
                // a track info dialog passes 0.
                long ageLimit = recentOnly ? 86400000L : 0L;
                loadPlaylist(ageLimit);
            } else {
                // A list that is not expandable is built from the resource arrays synchronously,
                // with the stored modes, and shown at once. No manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_NAME;
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio305917_track_files,
                        R.array.Audio305917_track_titles,
                        R.array.Audio305917_track_descriptions,
                        R.array.Audio305917_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305917_track_types, R.array.Audio305917_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio305917_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is stored once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The track info view is kept in trackInfoView, where onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll. Both OK and cancel clear showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder tiBuilder = new AlertDialog.Builder(this);
                tiBuilder.setTitle(R.string.audio_context_menu_track_info);
                tiBuilder.setView(trackInfoView);
                tiBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                tiBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = tiBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // managed dialog, so the next showDialog builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private boolean hasNewHtml(String html) {
        // True for a non-null value that differs from lastHtml. With lastHtml null and any
        // non-null uri, it returns true.
        return (((html != null) && (!html.equals(lastHtml))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // set shareMenuEnabled to false to remove the standard share item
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
        // The refresh item is kept only for expandable playlists. An animation requested earlier
        // through progressWhenReady is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout zone = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, zone);
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        playerService = null;
        // The blinking time label would go on ticking for a destroyed screen.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles a menu item selection.
     *
     * @param item the clicked item
     * @return whether or not the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The go-to-current-track item always reports that there is no current track. Items left
        // unhandled, including both shuffle entries after they apply their mode, are passed to
        // super, whose true result wins.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                String message = "";
                // While the service has a track, its now-playing text plus the shareable uri is
                // used. Otherwise the list's current item is described. An empty result falls back
                // to the app name.
                if (playerService != null && playerService.hasTrack()) {
                    String nowPlayingText = playerService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    message = describeNowPlaying(nowPlaying);
                }
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, sharePrefixRes);
                    message = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }

            case R.id.refresh:
                // The scroll position and playback state are stored before the list is rebuilt, so
                // refreshList can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved on every pause, which covers a screen that is about to stop or be
        // destroyed.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // be sure to call the parent method
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Every section follows the same rule: its heading, divider and text are hidden when
            // the value is null or empty, and shown with the value otherwise. The title instead
            // falls back to a no-title string.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text = trackInfoTitle;
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.track_has_no_title);
                    }
                    tv.setText(text);
                }

                View tvHeadingDynVar = trackInfoView.findViewById(R.id.artist_heading);
                View lineDynVar = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.GONE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.VISIBLE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                tvHeadingDynVar = trackInfoView.findViewById(R.id.album_heading);
                lineDynVar = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.GONE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.VISIBLE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                tvHeadingDynVar = trackInfoView.findViewById(R.id.year_heading);
                lineDynVar = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.GONE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.VISIBLE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                tvHeadingDynVar = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineDynVar = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.GONE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.VISIBLE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                tvHeadingDynVar = trackInfoView.findViewById(R.id.description_heading);
                lineDynVar = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.GONE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (tvHeadingDynVar != null) {
                        tvHeadingDynVar.setVisibility(View.VISIBLE);
                    }
                    if (lineDynVar != null) {
                        lineDynVar.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restored scroll is applied in a posted runnable, after the
                            // dialog lays out its text. A scrollTo before layout would have no
                            // content to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For live streams, metadata is fetched only when the uri differs from lastHtml;
            // otherwise info is shown with empty metadata. Assets are opened from the APK and
            // other tracks are looked up remotely. Each task's listener finishes the dialog.
            final AudioItem track = pendingItem;
            if (track != null) {
                boolean isLive = track.type.isLiveStream();
                if (isLive) {
                    String uri = track.uri;
                    if (hasNewHtml(uri)) {
                        pendingItem = track;
                        MetadataTask task = new MetadataTask(new Audio305917InfoListener(this, track));
                        currentTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = track;
                    DetailsListener listener = new Audio305917DetailsListener(this, track);
                    boolean isAsset = track.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String uri = track.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // A playlist still loading after a restart has no folder yet; the album's own is used.
                            String path = playlist != null ? playlist.folder : PLAYLIST_NAME;
                            // For example, folder "f" and uri "t.mp3" open "f/t.mp3". A null or
                            // empty folder leaves the uri unchanged.
                            if ((path != null) && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio305917ShowInfoRunnable(this, track));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending track, for example after a cancelled lookup, an error runnable
                // is posted.
                handler.post(new Audio305917ErrorRunnable(this));
            }
        }
    }

    /**
     * With metadata, the title gets the stream title after a blank line, and the stream block
     * lists status, listeners, peak, maximum and bitrate, one per line. Without metadata only the
     * item title is used. Artist, album and year are always empty, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast;
        if (info != null && info != TrackMetadata.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + line + line + info.getStreamTitle() : item.title;
            // A non-zero status selects the online text and zero selects offline.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + line
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + line
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + line
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + line
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // The task fields are cleared at once. The dialog work is posted through the handler, so
        // the lookup's listener can call this from any thread.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll is reset so a new track starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Whichever shuffle item matches the stored mode is checked. The repeat switch
                // below starts from the off item and changes it only for ONE_TRACK or ALL_TRACKS.
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expanded list is expanded again and a saved one reloaded
        // with a one-day limit. Other statuses leave the list alone.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus oldStatus = Audio305917_PlaylistManager.readStatus(this);
            if (oldStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (oldStatus == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is no more than a day old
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains state for a configuration change. onPause resets it to
        // false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog at save time, so a recreated dialog can return
        // to the same spot.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each bind and registration is guarded by a flag or a null check, so a repeated onStart
        // never binds or registers twice. onStop undoes each one.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // Binding uses the START action with BIND_AUTO_CREATE, which creates the service
                // if it is not running. The result arrives in playerConnection.
                Intent playIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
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
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls for whatever the service holds now. Before the connection reports
        // in, the seek bar is simply disabled.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache service is released first, and audioCacheService is cleared so nothing calls
        // into an unbound service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (playlistExpandable) {
            // The playlist is not saved while the manager is busy saving or expanding, since that
            // work writes the same file.
            boolean busy = Audio305917_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also happens when only bindRequested is set, because bindService was already
        // called even though the connection may not have reported yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear the title and seek bar
        titleView = null;
        seekBar = null;

        // dispose of any progress indicator
        stopRefreshAnimation();
    }

    /**
     * Occurs when the toolbar has sufficient information about its
     * background image to assign a contrasting text color.
     *
     * @param rgbResult   the calculated background color (or
     *                    -1 if a default value is to be used)
     * @param textResult  the calculated contrasting text color
     *                    (or -1 if no change is desired)
     */
    @Override
    protected void onToolbarSwatchReady(int rgbResult, int textResult) {
        // A usable swatch also colors the music controls bar. -1 leaves the background as it is.
        if (rgbResult != -1) {
            toolbarColor = rgbResult;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textResult);
    }

    /**
     * Adjust the contents of the music controls to match
     * the state of the activity toolbar.
     *
     * @param textResult the contrasting text color for the toolbar
     */
    private void applyToolbarColors(int textResult) {
        // Play, pause, previous, next and the time labels get the accent color. Shuffle and repeat
        // get an inactive variant of it, which updateShuffleIcon and updateRepeatIcon later
        // replace with the mode-specific color.
        if (textResult == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // check to see whether we can override the default
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = textResult;
        }

        tintColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305917_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the allowed parent screens, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determines whether or not the selected parent (if any) can be reached.
     *
     * @return true if the parent (if any) is reachable; otherwise, false
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // A list built by the expander from path and modes alone is published as the manager's
        // current playlist. The intent then gives the manager the four resource array ids to
        // expand it from and asks it to save afterwards. The result arrives as PLAYLIST_EXPANDED.
        Intent refreshIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305917_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_NAME;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist default_list = expander.build();
        Audio305917_PlaylistManager.setCurrentPlaylist(default_list);

        int resId = R.array.Audio305917_track_files;
        refreshIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID", resId);
        resId = R.array.Audio305917_track_titles;
        refreshIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", resId);
        resId = R.array.Audio305917_track_descriptions;
        refreshIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
        resId = R.array.Audio305917_track_types;
        refreshIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);
        String filename = PLAYLIST_FILENAME;
        refreshIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        refreshIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // This also runs from onCreate before any adapter exists. The first call creates the
        // adapter and later calls swap in the current playlist.
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305917));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) adapter;
            if (pa != null)
                pa.setPlaylist(playlist);
        }

        // The scroll position comes from the activity's own preferences, where savePlaybackState
        // stores the first fully visible row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && playerService != null) {
            // A one-shot autoplay starts only when the service is stopped, or paused on another
            // list. For example, with autoPlayIndex 2 and the service paused on this list, nothing
            // plays, but the index is still cleared.
            if (autoPlayIndex >= 0) {
                boolean isSame = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isSame)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The row is read from the adapter, not the list. With no adapter or no service, only
            // the list's index moves.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // titleView is dropped so setupSeekBar rewrites the title for the new track.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When the service is not bound yet, it is bound with the same play intent, and
                // onServiceConnected sets up the seek bar once it connects.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    private SharedPreferences getAppPrefs() {
        // This is the app-level file for the mode preferences, separate from the activity's own
        // preferences used for the scroll position.
        return getSharedPreferences("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // valueOf either returns a constant or throws, so the fallbacks below run only when
            // prefs is null.
            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (playerService != null) {
                result = playerService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode result = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the final
            // fallback.
            result = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            } else if (playerService != null) {
                result = playerService.getPlaylistMode();
            } else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the list scroll position and the playlist state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible. The playback
            // state and index are added only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells us whether or not the service is playing this activity's playlist.
     *
     * @return true if the service holds this activity's playlist
     */
    private boolean isPlaybackActive() {
        // The service counts as playing this screen only when both exist and the service's list is
        // the same as this one by isSameAs.
        return ((playerService != null) && (playlist != null) && (playlist.isSameAs(playerService.getPlaylist())));
    }

    private void startRefreshAnimation() {
        boolean needsStart = true;
        // Before onCreateOptionsMenu runs there is no menu item yet. The request is then
        // remembered in progressWhenReady and started when the menu is built.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needsStart = false;
        }
        progressWhenReady = needsStart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param recentLimit the maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long recentLimit) {
        Intent serviceIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio305917.PlaylistManager.action.LOAD", null, this, Audio305917_PlaylistManager.class);
        String filename = PLAYLIST_FILENAME;
        serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // The manager is told the maximum age of saved file it may accept. onCreate passes one day
        // or zero.
        serviceIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", recentLimit);
        startService(serviceIntent);
    }

    private void setupSeekBar() {
        // The seek bar is looked up again on each call, because onStop drops the reference. It is
        // enabled only while the service holds this list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    int duration = playerService.getDuration();
                    seekBar.setMax(duration);
                    // The title is rewritten only after titleView was dropped by onStop or
                    // playTrack, so a title from a broadcast is not overwritten on every call.
                    if (titleView == null) {
                        String text = playerService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int curPos = playerService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        String positionText = TimeFormat.format(curPos);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = playerService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    }
                    setTotalTime(durationText);
                    // The progress loop starts only while the service is playing. After pause,
                    // resume comes through setupSeekBar again.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is active. Programmatic
                        // setProgress calls from the progress loop do not feed back into seekTo.
                        if (fromUser) {
                            if (playerService != null) {
                                if (isPlaybackActive()) {
                                    playerService.seekTo(progress);
                                }
                                String positionText = TimeFormat.format(progress);
                                setCurrentTime(positionText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // isPlaybackActive already checked playerService for null, so this call is reached
                // only with a bound service.
                boolean visible = playerService.isPlaying();
                updatePlayControls(visible);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String statusCode) {
        // statusText is recorded even when the title view is missing, so the text still reaches
        // the saved bundle.
        statusText = statusCode;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusCode);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String timeCode) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeCode);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so quick repeated mode changes replace its text instead of
            // queuing several messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
