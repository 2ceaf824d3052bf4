/*
 * Dismisses the getting-track-info dialog on the given Audio303768 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio303768ErrorRunnable implements Runnable {
    final Audio303768 outer;

    Audio303768ErrorRunnable(Audio303768 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(PlainAlbumScreen.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
