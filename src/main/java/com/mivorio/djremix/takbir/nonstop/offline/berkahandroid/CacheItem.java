package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/** What the cache knows of one track: its file, whether that file plays, and its state. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    /**
     * empty() returns this one shared instance every time, so a change to its fields is seen by
     * every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file's name inside the cache directory; empty until a download is planned. */
    public String fileName = "";
    public boolean playable;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
