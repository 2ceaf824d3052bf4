package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * The download cache's switches. The app has no settings screen, so they keep their defaults:
 * caching and downloads on, no automatic downloads.
 */
public final class CachePreferences {
    /**
     * Volatile, so a switch changed on one thread is seen by readers on any other.
     */
    static volatile boolean cachingEnabled = true;
    static volatile boolean downloadAllowed = true;
    static volatile boolean autoDownload = false;

    private CachePreferences() {
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean canDownload() {
        return downloadAllowed;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
