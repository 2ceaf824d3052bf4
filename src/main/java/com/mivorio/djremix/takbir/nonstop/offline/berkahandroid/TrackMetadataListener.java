package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class TrackMetadataListener implements MetadataTask.Listener {
    final AudioItem item;
    final Audio304483 owner;

    TrackMetadataListener(Audio304483 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    /**
     * Only codes -1 and -3 keep the HTML on the owner; any other code is ignored.
     */
    @Override
    public final void onError(String html, int code) {
        switch (code) {
            default:
                return;
            case -1:
            case -3:
        }
        this.owner.lastBadHtml = html;
    }
}
