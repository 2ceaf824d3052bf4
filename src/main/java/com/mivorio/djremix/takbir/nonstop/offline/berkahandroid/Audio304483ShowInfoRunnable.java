/*
 * Shows the track info dialog from the playlist item alone, with the title and description taken
 * from it. Every other field is left empty, for when no tags could be read.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio304483ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio304483 owner;

    Audio304483ShowInfoRunnable(Audio304483 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the details listener with no details.
        this.owner.removeDialog(3);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // Set before showDialog so the flag is already true when the dialog is built.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
