/*
 * Closes the waiting dialog and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio303789ErrorRunnable implements Runnable {
	final Audio303789 owner;

	Audio303789ErrorRunnable(final Audio303789 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(PlainAlbumScreen.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
