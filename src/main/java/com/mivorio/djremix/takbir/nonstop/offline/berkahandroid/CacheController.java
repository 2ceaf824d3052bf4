package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/** A service that keeps downloaded tracks: AudioCacheService. */
public interface CacheController {
}
