package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Sends status metadata for one item to Audio304483.showTrackInfo.
 */
final class Audio304483InfoListener implements MetadataTask.Listener {
    final AudioItem item;
    final Audio304483 owner;

    Audio304483InfoListener(Audio304483 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    /**
     * Only codes BAD_PAGE and HTTP_ERROR keep the HTML on the owner; any other code is ignored.
     */
    @Override
    public final void onError(String html, int code) {
        // Any other code returns at once. Both listed cases fall through to the store below.
        switch (code) {
            default:
                return;
            case MetadataTask.BAD_PAGE:
            case MetadataTask.HTTP_ERROR:
        }
        this.owner.lastBadHtml = html;
    }
}
