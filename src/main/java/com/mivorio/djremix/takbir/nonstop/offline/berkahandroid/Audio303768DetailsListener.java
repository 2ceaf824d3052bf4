package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Fills Audio303768's details fields from the tags read for one item.
 */
final class Audio303768DetailsListener implements DetailsListener {
    final Audio303768 outer;
    final AudioItem audioItem;

    Audio303768DetailsListener(Audio303768 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /**
     * Runs when track details arrive. It dismisses the waiting dialog and fills the details fields,
     * using empty strings when trackDetails is null. detailsReady is set before the track info
     * dialog is shown so that dialog can use the fields.
     */
    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails) {
        outer.removeDialog(PlainAlbumScreen.DIALOG_GETTING_TRACK_INFO);
        outer.detailsTitle = audioItem.title;
        if (trackDetails != null) {
            outer.detailsArtist = trackDetails.artist;
            outer.detailsAlbum = trackDetails.album;
            outer.detailsGenre = trackDetails.genre;
        } else {
            outer.detailsArtist = "";
            outer.detailsAlbum = "";
            outer.detailsGenre = "";
        }
        // The description is always blanked here, even though the item has one.
        outer.detailsDescription = "";
        // The image URL comes from the item, never from the tags.
        outer.detailsImageUrl = audioItem.imageUrl;
        outer.detailsReady = true;
        outer.showDialog(PlainAlbumScreen.DIALOG_TRACK_INFO);
    }
}
