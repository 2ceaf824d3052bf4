package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio317817InfoListener
	implements MetadataTask.Listener
{
	private final Audio317817 audio;
	private final AudioItem item;        
	
	Audio317817InfoListener(Audio317817 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * The item is the one captured at creation, not whichever track is current when the result
	 * arrives.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
	
	/**
	 * Only the codes HTTP_ERROR and BAD_PAGE record the HTML on the activity; other error pages are ignored.
	 */
	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
			case MetadataTask.HTTP_ERROR:
			case MetadataTask.BAD_PAGE:
				audio.lastBadHtml = html;
				break;
		}
	}
}
