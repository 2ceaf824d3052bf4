/*
 * Dismisses the getting-track-info dialog and opens the track info dialog, filling only the title
 * and image URL from the audio item and setting artist, album, genre and description to empty
 * strings. No TrackDetails are needed, and detailsReady is set to true before the dialog is shown.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio303768ShowInfoRunnable implements Runnable {
    final Audio303768 outer;
    final AudioItem audioItem;

    Audio303768ShowInfoRunnable(Audio303768 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(PlainAlbumScreen.DIALOG_GETTING_TRACK_INFO);
        outer.detailsTitle = audioItem.title;
        outer.detailsArtist = "";
        outer.detailsAlbum = "";
        outer.detailsGenre = "";
        outer.detailsDescription = "";
        outer.detailsImageUrl = audioItem.imageUrl;
        outer.detailsReady = true;
        outer.showDialog(PlainAlbumScreen.DIALOG_TRACK_INFO);
    }
}
