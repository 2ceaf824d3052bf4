package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class Audio305917$18 implements Runnable {
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	final Audio305917 outer;
	final AudioItem item;
	Audio305917$18(Audio305917 paramAudio305917, AudioItem item) {
		outer = paramAudio305917;
		this.item = item;
	}
}
