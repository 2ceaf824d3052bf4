/*
 * Runs the audio cache as an Android service. It maps remote audio URIs to local files, starts
 * downloads through FileDownloader, and has AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater read, write and record downloads into cache files. Their results come back as
 * local broadcasts to four inner receivers, which update the live map and re-announce the results
 * as AudioCache broadcasts. While a started download is in flight the service stays in the
 * foreground; when the count reaches zero it leaves the foreground and saves the map if it
 * changed. currentFile, loadingFile, savingFile and two timestamps decide which map is live and
 * when it is written.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Handles AudioCacheUpdater results for downloads that finished while their cache file was not
     * current. KEY carries the source URI and PATH the local file. Each branch that finds the URI
     * pending removes it and lowers activeDownloads the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.KEY");
                // An empty KEY ends handling at once, because with no URI there is nothing to
                // report or release.
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PATH");
                    // The AUTOPLAY flag and its PendingIntent come from the downloader's
                    // DOWNLOADED broadcast, whose extras the downloader receiver copies into the
                    // updater request. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // Only a URI still in pendingDownloads lowers the counter; any other URI just
                    // gets the DOWNLOADED broadcast below.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties, and isPending treats null as
                                // nothing pending.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads running, the first result takes the counter
                        // from 2 to 1 and the notification stays. The second takes it to 0, which
                        // saves the map if dirty and ends foreground mode. The clamp keeps a
                        // surplus result from leaving the counter negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            // Passing true removes the progress notification as the service leaves
                            // the foreground.
                            stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A URI that is not pending still gets its DOWNLOADED broadcast, so listeners
                    // learn where the file was stored.
                    broadcastDownloaded(fromUri, toPath);
                    return;
                }
                return;
            }
            // Cancelled and failed updates only release the pending slot and the counter; no
            // AudioCache broadcast is sent for them.
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader progress and results. Each branch acts only when the download was
     * tagged with the current cache file or the live map already has the URI loaded. It then moves
     * the entry's CacheState from the QUEUED set by download on to DOWNLOADING, DOWNLOADED,
     * CANCELLED or ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String audioCacheFileName = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUDIO_CACHE_FILENAME");
            // isCurrent compares the cache file name that download stamped on the request with the
            // file that is live now. After selectCache switches files, older downloads come back
            // with isCurrent false.
            if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFile)) {
                isCurrent = true;
            }
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI");
                // A blank URI is ignored, because every map call and the pending set are keyed by
                // it.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isLoaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    // Adding a URI that download already added changes nothing, because the
                    // pending set holds each URI once.
                    AudioCacheService.this.addPending(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            // DOWNLOADED does two separate jobs: it updates the live map when the download belongs
            // to it, and it forwards the result to the updater when the download belongs to
            // another cache file.
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean updatePending = false;
                    if (isCurrent || AudioCacheService.this.cacheMap.isLoaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setPlayable(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        // When the request asked for autoplay, the PendingIntent given to download
                        // is fired here once the entry is marked playable. A cancelled intent is
                        // ignored.
                        if (intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // updatePending must be read before the URI is removed from the set below.
                        // In the reverse order isPending would be false, and the counter would not
                        // drop for this download.
                        updatePending = isCurrent || AudioCacheService.this.isPending(fromUri);
                        // The URI leaves the pending set whether or not it counted, so a later
                        // isPending check for it returns false.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Listeners hear DOWNLOADED before any save and stopForeground that the
                        // counter reaching zero triggers.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (updatePending) {
                            AudioCacheService audioCacheService = AudioCacheService.this;
                            audioCacheService.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads belonging to another cache file are recorded by the updater service
                    if (!isCurrent) {
                        // TO_PATH is read again here because the earlier read happens only inside
                        // the live-map branch.
                        String filePath = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH");
                        // The forward to AudioCacheUpdater happens only when a file name, a URI
                        // and a target path are all present. A broadcast missing any of them is
                        // dropped without being recorded.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent start = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and its PendingIntent,
                                // are copied first. The three keys the updater reads are then set
                                // on top under their own names.
                                start.putExtras(intent.getExtras());
                            }
                            start.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            start.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.KEY", fromUri);
                            start.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PATH", filePath);
                            // ContextCompat starts it as a foreground service on Android 8 and
                            // later, and as a plain service before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, start);
                        }
                    }
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only redraws the notification; the map, the pending set and the counter
                // are left alone.
                String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isLoaded(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TOTAL_BYTES", 0);
                    String name = "";
                    String filePath = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH");
                    if (filePath != null) {
                        // The display name is the last path segment: '/data/cache/a.mp3' gives
                        // 'a.mp3'. A backslash is tried only when the path has no slash, and a
                        // path with neither is shown whole.
                        int index = filePath.lastIndexOf('/');
                        if (index < 0) {
                            index = filePath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            name = filePath.substring(index + 1);
                        } else {
                            name = filePath;
                        }
                    }
                    // Posting with the same id that startForeground used replaces the text and bar
                    // of the foreground notification. The shared builder keeps these values until
                    // download resets the text.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progress, false).build());
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isLoaded(fromUri))) {
                    // A cancel marks the entry CANCELLED even when it is not pending. The counter
                    // is released only when the download was pending or tagged with the current
                    // file.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService audioCacheService2 = AudioCacheService.this;
                        audioCacheService2.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isLoaded(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on together with the URI. Without
                    // one, a generic error with an empty FILE extra is sent.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                    }
                    // The release works as for a cancel: the pending entry goes and the counter
                    // drops, and at zero the map is saved and the service leaves the foreground.
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService audioCacheService3 = AudioCacheService.this;
                        audioCacheService3.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. Plain loads are started by startLoader and tracked in
     * loadingFile. Merge-and-delete loads come from loadCache and are not tracked there, so their
     * branches test the MERGE_AND_DELETE flag instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED file is handled in one of three ways: merged in and deleted, switched to
            // when it is the current file, or just released from loadingFile.
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                            // The loaded map is looked up in the static registry by file name.
                            // When nothing is registered under that name, the broadcast is
                            // ignored.
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    // The listeners are attached before the map becomes current,
                                    // so later status changes and deletions reach this service.
                                    cache.changeListener = AudioCacheService.this.cacheMapListener;
                                    cache.statusListener = AudioCacheService.this.statusListener;
                                    // The entries of the live map are merged into the loaded one,
                                    // and the loaded map then replaces it as cacheMap.
                                    if (cache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cache.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cache;
                                    // The merged map is registered under the current file name.
                                    // When no file is current, putCache ignores the empty name and
                                    // only cacheMap holds the map.
                                    AudioCacheService.putCache(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File deleteFile = AudioCacheService.this.getFileStreamPath(filename);
                                String filePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    // The old file is deleted in the background with a callback
                                    // that ignores the result.
                                    new FileDeleter(new NoOpDeleteCallback(AudioCacheService.this, filePath)).execute(new String[]{filePath});
                                }
                                // Marking the name as not found makes loadCache skip it from now
                                // on. For example, a later loadCache of the same name reads
                                // notfound_<name> = true and starts nothing.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Dropping the registry entry stops getCache from returning
                                    // the merged map under its old name.
                                    cacheMaps.remove(filename);
                                }
                                // Raising lastChangeTime makes isDirty true, so the merged map is
                                // written at the next saveCurrentIfChanged.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // switchCache takes the map registered under the name. With merge true it
                        // folds the in-memory entries into it, such as statuses set on the
                        // placeholder while the load ran, unless that map is already the live one.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.nextFile)) {
                            // A file that was both current and waiting in nextFile needs no second
                            // load, so nextFile is cleared.
                            AudioCacheService.this.nextFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Clearing loadingFile lets startLoader accept a later request for the
                        // same name.
                        AudioCacheService.this.loadingFile = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFile)) {
                        // A file loaded for later use stays registered until it is selected.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
                // Only the load now tracked in loadingFile is reported; results for other names
                // are dropped.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A plain load that fails reports a generic error and frees loadingFile. The
                // broadcast does not say which name failed.
                String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.MERGE_AND_DELETE", false)) {
                    // A missing file in merge mode is marked not found, so loadCache won't ask for
                    // it again. No error is broadcast, because no tracked load failed.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
                // Errors in merge mode are ignored and the file is not marked, so loadCache may
                // try it again later.
                if (!intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. Each outcome acts only when it names the file being saved;
     * it then clears savingFile and starts the load waiting in nextFile, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
                // A result for an earlier save is ignored once startSaver has moved savingFile to
                // another name.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime is the time the save started, so a change made while the save
                    // was running still counts for isDirty.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFile = "";
                    // Every outcome, whether success, cancel or error, releases a waiting nextFile
                    // load, and the slot is cleared after the loader starts.
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * The preferences file that holds the notfound_<name> flags. markNotFound writes to the same
     * file name, given as a literal.
     */
    static final String PREF_FILE = "AudioCacheService";
    /**
     * Static registry of maps keyed by cache file name, created as a ConcurrentHashMap on the
     * first put. Because it is static it outlives a service instance, so a recreated service can
     * still find maps registered earlier.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads started by download and not yet settled. It rises by one for each started
     * download and falls when a pending download settles, with a floor of 0. Reaching 0 triggers
     * the save and stopForeground.
     */
    private int activeDownloads;
    /**
     * Reports the outcome of a deletion done by the map itself. Success sends DELETED; failure
     * sends an ERROR carrying the localized unable_to_delete_file message with the path.
     */
    private AudioCacheMap.ChangeListener cacheMapListener = new AudioCacheMap.ChangeListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{toPath}));
            }
        }
    };
    /**
     * The field initializer gives each instance its own map with the delete listener; onCreate
     * adds the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
    private StatusListener clientListener;
    /**
     * Name of the cache file whose map is live; empty means none has been selected yet, which
     * makes selectCache merge instead of replace.
     */
    private String currentFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The file that a load started by startLoader is reading; empty when there is none. Only one
     * load is tracked at a time.
     */
    private String loadingFile;
    /**
     * Time of the last status change or merge. isDirty compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moves forward only when a save succeeds.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads in flight. The set is null rather than empty when nothing is pending, and
     * both isPending and addPending handle that.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in progress; empty when there is none. While it is set, startSaver
     * refuses a second save of the same name.
     */
    private String savingFile;
    /**
     * The live map calls this on each status change. It marks the cache changed for isDirty,
     * broadcasts STATUS_CHANGE with the state name and the URI, and forwards the change to
     * clientListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            // The broadcast carries the CacheState name, for example "DOWNLOADED", under STATUS
            // and the URI under FILE.
            AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.STATUS_CHANGE").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.STATUS", status.name()).putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILE", fromUri));
            if (AudioCacheService.this.clientListener != null) {
                AudioCacheService.this.clientListener.onStatusChanged(fromUri, status);
            }
        }
    };
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Returns true when the URI is already pending, when its file is already on disk and overwrite
     * is false, or when a new download was started. Returns false when there is no map, the URI is
     * blank, or CachePreferences.canDownload() refuses.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && this.cacheMap.contains(fromUri)) {
                    String toPath = this.cacheMap.getPath(fromUri);
                    // An entry whose file has gone from disk falls through and, if downloads are
                    // allowed, is downloaded again into a newly generated path.
                    if (new File(toPath).exists()) {
                        this.cacheMap.setStatus(fromUri, CacheState.READY);
                        broadcastFileExists(fromUri, toPath);
                        return true;
                    }
                }
                if (CachePreferences.canDownload()) {
                    // QUEUED is set before the request goes out; the downloader's DOWNLOADING
                    // broadcast moves the entry on later.
                    this.cacheMap.setStatus(fromUri, CacheState.QUEUED);
                    // The cache directory is created before the path inside it is generated and
                    // handed to the downloader; mkdirs does nothing when the directory already
                    // exists.
                    new File(this.cacheMap.getDirectory()).mkdirs();
                    this.cacheMap.setPath(fromUri, this.cacheMap.generatePath(fromUri));
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", autoPlay);
                    // The current file name travels with the request and comes back in the
                    // downloader broadcasts, where it decides isCurrent.
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether an existing file is reused above.
                    intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.OVERWRITE", false);
                    // Responses typed text/html are listed as unacceptable for the downloader.
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    // The counter is raised and foreground mode entered only for a download that
                    // starts; a cached file or a refused download leaves both as they were.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    this.activeDownloads++;
                    // Calling startForeground again with the same id only updates the one
                    // foreground notification.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    addPending(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queues a plain download, with no overwrite of a cached file and no autoplay.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only asks the downloader to cancel. pendingDownloads and activeDownloads are updated later,
     * when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = this.cacheMap.getStatus(fromUri);
            // Entries in any other state, for example DOWNLOADED or READY, have nothing to cancel
            // and are left alone.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Removes a cached file but keeps its entry, returning it to READY and not playable. The
     * outcome of an actual deletion arrives later as DELETED or ERROR.
     */
    public final boolean deleteCache(final String fromUri) {
        // The method returns false when there is no map, the URI is blank, downloads are not
        // allowed, or the URI has no entry.
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePreferences.canDownload() && this.cacheMap.contains(fromUri)) {
            final String path = this.cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(boolean successful) {
                            // Only a successful delete resets the entry and broadcasts DELETED. A
                            // failure leaves the entry as it was and sends ERROR with the
                            // localized message.
                            if (successful) {
                                AudioCacheService.this.cacheMap.setPlayable(fromUri, false);
                                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                        }
                    }).execute(new String[]{path});
                    // True here only means the deletion was started.
                    return true;
                }
                // A file that is already gone counts as deleted at once, without a DELETED
                // broadcast. An empty path returns true with nothing changed.
                this.cacheMap.setPlayable(fromUri, false);
                this.cacheMap.setStatus(fromUri, CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Folds an older cache file into the live map in the background, through the loader's
     * MERGE_AND_DELETE path. loadingFile is not touched, so a plain load can run at the same time.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                // Names that were merged before or found missing are skipped through their
                // notfound_<name> flag.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // The current file is skipped here; the receiver's merge branch would ignore it
            // anyway.
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME", filename);
                loaderIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes filename the current cache. With no current file the new one is merged with what is in
     * memory. Otherwise the current map is registered and saved, unless it is still loading, and
     * the new one is switched to without merging.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                // Selecting the file that is already current changes nothing, not even a save.
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    // The outgoing map stays registered under its name, so selecting that file
                    // again reuses it through getCache instead of loading it again.
                    putCache(this.currentFile, this.cacheMap);
                    // A cache still loading holds only a placeholder, which must not replace its
                    // file.
                    if (!this.currentFile.equals(this.loadingFile)) {
                        // The outgoing map is written under its own name before the switch;
                        // selectCache does not wait for the save to finish.
                        saveCache(this.currentFile);
                    }
                }
            }
            // Also reached when cacheMap is null, as after onDestroy; in that case nothing is
            // saved or merged.
            switchCache(filename, false);
        }
    }

    /**
     * Delegates to the live map and does nothing once onDestroy has set cacheMap to null; the two
     * setters below behave the same way.
     */
    public final void setStatus(String fromUri, CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setPlayable(String fromUri, boolean playable) {
        if (this.cacheMap != null) {
            this.cacheMap.setPlayable(fromUri, playable);
        }
    }

    public final void setProgress(String fromUri, int count) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, count);
        }
    }

    /**
     * After onDestroy, when cacheMap is null, an empty CacheItem is returned instead.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean isLoaded(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isLoaded(key);
        }
        return false;
    }

    /**
     * isCached asks whether the map has an entry for the key, while isLoaded uses the map's own
     * isLoaded. Both return false when there is no map.
     */
    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(key);
        }
        return false;
    }

    /** The full path of a file in the cache directory. */
    public final String getCachedFilePath(String fileName) {
        // Falls back to the EMPTY map's directory when cacheMap is null, so 'a.mp3' becomes '<that
        // directory>/a.mp3'.
        return new File(this.cacheMap != null ? this.cacheMap.getDirectory() : AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Name of a cache file whose load waits for the current save to end; empty when there is none.
     * The saver receiver starts that load, and startLoader and the LOADED branch clear the field
     * when they handle that name.
     */
    private String nextFile = "";

    /**
     * Registers a map under a file name, or removes the entry when the map is null. A null or
     * empty name does nothing.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Starts a save of the current map only when something changed since the last successful save.
     * A save already running for the same file blocks the new one inside startSaver.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Stores notfound_<filename> = true, which loadCache reads to skip the file; apply writes it
     * to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Nothing starts for an empty name, a null map, or a file that is already being saved. For
        // example, two SAVE_CACHE commands for one file start the saver only once while the first
        // save is still running.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, so getCache
            // returns it for that name.
            putCache(filename, cacheMap);
            saverIntent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME", filename);
            // Only one save is tracked. Starting a save for another name replaces savingFile, and
            // the saver receiver then ignores results for the earlier name.
            this.savingFile = filename;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Switches the current map to the one registered under filename. If none is registered, a new
     * map (holding the current entries when merging) is installed at once and loaded
     * asynchronously. The loader's LOADED result then
     * calls back in with merge=true.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            // The placeholder map gets the delete listener now and the status listener just below,
            // before it becomes the live map.
            cacheMap = new AudioCacheMap(this.cacheMapListener);
            // Merging copies the outgoing map's entries into the new placeholder. Without a merge
            // the new file starts with a fresh map until its load completes.
            if (merge && this.cacheMap != null) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
            this.cacheMap.statusListener = this.statusListener;
            // Because the placeholder is registered before loading, a repeated switch to this name
            // reuses it instead of creating another map.
            putCache(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // A registered map may have no listeners, since onDestroy clears them from the map it
            // held, so both listeners are attached again here.
            cacheMap.changeListener = this.cacheMapListener;
            cacheMap.statusListener = this.statusListener;
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // currentFile changes last, after the new map is in place, in both branches.
        this.currentFile = filename;
    }

    /**
     * True while a change is newer than the start of the last successful save. Example: a change
     * at 100, a save starting at 150, and a change at 160 during that save. After SAVED,
     * lastSaveTime is 150, and 160 > 150 keeps the cache dirty.
     */
    private boolean isDirty() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so the text and progress set by the receiver carry over between
     * updates. It posts on the audio_cache channel created in onCreate, stays ongoing, alerts only
     * once and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a notification can only be shown on a channel that exists, so the
        // channel is created here at low importance, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A null or shared EMPTY map is replaced here, so the status listener set next is attached
        // to this instance's own map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
        }
        // statusListener is declared after cacheMap, so it is still null when the field
        // initializer builds the map; it is attached here instead.
        this.cacheMap.statusListener = this.statusListener;
        // The receivers register with LocalBroadcastManager, so they hear only this process's
        // broadcasts and run on the main thread. The null checks keep each receiver from being
        // registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results that arrive after this point are dropped; then
        // the map is saved if dirty and detached.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save runs before cacheMap is cleared, because startSaver needs the map. savingFile
        // was reset above when the saver receiver was removed, so an earlier save does not block
        // this one, and this instance no longer handles the result.
        saveCurrentIfChanged();
        if (this.cacheMap != null) {
            // The map may still be held by the static registry, so its listeners are removed to
            // stop it calling into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.changeListener = null;
        }
        // From here on cacheMap is null, and every delegate method becomes a no-op or returns its
        // empty default.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves the live map under the given name, which also registers the map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only start the service and do nothing more here.
        if (action.equals("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the current file when no FILENAME is given.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when isDirty is true; without the flag it
            // always runs.
            if (!intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // Loading the current file again ends in LOADED, whose branch merges the in-memory map
            // into the result through switchCache.
            startLoader(filename);
        } else if (action.equals("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.SET_ITEM")) {
        } else {
            if (action.equals("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI"));
            }
        }
        return 2;
    }

    /**
     * Creates the set on first use, because it is set back to null whenever it empties.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // Handles both a null set and a null URI.
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Skips an empty name or one that is already loading. loadingFile is set before the loader
     * starts, so the result that comes back matches it, and a matching nextFile is cleared so the
     * same load is not requested twice.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME", filename);
            this.loadingFile = filename;
            startService(intent);
            if (filename.equals(this.nextFile)) {
                this.nextFile = "";
            }
        }
    }

    /**
     * These helpers send local broadcasts in the DEFAULT category, the same category the receivers
     * above filter on.
     */
    void broadcastSaved(String filename) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME", filename));
    }

    final void broadcastLoaded(String filename) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME", filename));
    }

    final void broadcastCancelled(String filename) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.CANCELLED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILENAME", filename));
    }

    void broadcastDownloading(String fromUri, String toPath) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.DOWNLOADING").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri).putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH", toPath));
    }

    /**
     * DOWNLOADED is sent both for the live map and for downloads recorded by the updater, with the
     * same FROM_URI and TO_PATH extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.DOWNLOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri).putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH", toPath));
    }

    /**
     * ALREADY_IN_CACHE answers a download request whose file is already on disk.
     */
    void broadcastFileExists(String fromUri, String toPath) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri).putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH", toPath));
    }

    /**
     * The first argument travels as the FILE extra; the callers here pass the item's URI.
     */
    final void broadcastErrorMessage(String filename, String message) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE", message).putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILE", filename));
    }

    /**
     * A generic error, with FILE set to an empty string and no message.
     */
    final void broadcastError() {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FILE", ""));
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast.DELETED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri).putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH", toPath));
    }
}
