/*
 * Downloads a URI to a file path on the IntentService worker thread, one queued intent at a time,
 * and reports each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR,
 * CANCELLED). Each broadcast carries the request's extras plus FROM_URI. Cancel requests are
 * handled at once on the main thread in onStartCommand, before they reach the queue. They set the
 * volatile cancelled flags on the service and on the current progress listener. The listener hands
 * its flag back to HttpFetcher through onProgress, and onHandleIntent checks the service flag
 * after the fetch to choose the final broadcast.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Written by the worker thread and read on the main thread by onStartCommand to match a cancel
     * request to the running download.
     */
    private volatile String currentUri;

    /**
     * TIMESTAMP extra of the running download, 0 when absent; onStartCommand compares it against a
     * cancel request's timestamp.
     */
    private volatile long currentTimestamp;

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag so the ongoing fetch
     * learns of a cancel at its next progress callback.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * Set by a cancel or by onDestroy; onHandleIntent checks it after downloadFile returns to send
     * CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Returns the target file, or null when a parameter is null or the fetch threw IOException,
     * after ERROR is broadcast; any other throwable is rethrown once the wifi lock is released.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, guessFileName);
        }
        if (overwrite || !file.exists()) {
            // Holds wifi on for the transfer; the lock is not reference counted, so a single
            // release undoes the acquire.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(1, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire is unsupported, the download proceeds without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String absolutePath = file.getAbsolutePath();
                // DOWNLOADING is sent before the fetch, with the resolved absolute TO_PATH rather
                // than the requested one.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory("android.intent.category.DEFAULT");
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH", absolutePath);
                this.localBroadcastManager.sendBroadcast(broadcast);
                // Stored in the field before fetching, so a cancel arriving mid-download can reach
                // this listener; it gets its own copy of the request intent.
                this.progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
                // Blocks the worker thread until the transfer ends; progress and cancellation pass
                // through the listener.
                HttpFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
                // The isHeld check skips the release when acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                return file;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                sendErrorBroadcast(fromUri, ioException.getMessage(), sourceIntent);
                if (wifiLock == null || !wifiLock.isHeld()) {
                    return null;
                }
                wifiLock.release();
                return null;
            } catch (Throwable t) {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                throw t;
            }
        } else {
            // An existing file with overwrite false is returned without any network access or
            // DOWNLOADING broadcast.
            return file;
        }
    }

    /**
     * Called from both onStartCommand and onHandleIntent, so one cancel of a running download can
     * produce two CANCELLED broadcasts.
     */
    private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used both for missing parameters and for I/O failures during the fetch.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    public FileDownloader() {
        // The name is given to the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are set before teardown so a fetch still running sees cancellation at its next
        // onProgress.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy is no download.
        if ("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so cancel requests can be matched against it.
        this.currentUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI");
        this.currentTimestamp = intent.getLongExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.UNACCEPTABLE_MIME_TYPES");
        // With no OVERWRITE extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.OVERWRITE", true);
        if (this.currentUri == null || toPath == null) {
            sendErrorBroadcast(this.currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled download reports CANCELLED even when a
        // file was returned.
        if (this.cancelled) {
            sendCancelledBroadcast(this.currentUri, intent);
        } else if (downloadedFile != null) {
            String uri = this.currentUri;
            String absolutePath = downloadedFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", uri);
            broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TO_PATH", absolutePath);
            this.localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL intents are acted on here, on the main thread; every intent, cancels
        // included, still goes to super and is queued, which is why onHandleIntent skips CANCEL.
        if (!(intent == null || intent.getAction() == null || !intent.getAction().equals("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.action.CANCEL"))) {
            String fromUri = intent.getStringExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI");
            long timestamp = intent.getLongExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TIMESTAMP", 0);
            // A cancel request older than the running download is ignored
            boolean notStale = (timestamp == 0 || this.currentTimestamp == 0 || timestamp >= this.currentTimestamp) ? true : false;
            // A null FROM_URI cancels whatever is running; otherwise it must equal currentUri and
            // not be stale. Example: running stamp 1000, a cancel stamped 900 is ignored, while 0
            // or 1000 cancels; an empty string never matches.
            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri) && notStale)) {
                this.cancelled = true;
                if (this.progressListener != null) {
                    this.progressListener.cancelled = true;
                }
                sendCancelledBroadcast(this.currentUri, intent);
                // Stops the service; onDestroy then sets the same flags again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements HttpFetcher.ProgressCallback {
        /**
         * Set from other threads and returned from onProgress as the stop signal.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Progress is reported every 5% of the total size, but at most once per 2 MiB
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MiB total gives 5 MiB; a 10 MiB total gives 512 KiB, so the 2 MiB
            // floor applies; an unknown or zero total also yields 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent and true is returned.
            if (!cancelled) {
                FileDownloader downloader = FileDownloader.this;
                String uri = fromUri;
                long total = this.totalBytes;
                Intent source = this.sourceIntent;
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory("android.intent.category.DEFAULT");
                if (source != null) {
                    broadcast.putExtras(source.getExtras());
                }
                broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.FROM_URI", uri);
                broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.PROGRESS_BYTES", progressBytes);
                // This is the last value given to setTotalBytes, or 0 if it was never called.
                broadcast.putExtra("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.extra.TOTAL_BYTES", total);
                downloader.localBroadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Also feeds getProgressInterval, so the interval stays at the 2 MiB floor until this
            // is called.
            this.totalBytes = totalBytes;
        }
    }
}
