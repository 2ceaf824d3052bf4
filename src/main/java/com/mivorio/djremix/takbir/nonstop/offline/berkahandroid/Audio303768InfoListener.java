package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Sends a stream's status for one item to Audio303768.showTrackInfo.
 */
final class Audio303768InfoListener implements MetadataTask.Listener {
    final Audio303768 outer;
    final AudioItem audioItem;

    Audio303768InfoListener(Audio303768 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Null metadata is forwarded. showTrackInfo treats it as no status.
        outer.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only message codes HTTP_ERROR and BAD_PAGE are stored as track info. All other codes are
        // ignored.
        if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.BAD_PAGE) {
            outer.trackInfo = html;
        }
    }
}
