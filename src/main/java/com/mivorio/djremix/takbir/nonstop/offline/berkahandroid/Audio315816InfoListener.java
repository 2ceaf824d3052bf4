package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Passes loaded track info back to the owning screen and records the message for some error codes.
 */
final class Audio315816InfoListener implements MetadataTask.Listener {
    final Audio315816 audio;
    final AudioItem item;

    Audio315816InfoListener(Audio315816 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The metadata is paired with the item it was requested for.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes BAD_PAGE and HTTP_ERROR store the message; any other code is ignored and keeps
        // the previous value.
        switch (code) {
            case MetadataTask.BAD_PAGE:
            case MetadataTask.HTTP_ERROR: {
                audio.lastErrorHtml = message;
                break;
            }
        }
    }
}
