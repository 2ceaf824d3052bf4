/*
 * Runs the shared AlbumScreenTest checks on the Audio304483 screen and adds one case for its
 * manager's EXPAND action.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio304483Test extends AlbumScreenTest<Audio304483> {
    public Audio304483Test() {
        super(Audio304483.class);
    }

    /** This album's manager carries the playlist's artist, album, genre and image through an expand. */
    @Test
    public void anExpandKeepsTheAlbumsDescription() {
        // The playlist the screen opened with is the base the expand works from; its description
        // fields are set here so they can be checked afterwards.
        Playlist base = Audio304483_PlaylistManager.getCurrentPlaylist();
        base.artist = "Masjid Choir";
        base.album = "Takbir";
        base.genre = "Religious";
        base.imageUrl = "cover.png";
        String prefix = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";
        // The four extras name resource arrays of files, titles, descriptions and track types.
        device.run(new Intent(prefix + "Audio304483.PlaylistManager.action.EXPAND", null, screen, Audio304483_PlaylistManager.class)
                .putExtra(prefix + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio304483_track_files)
                .putExtra(prefix + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304483_track_titles)
                .putExtra(prefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304483_track_descriptions)
                .putExtra(prefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304483_track_types));
        Playlist expanded = Audio304483_PlaylistManager.getCurrentPlaylist();
        // The fields are joined into one string so a single assert reports all four at once.
        assertEquals("Masjid Choir Takbir Religious cover.png", expanded.artist + " " + expanded.album + " " + expanded.genre + " " + expanded.imageUrl);
        // The expanded list holds exactly as many tracks as the album's title array.
        assertEquals(titles.length, expanded.size());
    }
}
