package com.telvavan.terpopuler.rafael;

/**
 * Receives a track's metadata, null when the track holds none.
 */
interface MetaCallback {
	void onMetaReceived(TrackMeta meta);
}
