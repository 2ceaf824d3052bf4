/*
 * Passes the result of one item's metadata fetch to the activity: metadata goes to showTrackInfo,
 * and on certain errors the received text is kept in lastHtml.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305852InfoListener implements MetadataTask.Listener {
	final Audio305852 activity;
	final AudioItem item;

	Audio305852InfoListener(Audio305852 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only the codes HTTP_ERROR and BAD_PAGE keep the received text
		if (code != MetadataTask.HTTP_ERROR && code != MetadataTask.BAD_PAGE) {
			return;
		}
		activity.lastHtml = html;
	}
}
