package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class TrackInfoListener implements MetadataTask.Listener {
	final Audio303789 owner;
	final AudioItem item;

	TrackInfoListener(final Audio303789 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Forwards the loaded metadata to the owner together with the item it was requested for.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int errorType) {
		// only these error codes keep the response text
		switch (errorType) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
