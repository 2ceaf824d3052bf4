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
        Audio315816.access$5300(audio);
        Audio315816.access$5500(audio);
        // Every field is reset so no value from a previously shown track remains.
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio315816.access$5100(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
