package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305917$17 implements DetailsListener {
			
			final Audio305917 outer;
			final AudioItem item;
			
			Audio305917$17(Audio305917 paramAudio305917, AudioItem item) {
				outer = paramAudio305917;
				this.item = item;
			}
			
			@Override
			public final void onDetailsLoaded(TrackDetails details) {
				// Closes dialog 3 before dialog 2 is built from the newly filled track fields.
				outer.removeDialog(3);
				outer.trackInfoTitle = item.title;
				if(null != details) {
					outer.trackInfoArtist = details.artist;
					outer.trackInfoAlbum = details.album;
					outer.trackInfoYear = details.year;
				} else {
					// Missing details leave empty strings rather than null, so the views can still
					// be filled.
					outer.trackInfoArtist = "";
					outer.trackInfoAlbum = "";
					outer.trackInfoYear = "";
				}
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;
				outer.showingTrackInfo = true;
				outer.showDialog(2);
			}
}
