package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

final class Audio305852$19
    implements Runnable
{
    final Audio305852 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3 and tells the user the track info could not be fetched. A duration of 1
        // is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio305852$19(Audio305852 activity)
    {
        this.activity = activity;
    }
}
