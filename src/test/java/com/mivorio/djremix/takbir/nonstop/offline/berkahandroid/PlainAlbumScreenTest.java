/*
 * Base for the tests of the two simplest album screens. Before each test it starts a stub server
 * from test resources, launches the screen on a new Device, and reads the album's track titles by
 * resource name; afterwards it stops the server. Subclasses pass only the screen class. The tests
 * compare the listed rows, the playing track and the track info dialog against that title array.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The jobs of the two smallest album screens: open and list, tap to play, track info. */
public abstract class PlainAlbumScreenTest<T extends PlainAlbumScreen> {
    private final Class<T> screenClass;
    /**
     * JUnit builds one instance per test, so each test gets a new Device with its own services.
     */
    final Device device = new Device();
    StubServer server;
    T screen;
    String[] titles;

    PlainAlbumScreenTest(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        server = StubServer.start(new File("src/test/resources/server"));
        screen = device.launch(screenClass).get();
        // The array is found by name, album() plus "_track_titles", so a screen whose album has no
        // such array fails here.
        titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(screen.album() + "_track_titles", "array", screen.getPackageName()));
    }

    @After
    public void close() {
        server.stop();
    }

    /**
     * Returns "(hidden)" for a view that is not visible, so tests can tell a hidden field from an
     * empty one.
     */
    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void opensListingTheAlbumSavedByItsManager() {
        assertArrayEquals(titles, Device.rows(screen));
        // The file name is album() plus "_playlist.json" in the app's private files.
        assertTrue(screen.getFileStreamPath(screen.album() + "_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysIt() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 1 is the second track; waiting 100 ms lets the main looper and any services started
        // by the tap run before the state is read.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        device.waitFor(100);
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertEquals(titles[1], device.audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        String album = screen.album();
        String file = screen.getResources().getStringArray(screen.getResources().getIdentifier(album + "_track_files", "array", screen.getPackageName()))[0];
        // The asset path puts the album number after the prefix; substring(5) turns "Audio315816"
        // into "315816", so the first file sits under
        // "Audio315816/playlist_786806_647135_315816/".
        device.tagAsset(album + "/playlist_786806_647135_" + album.substring(5) + "/" + file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Masjid Choir");
        device.pick(screen, 0, "Track info");
        Dialog info = device.awaitDialog(R.id.title_text);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Masjid Choir", text(info, R.id.artist_text));
        info.dismiss();
        // Row 4 is a stream whose title and listener figures come from the stub server's
        // resources; since the count may appear in either field, the two are joined before the
        // check.
        device.pick(screen, 4, "Track info");
        info = device.awaitDialog(R.id.title_text);
        assertEquals("Takbir Radio\n\nTakbir Radio Live", text(info, R.id.title_text));
        assertTrue((text(info, R.id.shoutcast_text) + text(info, R.id.description_text)).contains("Listeners: 1 (1 unique)"));
    }
}
