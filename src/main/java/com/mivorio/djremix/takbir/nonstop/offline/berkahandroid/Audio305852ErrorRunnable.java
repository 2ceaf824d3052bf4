package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.widget.Toast;

/**
 * Runs when no track info can be fetched. It opens no info dialog and leaves the info fields as
 * they were.
 */
final class Audio305852ErrorRunnable
    implements Runnable
{
    final Audio305852 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3 and tells the user the track info could not be fetched.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio305852ErrorRunnable(Audio305852 activity)
    {
        this.activity = activity;
    }
}
