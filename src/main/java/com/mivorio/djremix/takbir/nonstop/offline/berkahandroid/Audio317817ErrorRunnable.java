/*
 * Runnable that removes dialog 3 of the given Audio317817 and shows a long toast saying that the
 * track info could not be obtained.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio317817ErrorRunnable implements Runnable {
        private final Audio317817 audio;

        Audio317817ErrorRunnable(Audio317817 audio) {
                this.audio = audio;
        }

        @Override
        public final void run() {
                audio.removeDialog(3);
                Toast
                        .makeText(
                                audio,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG)
                        .show();
        }
}
