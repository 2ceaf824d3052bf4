package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305917$16 implements MetadataTask.Listener {

	final Audio305917 outer;
	final AudioItem item;
	
	Audio305917$16(Audio305917 paramAudio305917, AudioItem item) {
		outer = paramAudio305917;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata data) {
		outer.showTrackInfo(this.item, data);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// The response is kept only for the codes -3 and -1 and is ignored for all others.
		if(responseCode == -3
		|| responseCode == -1) {
			outer.lastHtml = html;
		}
	}
	
}
