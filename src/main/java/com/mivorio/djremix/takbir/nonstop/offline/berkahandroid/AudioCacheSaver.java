/*
 * Writes the cache index that AudioCacheService holds under the requested file name into that
 * private file. It runs in the foreground while writing. Afterwards it broadcasts SAVED or ERROR
 * with the file name. save is shared with AudioCacheUpdater, and it encodes the JSON as UTF-8, the
 * same charset AudioCacheLoader reads with.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache index registered under a file name to that private file. */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first so the notification is up before any file work starts.
        inForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // A name with no registered index gives a null map, and so ERROR.
        String result = save(this, filename, AudioCacheService.getCache(filename)) ? "SAVED" : "ERROR";
        // The notification is removed before the result goes out.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename));
    }

    /** A service started with startForegroundService must show its notification at once. */
    static void inForeground(android.app.Service service) {
        // R.id.audio_download_notification serves as the notification id on the "audio_cache"
        // channel, with the app name as title.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(service.getString(R.string.app_name)).build());
    }

    static boolean save(android.content.Context context, String filename, AudioCacheMap map) {
        if (map == null) {
            return false;
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
