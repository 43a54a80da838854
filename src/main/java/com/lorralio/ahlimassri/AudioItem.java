package com.lorralio.ahlimassri;

/**
 * One track of a playlist: its file (an address), title, description and track type.
 */
public class AudioItem {
	public final String file;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
