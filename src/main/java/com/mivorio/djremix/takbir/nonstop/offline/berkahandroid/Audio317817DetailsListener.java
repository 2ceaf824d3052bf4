package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Title and description always come from the item itself, never from the loaded details.
 */
final class Audio317817DetailsListener
	implements DetailsListener
{
	private final Audio317817 audio;
	private final AudioItem item;        
	
	Audio317817DetailsListener(Audio317817 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
        
	/**
	 * Dialog 3 is dismissed before dialog 2 opens; when details is null, the artist, album and year
	 * fields fall back to empty strings.
	 */
	@Override
	public final void onDetailsLoaded(final TrackDetails details)
	{
		audio.removeDialog(3);
		audio.infoTitle = item.title;
		if (details != null)
		{
			audio.infoArtist = details.artist;
			audio.infoAlbum = details.album;
			audio.infoYear = details.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// The shoutcast field is blank whether or not details arrived.
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
