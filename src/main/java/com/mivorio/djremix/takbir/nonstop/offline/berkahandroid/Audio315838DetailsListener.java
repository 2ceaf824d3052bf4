/*
 * Copies loaded tags, or blanks when there are none, into the Audio315838 screen's track info
 * fields. It then removes dialog 3 and shows dialog 2. The title and description always come from
 * the item.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio315838DetailsListener
	implements DetailsListener
{

	final Audio315838 activity;
	final AudioItem item;

	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails)
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// Null details mean the tag read failed; artist, album and year are cleared so older
		// values don't remain.
		if (trackDetails != null)
		{
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio315838DetailsListener(Audio315838 activity, AudioItem audioitem)
	{
		this.activity = activity;
		this.item = audioitem;
	}
}
