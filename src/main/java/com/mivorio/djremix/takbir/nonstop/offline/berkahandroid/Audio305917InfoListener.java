package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * Sends stream status for one item to Audio305917.showTrackInfo. A null result is forwarded as is.
 */
final class Audio305917InfoListener implements MetadataTask.Listener {

	final Audio305917 outer;
	final AudioItem item;
	
	Audio305917InfoListener(Audio305917 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata data) {
		outer.showTrackInfo(this.item, data);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// The response is kept only for the codes HTTP_ERROR and BAD_PAGE and is ignored for all others.
		if(responseCode == MetadataTask.HTTP_ERROR
		|| responseCode == MetadataTask.BAD_PAGE) {
			// Other codes keep the previous lastHtml.
			outer.lastHtml = html;
		}
	}
	
}
