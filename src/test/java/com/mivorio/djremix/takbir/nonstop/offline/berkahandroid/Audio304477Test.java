/*
 * Runs the shared album suite on Audio304477 and adds tests that reach past the screen into the
 * audio, cache, downloader and playlist services. These often start service intents by hand or
 * call service methods directly so the order of events can be fixed. Several tests pin down a
 * race: a download ending after the cache was switched, a cancel arriving after its download
 * ended, a cache load slower than the saves, or a change made while a save is running.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Album screen Audio304477 runs every album job; here besides, the rules of the shared parts
 * under it: the player's notification, a bad stream status page, the cache index across a
 * restart, failed and cancelled downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio304477Test extends AlbumScreenTest<Audio304477> {
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";

    public Audio304477Test() {
        super(Audio304477.class);
    }

    @Test
    public void theNotificationControlsThePlayer() throws Exception {
        // Notification action 1 must be Pause while playing. Sending it pauses, and sending action
        // 2 afterwards moves to the next row.
        tapRow(0);
        android.app.Notification notification = shadowOf(device.audioService).getLastForegroundNotification();
        assertEquals("Pause", notification.actions[1].title.toString());
        notification.actions[1].actionIntent.send();
        device.settle();
        assertEquals(AudioService.PlaybackState.Paused, device.audioService.getState());
        shadowOf(device.audioService).getLastForegroundNotification().actions[2].actionIntent.send();
        device.waitFor(100);
        assertEquals(titles[1], playing());
    }

    @Test
    public void aBadStatusPageIsKeptAndTheInfoShowsWithoutIt() throws Exception {
        // With tags stripped, this page has no commas. TrackMetadata.parse would return null for
        // it because it needs at least six values.
        server.status = "Server is busy";
        device.pick(screen, STREAM_ROW, "Track info");
        Dialog info = device.awaitDialog(R.id.title_text);
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
        // The info dialog still opens without the status text, and the raw page is kept on the
        // screen in lastBadHtml.
        assertEquals("<html><body>Server is busy</body></html>", screen.lastBadHtml);
    }

    @Test
    public void theCacheIndexSurvivesARestart() throws Exception {
        device.pick(screen, REMOTE_ROW, "Download for offline use");
        assertEquals("DOWNLOADED playable", cacheState());
        // Destroying the screen must have written the index file.
        controller.pause().stop().destroy();
        device.settle();
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());
        // Dropping the in-memory cache forces the new Device's launch to read the index back from
        // disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        device = new Device();
        screen = device.launch(Audio304477.class).get();
        assertEquals("DOWNLOADED playable", cacheState());
    }

    @Test
    public void aMissingFileOrAPageInsteadOfAudioIsAnError() {
        // Both downloads must end in ERROR: one because the file is missing, one because the
        // server sends a page instead of audio.
        device.cacheService.enqueueDownload("http://127.0.0.1:8642/files/missing.wav");
        device.cacheService.enqueueDownload("http://127.0.0.1:8642/files/page.html");
        device.settle();
        assertEquals(CacheItem.CacheState.ERROR, device.cacheService.getCacheItem("http://127.0.0.1:8642/files/missing.wav").state);
        assertEquals(CacheItem.CacheState.ERROR, device.cacheService.getCacheItem("http://127.0.0.1:8642/files/page.html").state);
    }

    @Test
    public void aCancelledFetchLeavesNoFile() throws Exception {
        File file = new File(screen.getCacheDir(), "cancelled.wav");
        // With a progress interval of 1, onProgress runs on every step and always returns true.
        // The test expects neither the file nor its ".part" file to remain, so true is taken as a
        // cancel.
        HttpFetcher.download(screen.getString(R.string.remote_track_url), file, "audio/*", null, new HttpFetcher.ProgressCallback() {
            public int getProgressInterval() {
                return 1;
            }

            public boolean onProgress(long bytes) {
                return true;
            }

            public void setTotalBytes(long total) {
            }
        });
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() {
        // The audio service has no playlist, so it must use the load intent before it can play
        // index 2.
        playTrack2OfAnotherPlaylist();
        assertEquals(titles[2], playing());
    }

    @Test
    public void aPlayForAnUnsavedPlaylistPlaysItOnceExpanded() {
        // With the saved file deleted, the load cannot read it, yet track 2 must still play once
        // the playlist has been expanded.
        screen.deleteFile("Audio304477_playlist.json");
        playTrack2OfAnotherPlaylist();
        assertEquals(titles[2], playing());
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
    }

    private void playTrack2OfAnotherPlaylist() {
        // Sends a play intent with index 2, the playlist id and a PendingIntent for the manager's
        // load. The id matches the asset folder built in trackInfoShowsAnAssetsTags.
        device.audioService.setPlaylist(null);
        android.content.Intent load = Audio304477_PlaylistManager.createLoadIntent(screen, "Audio304477_playlist.json");
        device.run(new android.content.Intent(device.audioService.getPlayAction(), null, screen, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio304477/playlist_786806_647135_304477")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(screen, 1, load, 0)));
        device.waitFor(100);
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheChangedIsMarkedByTheUpdater() throws Exception {
        String uri = screen.getString(R.string.remote_track_url);
        // Switches to another cache while the download runs. The finished download must then be
        // recorded through the updater in the cache it started in, both in memory and in the saved
        // file.
        device.cacheService.enqueueDownload(uri);
        device.cacheService.selectCache("other_cache.dat");
        device.settle();
        assertTrue(device.ran.contains("AudioCacheUpdater.action.SET_DOWNLOADED"));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").getItem(uri).playable);
        assertTrue(new File(AudioCacheService.getCache("audio_cache.dat").getPath(uri)).exists());
        try (java.io.InputStream saved = screen.openFileInput("audio_cache.dat")) {
            assertTrue(AudioCacheLoader.readAll(saved).contains("DOWNLOADED"));
        }
    }

    @Test
    public void downloadingACachedFileAgainLeavesTheForegroundStopped() {
        // After a download, the cache service must have left the foreground. Asking for the cached
        // file again is accepted and must not bring it back.
        device.pick(screen, REMOTE_ROW, "Download for offline use");
        assertTrue(shadowOf(device.cacheService).isForegroundStopped());
        assertTrue(device.cacheService.enqueueDownload(screen.getString(R.string.remote_track_url)));
        assertTrue(shadowOf(device.cacheService).isForegroundStopped());
    }

    @Test
    public void aCancelThatFindsNoRunningDownloadIsNoDownload() {
        String uri = screen.getString(R.string.remote_track_url);
        device.cacheService.enqueueDownload(uri);
        // settle lets the download finish before the cancel is handled, so the item stays
        // DOWNLOADED.
        device.cacheService.cancelDownload(uri);
        device.settle(); // the download ends before its cancel is handled
        assertEquals(CacheItem.CacheState.DOWNLOADED, device.cacheService.getCacheItem(uri).state);
        // A separate downloader with nothing running receives CANCEL. The test passes as long as
        // this does not throw.
        FileDownloader downloader = org.robolectric.Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(new android.content.Intent(PREFIX + "FileDownloader.action.CANCEL"), 0, 1);
    }

    @Test
    public void aDownloadAskedForBeforeACacheIsSelectedIsKept() {
        String uri = screen.getString(R.string.remote_track_url);
        // A fresh service takes a download request before any cache is selected. The request must
        // survive the selection and complete.
        AudioCacheService fresh = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.enqueueDownload(uri);
        fresh.selectCache("new_cache.dat");
        device.settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem(uri).state);
    }

    @Test
    public void selectingAnotherCacheWhileOneLoadsKeepsItsFileAndLetsItLoadAgain() throws Exception {
        // Writes an index with one cached entry, then drops the in-memory copy so selecting this
        // cache has to load the file.
        try (java.io.OutputStream out = screen.openFileOutput("other_cache.dat", 0)) {
            out.write("{\"http://a/x.wav\": {\"fileName\": \"x.wav\", \"playable\": true, \"state\": \"DOWNLOADED\", \"progress\": 0}}".getBytes("UTF-8"));
        }
        AudioCacheService.putCache("other_cache.dat", null);
        device.cacheService.selectCache("other_cache.dat");
        device.cacheService.selectCache("audio_cache.dat");
        android.content.Intent load = null;
        // Runs every started service as it comes, except the loader, which is held back and run
        // last to play a load slower than the saves.
        for (android.content.Intent started; (started = shadowOf(device.app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().endsWith("AudioCacheLoader")) {
                load = started; // the load is slower than the saves
            } else {
                device.run(started);
            }
        }
        device.run(load);
        device.settle();
        // The saves that ran before the load must not have overwritten the file, so the entry is
        // still there.
        try (java.io.InputStream saved = screen.openFileInput("other_cache.dat")) {
            assertTrue(AudioCacheLoader.readAll(saved).contains("x.wav"));
        }
        // Asking to load the same cache again must start AudioCacheLoader once more.
        device.cacheService.onStartCommand(new android.content.Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "other_cache.dat"), 0, 1);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNext() throws Exception {
        // Runs the save's intent directly, then changes an item 5 ms later, before the save's
        // result reaches the service.
        device.cacheService.onStartCommand(new android.content.Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        android.content.Intent save = shadowOf(device.app).getNextStartedService();
        org.robolectric.Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        device.cacheService.setStatus("http://a/changed.wav", CacheItem.CacheState.QUEUED); // before the result arrives
        device.settle();
        // A save that runs only when something changed must still write the change made during the
        // first save.
        device.cacheService.onStartCommand(new android.content.Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        device.settle();
        try (java.io.InputStream saved = screen.openFileInput("audio_cache.dat")) {
            assertTrue(AudioCacheLoader.readAll(saved).contains("changed.wav"));
        }
    }
}
