/*
 * Shared Robolectric suite that every album screen runs: a subclass passes its activity class, and
 * each test here drives that screen the way a user would. Before each test a stub server is
 * started from the test resources, external storage is marked mounted, the screen is launched
 * through Device, and the album's titles are read from a string array named after the screen
 * class. Tests tap rows, press views and menu items, then check the audio service, the cache
 * service, toasts, started intents and dialogs. After each test the server is stopped.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an album screen, as a user does them: open and list, play and its controls, the
 * track actions, the options menu and the download cache. Each album screen runs them all.
 * An album's rows are its three asset tones, a remote track (row 3) and a live stream (row 4).
 */
public abstract class AlbumScreenTest<T extends MivorioActivity> {
    /**
     * Row indexes passed to tapRow and device.pick for the remote track and the live stream.
     */
    static final int REMOTE_ROW = 3;
    static final int STREAM_ROW = 4;
    private final Class<T> screenClass;
    /**
     * The screen's simple class name, for example "Audio304477". It prefixes the resource array
     * names, the saved playlist file name and the manager action names that device.ran records.
     */
    final String album;
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Device.
     */
    Device device = new Device();
    StubServer server;
    ActivityController<T> controller;
    /**
     * Replaced when a test relaunches the screen, so helpers always act on the latest activity.
     */
    T screen;
    String[] titles;

    /**
     * Subclasses call this with their screen class, which fixes both screenClass and album for
     * every test.
     */
    AlbumScreenTest(Class<T> screenClass) {
        this.screenClass = screenClass;
        this.album = screenClass.getSimpleName();
    }

