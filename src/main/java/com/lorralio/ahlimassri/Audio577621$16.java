package com.lorralio.ahlimassri;

final class Audio577621$16 implements MetadataFetchTask.ResultListener {
	final Audio577621 audio;
	final AudioItem item;

	Audio577621$16(Audio577621 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onStatus(String reason, int status) {
		// Only statuses -3 and -1 store the reason in lastBadHtml. Every other status is ignored.
		switch(status) {
			case -3:
			case -1: {
				this.audio.lastBadHtml = reason;
				break;
			}
		}
	}
}
