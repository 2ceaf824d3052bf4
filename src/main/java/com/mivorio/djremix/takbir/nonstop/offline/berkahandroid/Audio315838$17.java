package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio315838$17
	implements DetailsListener
{

	final Audio315838 this$0;
	final AudioItem val$item;

	/**
	 * Removes dialog 3 before showing dialog 2, which reads the fields filled here.
	 */
	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		if (trackDetails != null)
		{
			this$0.trackInfoArtist = trackDetails.artist;
			this$0.trackInfoAlbum = trackDetails.album;
			this$0.trackInfoYear = trackDetails.year;
		} else
		{
			// Empty strings instead of null when no details arrive, so the view shows blank
			// fields.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared here, since these details carry no value for it.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio315838$17(Audio315838 audio315838, AudioItem audioitem)
	{
		this$0 = audio315838;
		val$item = audioitem;
	}
}
