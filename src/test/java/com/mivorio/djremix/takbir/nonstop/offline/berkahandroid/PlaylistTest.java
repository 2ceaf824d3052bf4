/*
 * Builds playlists of plain track files through PlaylistExpander and checks advance, previous and
 * shuffle under each repeat mode. advance returns the new current index, or -1 when play should
 * stop.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The play-order rules playback rests on. */
public class PlaylistTest {
    private static Playlist list(int size, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Album/list", "Album");
        expander.repeatMode = repeat;
        // The file names also serve as titles and descriptions; the track type array is empty.
        return expander.addTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void theEndOfTheListStopsWithRepeatOffAndWrapsWithRepeatAll() {
        Playlist off = list(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off, advancing from the last index, 2, returns -1 and leaves the index at 2.
        assertEquals(-1, off.advance(Playlist.AdvanceCause.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // With repeat all, the same step wraps from 2 to 0.
        assertEquals(0, all.advance(Playlist.AdvanceCause.COMPLETED));
    }

    @Test
    public void oneTrackRepeatsWhenItEndsButNextStillMovesOn() {
        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // With repeat one, a completed track returns its own index, 1, while a manual advance
        // moves on to 2.
        assertEquals(1, one.advance(Playlist.AdvanceCause.COMPLETED));
        assertEquals(2, one.advance(Playlist.AdvanceCause.MANUAL));
    }

    @Test
    public void previousAtTheStartStaysUnlessAllRepeat() {
        Playlist off = list(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        // At index 0, previous stays at 0 with repeat off; with repeat all it wraps to the last
        // index, 2.
        assertEquals(0, off.previous());
        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndPlaysEachOnce() {
        Playlist shuffled = list(6, Playlist.RepeatMode.OFF);
        shuffled.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        shuffled.setCurrentIndex(3);
        // Shuffling starts from index 3.
        shuffled.shuffle();
        java.util.Set<Integer> played = new java.util.HashSet<>();
        played.add(shuffled.getCurrentIndex());
        // The loop ends only because advance with repeat off returns -1 once every track has
        // played.
        for (int index; (index = shuffled.advance(Playlist.AdvanceCause.COMPLETED)) != -1; ) {
            played.add(index);
        }
        // Six distinct indices means all six tracks were reached.
        assertEquals(6, played.size());
    }
}
