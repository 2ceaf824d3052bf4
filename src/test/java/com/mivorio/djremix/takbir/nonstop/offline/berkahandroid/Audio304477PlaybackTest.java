package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback on album screen Audio304477, through its controls as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class Audio304477PlaybackTest {
    private final Device device = new Device();
    private Audio304477 screen;

    @Before
    public void open() {
        screen = device.launch(Audio304477.class).get();
    }

    private void tapRow(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        device.settle();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        device.waitFor(100);
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        device.waitFor(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String playing() {
        return device.audioService.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItWithTitleAndTimes() {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertEquals("Takbir Idul Adha", text(R.id.track_title));
        assertTrue(Device.shows(screen, R.id.pause));
        assertFalse(Device.shows(screen, R.id.play));
        device.waitFor(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void pauseResumeAndStop() {
        tapRow(0);
        press(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, device.audioService.getState());
        assertTrue(Device.shows(screen, R.id.play));
        device.waitFor(500);
        assertFalse("the time blinks while paused", Device.shows(screen, R.id.time_current));
        press(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertTrue(Device.shows(screen, R.id.time_current));
        assertEquals("Takbir Idul Fitri", playing());
        shadowOf(screen).clickMenuItem(R.id.stop);
        device.settle();
        assertEquals(AudioService.PlaybackState.Stopped, device.audioService.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPrevious() {
        tapRow(0);
        press(R.id.next);
        assertEquals("Takbir Idul Adha", playing());
        assertEquals("Takbir Idul Adha", text(R.id.track_title));
        press(R.id.prev);
        assertEquals("Takbir Idul Fitri", playing());
    }

    @Test
    public void seekingMovesThePlayer() {
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.settle();
        assertTrue(device.audioService.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void repeatOneReplaysAndRepeatOffStopsAtTheEnd() {
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());
        tapRow(2);
        device.waitFor(Device.TRACK_MILLIS + 200);
        assertEquals("Takbir Remix", playing());
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        press(R.id.indicator_repeat);
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, device.audioService.getRepeatMode());
        tapRow(4);
        device.waitFor(Device.TRACK_MILLIS + 200);
        assertEquals(AudioService.PlaybackState.Stopped, device.audioService.getState());
    }

    @Test
    public void shuffleChangesTheOrderNextFollows() {
        press(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", screen.getSharedPreferences(
                "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        List<String> sequential = new ArrayList<>();
        for (String title : screen.getResources().getStringArray(R.array.Audio304477_track_titles)) {
            sequential.add(title);
        }
        boolean reordered = false;
        for (int attempt = 0; attempt < 10 && !reordered; attempt++) {
            tapRow(0);
            press(R.id.indicator_shuffle);
            press(R.id.indicator_shuffle);
            List<String> order = new ArrayList<>();
            order.add(playing());
            for (int i = 1; i < sequential.size(); i++) {
                press(R.id.next);
                order.add(playing());
            }
            assertEquals(new HashSet<>(sequential), new HashSet<>(order));
            reordered = !order.equals(sequential);
        }
        assertTrue(reordered);
    }

    @Test
    public void theNotificationControlsThePlayer() throws Exception {
        tapRow(0);
        android.app.Notification notification = shadowOf(device.audioService).getLastForegroundNotification();
        assertEquals("Pause", notification.actions[1].title.toString());
        notification.actions[1].actionIntent.send();
        device.settle();
        assertEquals(AudioService.PlaybackState.Paused, device.audioService.getState());
        shadowOf(device.audioService).getLastForegroundNotification().actions[2].actionIntent.send();
        device.waitFor(100);
        assertEquals("Takbir Idul Adha", playing());
    }
}
