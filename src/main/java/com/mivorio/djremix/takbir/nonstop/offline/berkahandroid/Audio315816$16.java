package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Passes loaded track info back to the owning screen and records the message for some error codes.
 */
final class Audio315816$16 implements MetadataTask.Listener {
    final Audio315816 audio;
    final AudioItem item;

    Audio315816$16(Audio315816 audio315816, AudioItem audioItem) {
        audio = audio315816;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata audioItemInfo) {
        audio.showTrackInfo(item, audioItemInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message; any other code is ignored and keeps the previous
        // value.
        switch (code) {
            case -1: 
            case -3: {
                audio.lastErrorHtml = message;
                break;
            }
        }
    }
}
