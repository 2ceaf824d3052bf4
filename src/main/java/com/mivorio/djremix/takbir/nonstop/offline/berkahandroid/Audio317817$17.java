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
	 * fields fall back to empty strings.
	 */
	@Override
	public final void onDetailsLoaded(final TrackDetails td)
	{
		audio.removeDialog(3);
		audio.infoTitle = item.title;
		if (td != null)
		{
			audio.infoArtist = td.artist;
			audio.infoAlbum = td.album;
			audio.infoYear = td.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
