/*
 * Shows dialog 2 on an Audio306350 for one AudioItem, using only the item's title and description,
 * after clearing artist, album, year and shoutcast and closing dialog 3.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio306350ShowInfoRunnable implements Runnable {
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final AudioItem item;
	final Audio306350 audio;
	
	Audio306350ShowInfoRunnable(final Audio306350 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
