package com.telvavan.terpopuler.rafael;

/**
 * The player's side of the playlist managers. Nothing in this app plays audio: it keeps the
 * playlist it was last told about.
 */
final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
