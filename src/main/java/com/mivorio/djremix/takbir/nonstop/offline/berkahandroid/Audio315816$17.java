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
    public final void onDetailsLoaded(TrackDetails details) {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // Null details still show the dialog, with artist and album blank instead of values
        // from a previous track.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
