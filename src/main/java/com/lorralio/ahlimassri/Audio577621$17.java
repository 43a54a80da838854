package com.lorralio.ahlimassri;

final class Audio577621$17 implements TrackInfoListener {
	final Audio577621 audio;
	final AudioItem item;

	Audio577621$17(Audio577621 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo audioInfo) {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.trackInfoTitle = this.item.title;
		// A null result clears artist, album and year, so values from the previous track are never
		// shown.
		if(audioInfo != null) {
			this.audio.trackInfoArtist = audioInfo.artist;
			this.audio.trackInfoAlbum = audioInfo.album;
			this.audio.trackInfoYear = audioInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// All fields are set and the adapter refreshed before dialog 2 is shown, so the dialog
		// reads the current values.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshAdapter();
		this.audio.showingTrackInfo = true;
		this.audio.showRefreshProgress();
		this.audio.showDialog(2);
	}
}
