package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio315816ErrorRunnable
implements Runnable {
    final Audio315816 audio;

    Audio315816ErrorRunnable(Audio315816 activity) {
        audio = activity;
    }

    /**
     * No info field changes and no info dialog opens. Only the toast is shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio315816.DIALOG_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
