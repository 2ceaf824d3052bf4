/*
 * Closes the waiting dialog and opens the track-info dialog with only the item's title and
 * description, leaving every other field blank. It sets the same values as the details listener
 * does when its details are null.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305917ShowInfoRunnable implements Runnable {
	@Override
	public final void run() {
		outer.removeDialog(Audio305917.DIALOG_GETTING_TRACK_INFO);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio305917.DIALOG_TRACK_INFO);
	}
	final Audio305917 outer;
	final AudioItem item;
	Audio305917ShowInfoRunnable(Audio305917 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
}
