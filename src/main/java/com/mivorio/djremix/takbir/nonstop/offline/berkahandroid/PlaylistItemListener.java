package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Sends metadata for one playlist item back to the owning activity.
 */
final class PlaylistItemListener implements MetadataTask.Listener
{
	final AudioItem item;
	final Audio306350 audio;

	PlaylistItemListener(final Audio306350 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String reason, final int errCode)
	{
		// Only codes -1 and -3 are recorded as a metadata error; all other codes are dropped.
		switch (errCode)
		{
			case -1:
			case -3:
				audio.lastBadHtml = reason;
				break;
			default:
				break;
		}
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
}
