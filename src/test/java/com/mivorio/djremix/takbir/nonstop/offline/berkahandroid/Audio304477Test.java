package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio304477Test {
    private final Device device = new Device();

    @Test
    public void opensListingTheAlbumAndReadsTheSavedPlaylistNextTime() {
        ActivityController<Audio304477> first = device.launch(Audio304477.class);
        String[] titles = first.get().getResources().getStringArray(R.array.Audio304477_track_titles);
        assertArrayEquals(titles, Device.rows(first.get()));
        File saved = first.get().getFileStreamPath("Audio304477_playlist.json");
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio304477_PlaylistManager.readStatus(first.get()));
        first.pause().stop().destroy();

        Audio304477_PlaylistManager.setCurrentPlaylist(null);
        device.ran.clear();
        ActivityController<Audio304477> second = device.launch(Audio304477.class);
        assertArrayEquals(titles, Device.rows(second.get()));
        assertTrue(device.ran.contains("Audio304477.PlaylistManager.action.LOAD"));
        assertFalse(device.ran.contains("Audio304477.PlaylistManager.action.EXPAND"));
    }
}
