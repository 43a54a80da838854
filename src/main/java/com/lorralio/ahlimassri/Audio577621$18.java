package com.lorralio.ahlimassri;

final class Audio577621$18 implements Runnable {
	final Audio577621 audio;
	final AudioItem item;

	Audio577621$18(Audio577621 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	/**
	 * This is the no-metadata path. Artist, album, year and shoutcast are always blank, and the
	 * title and description come from the item.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.showRefreshProgress();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshAdapter();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
