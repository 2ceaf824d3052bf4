package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio303768$17 implements DetailsListener {
    final Audio303768 outer;
    final AudioItem audioItem;

    Audio303768$17(Audio303768 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /**
     * Runs when track details arrive. It dismisses dialog 3 and fills the details fields, using
     * empty strings when trackDetails is null. detailsReady is set before dialog 2 is shown so
     * that dialog can use the fields.
     */
    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails) {
        outer.removeDialog(3);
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
        outer.detailsDescription = "";
        outer.detailsImageUrl = audioItem.imageUrl;
        outer.detailsReady = true;
        outer.showDialog(2);
    }
}
