package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Fills the track-info fields from received details, then shows dialog 2 in place of dialog 3.
 */
final class Audio315816$17
implements DetailsListener {
    final Audio315816 audio;
    final AudioItem item;

    Audio315816$17(Audio315816 audio315816, AudioItem audioItem) {
        audio = audio315816;
        item = audioItem;
    }

    @Override
    public final void onDetailsReceived(TrackDetails details) {
        audio.removeDialog(3);
        Audio315816.access$5300(audio);
        audio.infoTitle = item.title;
        // Null details still show the dialog, with artist, album and genre blank instead of values
        // from a previous track.
        if (details != null) {
            audio.infoArtist = details.artist;
            audio.infoAlbum = details.album;
            audio.infoGenre = details.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio315816.access$5100(audio);
        audio.showTrackInfo = true;
        Audio315816.access$5500(audio);
        audio.showDialog(2);
    }
}
