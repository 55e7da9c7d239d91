/*
 * Downloads one URL to one file per request on the IntentService worker thread. Each stage is
 * reported as a local broadcast whose action ends in the stage name and which carries all of the
 * request's extras. Cancel requests skip the queue: onStartCommand, which runs on the main thread
 * as each intent arrives, records the cancel time for each URI in a concurrent map. The worker
 * checks that map before it starts and after every chunk it copies.
 */
package com.telvavan.terpopuler.rafael;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED with the request's extras. CANCEL is taken in onStartCommand, so
 * it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.telvavan.terpopuler.rafael.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.telvavan.terpopuler.rafael.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * The time of the latest cancel request for each URI. Requests made at or before it stop.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel without TIMESTAMP uses the current time, and a download without one defaults to
		// 0 below. Such a cancel therefore stops every earlier request for that URI, and a request
		// with no timestamp is stopped by any cancel recorded for its URI.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
					intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// Example: a cancel at 1000 stops requests stamped 900 or 1000 but not one stamped 1100.
		return cancelTime != null && timestamp <= cancelTime;
	}

	private void broadcast(Intent request, String result, String errorMessage, long bytes, long total) {
		Intent intent = new Intent(PREFIX + "broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (errorMessage != null) {
			intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
		}
		if ("PROGRESS".equals(result)) {
			intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
			intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL was taken in onStartCommand
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
		if (isCancelled(uri, timestamp)) {
			broadcast(intent, "CANCELLED", null, 0, 0);
			return;
		}
		// Returns before the delete at the end, so a file that was already there is left as it
		// was.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
			broadcast(intent, "ERROR", "File exists: " + file, 0, 0);
			return;
		}
		broadcast(intent, "DOWNLOADING", null, 0, 0);
		// Starts as CANCELLED, so a copy loop that ends because of a cancel keeps that result.
		String result = "CANCELLED";
		String errorMessage = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' is compared, after trimming and lowercasing:
			// audio/MPEG; charset=x is checked as audio/mpeg, so list entries must be lowercase to
			// match.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable MIME type " + type + ": " + uri);
			}
			// This is -1 when the server sends no length.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(uri, timestamp); ) {
					out.write(buffer, 0, n);
					bytes += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always reports; after that, at
					// most one PROGRESS goes out every 250 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						broadcast(intent, "PROGRESS", null, bytes, total);
					}
				}
			}
			if (!isCancelled(uri, timestamp)) {
				result = "DOWNLOADED";
			}
		} catch (IOException e) {
			result = "ERROR";
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Any result but DOWNLOADED removes the partly written file.
		if (!"DOWNLOADED".equals(result)) {
			file.delete();
		}
		broadcast(intent, result, errorMessage, 0, 0);
	}
}
