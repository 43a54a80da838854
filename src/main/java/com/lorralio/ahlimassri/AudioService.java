package com.lorralio.ahlimassri;

/**
 * Keeps the playlist that playback would use, as the playlist manager hands it on.
 * No player is part of this app's sources.
 */
public final class AudioService {

	/* package */ static volatile Playlist playlist;

	private AudioService() {
	}

	/* package */ static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/* package */ static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
