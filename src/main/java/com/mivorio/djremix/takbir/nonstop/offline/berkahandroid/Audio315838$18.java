package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio315838$18
	implements Runnable
{

	final Audio315838 this$0;
	final AudioItem val$item;

	/**
	 * Fallback that shows only the item's title and description with other fields blank.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio315838$18(Audio315838 audio315838, AudioItem audioitem)
	{
		this$0 = audio315838;
		val$item = audioitem;
	}
}
