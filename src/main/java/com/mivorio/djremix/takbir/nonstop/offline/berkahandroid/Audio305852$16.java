package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305852$16 implements MetadataTask.Listener {
	final Audio305852 activity;
	final AudioItem item;

	Audio305852$16(Audio305852 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only the codes -3 and -1 keep the received text
		if (i != -3 && i != -1) {
			return;
		}
		activity.lastHtml = s;
	}
}
