/*
 * Holds a playlist's metadata and tracks, with two helpers that produce one. PlaylistLoader reads
 * a JSON file into a new Playlist and writes its playlist back with the save time.
 * PlaylistExpander pairs four parallel string arrays into tracks. Both keep volatile state, so
 * another thread can cancel a read or build and poll its progress.
 */
package com.telvavan.terpopuler.rafael;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in a private file as plain JSON;
 * PlaylistExpander builds it from string arrays.
 */
public class Playlist {
	public final String id;
	public final String title;
	public String baseUrl, path, folder, dir;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads and writes a playlist file. A state of CANCELLED, set from another thread, stops a
	 * read.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ABORTED
		}

		public volatile LoadState state = LoadState.IDLE;
		/**
		 * When the file that was opened was saved.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none.
		 */
		public void open(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null; ) {
					// A cancel seen between lines returns at once: the state stays CANCELLED, the
					// playlist is unchanged, and the try closes the reader.
					if (isCancelled()) {
						return;
					}
					text.append(line).append('\n');
				}
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				// id, tracks and timestamp are required, and a missing one aborts the read; a
				// missing title becomes an empty string, and the four location fields become null.
				Playlist read = new Playlist(json.getString("id"), json.optString("title"));
				read.baseUrl = json.optString("baseUrl", null);
				read.path = json.optString("path", null);
				read.folder = json.optString("folder", null);
				read.dir = json.optString("dir", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.optString("title"), track.optString("url"),
							track.optString("description"), track.optString("type")));
				}
				timestamp = json.getLong("timestamp");
				// Replaced only once the whole file has parsed, so a bad file leaves the earlier
				// playlist in place.
				playlist = read;
			} catch (JSONException e) {
				state = LoadState.ABORTED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			// A cancel that arrives after parsing keeps the state CANCELLED, even though the new
			// playlist has already been stored.
			if (!isCancelled()) {
				state = LoadState.LOADED;
			}
		}

		/**
		 * Returns the playlist from the constructor or from the last open that parsed, or null if
		 * there is neither.
		 */
		public Playlist load(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			try {
				JSONArray tracks = new JSONArray();
				// Needs a playlist, from the constructor or from an earlier open.
				for (AudioItem track : playlist.tracks) {
					tracks.put(new JSONObject().put("title", track.title).put("url", track.url)
							.put("description", track.description).put("type", track.type));
				}
				// A null location field drops its key, and open reads a missing one back as null,
				// so those nulls survive a round trip. The stored timestamp is the time of this
				// save.
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("baseUrl", playlist.baseUrl).put("path", playlist.path)
						.put("folder", playlist.folder).put("dir", playlist.dir)
						.put("tracks", tracks).put("timestamp", System.currentTimeMillis());
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				state = LoadState.ABORTED;
				throw new IOException(e);
			}
			state = LoadState.SAVED;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isAborted() {
			return state == LoadState.ABORTED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}

	/**
	 * Builds a playlist from four arrays that line up: track URLs, titles, descriptions and
	 * track types.
	 */
	public static class PlaylistExpander {
		public String baseUrl, path, folder, dir;
		private final String id;
		private final String title;
		private String[] files, titles, descriptions, trackTypes;
		private volatile boolean cancelled, running, finished;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Keeps the array references as given; nothing is checked until build.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Null when the arrays don't line up or when cancelled.
		 */
		public Playlist build() {
			running = true;
			try {
				// Example: three files with two titles give null, as does any null array.
				if (files == null || titles == null || descriptions == null || trackTypes == null
						|| titles.length != files.length || descriptions.length != files.length
						|| trackTypes.length != files.length) {
					return null;
				}
				Playlist playlist = new Playlist(id, title);
				playlist.baseUrl = baseUrl;
				playlist.path = path;
				playlist.folder = folder;
				playlist.dir = dir;
				// The i-th entry of each array forms the i-th track, with the file as its URL.
				for (int i = 0; i < files.length; i++) {
					// Checked before each track, so a cancel from another thread stops at the next
					// track and discards the partial playlist.
					if (cancelled) {
						return null;
					}
					playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
				}
				return playlist;
			} finally {
				// Runs on every exit, null returns included, so after build both isPending and
				// isRunning are false.
				running = false;
				finished = true;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !finished;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
