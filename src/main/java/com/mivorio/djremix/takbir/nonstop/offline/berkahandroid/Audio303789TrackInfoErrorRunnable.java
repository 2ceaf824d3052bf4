package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio303789TrackInfoErrorRunnable implements Runnable {
	final Audio303789 owner;

	Audio303789TrackInfoErrorRunnable(final Audio303789 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
