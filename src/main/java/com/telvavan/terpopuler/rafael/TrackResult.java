package com.telvavan.terpopuler.rafael;

import java.io.File;

/**
 * What TrackDownloader fetched for a URL: the file, or null when nothing was fetched.
 */
final class TrackResult {
	final String url;
	final File file;

	TrackResult(String url, File file) {
		this.url = url;
		this.file = file;
	}
}
