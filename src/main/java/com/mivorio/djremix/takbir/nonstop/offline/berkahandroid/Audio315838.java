/*
 * Shows one album's tracks in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService while a bound AudioCacheService tracks
 * downloaded copies. The list comes either from resource arrays or from
 * Audio315838_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts that replace the shared playlist field. This screen's playlist and the
 * service's may differ, so isSameAs checks decide whether controls, seeking and incoming
 * broadcasts reach the service. onStart binds both services and registers three receivers, and
 * onStop undoes each of those steps and saves the playlist.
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

public class Audio315838 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
   private static boolean enabled = true;
   /**
    * Static, so every instance of this screen shares one checker; isParentReachable asks it about
    * the "material" key.
    */
   private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
   /**
    * Last toolbar background from onToolbarSwatchReady, painted behind the music controls; a -1
    * background leaves it unchanged.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is not found, so
    * onSaveInstanceState can save it under "StatusText" and onCreate can put it back; the service
    * receiver compares it with the no_track string.
    */
   private String statusText;
   /**
    * Filled from the binder in onServiceConnected and nulled in onDestroy; binding completes
    * asynchronously after onStart, which is why nearly every method checks it for null first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * True from the cache connection's onServiceConnected until onStop unbinds, so onStart does not
    * bind a second time.
    */
   private boolean cacheBound;
   /**
    * Source of download state and cached file paths; while it is null, the context menu starts
    * AudioCacheService with intents instead of calling it.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Created each time the cache service connects and cancelled in onStop, so a sync run belongs
    * to one visible period of the screen.
    */
   private CacheSyncTask cacheTask;
   /**
    * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog and read by
    * onSaveInstanceState to capture the scroll offset.
    */
   private View trackInfoView;
   /**
    * The trackInfo fields hold the text of the track-info dialog and travel through the saved
    * instance state, so a dialog open during rotation is refilled with the same content;
    * showTrackInfo sets artist, album and year to empty strings, which hides those rows.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched; set before showDialog(3), cleared by showTrackInfo, by
    * the progress dialog's cancel or by a failed asset open, and saved as "GettingTrackInfo" so
    * the fetch restarts after recreation.
    */
   AudioItem pendingItem;
   /**
    * Background fetch for pendingItem, kept so the progress dialog's cancel and onDestroy can stop
    * it.
    */
   PendingLoadTask pendingTask;
   /**
    * Volatile, so a write from another thread is seen by the UI thread; isNewBadHtml reports false
    * for a uri equal to it, and the value round-trips through the "LastBad7Html" saved-state key.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources can be expanded by the playlist manager; it selects the loading
    * path in onCreate and enables saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true and no autoPlayTrack is set, the first track is played once the service and the
    * playlist are both ready.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item captured in onCreateOptionsMenu; null before the menu exists or when
    * refreshNeeded is false.
    */
   private MenuItem refreshItem;
   /**
    * Records that the refresh action should be expanded once the menu is built; saved as
    * "StartProgressWhenActionReady".
    */
   private boolean progressPending;
   /**
    * Whether the refresh menu item is kept; onCreate sets it for expandable playlists and it is
    * saved as "NeedRefreshAction".
    */
   private boolean refreshNeeded;
   /**
    * True while the track-info dialog is meant to be open; its OK button and cancel clear it.
    */
   boolean showingTrackInfo;
   /**
    * This screen's playlist; it may or may not be the object the service plays, so every use that
    * touches the service is guarded by an isSameAs check.
    */
   private Playlist playlist;
   private CacheController cacheInfo;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means unset; onCreate fills it from AppInfo.getAppNameId and both share paths pass it to
    * AppInfo.getAppName for their fallback text.
    */
   int accentColor = -1;
   /**
    * Request code 1, 2 or 3 (ringtone, notification, alarm) carried across the settings screen,
    * the rationale dialog and the permission callback; -1 means nothing is pending.
    */
   private int permissionRequestCode = -1;
   /**
    * Playlist index of the track chosen for the pending sound request; -1 when nothing is pending.
    */
   private int pendingTrackIndex = -1;
   private PlayerType playerType;
   private Toast toast;
   /**
    * Colour for active controls; the constructor's value holds until applyToolbarColors replaces
    * it from the toolbar swatch or theme.
    */
   private int defaultIconColor;
   /**
    * Colour for the shuffle and repeat indicators in their inactive state; applyToolbarColors
    * derives it from defaultIconColor through the toolbar theme.
    */
   private int iconTintColor;
   /**
    * serviceBound is set on connection and serviceBinding when bindService is requested, so
    * onStart skips a second bind and onStop unbinds even when the connection never arrived.
    */
   private boolean serviceBound;
   private boolean serviceBinding;
   /**
    * These switches gate the context-menu entries and the share action, and all start out true.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareMenuVisible;
   /**
    * Phase of the blinking current-time label, flipped by the blink runnable on each run.
    */
   private boolean blinkVisible;
   /**
    * Created in the constructor, so it is bound to the looper of the thread that builds the
    * activity; track-info results are posted through it into the dialogs.
    */
   private final Handler handler;
   private int autoPlayRotation;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is reset
    * after one use so playback starts only once.
    */
   private int autoPlayTrack;
   private ServiceConnection audioConnection;
   private ServiceConnection cacheConnection;
   private BlinkController blinkTimer;
   /**
    * Self-rescheduling poll that moves the seek bar while the service plays; built in the
    * constructor.
    */
   private Runnable progressUpdater;

   /**
    * Sets defaults and builds the callbacks, each an inner class that reads and writes this
    * activity's fields; no view exists yet, so nothing here touches the layout.
    */
   public Audio315838() {
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.defaultIconColor = -536870913;
      this.iconTintColor = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareMenuVisible = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.autoPlayRotation = -1;
      this.autoPlayTrack = -1;
      // Runs once the audio service binds: refreshes the controls, resumes blinking for a paused
      // service, reconciles the two playlists, consumes any pending auto play and redraws the mode
      // indicators.
      this.audioConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
            Audio315838.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio315838.this.serviceBound = true;
            // Must follow the assignment above, since updateProgressBar reads audioService to fill
            // the seek bar and the times.
            Audio315838.this.updateProgressBar();
            // A service already paused when the screen reconnects gets the blinking time label
            // straight away, as a Paused broadcast would give.
            if(Audio315838.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio315838.this.blinkTimer != null) {
               Audio315838.this.blinkTimer.start();
            }

            if(Audio315838.this.playlist != null && Audio315838.this.audioService != null) {
               Playlist servicePlaylist = Audio315838.this.audioService.getPlaylist();
               // A null or empty service playlist receives ours; one that isSameAs ours replaces
               // the local object so index and state match what plays; a different non-empty one
               // is left untouched.
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio315838.this.playlist.isSameAs(servicePlaylist)) {
                     Audio315838.this.playlist = servicePlaylist;
                     // Resetting startPosition and turning auto play off keep the service from
                     // starting on its own after the swap.
                     Audio315838.this.audioService.startPosition = 0;
                     Audio315838.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio315838.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio315838.this.audioService.setPlaylist(Audio315838.this.playlist);
                  Audio315838.this.audioService.startPosition = 0;
                  Audio315838.this.audioService.setAutoPlay(false);
               }

               // autoPlayTrack takes precedence over autoPlayPending; both are reset after playing
               // so a later reconnect does not start playback again.
               if(Audio315838.this.autoPlayTrack >= 0) {
                  Audio315838.this.playTrackAt(Audio315838.this.autoPlayTrack);
                  Audio315838.this.autoPlayTrack = -1;
                  Audio315838.this.autoPlayPending = false;
               } else if(Audio315838.this.autoPlayPending) {
                  Audio315838.this.playTrackAt(0);
                  Audio315838.this.autoPlayPending = false;
               }
            }

            // The indicators follow the saved preferences rather than the service, since
            // getShuffleMode and getRepeatMode read SharedPreferences first.
            Audio315838.this.updateShuffleIndicator(Audio315838.this.getShuffleMode());
            Audio315838.this.updateRepeatIndicator(Audio315838.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio315838.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // A lost cache connection drops the bound flag so the next onStart binds again.
            Audio315838.this.cacheBound = false;
            Audio315838.this.cacheInfo = null;
         }

         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected and loaded before the sync task starts, because the task
            // reads entries through audioCacheService on a background thread.
            Audio315838.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio315838.this.cacheBound = true;
            Audio315838.this.audioCacheService.selectCache("audio_cache.dat");
            Audio315838.this.audioCacheService.loadCache("Audio315838_cache.dat");
            Audio315838.this.cacheTask = new CacheSyncTask();
            // The task reaches the activity only through this field, so it must be set before
            // execute.
            Audio315838.this.cacheTask.audio = Audio315838.this;
            Audio315838.this.cacheTask.execute();
         }
      };
      // Each run shows the current-time label when blinkVisible is true and hides it otherwise,
      // then flips the flag; visibility 4 is INVISIBLE, which keeps the label's space so the
      // controls row does not shift.
      this.blinkTimer = new BlinkController(new Runnable() {
         @Override
         public final void run() {
            if(Audio315838.this.currentTimeView != null) {
               TextView view;
               int visibility;
               if(Audio315838.this.blinkVisible) {
                  view = Audio315838.this.currentTimeView;
                  visibility = 0;
               } else {
                  view = Audio315838.this.currentTimeView;
                  visibility = 4;
               }

               view.setVisibility(visibility);
               Audio315838.this.blinkVisible = !Audio315838.this.blinkVisible;
            }

         }
      });
      // Reads the position and moves the bar: a position of -1 shows "0:00", anything else is
      // formatted by TimeFormat. The runnable reposts itself on the seek bar after 1000 ms only
      // while the service reports playing, so pausing or stopping ends the loop.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio315838.this.audioService != null) {
               if(Audio315838.this.seekBar != null) {
                  int position = Audio315838.this.audioService.getCurrentPosition();
                  if(position != -1) {
                     Audio315838.this.seekBar.setProgress(position);
                     Audio315838.this.setCurrentTimeText(TimeFormat.format(position));
                  } else {
                     Audio315838.this.seekBar.setProgress(position);
                     Audio315838.this.setCurrentTimeText("0:00");
                  }

                  if(Audio315838.this.audioService.isPlaying()) {
                     Audio315838.this.seekBar.postDelayed(Audio315838.this.progressUpdater, 1000L);
                  }
               }

            }
         }
      };
   }

   /**
    * Builds the "listening to" text: the title with artist, album and year in parentheses, the uri
    * appended for shareable items, or the bare uri when there is no title. For title "Song",
    * artist "A", no album and year "1999" the text inside reads "Song (A, 1999)"; with only album
    * "B" it reads "Song (B)"; with none of the three just "Song". A null item, or one with neither
    * title nor uri, yields the format string with an empty argument.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one detail exists, so a bare title never
            // gets "()".
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // Shareable items get the uri after a space so the shared text carries a link to the
            // track.
            if(item.isShareable()) {
               text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
               text = title;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Second step of the set-as-sound chain, after WRITE_SETTINGS: it stores the request, then
    * either applies the sound at once when storage write access is granted or asks for it, with
    * the answer arriving in onRequestPermissionsResult under the same code. Code 1 maps to
    * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code applies nothing but
    * still clears the pending pair.
    */
   private void checkPermissionForSound(int requestCode, int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      // A non-zero result means the permission is not granted, since PERMISSION_GRANTED is 0.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // When a rationale is due, a dialog explains first: OK (-1, BUTTON_POSITIVE) requests the
         // permission with the stored code, while Cancel (-2) or back clears the pending request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     case -2:
                        Audio315838.this.permissionRequestCode = -1;
                        Audio315838.this.pendingTrackIndex = -1;
                        return;
                     case -1:
                        ActivityCompat.requestPermissions(Audio315838.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio315838.this.permissionRequestCode);
                        return;
                     default:
                        Audio315838.this.permissionRequestCode = -1;
                        Audio315838.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio315838.this.permissionRequestCode = -1;
                  Audio315838.this.pendingTrackIndex = -1;
               }
            });
         } else {
            // Requested directly when no rationale is needed; the pending fields stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         switch(requestCode) {
            case 1:
               this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
         }

         this.permissionRequestCode = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Asks the playlist manager to load the saved JSON playlist, sending maxAge as the
    * MAX_AGE_MILLISECS extra. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast, and the latter makes PlaylistManagerReceiver rebuild the playlist from resources.
    * Callers pass 86400000, which is 24 × 60 × 60 × 1000 milliseconds, or 0.
    */
   private void loadPlaylistWithMaxAge(long maxAge) {
      Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.action.LOAD", (Uri)null, this, Audio315838_PlaylistManager.class);
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio315838_playlist.json");
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Last step of a track-info fetch, reached from the info listeners: it clears the pending
    * fetch, then on the handler closes the progress dialog and opens dialog 2 with the fetched
    * text.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata info) {
      // Cleared before posting, so a cancel of the progress dialog in between finds no task to
      // cancel.
      this.pendingTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio315838.this.removeDialog(3);
               String shoutcastText;
               // Null or empty metadata shows only the item's title and no listener section.
               if(info != null && info != TrackMetadata.empty()) {
                  String separator = System.getProperty("line.separator");
                  // A non-empty stream title goes under the item title after a blank line, because
                  // the separator is added twice.
                  if(info.getStreamTitle().length() > 0) {
                     Audio315838.this.trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
                  } else {
                     Audio315838.this.trackInfoTitle = item.title;
                  }

                  int statusRes;
                  // A non-zero status picks the online string, zero the offline one.
                  if(info.status != 0) {
                     statusRes = R.string.metadata_status_online;
                  } else {
                     statusRes = R.string.metadata_status_offline;
                  }

                  shoutcastText = Audio315838.this.getString(statusRes);
                  // One line each for status, current and unique listeners, peak, maximum and
                  // bitrate, joined with the platform line separator.
                  shoutcastText = shoutcastText + separator + Audio315838.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator + Audio315838.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator + Audio315838.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator + Audio315838.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
               } else {
                  Audio315838.this.trackInfoTitle = item.title;
                  shoutcastText = "";
               }

               Audio315838.this.trackInfoShoutcast = shoutcastText;
               // Metadata fetched this way carries no artist, album or year, so onPrepareDialog
               // hides those rows.
               Audio315838.this.trackInfoArtist = "";
               Audio315838.this.trackInfoAlbum = "";
               Audio315838.this.trackInfoYear = "";
               Audio315838.this.trackInfoDescription = item.description;
               Audio315838.this.trackInfoScrollY = 0;
               Audio315838.this.showingTrackInfo = true;
               // showDialog(2) triggers onPrepareDialog, which copies these fields into the view,
               // so the fields must be set first.
               Audio315838.this.showDialog(2);
               Audio315838.this.isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies a shuffle mode to both playlists, saves it as "PLAYLIST_MODE" and shows the message
    * if one is given. The local playlist is shuffled whenever SHUFFLE is chosen; the service copy
    * is shuffled only when sharesOrderWith reports false against the local one, so a service
    * already sharing the local order keeps it.
    */
   private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.playlistMode = mode;
         if(mode == Playlist.PlaylistMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.playlistMode = mode;
         if(mode == Playlist.PlaylistMode.SHUFFLE) {
            boolean sameOrder = false;
            if(this.playlist != null) {
               sameOrder = servicePlaylist.sharesOrderWith(this.playlist);
            }

            if(!sameOrder) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so getShuffleMode returns the new value on the very
            // next call.
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Shuffle on paints the icon in the active colour and leaves its drawable as is; sequential or
    * any other mode restores the shuffle icon in the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
            case SEQUENTIAL:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.iconTintColor;
               break;
            case SHUFFLE:
               color = this.defaultIconColor;
               break;
            default:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * OFF shows the repeat icon in the inactive tint; ONE_TRACK switches to the repeat-one icon and
    * ALL_TRACKS back to the repeat icon, both ending in the active colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
            case OFF:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.iconTintColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.defaultIconColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = this.defaultIconColor;
               break;
            default:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Sets the repeat mode on the service and on the local playlist, updates the icon and saves
    * "REPEAT_MODE" with a synchronous commit, so the cycling in onClick reads the new value next
    * time.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Both buttons share one click listener, so callers switch on which: -1 for OK and -2 for
    * Cancel; back or a touch outside goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause replaces play only when the service is playing and holds this screen's playlist; if it
    * plays another playlist, this screen keeps offering play. Both button views are looked up once
    * and cached.
    */
   private void updatePlayControls(boolean playing) {
      boolean showPause;
      if(playing && this.isPlaylistPlaying()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * False when the cache service is unbound or the name is null or empty; otherwise checks on
    * disk the path the service resolves for that name.
    */
   private boolean cacheFileExists(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
   }

   /**
    * True for a non-null uri that differs from lastBadHtml; onPrepareDialog skips the stream query
    * for a uri that fails this test.
    */
   private boolean isNewBadHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * One Toast is reused, so a new message replaces the text of the same toast rather than queuing
    * another; null or empty messages show nothing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * First step of the set-as-sound chain when WRITE_SETTINGS is not yet allowed: OK opens the
    * system write-settings screen for this package with request code 50, and onActivityResult
    * resumes with the stored code and track. Cancel or back clears the pending pair.
    */
   private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case -2:
                  Audio315838.this.permissionRequestCode = -1;
                  Audio315838.this.pendingTrackIndex = -1;
                  return;
               case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.djremix.takbir.nonstop.offline.berkahandroid"));
                  Audio315838.this.startActivityForResult(intent, 50);
                  return;
               default:
                  Audio315838.this.permissionRequestCode = -1;
                  Audio315838.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio315838.this.permissionRequestCode = -1;
            Audio315838.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands the newly loaded playlist to the service, keeping the track the service is on.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // When the service still plays the old local playlist (isEqualTo), only the playback
            // state is copied below; when it plays one unrelated to the new list, the method
            // returns and the service is left untouched.
            if(!servicePlaylist.isEqualTo(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // The service's own index is kept only if it points at the item the service is
               // playing; otherwise the current item is searched in the new list, first as an item
               // and then by uri. If the service plays a track at index 3 of its list and that
               // track sits at index 5 of the new list, the search yields 5.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or one out of range leaves the new playlist's current index as it
               // was.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes the service's playback state so the rows render as before the
            // swap.
            newPlaylist.playbackState = this.audioService.getState();
         }

         // startPosition 0 keeps the service from resuming at a stale offset after the swap.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * True only when bound and the service's playlist isSameAs this screen's; prev, next, seeking,
    * the play-pause buttons and the broadcast receiver all rely on it to decide whether to involve
    * the service.
    */
   private boolean isPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * The total-time view is found lazily and cached; onStop does not clear this reference.
    */
   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * A colour of -1 means the toolbar theme's primary text colour; if the theme attribute is
    * missing, defaultIconColor keeps its previous value. The inactive tint is derived from the
    * active colour through the same theme, then the active colour goes on play, pause, prev, next,
    * the title and both time labels, and the tint on shuffle and repeat.
    */
   private void applyToolbarColors(int color) {
      if(color == -1) {
         int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            this.defaultIconColor = color;
         }
      } else {
         this.defaultIconColor = color;
      }

      // Starts equal to the active colour so it still has a value when the theme attribute is
      // missing.
      this.iconTintColor = this.defaultIconColor;
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         this.iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.defaultIconColor);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.defaultIconColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.defaultIconColor);
      }

      imageView = (ImageView)this.findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.defaultIconColor);
      }

   }

   /**
    * Sends the chosen track to SetRingtoneService with its folder and sound type after several
    * checks: external storage must be mounted, a playlist and a valid item must exist, live
    * streams are refused, and a ringtone is refused on devices without a phone. Each failure shows
    * a long toast; those naming the type go through getSoundTypeName, so soundType must be 1, 2 or
    * 4.
    */
   private void setAsSound(int trackIndex, int soundType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else if(!this.hasPhoneService() && soundType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The view reference is kept, so the blink runnable and the broadcast receiver reach the same
    * label.
    */
   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Starts a track: the local index moves first, then, if the adapter has an item there and the
    * service is bound, the local playlist goes to the service and a play intent with the index is
    * sent. recyclerView must already exist, so this cannot run before onCreate.
    */
   private void playTrackAt(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = adapter.getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing titleView makes the next updateProgressBar reload the now-playing title from
         // the service.
         this.titleView = null;
         // An unbound service is bound with the same intent and onServiceConnected refreshes the
         // controls; a bound one has them refreshed now.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateProgressBar();
         }
      }

   }

   /**
    * Returns "audio_event": "Audio".toLowerCase() gives "audio" and the suffix is appended.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Takes RingtoneManager type values (1 ringtone, 2 notification, 4 alarm), not the 1-to-3
    * request codes; any other value throws IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      String name;
      switch(soundType) {
         case 1:
            name = this.getString(R.string.ringtone);
            break;
         case 2:
            name = this.getString(R.string.notification_sound);
            break;
         case 4:
            name = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return name;
   }

   /**
    * statusText is updated before the view lookup, so the text is saved even when the title view
    * is not in the layout.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
    * holding the album folder, current modes and owner class is stored as the manager's current
    * playlist before the EXPAND intent with the array ids is started; the manager answers with
    * PLAYLIST_EXPANDED or an ERROR broadcast, which stops the refresh action started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio315838_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio315838/playlist_786806_647135_315838";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.playlistMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio315838_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315838_track_files);
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315838_track_titles);
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315838_track_descriptions);
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315838_track_types);
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio315838_playlist.json");
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.updateRefreshAction();
   }

   /**
    * Binds the playlist to the list, restores the scroll position saved by savePlaybackState and
    * then consumes a pending auto play. The first call creates the adapter with this activity as
    * click and context-menu listener; later calls only swap its playlist.
    */
   private void refreshPlaylistAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio315838);
            this.recyclerView.setAdapter(adapter);
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            // "listIndex" lives in the activity's private preferences, not in getPrefs, and
            // defaults to the top row.
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
               boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               // Auto play starts only when the service reports stopped, or paused on a different
               // playlist; a service paused on this same playlist is not restarted. The request is
               // dropped either way.
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
               this.autoPlayPending = false;
            } else if(this.autoPlayPending) {
               boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrackAt(0);
               }

               this.autoPlayPending = false;
            }
         }
      }

   }

   /**
    * Named preference file for the shuffle and repeat modes, separate from getPreferences, which
    * holds list position and playback state.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads "REPEAT_MODE" with OFF as default; Enum.valueOf throws IllegalArgumentException for a
    * stored name matching no constant. The playlist, service and OFF fallbacks are reached only
    * when getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.RepeatMode mode;
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same scheme as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default.
    */
   private Playlist.PlaylistMode getShuffleMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.PlaylistMode mode;
      if(preferences != null) {
         mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.playlistMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getPlaylistMode();
         } else {
            mode = Playlist.PlaylistMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Saves the first fully visible row as "listIndex", storing -1 (no such row) as 0, and, when a
    * playlist exists, its playback state name and current index; nothing is saved before the
    * layout manager exists.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Below API 23 WRITE_SETTINGS is granted at install time, so true is returned without asking.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * A missing TelephonyManager counts as having a phone; phone type 0 is PHONE_TYPE_NONE, which
    * hides the ringtone entry and refuses ringtone requests.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Expands the refresh item's action view; if the menu is not built yet, progressPending records
    * the request so onCreateOptionsMenu can repeat it.
    */
   private void updateRefreshAction() {
      boolean pending;
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         pending = false;
      } else {
         pending = true;
      }

      this.progressPending = pending;
   }

   /**
    * Collapses the action view and clears the pending request, so a later menu build does not
    * expand it again.
    */
   private void stopRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.progressPending = false;
   }

   /**
    * Refreshes seek bar, times, title and play-pause buttons from the service. The seek bar is
    * looked up each time because onStop clears the reference. It is enabled only while the service
    * plays this screen's playlist; then max becomes the duration, position and times are filled
    * in, and the one-second poll starts if playing. Without a loaded track the bar goes to 0.
    */
   private void updateProgressBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is fetched only when no title view is cached, which playTrackAt forces
               // by clearing it.
               if(this.titleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               String timeText;
               int position = this.audioService.getCurrentPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  timeText = TimeFormat.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setCurrentTimeText(timeText);
               int duration = this.audioService.getDuration();
               // A duration of -1 shows "0:00".
               if(duration != -1) {
                  timeText = TimeFormat.format(duration);
               } else {
                  timeText = "0:00";
               }

               this.setTotalTimeText(timeText);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // User drags seek the service only while it plays this playlist, and the time label
            // follows the thumb; changes made by code arrive with fromUser false and are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio315838.this.audioService != null) {
                     if(Audio315838.this.isPlaylistPlaying()) {
                        Audio315838.this.audioService.seekTo(progress);
                     }

                     Audio315838.this.setCurrentTimeText(TimeFormat.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayControls(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * The manager's current playlist is set before SAVE is started, so the save writes this
    * screen's list to "Audio315838_playlist.json".
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.action.SAVE", (Uri)null, this, Audio315838_PlaylistManager.class);
      intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.FILENAME", "Audio315838_playlist.json");
      Audio315838_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * A tap plays the tapped row; a negative index such as -1 is ignored.
    */
   @Override
   public final void onItemClick(int index) {
      if(index >= 0) {
         this.playTrackAt(index);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Each entry's group id names the action and its item id carries the track index, which is how
    * onContextItemSelected recovers both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
    * download and play, 12 download, 19 delete download. An invalid index or a missing playlist
    * adds nothing.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone, matching the check in setAsSound.
         if(this.ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }

         if (item != null && item.isCacheable()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            // Delete is offered only when the bound cache service reports the item's cached copy
            // as playable.
            if (audioCacheService != null && audioCacheService.getCacheItem(item.uri).playable) {
               menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
         }

      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio315838_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Class names are read from the activity_000_classes string array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Asks the shared checker, with the "material" key, whether the parent screen can be reached
    * from here.
    */
   @Override
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 returns from the write-settings screen, which gives no result to rely on, so
    * canWriteSettings is asked again. If allowed and a request is pending, the chain goes on to
    * the storage permission step; if refused, the pending request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.checkPermissionForSound(this.permissionRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play sends this playlist to the service and plays its current index (0 without a playlist);
    * pause and stop send service actions. Prev and next drive the service only when it plays this
    * playlist, otherwise they move the local cursor and redraw the list. Shuffle toggles, and
    * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // The service receives this screen's playlist on every play press, so play takes
               // over from any other playlist.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }

         } else {
            Intent intent;
            if(id == R.id.pause) {
               if(this.audioService != null) {
                  intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                  this.startService(intent);
               }

            } else if(id == R.id.stop) {
               if(this.audioService != null) {
                  intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                  this.startService(intent);
               }

            } else {
               RecyclerView.Adapter adapter;
               if(id == R.id.prev) {
                  if(this.isPlaylistPlaying()) {
                     intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                     this.startService(intent);
                  } else if(this.playlist != null) {
                     this.playlist.previous();
                     adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

               } else if(id == R.id.next) {
                  if(this.isPlaylistPlaying()) {
                     intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                     this.startService(intent);
                  } else if(this.playlist != null) {
                     this.playlist.advance(Playlist.AdvanceCause.MANUAL);
                     adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

               } else if(id == R.id.indicator_shuffle) {
                  if(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                     this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                  } else {
                     this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                  }

               } else if(id == R.id.indicator_repeat) {
                  Playlist.RepeatMode repeatMode = this.getRepeatMode();
                  switch(repeatMode) {
                     case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                     case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                     case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                     default:
                        break;
                  }
               }
            }
         }
      }
   }

   /**
    * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as the track
    * index; an item id of -1 goes to the superclass. Handled groups return true even when their
    * checks fail and nothing happens; groups with no case go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId != -1) {
         int groupId = item.getGroupId();
         // Group 6 (track info) skips the switch: the item becomes pendingItem and showDialog(3)
         // starts the fetch in onPrepareDialog.
         if(groupId != 6) {
            Intent intent = null;
            outer:
            switch(groupId) {
               case 1:
                  if(this.ringtoneEnabled) {
                     // Sound requests need WRITE_SETTINGS first; when it is missing, the
                     // settings-screen step runs and onActivityResult continues to the storage
                     // permission.
                     if(this.canWriteSettings()) {
                        this.checkPermissionForSound(1, itemId);
                        return true;
                     }

                     this.checkWriteSettingsPermission(1, itemId);
                     return true;
                  }
                  break;
               case 2:
                  if(this.notificationEnabled) {
                     if(this.canWriteSettings()) {
                        this.checkPermissionForSound(2, itemId);
                        return true;
                     }

                     this.checkWriteSettingsPermission(2, itemId);
                     return true;
                  }
                  break;
               case 3:
                  if(this.alarmEnabled) {
                     if(this.canWriteSettings()) {
                        this.checkPermissionForSound(3, itemId);
                        return true;
                     }

                     this.checkWriteSettingsPermission(3, itemId);
                     return true;
                  }
                  break;
               case 4:
                  if(this.shareEnabled) {
                     if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                           String text = this.buildNowPlayingText(audioItem);
                           String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                           intent = new Intent("android.intent.action.SEND");
                           intent.setType("text/plain");
                           intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                     if(intent != null) {
                        this.startActivity(intent);
                        return true;
                     }
                  }
                  break;
               default:
                  switch(groupId) {
                     case 11:
                        if(this.playlist != null) {
                           AudioItem audioItem = this.playlist.getItem(itemId);
                           if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                              // Download and play: a PendingIntent to play this track is built
                              // with the playlist id, the manager prefix, the title and a nested
                              // PendingIntent that reloads the saved playlist, then handed to the
                              // cache service so playback can start after the download. Each
                              // PendingIntent takes its own request code from RequestCodes.next.
                              int requestCode = RequestCodes.next();
                              Playlist current = this.playlist;
                              String title = audioItem.title;
                              Intent playIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.PLAY", (Uri)null, this, AudioService.class);
                              playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TRACK_INDEX", itemId);
                              playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
                              if(current != null) {
                                 playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_ID", current.id);
                              }

                              playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_MANAGER_PREFIX", Audio315838_PlaylistManager.getPackagePrefix());
                              if(title != null && !title.isEmpty()) {
                                 playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TITLE", title);
                              }

                              Intent loadIntent = Audio315838_PlaylistManager.createLoadIntent(this, "Audio315838_playlist.json");
                              playIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                              PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                              // With the cache service bound the download starts directly;
                              // otherwise AudioCacheService is started with a DOWNLOAD intent
                              // carrying the same PendingIntent.
                              if(service != null) {
                                 if(this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, service);
                                    break;
                                 }

                                 Intent downloadIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                 downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", audioItem.uri);
                                 downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", true);
                                 downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT", service);
                                 this.startService(downloadIntent);
                                 break;
                              }

                              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                              return true;
                           }
                        }
                        break outer;
                     case 12:
                        if(this.playlist != null) {
                           AudioItem audioItem = this.playlist.getItem(itemId);
                           // Live streams and items that are not cacheable are not downloaded.
                           if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                              if(this.audioCacheService != null) {
                                 this.audioCacheService.enqueueDownload(audioItem.uri);
                                 return true;
                              }

                              Intent downloadIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", audioItem.uri);
                              downloadIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false);
                              this.startService(downloadIntent);
                              return true;
                           }
                        }
                        break outer;
                     case 13:
                        if(this.playlist != null && this.audioCacheService != null) {
                           AudioItem audioItem = this.playlist.getItem(itemId);
                           if(audioItem != null) {
                              this.audioCacheService.cancelDownload(audioItem.uri);
                              return true;
                           }
                        }
                        break outer;
                     // Groups 14 and 15 both play the chosen track.
                     case 14:
                     case 15:
                        this.playTrackAt(itemId);
                        break;
                     case 16:
                        // Pause and stop act only when the chosen track is the current one in the
                        // playlist the service is playing.
                        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.startPosition = 0;
                           this.audioService.setAutoPlay(false);
                           this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                           return true;
                        }
                        break outer;
                     case 17:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.startPosition = 0;
                           this.audioService.setAutoPlay(false);
                           this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                           return true;
                        }
                        break outer;
                     case 18:
                        // Restart resets the saved progress keyed by getItemKey; for the track the
                        // service is on it also seeks to 0. The list is then redrawn so row
                        // progress updates.
                        if(this.audioService != null && this.playlist != null) {
                           boolean changed = false;
                           if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                              this.audioService.startPosition = 0;
                              this.audioService.setAutoPlay(false);
                              this.audioService.seekTo(0);
                              if(this.audioCacheService != null) {
                                 this.audioCacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                              }

                              changed = true;
                           } else if(this.audioCacheService != null) {
                              this.audioCacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                              changed = true;
                           }

                           if(changed) {
                              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                              if(adapter != null) {
                                 adapter.notifyDataSetChanged();
                                 return true;
                              }
                           }
                        }
                        break outer;
                     case 19:
                        if(this.playlist != null) {
                           AudioItem audioItem = this.playlist.getItem(itemId);
                           if(audioItem != null) {
                              if(this.audioCacheService != null) {
                                 this.audioCacheService.deleteCache(audioItem.uri);
                                 return true;
                              }

                              Intent deleteIntent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                              deleteIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", audioItem.uri);
                              this.startService(deleteIntent);
                              return true;
                           }
                        }
                        break outer;
                     default:
                        return super.onContextItemSelected(item);
                  }

                  // Reached after a plain break out of the inner switch, as download and play and
                  // the play groups use.
                  getEventName();
                  this.getActivityTitleForAnalytics();
                  return true;
            }
         } else if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               audioItem.type.isLiveStream();
               this.pendingItem = audioItem;
               this.showDialog(3);
            }
         }

         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Setup runs in order: the controls are inflated from the stub and wired to onClick, the list
    * and layout manager are created, saved state is restored, then the playlist is obtained. An
    * expandable playlist is loaded from its saved file with a one-day limit, or 0 while a
    * track-info dialog is open or being restored; otherwise it is built straight from the resource
    * arrays.
    */
   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio315838_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
         stub.setInflatedId(-1);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.accentColor == -1) {
         this.accentColor = AppInfo.getAppNameId(this);
      }

      boolean restoringTrackInfo;
      if(savedState != null) {
         // A dialog that was open, or a fetch in progress, counts as restoring track info, which
         // selects the zero age limit below.
         restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedState.getString("TrackInfoArtist");
         this.trackInfoYear = savedState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressPending = savedState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      // The auto-play index is read only on a fresh start, so rotating the screen does not play
      // the track again.
      if(intent != null && savedState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // While the manager is already loading, no second load is started; PlaylistManagerReceiver
      // picks up the result.
      if(!Audio315838_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio315838_track_types, R.array.Audio315838_track_files);
         if(this.playlistExpandable) {
            this.refreshNeeded = true;
            long maxAge;
            if(!this.showingTrackInfo && !restoringTrackInfo) {
               maxAge = 86400000L;
            } else {
               maxAge = 0L;
            }

            this.loadPlaylistWithMaxAge(maxAge);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio315838/playlist_786806_647135_315838";
            // A non-expandable playlist is built synchronously from the four resource arrays, so
            // the list is filled before onCreate returns.
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio315838_track_files, R.array.Audio315838_track_titles, R.array.Audio315838_track_descriptions, R.array.Audio315838_track_types);
            resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceExpander.playlistMode = this.getShuffleMode();
            resourceExpander.repeatMode = this.getRepeatMode();
            resourceExpander.ownerClassName = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // After recreation these flags come from the saved state, so they are recomputed only on
         // a fresh start.
         if(savedState == null) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio315838_track_types, R.array.Audio315838_track_files);
            this.playlistExpandable = expandable;
            this.refreshNeeded = expandable;
         }

         // Keeps the refresh action expanded while an expansion started earlier is still running.
         if(Audio315838_PlaylistManager.isExpanding(this)) {
            this.updateRefreshAction();
         }
      }

      // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this
      // screen.
      this.setVolumeControlStream(3);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.autoPlayRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors take colours from the toolbar theme until onToolbarSwatchReady
      // supplies others.
      this.applyToolbarColors(-1);
   }

   /**
    * Dialog 2 shows track info and dialog 3 is the spinner shown while info is fetched. Managed
    * dialogs are created once and reused, so their content is filled in onPrepareDialog rather
    * than here.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Audio315838.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio315838.this.showingTrackInfo = false;
               }
            }).create();
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                  // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                  if(Audio315838.this.pendingTask != null) {
                     Audio315838.this.pendingTask.cancel(true);
                     Audio315838.this.pendingTask = null;
                     Audio315838.this.pendingItem = null;
                     Audio315838.this.removeDialog(3);
                  }

               }
            });
            return progressDialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Keeps share on the toolbar (2 is SHOW_AS_ACTION_ALWAYS) when shareMenuVisible, keeps refresh
    * only when refreshNeeded, and replays a refresh animation requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.refreshNeeded) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.progressPending) {
            this.updateRefreshAction();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Reloads the content ad into the same layout used in onCreate.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running info fetch and drops the service reference; unbinding is done in onStop.
    */
   @Override
   protected void onDestroy() {
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      // The blinking time label would go on ticking for a destroyed screen.
      this.blinkTimer.stop();
      super.onDestroy();
   }

   /**
    * Refresh saves list position and state before re-expanding from resources. The repeat entries
    * need a playlist and otherwise pass to the superclass. Share builds text from the service's
    * now-playing text plus the uri of a shareable current item; with nothing loaded in the service
    * it uses the local current item, and with neither it shares the app name.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int handled = 1;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case R.id.repeat_mode_all:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
               break;
            }
            handled = 0;
            break;
         case R.id.repeat_mode_off:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
               break;
            }
            handled = 0;
            break;
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
               break;
            }
            handled = 0;
            break;
         case R.id.share:
            String text = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               // The no_track placeholder is not shared as a title.
               if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if(currentItem != null && currentItem.isShareable()) {
                  if(text.length() > 0) {
                     text = text + " ";
                  }

                  text = text + currentItem.uri;
               }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               AudioItem currentItem = this.playlist.getCurrentItem();
               text = this.buildNowPlayingText(currentItem);
            }

            String shareText = text;
            if(text.length() == 0) {
               shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, (String)null);
            handled = 0;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, (String)null);
            handled = 0;
            break;
         case R.id.stop:
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
            break;
         default:
            handled = 0;
      }

      return handled != 0 ? true : super.onOptionsItemSelected(item);
   }

   /**
    * Saves list position and playback state each time the screen leaves the foreground, so
    * refreshPlaylistAdapter can scroll back later.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   /**
    * Runs on each showDialog: for dialog 2 it copies the trackInfo fields into the view, for
    * dialog 3 it starts the fetch for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Artist, album, year, listener and description rows are shown with heading and divider
         // only when their text is non-empty and hidden otherwise, so an earlier track's rows do
         // not linger in the reused dialog.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
               String title;
               // A null or empty title shows the track_has_no_title string.
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
               } else {
                  title = this.getString(R.string.track_has_no_title);
               }

               textView.setText(title);
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied in a posted runnable, after the dialog lays
                  // out its text, because a ScrollView has nothing to scroll into before layout.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     Runnable restoreScroll = new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio315838.this.trackInfoScrollY);
                        }
                     };
                     scrollView.post(restoreScroll);
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Dialog 3 starts the fetch that fits the item: stream metadata for live streams, tag
         // reading from the packaged asset for asset items, and a remote read for the rest; each
         // listener reports back to this activity.
         final AudioItem item = this.pendingItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               // A stream uri equal to lastBadHtml is not queried again; empty metadata is shown
               // at once.
               if(this.isNewBadHtml(item.uri)) {
                  this.pendingItem = item;
                  MetadataTask infoTask = new MetadataTask(new Audio315838InfoListener(this, item));
                  this.pendingTask = infoTask;
                  infoTask.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               this.pendingItem = item;
               DetailsListener tagsListener = new Audio315838DetailsListener(this, item);
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                  this.pendingTask = assetTask;

                  try {
                     String uri = item.uri;
                     // A playlist still loading after a restart has no folder yet; the album's own is used.
                     String folder = this.playlist != null ? this.playlist.folder : "Audio315838/playlist_786806_647135_315838";
                     // Assets sit under the playlist folder: folder
                     // "Audio315838/playlist_786806_647135_315838" and uri "track.mp3" open
                     // "Audio315838/playlist_786806_647135_315838/track.mp3"; a null or empty
                     // folder opens the uri as is.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.pendingTask = null;
                     this.pendingItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Audio315838ShowInfoRunnable(this, item));
                     }
                  }
               } else {
                  RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
                  this.pendingTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Audio315838ErrorRunnable(this));
         }
      }

   }

   /**
    * Each time the menu opens, checks the shuffle and repeat radio entries matching the saved
    * modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      SubMenu subMenu;
      MenuItem checkedItem;
      if(menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            int shuffleId;
            if(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
               shuffleId = R.id.shuffle_mode_off;
            } else {
               shuffleId = R.id.shuffle_mode_on;
            }

            checkedItem = subMenu.findItem(shuffleId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if(menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int repeatId = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  repeatId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            checkedItem = subMenu.findItem(repeatId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 come from checkPermissionForSound and map to ringtone, notification and alarm
    * types; a first result of 0 (granted) applies the sound to pendingTrackIndex, and an empty
    * result array applies nothing. The pending pair is cleared afterwards for every code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * An expandable playlist is refreshed when the screen returns: re-expanded if the manager's
    * last status is EXPANDED, reloaded with the one-day limit if it is SAVED.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Audio315838_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistWithMaxAge(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks a configuration change in progress; onPause clears the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the keys onCreate reads back. The dialog's scroll offset is read from the live view
    * only while it is showing; otherwise no offset is stored and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the cache service, whose connection loads the cache and starts the sync task, then
    * binds the audio service with a START intent unless a bind is done or pending. Receivers for
    * service, ringtone and playlist-manager broadcasts are registered when their fields are null;
    * onStop unregisters them and nulls the fields so the next onStart registers again.
    * updateProgressBar runs here and again from onServiceConnected once binding completes.
    */
   @Override
   protected void onStart() {
      super.onStart();

      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      if(this.audioReceiver == null) {
         filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateProgressBar();
   }

   /**
    * Undoes onStart: unbinds both services, unregisters the receivers and drops cached views. An
    * expandable playlist is saved unless the manager is already saving, and the sync task is
    * cancelled because its cache service is gone.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         audioCacheService = null;
      }
      if(this.playlistExpandable && !Audio315838_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // serviceBinding also triggers the unbind, because a bind requested in onStart must be
      // released even if the connection never arrived.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Cleared so the next updateProgressBar and setTrackTitle look the views up again.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A background of -1 leaves the controls' background as is; the foreground goes to
    * applyToolbarColors, where -1 means the theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Acts on playback broadcasts only when the service plays this screen's playlist; events for
    * other playlists leave the controls untouched.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio315838.this.isPlaylistPlaying()) {
            if("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATE");
               intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PLAYER_TYPE", 0);
               // valueOf throws for a missing or unknown state name, since the extra is parsed
               // without a check.
               switch(AudioService.PlaybackState.valueOf(state)) {
                  // Preparing shows the new title and the pause button, stops blinking and resets
                  // the position to "0:00".
                  case Preparing:
                     if(Audio315838.this.audioService != null) {
                        Audio315838.this.setTrackTitle(Audio315838.this.audioService.getNowPlayingText());
                     }

                     Audio315838.this.updatePlayControls(true);
                     if(Audio315838.this.blinkTimer != null && Audio315838.this.currentTimeView != null) {
                        Audio315838.this.blinkTimer.stop();
                        Audio315838.this.currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if(Audio315838.this.seekBar != null) {
                        Audio315838.this.seekBar.setProgress(0);
                     }

                     Audio315838.this.setCurrentTimeText("0:00");
                     break;
                  // Stopped resets the bar, shows play, stops blinking and blanks the title unless
                  // it already shows the no_track text.
                  case Stopped:
                     if(Audio315838.this.seekBar == null) {
                        Audio315838.this.seekBar = (SeekBar)Audio315838.this.findViewById(R.id.seekbar);
                     }

                     if(Audio315838.this.seekBar != null) {
                        Audio315838.this.seekBar.setProgress(0);
                     }

                     Audio315838.this.setCurrentTimeText("0:00");
                     Audio315838.this.updatePlayControls(false);
                     if(Audio315838.this.blinkTimer != null && Audio315838.this.currentTimeView != null) {
                        Audio315838.this.blinkTimer.stop();
                        Audio315838.this.currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if(Audio315838.this.statusText != null && !Audio315838.this.statusText.equals(Audio315838.this.getString(R.string.no_track))) {
                        Audio315838.this.setTrackTitle("");
                     }
                     break;
                  // Playing refreshes the bar, which also restarts the one-second poll.
                  case Playing:
                     Audio315838.this.updateProgressBar();
                     Audio315838.this.updatePlayControls(true);
                     if(Audio315838.this.blinkTimer != null && Audio315838.this.currentTimeView != null) {
                        Audio315838.this.blinkTimer.stop();
                        Audio315838.this.currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Paused shows play and starts blinkTimer, whose runnable toggles the time
                  // label.
                  case Paused:
                     Audio315838.this.updatePlayControls(false);
                     if(Audio315838.this.blinkTimer != null) {
                        Audio315838.this.blinkTimer.start();
                     }
                     break;
                  default:
                     break;
               }

               // Redrawn after each state change so the row icons reflect the new state.
               RecyclerView.Adapter adapter = Audio315838.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio315838.this.seekBar != null) {
                  int position = intent.getIntExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.SEEK_POSITION", 0);
                  Audio315838.this.seekBar.setProgress(position);
                  Audio315838.this.setCurrentTimeText(TimeFormat.format(position));
               }
            } else if("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty text shows no_track; a non-empty text arriving while the service is
               // stopped is blanked unless the title already shows no_track.
               String nowPlaying = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.NOW_PLAYING_TEXT");
               if(nowPlaying != null && nowPlaying.length() != 0) {
                  if(Audio315838.this.audioService != null && Audio315838.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio315838.this.statusText != null && !Audio315838.this.statusText.equals(Audio315838.this.getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = Audio315838.this.getString(R.string.no_track);
               }

               Audio315838.this.setTrackTitle(nowPlaying);
            } else if(!"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio315838.this.setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   /**
    * Adopts the manager's playlist after a load or an expansion, and falls back to expansion when
    * loading fails.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean assignToService;
            // Decided before the local playlist is replaced: the new list goes to the service when
            // it is bound and either holds no playlist or plays the old local one; a null service
            // gives false, and so does a service on another playlist, which keeps it.
            if(Audio315838.this.audioService == null || Audio315838.this.audioService.getPlaylist() != null && !Audio315838.this.audioService.getPlaylist().isSameAs(Audio315838.this.playlist)) {
               assignToService = false;
            } else {
               assignToService = true;
            }

            // The saved modes override whatever the loaded file carried.
            Playlist.RepeatMode repeatMode = Audio315838.this.getRepeatMode();
            Playlist.PlaylistMode playMode = Audio315838.this.getShuffleMode();
            Playlist loaded = Audio315838_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Audio315838.this.playlist = loaded;
               Audio315838.this.playlist.repeatMode = repeatMode;
               Audio315838.this.playlist.playlistMode = playMode;
               Audio315838.this.syncServicePlaylist(Audio315838.this.playlist);
               Audio315838.this.refreshPlaylistAdapter();
               Audio315838.this.updateShuffleIndicator(Audio315838.this.getShuffleMode());
               Audio315838.this.updateRepeatIndicator(Audio315838.this.getRepeatMode());
               // The loaded list is written back through the manager right away.
               Audio315838.this.savePlaylist();
               if(assignToService) {
                  Audio315838.this.audioService.setPlaylist(Audio315838.this.playlist);
                  Audio315838.this.audioService.startPosition = 0;
               }

               Audio315838.this.updateProgressBar();
               // A service still paused after the reload gets the blinking time label again.
               if(Audio315838.this.audioService != null && Audio315838.this.isPlaylistPlaying() && Audio315838.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio315838.this.blinkTimer != null) {
                  Audio315838.this.blinkTimer.start();
               }
            }
         } else if("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is rebuilt from resources.
            Audio315838.this.expandPlaylist();
         } else if("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean assignToService;
            if(Audio315838.this.audioService == null || Audio315838.this.audioService.getPlaylist() != null && !Audio315838.this.audioService.getPlaylist().isSameAs(Audio315838.this.playlist)) {
               assignToService = false;
            } else {
               assignToService = true;
            }

            Playlist.RepeatMode repeatMode = Audio315838.this.getRepeatMode();
            Playlist.PlaylistMode playMode = Audio315838.this.getShuffleMode();
            Playlist expanded = Audio315838_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Audio315838.this.playlist = expanded;
               Audio315838.this.playlist.repeatMode = repeatMode;
               Audio315838.this.playlist.playlistMode = playMode;
               Audio315838.this.syncServicePlaylist(Audio315838.this.playlist);
               Audio315838.this.refreshPlaylistAdapter();
               Audio315838.this.updateShuffleIndicator(Audio315838.this.getShuffleMode());
               Audio315838.this.updateRepeatIndicator(Audio315838.this.getRepeatMode());
               if(assignToService) {
                  Audio315838.this.audioService.setPlaylist(Audio315838.this.playlist);
                  Audio315838.this.audioService.startPosition = 0;
               }
            }

            // Stopped even when the manager returns no expanded playlist.
            Audio315838.this.stopRefreshAnimation();
         } else if(!"com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.Audio315838.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.PlaylistManager.extra.STATUS");
            if(status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch(playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Audio315838.this.stopRefreshAnimation();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   /**
    * Background pass that brings cache entries in line with files and playback; doInBackground
    * returns whether any entry changed, and onPostExecute redraws the list only then and only if
    * not cancelled. It reads the activity's fields from another thread through audio, and onStop
    * cancels it.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio315838 audio;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.audio.playlist;
         boolean changed = false;
         // Nothing is checked without a playlist or a bound cache service, and the result is then
         // false.
         if(playlist != null && this.audio.audioCacheService != null) {
            boolean cacheEnabled = CachePreferences.isCachingEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if(this.audio.audioService != null) {
               boolean isServicePlaylist = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is compared in place
               // of the service's item, and isServicePlaylist false keeps the playback-state block
               // below from running.
               AudioItem serviceItem = isServicePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.audio.playlist.size();
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem trackItem = this.audio.playlist.getItem(index);
                  if(trackItem != null) {
                     String uri = trackItem.uri;
                     boolean isServiceItem = trackItem.isSameAs(serviceItem);
                     if(this.audio.audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(uri);
                        // A playable entry becomes unplayable when caching is off or its file is
                        // gone; a DOWNLOADED entry that is not yet playable becomes playable if
                        // its file exists and drops to NONE otherwise.
                        if(cacheItem.playable) {
                           if(!(cacheEnabled && this.audio.cacheFileExists(cacheItem.fileName))) {
                              this.audio.audioCacheService.setPlayable(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheEnabled && this.audio.cacheFileExists(cacheItem.fileName)) {
                              this.audio.audioCacheService.setPlayable(uri, true);
                           } else {
                              this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto download on, QUEUED items that are cacheable and not live are
                        // queued again; PLAYING or STREAMING marks left on any item other than the
                        // service's current one become STOPPED.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                              this.audio.audioCacheService.enqueueDownload(trackItem.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isServiceItem)) {
                           this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current item gets STREAMING, PLAYING or PAUSED; a stopped
                     // service leaves its status as set above.
                     if(isServicePlaylist && isServiceItem) {
                        CacheItem.CacheState newState;
                        if(this.audio.audioService.isPlaying()) {
                           if(this.audio.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.audio.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.audio.audioCacheService.setStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the audio service only the file checks run, and playback states stay as
               // stored.
               int count = this.audio.playlist.size();
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem trackItem = this.audio.playlist.getItem(index);
                  if(trackItem != null) {
                     String uri = trackItem.uri;
                     if(this.audio.audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(uri);
                        if(cacheItem.playable) {
                           if(cacheEnabled && this.audio.cacheFileExists(cacheItem.fileName)) {
                              continue;
                           }

                           this.audio.audioCacheService.setPlayable(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cacheEnabled && this.audio.cacheFileExists(cacheItem.fileName)) {
                              this.audio.audioCacheService.setPlayable(uri, true);
                           } else {
                              this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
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
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed.booleanValue() && this.audio.recyclerView != null) {
            RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
            if(adapter != null) {
               // Redraws the rows so download marks match the updated entries.
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
