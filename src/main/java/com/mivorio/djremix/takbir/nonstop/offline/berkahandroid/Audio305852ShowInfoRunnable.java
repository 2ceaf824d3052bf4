/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with artist,
 * album and year cleared, as the details listener does when it gets no details.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305852ShowInfoRunnable
    implements Runnable
{
    final Audio305852 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = item.description;
        activity.infoShowing = true;
        activity.showDialog(2);
    }

    Audio305852ShowInfoRunnable(Audio305852 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
