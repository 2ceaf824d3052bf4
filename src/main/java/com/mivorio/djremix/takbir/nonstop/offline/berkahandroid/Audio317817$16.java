package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio317817$16
	implements MetadataTask.Listener
{
	private final Audio317817 audio;
	private final AudioItem item;        
	
	Audio317817$16(Audio317817 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata itemInfo)
	{
		audio.showTrackInfo(item, itemInfo);
	}
	
	/**
	 * Only pages -3 and -1 record the HTML on the activity; other error pages are ignored.
	 */
	@Override
	public final void onError(String html, int page)
	{
		switch (page)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
