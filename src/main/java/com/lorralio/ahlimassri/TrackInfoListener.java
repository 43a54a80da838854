package com.lorralio.ahlimassri;

/**
 * Receives a track file's tags, or null when it has none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
