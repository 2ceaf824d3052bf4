package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Shows the track info dialog with only the item's title and description, every other field
 * blanked.
 */
final class Audio315816ShowInfoRunnable implements Runnable {
    final Audio315816 audio;
    final AudioItem item;

    Audio315816ShowInfoRunnable(Audio315816 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    /**
     * Used when no details are available. Unlike the error runnable, the info dialog still opens.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio315816.DIALOG_PROGRESS);
        // Every field is reset so no value from a previously shown track remains.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio315816.DIALOG_TRACK_INFO);
    }
}
