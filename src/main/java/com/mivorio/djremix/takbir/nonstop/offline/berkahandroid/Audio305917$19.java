package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio305917$19 implements Runnable {
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio305917 outer;
	Audio305917$19(Audio305917 paramAudio305917) {
		outer = paramAudio305917;
	}
}
