/*
 * Removes the progress dialog and shows the track-info dialog for one item, filled only from the
 * item's title and description.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio303789ShowInfoRunnable implements Runnable {
	final Audio303789 owner;
	final AudioItem item;

	Audio303789ShowInfoRunnable(final Audio303789 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(PlainAlbumScreen.DIALOG_GETTING_TRACK_INFO); 
		owner.trackInfoTitle = item.title;
		// Fields the item can't supply are blanked, so values from a track shown earlier do not
		// remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(PlainAlbumScreen.DIALOG_TRACK_INFO);								
	}
}
