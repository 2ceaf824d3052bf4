/*
 * Closes dialog 3 on the owning Audio304483 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio304483ErrorRunnable implements Runnable {
    final Audio304483 owner;

    Audio304483ErrorRunnable(Audio304483 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
