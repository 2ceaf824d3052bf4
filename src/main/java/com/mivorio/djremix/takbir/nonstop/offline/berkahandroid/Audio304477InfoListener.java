/*
 * Receives the result of a metadata lookup for one audio item. On success it passes the metadata
 * and that item to the activity's showTrackInfo; on error it only stores the response body on the
 * activity, and only for the HTTP_ERROR and BAD_PAGE codes.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio304477InfoListener implements MetadataTask.Listener {
    final Audio304477 audio;
    final AudioItem item;

    Audio304477InfoListener(Audio304477 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String responseBody, int responseCode) {
        // Only codes HTTP_ERROR and BAD_PAGE keep the response body for later inspection; other codes
        // are ignored.
        switch (responseCode) {
            case MetadataTask.HTTP_ERROR:
            case MetadataTask.BAD_PAGE:
                audio.lastBadHtml = responseBody;
                break;
            default:
                break;
        }
    }

}
