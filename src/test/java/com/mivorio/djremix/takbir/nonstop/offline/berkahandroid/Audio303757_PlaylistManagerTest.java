/*
 * Drives Audio303757_PlaylistManager directly with intents, with no screen. Before each test it
 * registers a local receiver that records the last dotted part of each manager broadcast in order,
 * and seeds the manager's current playlist. Each intent names the save file, borrows Audio304477's
 * track resource arrays and asks to save after expanding. The tests check expand, save followed by
 * load, and a cancel that comes before an expand, through the broadcasts heard, the manager's
 * current playlist and its status.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Album 303757 has only its manager: its jobs, by intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio303757_PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";
    private final ContextWrapper app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // Builds a Device only for the setup its constructor does. The instance is not kept.
        new Device();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "Audio303757.PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...broadcast.PLAYLIST_SAVED" is
                // recorded as "PLAYLIST_SAVED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Seeds the playlist id and name, which expand and load are checked against later.
        Audio303757_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio303757/list", "Album 303757").build());
    }

    private Intent intent(String action) {
        // The resource extras point at Audio304477's arrays, so an expand builds that album's five
        // tracks under this playlist's name.
        return new Intent(PREFIX + "Audio303757.PlaylistManager.action." + action, null, app, Audio303757_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio303757_playlist.json")
                .putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio304477_track_files)
                .putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304477_track_titles)
                .putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304477_track_descriptions)
                .putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304477_track_types)
                .putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Handles the intent synchronously on a freshly created service, then idles the main looper so
     * queued broadcasts reach the receiver before the asserts.
     */
    private void run(Intent intent) {
        Robolectric.buildIntentService(Audio303757_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() {
        run(intent("EXPAND"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(5, Audio303757_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Album 303757", Audio303757_PlaylistManager.getCurrentPlaylist().name);
        assertTrue(app.getFileStreamPath("Audio303757_playlist.json").exists());
    }

    @Test
    public void loadReadsWhatSaveWrote() {
        run(intent("SAVE"));
        // Clears the in-memory playlist so LOAD has to read it back from the file that SAVE wrote.
        Audio303757_PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD"));
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", heard.toString());
        assertEquals("Audio303757/list", Audio303757_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(PlaylistStatus.FRESH, Audio303757_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelStopsAnExpand() {
        Audio303757_PlaylistManager manager = Robolectric.buildIntentService(Audio303757_PlaylistManager.class).create().get();
        // Delivers CANCEL through onStartCommand and then runs EXPAND directly, so the cancel is
        // seen before the expand starts.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR]", heard.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio303757_PlaylistManager.getStatus(app));
        // A cancelled expand must report ERROR, record CANCELLED_EXPANDING and leave the current
        // playlist empty.
        assertEquals(0, Audio303757_PlaylistManager.getCurrentPlaylist().size());
    }
}
