package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio317817$17
	implements DetailsListener
{
	private final Audio317817 audio;
	private final AudioItem item;        
	
	Audio317817$17(Audio317817 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
        
	/**
	 * Dialog 3 is dismissed before dialog 2 opens; when td is null, the artist, album and year
	 * fields fall back to empty strings so formatTrackInfo never sees stale values.
	 */
	@Override
	public final void onDetailsReady(final TrackDetails td)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;
		if (td != null)
		{
			audio.trackArtist = td.artist;
			audio.trackAlbum = td.album;
			audio.trackYear = td.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.formatTrackInfo();
		audio.showingTrackInfo = true;
		audio.stopTrackInfoLookup();
		audio.showDialog(2);
	}
}
