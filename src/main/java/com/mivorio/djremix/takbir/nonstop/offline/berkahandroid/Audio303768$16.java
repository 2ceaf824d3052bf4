package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio303768$16 implements AudioInfoProvider.AudioInfoListener {
    final Audio303768 outer;
    final AudioItem audioItem;

    Audio303768$16(Audio303768 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(AudioItemInfo audioItemInfo) {
        Audio303768.access$3300(outer, audioItem, audioItemInfo);
    }

    @Override
    public final void onInfoMessage(String s, int i) {
        // Only message codes -3 and -1 are stored as track info. All other codes are ignored.
        if (i == -3 || i == -1) {
            outer.trackInfo = s;
        }
    }
}
