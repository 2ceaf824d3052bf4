/*
 * Forwards one audio item's metadata lookup result to its Audio303789 screen, and on failure keeps
 * the response text only for HTTP_ERROR and BAD_PAGE codes.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio303789InfoListener implements MetadataTask.Listener {
	final Audio303789 owner;
	final AudioItem item;

	Audio303789InfoListener(final Audio303789 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int code) {
		// only these error codes keep the response text
		switch (code) {
		case MetadataTask.HTTP_ERROR:
		case MetadataTask.BAD_PAGE:
			// Other codes are dropped silently, and lastBadHtml holds only the most recent text.
			owner.lastBadHtml = html;
			break;
		}
	}
}
