/*
 * Fills the Audio315838 screen's track info from the item alone: its title and description, with
 * every other field empty. It then swaps dialog 3 for dialog 2.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio315838ShowInfoRunnable
	implements Runnable
{

	final Audio315838 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio315838ShowInfoRunnable(Audio315838 activity, AudioItem audioitem)
	{
		this.activity = activity;
		this.item = audioitem;
	}
}
