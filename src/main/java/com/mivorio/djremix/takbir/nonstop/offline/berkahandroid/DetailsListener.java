package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/** Gets the tags an AssetInfoTask or RemoteInfoTask read; null when there were none to read. */
public interface DetailsListener {
    void onDetailsLoaded(TrackDetails details);
}
