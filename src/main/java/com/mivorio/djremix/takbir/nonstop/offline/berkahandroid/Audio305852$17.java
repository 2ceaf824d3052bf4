package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305852$17 implements DetailsListener {
    final Audio305852 activity;
    final AudioItem item;

    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails)
    {
        // Dialog 3 is closed first, then dialog 2 is shown with the track details.
        activity.removeDialog(3);
        // The dialog fields are filled in between uncacheTextViews and cacheTextViews.
        activity.uncacheTextViews();
        activity.dialogTitle = item.title;
        // With no details, artist, album and genre are shown empty. The year is always empty.
        if(trackdetails != null)
        {
            activity.dialogArtist = trackdetails.artist;
            activity.dialogAlbum = trackdetails.album;
            activity.dialogGenre = trackdetails.genre;
        } else
        {
            activity.dialogArtist = "";
            activity.dialogAlbum = "";
            activity.dialogGenre = "";
        }
        activity.dialogYear = "";
        activity.dialogDescription = item.description;
        activity.cacheTextViews();
        activity.showingTrackInfo = true;
        activity.setTitleAndInfoTextViews();
        activity.showDialog(2);
    }

    Audio305852$17(Audio305852 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
