/*
 * Reads a private file named in the start intent, parses it as a cache index and registers it with
 * AudioCacheService under that name. Every request ends with exactly one local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes the file name and the
 * merge-and-delete flag so receivers know which file and what to do next.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/** Reads a cache index file and registers it with AudioCacheService under the file's name. */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        // try-with-resources closes the stream on both the success and the failure paths.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCache(filename, AudioCacheMap.fromJson(readAll(in)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", filename)
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
    }

    static String readAll(InputStream in) {
        // The "\A" delimiter matches only at the start of input, so a single next() returns the
        // whole stream. An empty file gives "", which new JSONObject rejects, so it is reported as
        // ERROR.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
