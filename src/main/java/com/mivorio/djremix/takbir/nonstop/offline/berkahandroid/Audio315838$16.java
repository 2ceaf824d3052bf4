package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio315838$16
	implements MetadataTask.Listener
{

	final Audio315838 this$0;
	final AudioItem val$item;

	/**
	 * Forwards metadata for the item captured when this listener was created.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this$0.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
		default:
			return;

		// Only errors -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
		case -3: 
		case -1: 
			this$0.lastBadHtml = html;
			break;
		}
	}

	Audio315838$16(Audio315838 audio315838, AudioItem audioitem)
	{
		this$0 = audio315838;
		val$item = audioitem;
	}
}
