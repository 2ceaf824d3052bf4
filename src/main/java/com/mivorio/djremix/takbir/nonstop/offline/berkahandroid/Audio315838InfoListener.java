package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Ties a metadata result to the item it was requested for and hands it to the activity that
 * created this listener.
 */
final class Audio315838InfoListener
	implements MetadataTask.Listener
{

	final Audio315838 activity;
	final AudioItem item;

	/**
	 * Forwards metadata for the item captured when this listener was created.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
		default:
			return;

		// Only errors HTTP_ERROR and BAD_PAGE keep the HTML in lastBadHtml; every other code is ignored.
		case MetadataTask.HTTP_ERROR:
		case MetadataTask.BAD_PAGE:
			activity.lastBadHtml = html;
			break;
		}
	}

	Audio315838InfoListener(Audio315838 activity, AudioItem audioitem)
	{
		this.activity = activity;
		this.item = audioitem;
	}
}
