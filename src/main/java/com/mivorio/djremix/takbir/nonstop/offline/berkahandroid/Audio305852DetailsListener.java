/*
 * Callback for fetched track details: it closes dialog 3, fills the activity's info fields from
 * the item's title and description and the details' artist and album, marks the info as showing,
 * and opens dialog 2.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305852DetailsListener implements DetailsListener {
    final Audio305852 activity;
    final AudioItem item;

    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        activity.infoTitle = item.title;
        // With no details, artist and album are shown empty. The year is always empty.
        if(trackdetails != null)
        {
            activity.infoArtist = trackdetails.artist;
            activity.infoAlbum = trackdetails.album;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoYear = "";
        activity.infoDescription = item.description;
        activity.infoShowing = true;
        activity.showDialog(2);
    }

    Audio305852DetailsListener(Audio305852 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
