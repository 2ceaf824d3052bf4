package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Fills the track-info fields from received details, then shows the track info dialog in place of
 * the progress dialog.
 */
final class Audio315816DetailsListener
implements DetailsListener {
    final Audio315816 audio;
    final AudioItem item;

    Audio315816DetailsListener(Audio315816 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        // removeDialog drops the progress dialog entirely, so it is built afresh the next time it
        // is shown.
        audio.removeDialog(Audio315816.DIALOG_PROGRESS);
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
        // Shoutcast is always blank here, because these details give no value for it.
        audio.trackInfoShoutcast = "";
        // The description comes from the item even when details arrived.
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio315816.DIALOG_TRACK_INFO);
    }
}
