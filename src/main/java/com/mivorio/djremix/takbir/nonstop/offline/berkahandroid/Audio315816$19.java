package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio315816$19
implements Runnable {
    final Audio315816 audio;

    Audio315816$19(Audio315816 audio315816) {
        audio = audio315816;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
