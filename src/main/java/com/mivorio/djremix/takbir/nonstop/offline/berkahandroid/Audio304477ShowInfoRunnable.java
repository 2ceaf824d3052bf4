/*
 * Replaces the waiting dialog with the track info dialog for one item, filling in only its title
 * and description. Artist, album, year and shoutcast are cleared so no values from a previously
 * shown track remain, and the scroll position is reset to the top.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio304477ShowInfoRunnable implements Runnable {
    final Audio304477 audio;
    final AudioItem item;

    Audio304477ShowInfoRunnable(Audio304477 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio304477.DIALOG_WAITING_FOR_TRACK_INFO);
        audio.infoScrollY = 0;
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio304477.DIALOG_TRACK_INFO);
    }

}
