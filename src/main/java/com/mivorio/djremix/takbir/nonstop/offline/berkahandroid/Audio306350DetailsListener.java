/*
 * Once track details arrive, fills an Audio306350's track-info fields from the item and the
 * details, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio306350DetailsListener implements DetailsListener {
	@Override
	public final void onDetailsLoaded(final TrackDetails details)
	{
		audio.removeDialog(3);
		audio.trackTitle = item.title;
		// Null details give empty artist, album and year, so no values from an earlier track
		// remain.
		if (details != null) {
			audio.trackArtist = details.artist;
			audio.trackAlbum = details.album;
			audio.trackYear = details.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final AudioItem item;
	final Audio306350 audio;
	
	Audio306350DetailsListener(final Audio306350 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
