/*
 * Keeps cache entries in a LinkedHashMap in access order, so iteration runs from least to most
 * recently used, and caps the map at a fixed capacity. Each insert goes through entry(), which may
 * push out the eldest entry, delete its file and report that to the MapListener. Status changes go
 * to the StatusListener. read and write turn the map into a JSON object with an items array in
 * that same order, so a round trip keeps the order.
 */
package com.telvavan.terpopuler.rafael;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by their URL, least recently used first. When the map grows past its
 * capacity, the least recently used entry is pushed out and its file deleted. Its file form is
 * plain JSON, read and written by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onFileDeleted(String item, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public MapListener mapListener;
	public AudioCache.StatusListener statusListener;

	private final int capacity;
	private final String directory;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, MapListener mapListener) {
		this.capacity = capacity;
		this.mapListener = mapListener;
		this.directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
		// The third argument, true, makes get and put move an entry to the end, so reads through
		// getItem count as use; containsKey and iteration over values do not.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put. With capacity 2 and entries A and B, putting C gives size
				// 3, so A is pushed out and removed.
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				pushOut(eldest.getKey(), eldest.getValue().path);
				return true;
			}
		};
	}

	private void pushOut(String item, String path) {
		if (path != null && path.length() > 0) {
			File file = new File(path);
			// A file that is already gone counts as deleted, so the listener hears false only when
			// a present file could not be removed.
			boolean deleted = !file.exists() || file.delete();
			if (mapListener != null) {
				mapListener.onFileDeleted(item, path, deleted);
			}
		}
	}

	private CacheItem entry(String item) {
		CacheItem entry = items.get(item);
		if (entry == null) {
			entry = new CacheItem();
			items.put(item, entry);
		}
		return entry;
	}

	private void notifyStatus(String item, CacheItem.ItemState status) {
		if (statusListener != null) {
			statusListener.onStatusChanged(item, status);
		}
	}

	public synchronized boolean contains(String item) {
		return items.containsKey(item);
	}

	public synchronized CacheItem getItem(String item) {
		CacheItem entry = items.get(item);
		// A missing item gets a new empty CacheItem that is not stored in the map, so writing to
		// it leaves the map unchanged.
		return entry != null ? entry : CacheItem.empty();
	}

	public String getPath(String item) {
		return getItem(item).path;
	}

	public CacheItem.ItemState getState(String item) {
		return getItem(item).status;
	}

	public boolean isFlagged(String item) {
		return getItem(item).flags != 0;
	}

	public String getName(String item) {
		return new File(getPath(item)).getName();
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized void setPath(String item, String path) {
		entry(item).path = path;
	}

	public synchronized void setFlag(String item, boolean flag) {
		entry(item).flags = flag ? 1 : 0;
	}

	public synchronized void setProgress(String item, int progress) {
		entry(item).progress = progress;
	}

	public synchronized void setStatus(String item, CacheItem.ItemState status) {
		entry(item).status = status;
		notifyStatus(item, status);
	}

	public synchronized void setState(String item, int flags, CacheItem.ItemState status) {
		CacheItem entry = entry(item);
		entry.flags = flags;
		entry.status = status;
		notifyStatus(item, status);
	}

	/**
	 * A file in the cache directory named after the URL's last segment, numbered when that name
	 * is taken on disk or by another entry.
	 */
	public synchronized String generatePath(String item) {
		String name = Uri.parse(item).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and dash become underscores, and
		// an empty or missing last segment becomes audio; a last segment of my song.mp3 gives
		// my_song.mp3.
		name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(directory, name);
		// Tries song.mp3, then song_1.mp3, song_2.mp3 and so on, until the name is neither on disk
		// nor held by any entry.
		for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++) {
			file = new File(directory, base + "_" + n + extension);
		}
		return file.getPath();
	}

	private boolean isPathTaken(String path) {
		for (CacheItem entry : items.values()) {
			if (path.equals(entry.path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the other map's entries in; they replace entries under the same key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		LinkedHashMap<String, CacheItem> copy;
		// Copies the other map under its lock, then releases that lock before taking this one, so
		// the two locks are never held together. The copy shares the CacheItem objects, and putAll
		// may push out entries past this map's capacity and delete their files.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		// Default capacity and no map listener: when the file lists more entries than that, the
		// earliest listed are pushed out, and their files deleted, while the file is being read.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (InputStream in = context.openFileInput(filename)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem entry = map.entry(json.getString("key"));
				entry.path = json.optString("path");
				entry.flags = json.optInt("flags");
				// A missing status reads as READY. An unknown name makes valueOf throw
				// IllegalArgumentException, which is wrapped as IOException below, as JSON errors
				// are; FileNotFoundException passes through unchanged.
				entry.status = CacheItem.ItemState.valueOf(json.optString("status", CacheItem.ItemState.READY.name()));
				entry.progress = json.optInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad cache file " + filename, e);
		}
		return map;
	}

	void write(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Only the snapshot into JSON holds the lock; the file is written after the lock is
			// released.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> item : items.entrySet()) {
					CacheItem entry = item.getValue();
					array.put(new JSONObject().put("key", item.getKey()).put("path", entry.path)
							.put("flags", entry.flags).put("status", entry.status.name()).put("progress", entry.progress));
				}
			}
			String text = new JSONObject().put("items", array).toString();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
