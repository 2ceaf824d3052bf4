package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/** Told each time a cached track's state changes. */
public interface StatusListener {
    /**
     * fromUri names the track; status is the state it now has.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
