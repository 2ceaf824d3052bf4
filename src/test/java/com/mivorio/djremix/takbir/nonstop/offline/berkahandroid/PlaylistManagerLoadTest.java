/*
 * For each of the eleven album managers, loads one truncated JSON file and expects a
 * PLAYLIST_NOT_LOADED broadcast with status ERROR_LOADING. The file is written once to the app's
 * private files. Each manager class is found by reflection from its album number, given a receiver
 * for its own broadcast action, and run synchronously. The main looper is then idled so that
 * manager's broadcast is recorded before the next album runs.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every album's manager, by intent: a saved playlist it cannot read is a load error. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerLoadTest {
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";
    private static final String[] ALBUMS = {"303757", "303768", "303789", "304477", "304483", "305852",
            "305917", "306350", "315816", "315838", "317817"};

    /**
     * The Class.forName result is cast without a check; a name that is not an IntentService fails
     * only when it is built.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void aCorruptSavedPlaylistIsNotLoadedWithErrorLoading() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = app.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            // The JSON stops right after the "playlist" key, so it cannot be parsed.
            out.write("{\"timestamp\": 1, \"playlist\": ".getBytes("UTF-8"));
        }
        final List<String> heard = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (String album : ALBUMS) {
            String manager = PREFIX + "Audio" + album + ".PlaylistManager.";
            // Each filter matches only its own album's action, so every manager adds exactly one
            // entry, in ALBUMS order.
            IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent.getAction() + " " + intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
                }
            }, filter);
            Class<? extends android.app.IntentService> type = (Class<? extends android.app.IntentService>)
                    Class.forName(PREFIX + "Audio" + album + "_PlaylistManager");
            Robolectric.buildIntentService(type, new Intent(manager + "action.LOAD", null, app, type)
                    .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "corrupt.json")
                    .putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L)).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            expected.add(manager + "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING");
        }
        // The lists are compared in order, so a missing, extra or misplaced broadcast fails.
        assertEquals(expected, heard);
    }
}
