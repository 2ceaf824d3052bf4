package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio303768$16 implements MetadataTask.Listener {
    final Audio303768 outer;
    final AudioItem audioItem;

    Audio303768$16(Audio303768 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata audioItemInfo) {
        outer.showTrackInfo(audioItem, audioItemInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only message codes -3 and -1 are stored as track info. All other codes are ignored.
        if (i == -3 || i == -1) {
            outer.trackInfo = s;
        }
    }
}
