/*
 * Reads a media file's artist, album and genre through MediaMetadataRetriever, and answers null
 * rather than throwing when the file has none of them or can't be opened.
 */
package com.telvavan.terpopuler.rafael;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track file's artist, album and genre.
 */
final class TrackMeta {
	final String artist;
	final String album;
	final String genre;

	private TrackMeta(String artist, String album, String genre) {
		// Missing fields become empty strings, so no field of a built TrackMeta is null.
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.genre = genre != null ? genre : "";
	}

	/**
	 * Null when the file holds none of the three or can't be read.
	 */
	static TrackMeta read(String path) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (artist == null && album == null && genre == null) {
				return null;
			}
			return new TrackMeta(artist, album, genre);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
