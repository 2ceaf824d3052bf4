/*
 * Receives loaded track details for one AudioItem and fills the owning Audio304483's track fields.
 * It then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio304483DetailsListener implements DetailsListener {
    final AudioItem item;
    final Audio304483 owner;

    Audio304483DetailsListener(Audio304483 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        this.owner.removeDialog(3);
        this.owner.trackTitle = this.item.title;
        // Null details still open the info dialog, with artist, album and year left blank; title
        // and description always come from the item.
        if (details != null) {
            this.owner.trackArtist = details.artist;
            this.owner.trackAlbum = details.album;
            this.owner.trackYear = details.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
