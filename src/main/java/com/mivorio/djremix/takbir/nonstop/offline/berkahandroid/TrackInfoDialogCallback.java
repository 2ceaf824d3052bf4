package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Fills the track info dialog from fetched details, with blank fields when no details came back.
 */
final class TrackInfoDialogCallback implements DetailsListener {
	@Override
	public final void onDetailsLoaded(final TrackDetails _trackDetails)
	{
		// Dialog 3 is dismissed before dialog 2 is shown, in that order.
		audio.removeDialog(3);
		audio.trackTitle = item.title;
		if (_trackDetails != null) {
			audio.trackArtist = _trackDetails.artist;
			audio.trackAlbum = _trackDetails.album;
			audio.trackYear = _trackDetails.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// Shoutcast info is always cleared for playlist items.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final AudioItem item;
	final Audio306350 audio;
	
	TrackInfoDialogCallback(final Audio306350 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
