package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class TrackDetailsListener implements DetailsListener {
	final Audio303789 owner;
	final AudioItem item;

	TrackDetailsListener(final Audio303789 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(final TrackDetails metadata) {
		// Dialog 3 is removed before track info dialog 2 is shown.
		owner.removeDialog(3); 

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year in place of the
		// missing details.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
