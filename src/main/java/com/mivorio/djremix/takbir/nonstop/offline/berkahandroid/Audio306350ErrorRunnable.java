/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio306350ErrorRunnable implements Runnable {
	@Override
	public final void run()
	{
		audio.removeDialog(3);

		// report error
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	final Audio306350 audio;
	
	Audio306350ErrorRunnable(final Audio306350 audio) {
		this.audio = audio;
	}
}
