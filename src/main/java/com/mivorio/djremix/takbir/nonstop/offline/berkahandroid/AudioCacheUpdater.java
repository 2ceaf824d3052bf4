/*
 * Records one finished download, given by uri key and file path, in the cache index named by the
 * intent, then writes that index to its file. It first uses the index registered with
 * AudioCacheService, then tries the file, and falls back to a fresh empty one. A local broadcast
 * ends every request with SAVED or ERROR and echoes the key, path and autoplay extras.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Marks a finished download in a cache index that is not AudioCacheService's current one, and
 * saves that index.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground first, as in AudioCacheSaver, with its download notification.
        AudioCacheSaver.inForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        // A registered index is changed in place, so the service's copy, and any status listener
        // on it, see the update at once.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.fromJson(AudioCacheLoader.readAll(in));
                } catch (FileNotFoundException e) {
                    // No file yet: a new index is started, and saving it creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and playable are set before the status, so a status listener reading the entry
            // already sees both.
            map.setPath(key, path);
            map.setPlayable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (!AudioCacheSaver.save(this, filename, map)) {
                result = "ERROR";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.KEY", key)
                .putExtra(PREFIX + "extra.PATH", path)
                .putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT")));
    }
}
