/*
 * Drives one album's playlist manager as an IntentService under Robolectric and checks its SAVE,
 * LOAD, CANCEL and EXPAND outcomes. Each test builds an intent with the package-prefixed action
 * and extras, runs it to completion on the test thread, then reads the status the manager stored.
 * A local receiver registered before each test records every manager broadcast, so a test can
 * check their order. The current playlist is static and shared, so setup seeds it with one track
 * each time, and tests that load clear it first.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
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

/** The manager's load rules, by intent as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class Audio304477_PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // All four broadcast names go on one filter; a broadcast with any other action is not
        // recorded.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "Audio304477.PlaylistManager.broadcast." + name);
        }
        // An intent matches only when each of its categories is in the filter, so listing DEFAULT
        // also admits broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so a saved broadcast with no status is
                // recorded as "PLAYLIST_SAVED null".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // The seed holds one track titled "A", which the fresh-load test later reads back from the
        // file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio304477/list", "Album");
        Audio304477_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[]{"a.wav"},
                new String[]{"A"}, new String[]{"first"}, new String[]{"asset"}).build());
    }

    /**
     * Every action uses the same file name, so a LOAD reads what the preceding SAVE wrote; the
     * first test shows a max age of 0 sets no age limit.
     */
    private Intent intent(String action, long maxAge) {
        return new Intent(PREFIX + "Audio304477.PlaylistManager.action." + action, null, app, Audio304477_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "list.json")
                .putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * handleIntent runs the work synchronously; idling the main looper delivers the queued local
     * broadcasts before the stored status is read.
     */
    private PlaylistStatus run(Intent intent) {
        Robolectric.buildIntentService(Audio304477_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return Audio304477_PlaylistManager.readStatus((android.content.ContextWrapper) app);
    }

    @Test
    public void aSavedPlaylistIsFreshWithinItsMaxAgeOrWithNoneAndStaleAfterIt() throws Exception {
        assertEquals(PlaylistStatus.SAVED, run(intent("SAVE", 0)));
        // Clearing the shared copy means the title check below can pass only if the track came
        // from the file.
        Audio304477_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, run(intent("LOAD", 60000)));
        assertEquals("A", Audio304477_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // After 20 ms the file is at least 20 ms old, so a 10 ms limit gives STALE, while 60000
        // before and 0 after both give FRESH.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, run(intent("LOAD", 10)));
        assertEquals(PlaylistStatus.FRESH, run(intent("LOAD", 0)));
        assertEquals("[PLAYLIST_SAVED null, PLAYLIST_LOADED null, PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED null]", heard.toString());
    }

    @Test
    public void aMissingFileIsNotFound() {
        assertEquals(PlaylistStatus.NOT_FOUND, run(intent("LOAD", 0)));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", heard.toString());
    }

    @Test
    public void aCancelledLoadKeepsTheSharedPlaylist() {
        run(intent("SAVE", 0));
        Playlist before = Audio304477_PlaylistManager.getCurrentPlaylist();
        Audio304477_PlaylistManager manager = Robolectric.buildIntentService(Audio304477_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand and LOAD straight to onHandleIntent, so the cancel is
        // received before the load runs.
        manager.onStartCommand(intent("CANCEL", 0), 0, 1);
        manager.onHandleIntent(intent("LOAD", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio304477_PlaylistManager.readStatus((android.content.ContextWrapper) app));
        assertEquals("[PLAYLIST_SAVED null, ERROR CANCELLED_LOADING]", heard.toString());
        // The cancelled load leaves the playlist the save left.
        assertEquals(before, Audio304477_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anExpandWithNoBasePlaylistFails() {
        Audio304477_PlaylistManager.setCurrentPlaylist(null);
        // With no base playlist, EXPAND fails and leaves the shared playlist null.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(intent("EXPAND", 0)));
        assertNull(Audio304477_PlaylistManager.getCurrentPlaylist());
    }
}
