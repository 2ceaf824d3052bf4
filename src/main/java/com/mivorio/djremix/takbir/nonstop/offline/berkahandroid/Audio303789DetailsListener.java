/*
 * Fills an Audio303789 screen's track info fields from loaded tags, or blanks them when the tags
 * could not be read. It then marks the info as showing and opens the info dialog.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio303789DetailsListener implements DetailsListener {
	final Audio303789 owner;
	final AudioItem item;

	Audio303789DetailsListener(final Audio303789 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(final TrackDetails details) {
		// The waiting dialog is removed before the track info dialog is shown.
		owner.removeDialog(PlainAlbumScreen.DIALOG_GETTING_TRACK_INFO); 

		// The title always comes from the playlist item, not from the tags.
		owner.trackInfoTitle = item.title;
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(PlainAlbumScreen.DIALOG_TRACK_INFO);
	}
}
