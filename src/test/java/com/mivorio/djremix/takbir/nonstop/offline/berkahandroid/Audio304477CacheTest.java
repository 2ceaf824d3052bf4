package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Keeping album Audio304477's remote track for offline use. */
@RunWith(RobolectricTestRunner.class)
public class Audio304477CacheTest {
    private static final int REMOTE_ROW = 3;
    private Device device = new Device();
    private StubServer server;
    private ActivityController<Audio304477> screen;
    private String uri;

    @Before
    public void open() throws Exception {
        server = StubServer.start(new File("src/test/resources/server"));
        screen = device.launch(Audio304477.class);
        uri = screen.get().getString(R.string.remote_track_url);
    }

    @After
    public void close() {
        server.stop();
    }

    private void awaitState(CacheItem.CacheState state) throws InterruptedException {
        for (int i = 0; i < 100 && device.cacheService.getCacheItem(uri).state != state; i++) {
            Thread.sleep(50);
            device.settle();
        }
        assertEquals(state, device.cacheService.getCacheItem(uri).state);
    }

    private String row(int index) {
        return ((TextView) ((android.support.v7.widget.RecyclerView) screen.get().findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.row_description)).getText().toString();
    }

    @Test
    public void downloadKeepsTheFileAndTheRowSaysSo() throws Exception {
        device.pick(screen.get(), REMOTE_ROW, "Download for offline use");
        awaitState(CacheItem.CacheState.DOWNLOADED);
        File file = new File(device.cacheService.getCachePath(uri));
        assertEquals(8044, file.length());
        assertTrue(row(REMOTE_ROW).endsWith("Saved for offline use"));
    }

    @Test
    public void downloadAndPlayPlaysFromTheCache() throws Exception {
        device.pick(screen.get(), REMOTE_ROW, "Download and play");
        awaitState(CacheItem.CacheState.DOWNLOADED);
        device.waitFor(100);
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertEquals("Takbir Online", device.audioService.getCurrentItem().title);
        assertFalse("played from the file, not the network", device.audioService.isStreaming());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        device.pick(screen.get(), REMOTE_ROW, "Download for offline use");
        awaitState(CacheItem.CacheState.DOWNLOADED);
        File file = new File(device.cacheService.getCachePath(uri));
        device.pick(screen.get(), REMOTE_ROW, "Delete download");
        awaitState(CacheItem.CacheState.READY);
        assertFalse(file.exists());
        assertEquals("A track on the server, for download", row(REMOTE_ROW));
    }

    @Test
    public void theIndexSurvivesARestart() throws Exception {
        device.pick(screen.get(), REMOTE_ROW, "Download for offline use");
        awaitState(CacheItem.CacheState.DOWNLOADED);
        screen.pause().stop().destroy();
        device.settle();
        assertTrue(screen.get().getFileStreamPath("audio_cache.dat").exists());
        AudioCacheService.putCache("audio_cache.dat", null);
        device = new Device();
        screen = device.launch(Audio304477.class);
        awaitState(CacheItem.CacheState.DOWNLOADED);
        assertTrue(device.cacheService.getCacheItem(uri).playable);
    }

    @Test
    public void aCachedFileThatVanishedIsClearedByTheSync() throws Exception {
        device.pick(screen.get(), REMOTE_ROW, "Download for offline use");
        awaitState(CacheItem.CacheState.DOWNLOADED);
        assertTrue(new File(device.cacheService.getCachePath(uri)).delete());
        screen.pause().stop();
        screen.restart().start().resume();
        for (int i = 0; i < 100 && device.cacheService.getCacheItem(uri).playable; i++) {
            Thread.sleep(50);
            device.settle();
        }
        assertFalse(device.cacheService.getCacheItem(uri).playable);
    }

    @Test
    public void aMissingFileOrAPageInsteadOfAudioIsAnError() throws Exception {
        device.cacheService.enqueueDownload("http://127.0.0.1:8642/files/missing.wav");
        device.cacheService.enqueueDownload("http://127.0.0.1:8642/files/page.html");
        device.settle();
        assertEquals(CacheItem.CacheState.ERROR, device.cacheService.getCacheItem("http://127.0.0.1:8642/files/missing.wav").state);
        assertEquals(CacheItem.CacheState.ERROR, device.cacheService.getCacheItem("http://127.0.0.1:8642/files/page.html").state);
    }

    @Test
    public void aCancelledFetchLeavesNoFile() throws Exception {
        File file = new File(screen.get().getCacheDir(), "cancelled.wav");
        HttpFetcher.download(uri, file, "audio/*", null, new HttpFetcher.ProgressCallback() {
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
}
