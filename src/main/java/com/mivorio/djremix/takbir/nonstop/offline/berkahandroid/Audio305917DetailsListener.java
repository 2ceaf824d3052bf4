/*
 * Callback that fills the activity's track-info fields once track details arrive, then opens the
 * track-info dialog. Title and description always come from the item, and the shoutcast field is
 * always cleared. Null details leave artist, album and year blank.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305917DetailsListener implements DetailsListener {
			
			final Audio305917 outer;
			final AudioItem item;
			
			Audio305917DetailsListener(Audio305917 activity, AudioItem item) {
				outer = activity;
				this.item = item;
			}
			
			@Override
			public final void onDetailsLoaded(TrackDetails details) {
				// Closes the waiting dialog before the track info dialog is built from the newly
				// filled track fields.
				outer.removeDialog(Audio305917.DIALOG_GETTING_TRACK_INFO);
				outer.trackInfoTitle = item.title;
				if(null != details) {
					outer.trackInfoArtist = details.artist;
					outer.trackInfoAlbum = details.album;
					outer.trackInfoYear = details.year;
				} else {
					outer.trackInfoArtist = "";
					outer.trackInfoAlbum = "";
					outer.trackInfoYear = "";
				}
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;
				outer.showingTrackInfo = true;
				outer.showDialog(Audio305917.DIALOG_TRACK_INFO);
			}
}
