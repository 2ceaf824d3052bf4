/*
 * Runs the shared album-screen checks on the Audio315816 screen, expects a hidden year, and checks
 * that this manager's EXPAND appends the album's tracks to the playlist it is given.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio315816Test extends AlbumScreenTest<Audio315816> {
    public Audio315816Test() {
        super(Audio315816.class);
    }

    /** This screen's tag callback leaves the year out. */
    @Override
    String yearShown(String tagged) {
        return "(hidden)";
    }

    /** This album's manager expands on top of the tracks the playlist it is given holds. */
    @Test
    public void anExpandKeepsTheTracksItStartsFrom() {
        // This manager keeps its playlist through setLoadedPlaylist; a one-track base titled
        // "Intro" makes any appended tracks easy to tell apart.
        Audio315816_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio315816/playlist_786806_647135_315816", null)
                .addTracks(new String[]{"intro.wav"}, new String[]{"Intro"}, new String[]{"Opening"}, new String[]{"asset"}).build());
        String prefix = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";
        // The extras name the album's resource arrays; device.run hands the intent to a fresh
        // manager and runs it to completion.
        device.run(new android.content.Intent(prefix + "Audio315816.PlaylistManager.action.EXPAND", null, screen, Audio315816_PlaylistManager.class)
                .putExtra(prefix + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio315816_track_files)
                .putExtra(prefix + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315816_track_titles)
                .putExtra(prefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315816_track_descriptions)
                .putExtra(prefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315816_track_types));
        Playlist expanded = Audio315816_PlaylistManager.getLoadedPlaylist();
        // With, for example, five titles the result holds six tracks: "Intro" at index 0, then the
        // album's tracks from index 1 in order.
        assertEquals(titles.length + 1, expanded.size());
        assertEquals("Intro", expanded.getItem(0).title);
        assertEquals(titles[0], expanded.getItem(1).title);
    }
}
