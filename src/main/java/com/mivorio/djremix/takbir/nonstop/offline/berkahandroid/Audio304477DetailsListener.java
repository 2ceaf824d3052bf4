package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio304477DetailsListener implements DetailsListener {
    final Audio304477 audio;
    final AudioItem item;

    Audio304477DetailsListener(Audio304477 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails) {
        // Closes the waiting dialog before the info dialog is opened, so both are never shown
        // together.
        audio.removeDialog(Audio304477.DIALOG_WAITING_FOR_TRACK_INFO);
        audio.infoTitle = item.title;
        if (trackDetails != null) {
            audio.infoArtist = trackDetails.artist;
            audio.infoAlbum = trackDetails.album;
            audio.infoYear = trackDetails.year;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.showingTrackInfo = true;
        // The info dialog opens scrolled to the top for this track.
        audio.infoScrollY = 0;
        audio.showDialog(Audio304477.DIALOG_TRACK_INFO);
    }

}