    @Before
    public void open() throws Exception {
        server = StubServer.start(new File("src/test/resources/server"));
        // Set before launching, so the screen sees mounted storage from its creation onward.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = device.launch(screenClass);
        screen = controller.get();
        // getIdentifier returns 0 when no array has that name, and getStringArray then throws, so
        // every album needs an "<album>_track_titles" array.
        titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(album + "_track_titles", "array", screen.getPackageName()));
    }

    @After
    public void close() {
        server.stop();
    }

    /**
     * Scrolls to the row first because RecyclerView binds holders only for laid-out positions.
     * Without the scroll and the settle, findViewHolderForAdapterPosition would return null for an
     * off-screen row and the click would fail.
     */
    void tapRow(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        device.settle();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Gives the device 100 ms so the play request reaches the audio service before the test
        // checks it.
        device.waitFor(100);
    }

    /**
     * Clicks the view with that id on the current screen, then waits 100 ms like tapRow.
     */
    void press(int id) {
        screen.findViewById(id).performClick();
        device.waitFor(100);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the title from the audio service rather than from the screen, so the tests can check
     * what actually plays.
     */
    String playing() {
        return device.audioService.getCurrentItem().title;
    }

    /**
     * Returns "(hidden)" for an INVISIBLE or GONE view, so a test can assert that the dialog left
     * a field out.
     */
    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    /**
     * Sets the WRITE_SETTINGS app-op mode that the shadow AppOpsManager reports for this app's uid
     * and package. MODE_ERRORED refuses the op and MODE_ALLOWED grants it.
     */
    void writeSettings(int mode) {
        shadowOf((android.app.AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    /**
     * Polls the remote track up to 40 times, sleeping 50 ms each round, until it is neither QUEUED
     * nor DOWNLOADING and the service has nothing pending for it. It then returns the state name,
     * plus " playable" when the item is playable, for example "DOWNLOADED playable" or "READY". If
     * the download is still running after the last round, the state at that moment is returned.
     */
    String cacheState() throws InterruptedException {
        String uri = screen.getString(R.string.remote_track_url);
        for (int i = 0; i < 40; i++) {
            device.settle();
            CacheItem.CacheState state = device.cacheService.getCacheItem(uri).state;
            if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && !device.cacheService.isPending(uri)) {
                break;
            }
            Thread.sleep(50);
        }
        return device.cacheService.getCacheItem(uri).state + (device.cacheService.getCacheItem(uri).playable ? " playable" : "");
    }

    /** The year the info dialog shows for a tagged year; a screen whose tag callback leaves it out shows none. */
    String yearShown(String tagged) {
        return tagged;
    }

    @Test
    public void opensListingTheAlbumAndReadsTheSavedPlaylistNextTime() {
        // The first launch lists the titles in resource order and writes "<album>_playlist.json".
        assertArrayEquals(titles, Device.rows(screen));
        assertTrue(screen.getFileStreamPath(album + "_playlist.json").exists());
        // Destroys the first screen and settles before clearing device.ran, so only the actions of
        // the second launch are recorded.
        controller.pause().stop().destroy();
        device.settle();
        device.ran.clear();
        controller = device.launch(screenClass);
        assertArrayEquals(titles, Device.rows(controller.get()));
        // With the saved file present, the second launch must load the playlist and must not
        // expand it again.
        assertTrue(device.ran.contains(album + ".PlaylistManager.action.LOAD"));
        assertFalse(device.ran.contains(album + ".PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingARowPlaysItWithTitleAndTimes() {
        // Row 1 is the second asset tone.
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(Device.shows(screen, R.id.pause));
        assertFalse(Device.shows(screen, R.id.play));
        // After 1100 ms the current time reads "0:01": format gives 1100 / 1000 = 1 s. The total
        // "0:03" means the tone lasts 3000 to 3999 ms.
        device.waitFor(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeResumeAndStop() {
        // Plays row 0, pauses it, checks that the time blinks, resumes the same track, then stops
        // from the options menu.
        tapRow(0);
        press(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, device.audioService.getState());
        assertTrue(Device.shows(screen, R.id.play));
        // 500 ms is enough for the paused time view to become hidden at least once.
        device.waitFor(500);
        assertFalse("the time blinks while paused", Device.shows(screen, R.id.time_current));
        press(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertTrue(Device.shows(screen, R.id.time_current));
        assertEquals(titles[0], playing());
        shadowOf(screen).clickMenuItem(R.id.stop);
        device.settle();
        assertEquals(AudioService.PlaybackState.Stopped, device.audioService.getState());
        assertTrue(Device.shows(screen, R.id.play));
    }

    /**
     * After the screen is destroyed, the visibility of the time view is sampled and then compared
     * 500 ms later. A blink still running would have changed it.
     */
    @Test
    public void aClosedScreenStopsBlinking() {
        tapRow(0);
        press(R.id.pause);
        controller.pause().stop().destroy();
        boolean shown = Device.shows(screen, R.id.time_current);
        device.waitFor(500);
        assertEquals(shown, Device.shows(screen, R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        // Next and previous move by one row from row 0 and back, both in the player and in the
        // title view.
        tapRow(0);
        press(R.id.next);
        assertEquals(titles[1], playing());
        assertEquals(titles[1], text(R.id.track_title));
        press(R.id.prev);
        assertEquals(titles[0], playing());
    }

    @Test
    public void seekingMovesThePlayer() {
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar listener directly with fromUser true, as a user drag would, at 2000
        // ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.settle();
        assertTrue(device.audioService.getCurrentPosition() >= 2000);
        // 2000 ms formats as "0:02", so the time label must follow the seek at once.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void repeatOneReplaysAndRepeatOffStopsAtTheEnd() {
        // One press of the repeat indicator selects ONE_TRACK.
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());
        tapRow(2);
        // Waits past the track's length plus 200 ms. With ONE_TRACK the same title must still be
        // playing.
        device.waitFor(Device.TRACK_MILLIS + 200);
        assertEquals(titles[2], playing());
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        // Two more presses reach OFF.
        press(R.id.indicator_repeat);
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, device.audioService.getRepeatMode());
        // The stream is the last row, so when it ends with repeat off there is no next track and
        // playback stops.
        tapRow(STREAM_ROW);
        device.waitFor(Device.TRACK_MILLIS + 200);
        assertEquals(AudioService.PlaybackState.Stopped, device.audioService.getState());
    }

    @Test
    public void shuffleChangesTheOrderNextFollows() {
        press(R.id.indicator_shuffle);
        // The mode is kept in the "PLAYLIST_MODE" key of the preferences named after
        // AudioActivity.
        assertEquals("SHUFFLE", screen.getSharedPreferences(
                "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        List<String> sequential = Arrays.asList(titles);
        boolean reordered = false;
        // Each attempt plays row 0, presses shuffle twice, then follows next through every track.
        // The order must contain each title exactly once. Ten attempts keep a shuffle that happens
        // to match list order from failing the test.
        for (int attempt = 0; attempt < 10 && !reordered; attempt++) {
            tapRow(0);
            press(R.id.indicator_shuffle);
            press(R.id.indicator_shuffle);
            List<String> order = new java.util.ArrayList<>();
            order.add(playing());
            for (int i = 1; i < titles.length; i++) {
                press(R.id.next);
                order.add(playing());
            }
            assertEquals(new HashSet<>(sequential), new HashSet<>(order));
            reordered = !order.equals(sequential);
        }
        assertTrue(reordered);
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenSetsIt() throws Exception {
        // With writing settings refused, choosing a ringtone first shows a dialog. Its positive
        // button must open the system's write-settings screen for a result.
        writeSettings(android.app.AppOpsManager.MODE_ERRORED);
        device.pick(screen, 0, "Set as ringtone");
        Device.latest(android.support.v7.app.AlertDialog.class)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The permission is granted before the result is delivered, so the screen finds it allowed
        // when it checks again.
        writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        // Next the screen must ask for storage write permission. Granting it and delivering the
        // result lets the copy go ahead.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(device.app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        device.settle();
        // Counts the bytes of the new default ringtone one read at a time. 4044 is the size of the
        // whole asset tone.
        android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (java.io.InputStream sound = screen.getContentResolver().openInputStream(ringtone)) {
            int size = 0;
            while (sound.read() != -1) {
                size++;
            }
            assertEquals("the whole tone was copied", 4044, size);
        }
    }

    @Test
    public void soundsAreRefusedForLiveStreamsWithoutStorageAndRingtonesWithoutAPhone() {
        // Storage permission is granted up front, so each refusal below comes from the track type,
        // the storage state or the phone type.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.pick(screen, STREAM_ROW, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        device.pick(screen, 0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports the device as having no phone, then selects a context item with group id 1
        // directly, without a row. The expected toast shows the screen takes group 1 as the
        // ringtone action.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 1;
            }
        });
        assertEquals("This device has no phone, so a ringtone cannot be set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackOrTheApp() {
        // Sharing the remote row sends its URL after the track title. The options-menu share sends
        // only the app text.
        device.pick(screen, REMOTE_ROW, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Takbir Online " + screen.getString(R.string.remote_track_url), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Takbir Nonstop", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Builds the asset path from the album name and its first track file. album.substring(5)
        // drops "Audio", so for Audio304477 the path is
        // "Audio304477/playlist_786806_647135_304477/<first file>".
        String asset = album + "/playlist_786806_647135_" + album.substring(5) + "/"
                + screen.getResources().getStringArray(screen.getResources().getIdentifier(album + "_track_files", "array", screen.getPackageName()))[0];
        // Tags only the artist and year, so the album field must be hidden and the description
        // comes from the resources.
        device.tagAsset(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Masjid Choir");
        device.tagAsset(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        device.pick(screen, 0, "Track info");
        Dialog info = device.awaitDialog(R.id.title_text);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Masjid Choir", text(info, R.id.artist_text));
        assertEquals(yearShown("2024"), text(info, R.id.year_text));
        assertEquals("(hidden)", text(info, R.id.album_text));
        assertEquals("First track of the album", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoBeingFetchedAtARotationIsFetchedAgain() throws Exception {
        // Saves the screen's state with row 0 stored under "GettingTrackInfo", as if a rotation
        // came while its info was being fetched. The screen is then rebuilt from that bundle.
        android.os.Bundle saved = new android.os.Bundle();
        controller.saveInstanceState(saved);
        saved.putParcelable("GettingTrackInfo", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0));
        controller.pause().stop().destroy();
        controller = org.robolectric.Robolectric.buildActivity(screenClass).create(saved).start();
        screen = controller.get();
        // Android prepares the restored progress dialog before the playlist has loaded again
        java.lang.reflect.Method prepare = android.app.Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(screen, 3, new android.app.ProgressDialog(screen));
        // The rebuilt screen must fetch and show row 0's info again.
        assertEquals(titles[0], text(device.awaitDialog(R.id.title_text), R.id.title_text));
    }

    @Test
    public void trackInfoShowsARemoteFilesTags() throws Exception {
        // The shadow retriever is keyed by the remote URL, so these tags are returned only for the
        // remote row.
        ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_track_url),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Online Takbir");
        device.pick(screen, REMOTE_ROW, "Track info");
        assertEquals("Online Takbir", text(device.awaitDialog(R.id.title_text), R.id.album_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // The status numbers come from the stub server's status page. For the stream, the title
        // view holds the stream name and the song title separated by a blank line.
        device.pick(screen, STREAM_ROW, "Track info");
        Dialog info = device.awaitDialog(R.id.title_text);
        assertEquals("Takbir Radio\n\nTakbir Radio Live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 5\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void optionsMenuRefreshesAndGoesToTheCurrentTrack() {
        // Clears the recorded actions so that only the refresh's own work is checked.
        device.ran.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.settle();
        // Refresh expands the playlist again and keeps the same number of rows.
        assertTrue(device.ran.contains(album + ".PlaylistManager.action.EXPAND"));
        assertEquals(titles.length, Device.rows(screen).length);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing has been played in this test, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadPlayFromTheCacheAndDelete() throws Exception {
        // Downloads the remote track and plays it once it is cached.
        device.pick(screen, REMOTE_ROW, "Download and play");
        assertEquals("DOWNLOADED playable", cacheState());
        File file = new File(device.cacheService.getCachePath(screen.getString(R.string.remote_track_url)));
        // 8044 bytes is the size the stub server serves for the remote track.
        assertEquals(8044, file.length());
        device.waitFor(100);
        assertEquals("Takbir Online", playing());
        // Playing from the cached file means the service must not report streaming.
        assertFalse("played from the file, not the network", device.audioService.isStreaming());
        RecyclerView list = screen.findViewById(R.id.recycler);
        TextView row = list.findViewHolderForAdapterPosition(REMOTE_ROW).itemView.findViewById(R.id.row_description);
        assertTrue(row.getText().toString().endsWith("Saved for offline use"));
        device.pick(screen, REMOTE_ROW, "Delete download");
        // Polls up to 40 times until the item is no longer playable, since the delete finishes off
        // the main thread.
        for (int i = 0; i < 40 && device.cacheService.getCacheItem(screen.getString(R.string.remote_track_url)).playable; i++) {
            Thread.sleep(50); // the file is deleted off the main thread
            device.settle();
        }
        // After the delete the item is back to READY, with no " playable" suffix, and its file is
        // gone.
        assertEquals("READY", cacheState());
        assertFalse(file.exists());
    }

    @Test
    public void aCachedFileThatVanishedIsClearedByTheSync() throws Exception {
        device.pick(screen, REMOTE_ROW, "Download for offline use");
        assertEquals("DOWNLOADED playable", cacheState());
        // Deletes the cached file behind the cache's back and then restarts the screen. The sync
        // run on return must notice the missing file.
        assertTrue(new File(device.cacheService.getCachePath(screen.getString(R.string.remote_track_url))).delete());
        controller.pause().stop();
        controller.restart().start().resume();
        // Gives the sync 200 ms before polling the state.
        Thread.sleep(200);
        assertFalse(cacheState().endsWith("playable"));
    }
}
