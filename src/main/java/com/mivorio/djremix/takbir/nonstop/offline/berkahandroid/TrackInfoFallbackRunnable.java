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
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);								
	}
}
