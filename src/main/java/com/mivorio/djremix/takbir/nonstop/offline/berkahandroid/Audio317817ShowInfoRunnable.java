/*
 * Runnable that opens dialog 2, the track info dialog, for an AudioItem, using only the item's own
 * title and description.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio317817ShowInfoRunnable implements Runnable {

        private final Audio317817 audio;
        private final AudioItem item;        
        
        Audio317817ShowInfoRunnable(Audio317817 audio, final AudioItem item) {
                this.audio = audio;
                this.item = item;
        }
        
        /**
         * Shows the track info with only the item's title and description; the other fields are
         * blanked.
         */
        @Override
        public final void run() {
                // The same field updates as Audio317817DetailsListener makes when its details are
                // null.
                audio.removeDialog(3);
                audio.infoTitle = item.title;
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
                audio.infoShoutcast = "";
                audio.infoDescription = item.description;
                audio.showingTrackInfo = true;
                audio.showDialog(2);
        }
}
