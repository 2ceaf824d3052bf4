package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio303789 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Audio303789 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3); 
		Audio303789.access$5300(owner);
		Audio303789.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio303789.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);								
	}
}
