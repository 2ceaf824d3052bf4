package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio315838$19
	implements Runnable
{

	final Audio315838 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Toast duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio315838$19(Audio315838 audio315838)
	{
		this$0 = audio315838;
	}
}
