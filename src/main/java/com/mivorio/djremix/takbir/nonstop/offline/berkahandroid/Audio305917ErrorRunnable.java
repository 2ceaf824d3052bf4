package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

/**
 * Closes the waiting dialog and shows a long toast when track info cannot be obtained.
 */
final class Audio305917ErrorRunnable implements Runnable {
	/**
	 * Leaves the track fields untouched and opens no info dialog, unlike the fallback runnable.
	 */
	@Override
	public final void run() {
		outer.removeDialog(Audio305917.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio305917 outer;
	Audio305917ErrorRunnable(Audio305917 activity) {
		outer = activity;
	}
}
