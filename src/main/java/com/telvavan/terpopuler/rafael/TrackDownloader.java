/*
 * Fetches one URL into the app's cache directory on a new thread. fetch opens the connection,
 * checks the answer and copies the body. That same worker thread then pairs the file, or null,
 * with the URL in a TrackResult for onResult. onStatus may come first, on that thread, to say why
 * nothing was fetched.
 */
package com.telvavan.terpopuler.rafael;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track into the cache directory on a worker thread. Status -1 is an I/O failure, -3 an
 * HTTP error; an answer with no length, a live stream, is not fetched. onResult always ends it.
 */
final class TrackDownloader {
	interface Callback {
		void onResult(TrackResult result);

		void onStatus(String message, int status);
	}

	private final Context context;

	TrackDownloader(Context context) {
		// The application context lets the worker thread outlive an activity that passed itself
		// in.
		this.context = context.getApplicationContext();
	}

	void download(final String url, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onResult(new TrackResult(url, fetch(url, callback)));
			}
		}).start();
	}

	private File fetch(String url, Callback callback) {
		String name = Uri.parse(url).getLastPathSegment();
		File file = new File(context.getCacheDir(), name != null ? name : "track");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				callback.onStatus("HTTP " + code + " " + connection.getResponseMessage() + ": " + url, -3);
				return null;
			}
			if (connection.getContentLengthLong() < 0) {
				return null;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			return file;
		} catch (IOException e) {
			// Removes a partly written file so a failed copy leaves nothing behind.
			file.delete();
			callback.onStatus(e.toString(), -1);
			return null;
		} finally {
			// Null when openConnection itself threw.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
