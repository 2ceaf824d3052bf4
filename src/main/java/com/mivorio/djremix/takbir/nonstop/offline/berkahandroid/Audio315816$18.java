package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Shows dialog 2 with only the item's title and description, every other field blanked.
 */
final class Audio315816$18 implements Runnable {
    final Audio315816 audio;
    final AudioItem item;

    Audio315816$18(Audio315816 audio315816, AudioItem audioItem) {
        audio = audio315816;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Every field is reset so no value from a previously shown track remains.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
