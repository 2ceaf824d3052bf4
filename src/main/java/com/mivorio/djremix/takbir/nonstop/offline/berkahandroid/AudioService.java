/*
 * onStartCommand turns each action into play, pause, resume, stop or a move along the playlist.
 * play builds a fresh MediaPlayer for each track, picks its source and prepares it asynchronously;
 * then onPrepared starts it, onCompletion advances and onError stops. setState is the one place
 * that records the state, copies it into the playlist, broadcasts it and shows or drops the
 * foreground notification. A play request for a playlist not yet held waits in the pending fields.
 * It runs when a PlaylistManager reports that playlist loaded or expanded through the static
 * instance.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's folder, remote tracks from
 * the download cache when they are there and from the network otherwise. Started with the play,
 * pause, stop, next and previous actions, bound by the album screens, and in the foreground with
 * a notification holding the controls while it has a track. Every change is sent as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. During it hasTrack is false, so
     * position, duration and seek are not passed to the player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, broadcasts and extras all start with this prefix; senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * The id of the channel created in onCreate on API 26 and up, used by buildNotification.
     */
    private static final String CHANNEL = "audio_playback";
    /** The cache index every album screen selects. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /** The running service, for the PlaylistManagers' static calls. */
    private static AudioService instance;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startPosition;

    /**
     * Null when nothing is loaded. play replaces it for every track, and release sets it back to
     * null.
     */
    private MediaPlayer player;
    /**
     * Held by reference. setState writes playbackState into it and setRepeatMode changes it, so
     * anyone holding the same object sees those changes.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Set in each play; never cleared on stop, which is why isStreaming also checks the state.
     */
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Set together by a play request that has to load its playlist first; a null id and -1 mean
     * nothing is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /** A PlaylistManager loaded a playlist; the service plays it if it was waiting for it. */
    static void onPlaylistLoaded(Playlist loaded) {
        if (instance != null) {
            instance.playPending(loaded);
        }
    }

    /** A PlaylistManager expanded a playlist; the service plays it if it was waiting for it. */
    static void onPlaylistExpanded(Playlist expanded) {
        if (instance != null) {
            instance.playPending(expanded);
        }
    }

    /**
     * Plays only when the id matches the waiting one and the playlist reports the index valid.
     * Otherwise the request keeps waiting for a later load or expansion.
     */
    private void playPending(Playlist list) {
        if (list != null && list.id != null && list.id.equals(pendingPlaylistId) && list.isValidIndex(pendingTrackIndex)) {
            int index = pendingTrackIndex;
            // Cleared before playing, so a later report for the same playlist does not start it
            // again.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(list);
            play(index);
        }
    }

    /**
     * These getters let other classes build start intents that match the checks in onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** True once a track is prepared, until it stops. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getCurrentPosition() {
        // -1 whenever there is no prepared track, including while Preparing, so the player is
        // never asked too early.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto play set, a new playlist starts at its current track when nothing plays. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto play never interrupts a track that is preparing, playing or paused.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // Defaults apply when no playlist is set.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int position) {
        // Ignored while Preparing or Stopped; use startPosition to start a track at an offset.
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Any player is freed first; the static instance is cleared only if it still points at
        // this service.
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a track index the current one is used, or 0 when no playlist is set.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Example: playing list "a" and asked for "b" with a load intent, the request waits as
            // ("b", index) and the load intent is sent; asked for "a" again, it plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Started from outside a screen with another playlist: it is loaded first.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.getMessage());
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // -1 from advance leaves playback as it is.
                int next = playlist.advance(Playlist.AdvanceCause.MANUAL);
                if (next != -1) {
                    play(next);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous() != -1) {
                // The track played is the current index after previous(), so previous() must move
                // that index itself.
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // An invalid request leaves any current track playing and only reports the error.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The old player is freed before the new one is made. The index is set first so getItem
        // and the notification refer to the new track.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Non-null only for a cacheable remote item whose cached file exists; assets always
            // get null here.
            String cached = cachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "album1" and uri "01.mp3" open "album1/01.mp3"; a null or empty
                // folder opens "01.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing the descriptor once setDataSource returns is allowed; the player keeps
                // its own copy.
                afd.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            release();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage());
            return;
        }
        // Set before setState, because setState builds the notification from this text.
        nowPlayingText = item.title;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    /** The downloaded copy of a remote track, when the cache has one that plays. */
    private String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
        // Only the shared index is consulted. A track must be cacheable and marked playable there.
        if (cache != null && item.isCacheable() && cache.getItem(item.uri).playable) {
            String path = cache.getPath(item.uri);
            // The file may be gone although the entry says playable. An uncontained uri's path ""
            // never exists, so null is returned.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Ignored in any other state, including Preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Reached only from a Paused state, when the player still exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        // Safe to call repeatedly; it does nothing once the player is null.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset is used once and then reset to 0, so the next track starts from the
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a next track, or without a playlist, playback stops and the notification goes
        // away.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceCause.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play, nowPlayingText));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
        // Stopped drops the notification. Preparing, Playing and Paused post it or refresh it
        // under the same id.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private NotificationCompat.Builder control(NotificationCompat.Builder builder, int icon, String title, String action) {
        // Each button is an explicit start intent to this service with its action. A tap arrives
        // in onStartCommand. Each gets a fresh request code from RequestCodes.next().
        return builder.addAction(icon, title, PendingIntent.getService(this, RequestCodes.next(), new Intent(action, null, this, AudioService.class), 0));
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);
        control(builder, android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS);
        // The Play button carries no track index, so it defaults to the current one and, while
        // paused, takes the resume path.
        if (state == PlaybackState.Paused) {
            control(builder, android.R.drawable.ic_media_play, "Play", ACTION_PLAY);
        } else {
            control(builder, android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE);
        }
        control(builder, android.R.drawable.ic_media_next, "Next", ACTION_NEXT);
        control(builder, android.R.drawable.ic_delete, "Stop", ACTION_STOP);
        return builder.build();
    }

    private void broadcastError(String message) {
        // The message may be null when an exception had none.
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every local broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
