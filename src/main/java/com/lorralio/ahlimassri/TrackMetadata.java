package com.lorralio.ahlimassri;

/**
 * What a stream server reports of the song now playing.
 */
public class TrackMetadata {
	public final String songTitle;

	public TrackMetadata(String songTitle) {
		this.songTitle = songTitle;
	}
}
