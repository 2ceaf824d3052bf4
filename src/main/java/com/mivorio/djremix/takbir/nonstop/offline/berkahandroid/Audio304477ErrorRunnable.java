/*
 * Closes the waiting-for-track-info dialog on the activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio304477ErrorRunnable implements Runnable {

    private final Audio304477 audio;

    Audio304477ErrorRunnable(Audio304477 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio304477.DIALOG_WAITING_FOR_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
