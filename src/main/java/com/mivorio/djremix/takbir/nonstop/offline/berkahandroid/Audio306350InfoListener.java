package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Sends metadata for one playlist item back to the owning activity.
 */
final class Audio306350InfoListener implements MetadataTask.Listener
{
	final AudioItem item;
	final Audio306350 audio;

	Audio306350InfoListener(final Audio306350 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String html, final int code)
	{
		// Only codes BAD_PAGE and HTTP_ERROR are recorded as a metadata error; all other codes are
		// dropped.
		switch (code)
		{
			case MetadataTask.BAD_PAGE:
			case MetadataTask.HTTP_ERROR:
				// Only the latest page is kept. An earlier one is overwritten.
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Null metadata is forwarded unchanged for showTrackInfo to handle.
	 */
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
}
