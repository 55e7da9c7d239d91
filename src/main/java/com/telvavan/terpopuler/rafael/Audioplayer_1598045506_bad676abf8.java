package com.telvavan.terpopuler.rafael;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks and shows a tapped track's info.
 */
public class Audioplayer_1598045506_bad676abf8 extends Activity {
	static final String PLAYLIST_FILE = "playlist.json";
	private static final String PLAYLIST_ID = "playlist";

	/**
	 * Set by the download callback when fetching a track failed.
	 */
	String statusMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
	boolean trackInfoReady;
	/**
	 * Dialog 2's text, composed by applyTrackInfo.
	 */
	private String trackInfoText = "";

	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audioplayer_1598045506_bad676abf8_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				tracks.clear();
				Playlist playlist = Audioplayer_1598045506_bad676abf8_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					tracks.addAll(playlist.tracks);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);
		setContentView(list);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(Audioplayer_1598045506_bad676abf8_PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1598045506_bad676abf8_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1598045506_bad676abf8_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1598045506_bad676abf8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * First run: a new playlist is expanded from the app's arrays and saved, so the next start
	 * loads it.
	 */
	private void expandPlaylist() {
		Audioplayer_1598045506_bad676abf8_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		Intent intent = new Intent(Audioplayer_1598045506_bad676abf8_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audioplayer_1598045506_bad676abf8_PlaylistManager.class);
		intent.putExtra(Audioplayer_1598045506_bad676abf8_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audioplayer_1598045506_bad676abf8_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audioplayer_1598045506_bad676abf8_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1598045506_bad676abf8_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1598045506_bad676abf8_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audioplayer_1598045506_bad676abf8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showTrackInfo(AudioItem item) {
		statusMessage = null;
		showDialog(3);
		new TrackDownloader(this).download(item.url, new Audioplayer_1598045506_bad676abf8$16(this, item));
	}

	/**
	 * Runs on the download's thread: a fetched file has its metadata read; the result is shown
	 * on the UI thread.
	 */
	static void handleTrackResult(final Audioplayer_1598045506_bad676abf8 outer, final AudioItem item, TrackResult result) {
		if (result.file != null) {
			final TrackMeta meta = TrackMeta.read(result.file.getPath());
			outer.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Audioplayer_1598045506_bad676abf8$17(outer, item).onMetaReceived(meta);
				}
			});
		} else if (outer.statusMessage == null) {
			outer.runOnUiThread(new Audioplayer_1598045506_bad676abf8$18(outer, item));
		} else {
			outer.runOnUiThread(new Audioplayer_1598045506_bad676abf8$19(outer));
		}
	}

	static void clearTrackInfo(Audioplayer_1598045506_bad676abf8 outer) {
		outer.infoTitle = outer.infoArtist = outer.infoAlbum = outer.infoGenre = outer.infoComment = outer.infoUrl = "";
		outer.trackInfoReady = false;
	}

	/**
	 * Dialog 2's text: the title, then each of artist, album, genre, comment and URL that is not
	 * empty, a line each.
	 */
	static void applyTrackInfo(Audioplayer_1598045506_bad676abf8 outer) {
		StringBuilder text = new StringBuilder(outer.infoTitle);
		for (String value : new String[] {outer.infoArtist, outer.infoAlbum, outer.infoGenre, outer.infoComment, outer.infoUrl}) {
			if (value != null && value.length() > 0) {
				text.append('\n').append(value);
			}
		}
		outer.trackInfoText = text.toString();
	}

	static void updateViews(Audioplayer_1598045506_bad676abf8 outer) {
		if (outer.trackInfoReady) {
			outer.setTitle(outer.infoTitle);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.status_downloading));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((AlertDialog) dialog).setMessage(trackInfoText);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			view.setPadding(32, 32, 32, 32);
			final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
			};
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTrackInfo(tracks.get(holder.getAdapterPosition()));
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(tracks.get(position).title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
