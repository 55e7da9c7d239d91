/*
 * Runs the player screen. On create it asks the playlist manager service to load playlist.json and
 * listens for its local broadcasts: a not-loaded answer starts an expand of a new playlist from
 * resource arrays, saved to the same file, while a loaded or expanded answer copies the manager's
 * current playlist into the list. Tapping a row shows progress dialog 3 and downloads the track.
 * The download callback records a failure message in statusMessage, and handleTrackResult then
 * picks one of three steps to run on the UI thread. Two of those steps fill the info fields,
 * compose trackInfoText and show dialog 2; the third removes the progress dialog and shows a
 * toast.
 */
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks and shows a tapped track's info.
 */
public class Audioplayer_1598045506_bad676abf8 extends Activity {
	/**
	 * Both the load and the expand-and-save requests use this file, so the playlist saved on first
	 * run is the one later starts load.
	 */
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

	/**
	 * The adapter shows these rows; they are rebuilt from the manager's current playlist on each
	 * loaded or expanded broadcast.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A not-loaded answer only starts the expand; the list stays as it was until a later
			// loaded or expanded broadcast arrives.
			if (Audioplayer_1598045506_bad676abf8_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				// Clearing first means a null current playlist leaves the list empty rather than
				// showing old rows.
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
		// The receiver is registered before the load is started so that the service's answer is
		// not missed.
		broadcastManager.registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1598045506_bad676abf8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// LocalBroadcastManager keeps the receiver until it is unregistered, which would otherwise
		// hold this activity after it is destroyed.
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
		// Cleared before each download so a message left by an earlier failure cannot send this
		// track to the failure toast.
		statusMessage = null;
		// Progress dialog 3 stays up until one of the three UI-thread steps removes it.
		showDialog(3);
		new TrackDownloader(this).download(item.url, new TrackDownloadCallback(this, item));
	}

	/**
	 * Runs on the download's thread: a fetched file has its metadata read; the result is shown
	 * on the UI thread.
	 */
	static void handleTrackResult(final Audioplayer_1598045506_bad676abf8 outer, final AudioItem item, TrackResult result) {
		// A fetched file gets its metadata read; with no file and no recorded message, the dialog
		// shows the title and URL only; with no file and a message, the failure toast is shown.
		if (result.file != null) {
			// The metadata is read here, on the download's thread, and only the finished value is
			// passed to the UI thread.
			final TrackMeta meta = TrackMeta.read(result.file.getPath());
			outer.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new MetaInfoCallback(outer, item).onMetaReceived(meta);
				}
			});
		} else if (outer.statusMessage == null) {
			outer.runOnUiThread(new ItemInfoRunnable(outer, item));
		} else {
			outer.runOnUiThread(new FailureToastRunnable(outer));
		}
	}

	static void clearTrackInfo(Audioplayer_1598045506_bad676abf8 outer) {
		// Empty strings rather than null, so applyTrackInfo skips any field that is not filled in
		// afterwards.
		outer.infoTitle = outer.infoArtist = outer.infoAlbum = outer.infoGenre = outer.infoComment = outer.infoUrl = "";
		outer.trackInfoReady = false;
	}

	/**
	 * Dialog 2's text: the title, then each of artist, album, genre, comment and URL that is not
	 * empty, a line each.
	 */
	static void applyTrackInfo(Audioplayer_1598045506_bad676abf8 outer) {
		// For example, title Song, artist A, album empty, genre Rock, comment empty and URL u give
		// Song, A, Rock and u on four lines.
		StringBuilder text = new StringBuilder(outer.infoTitle);
		for (String value : new String[] {outer.infoArtist, outer.infoAlbum, outer.infoGenre, outer.infoComment, outer.infoUrl}) {
			if (value != null && value.length() > 0) {
				text.append('\n').append(value);
			}
		}
		outer.trackInfoText = text.toString();
	}

	static void updateViews(Audioplayer_1598045506_bad676abf8 outer) {
		// The window title changes only once a result has been applied.
		if (outer.trackInfoReady) {
			outer.setTitle(outer.infoTitle);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// This text is used only when the dialog is first built; later showings get their text
			// from onPrepareDialog.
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
		// A managed dialog is created once and then reused, so dialog 2's message is set to the
		// latest track's text each time it is shown.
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
					// The holder's position is read at click time, so the row opens the track it
					// shows now.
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

	static final class TrackDownloadCallback
		implements TrackDownloader.Callback {

		final Audioplayer_1598045506_bad676abf8 outer
		;

		final AudioItem item
		;

		TrackDownloadCallback (
			Audioplayer_1598045506_bad676abf8 outer_,
			final AudioItem item_) {

			outer =
				outer_;

			item =
				item_;
		}

		// Polymorphic methods

		@Override
		public final void
			onResult ( TrackResult result ) {

			Audioplayer_1598045506_bad676abf8.handleTrackResult ( outer, item, result );
		}

		@Override
		public final void
			onStatus ( String message, int status ) {

			// Only statuses -3 and -1 record their message; for any other status statusMessage
			// stays null.
			if ( status == -3 ||
				 status == -1 ) {

				outer.statusMessage =
					message;
			}
		}
	}

	static final class MetaInfoCallback implements MetaCallback {
		final Audioplayer_1598045506_bad676abf8 outer;
		final AudioItem item;

		MetaInfoCallback(final Audioplayer_1598045506_bad676abf8 outer_, final AudioItem item_ ) {
			outer = outer_;
			item = item_;
		}

		@Override
		public final void
			onMetaReceived ( TrackMeta meta ) {

			// removeDialog dismisses the progress dialog and discards it, so the next tap builds a
			// new one.
			outer.removeDialog ( 3 );
			Audioplayer_1598045506_bad676abf8.clearTrackInfo ( outer );
			outer.infoTitle = item.title;

			// Without metadata, artist, album and genre stay blank, and the dialog shows only the
			// title and the URL.
			if ( meta != null ) {

				outer.infoArtist = meta.artist;
				outer.infoAlbum = meta.album;
				outer.infoGenre = meta.genre;
			}
			else {

				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}

			outer.infoComment =
				"";

			outer.infoUrl = item.url;

			// The text is composed before showDialog so that onPrepareDialog puts the new text in
			// the dialog.
			Audioplayer_1598045506_bad676abf8.applyTrackInfo ( outer );

			// This is set before updateViews, which changes the window title only when the flag is
			// true.
			outer.trackInfoReady =
				true;

			Audioplayer_1598045506_bad676abf8.updateViews ( outer );
			outer.showDialog ( 2 );
		}
	}

	static final class ItemInfoRunnable implements Runnable {
		final Audioplayer_1598045506_bad676abf8 outer;
		final AudioItem item;

		ItemInfoRunnable(final Audioplayer_1598045506_bad676abf8 outer_, final AudioItem item_ ) {
			outer = outer_;
			item = item_;
		}

		@Override
		public final void
			run ( ) {

			// These are the same steps as MetaInfoCallback with null metadata.
			outer.removeDialog ( 3 );
			Audioplayer_1598045506_bad676abf8.clearTrackInfo ( outer );

			outer.infoTitle =
				item.title;

			outer.infoArtist =
				"";

			outer.infoAlbum =
				"";

			outer.infoGenre =
				"";

			outer.infoComment =
				"";

			outer.infoUrl = item.url;

			Audioplayer_1598045506_bad676abf8.applyTrackInfo ( outer );

			outer.trackInfoReady =
				true;

			Audioplayer_1598045506_bad676abf8.updateViews ( outer );

			outer.showDialog ( 2 );
		}
	}

	static final class FailureToastRunnable implements Runnable {
		final Audioplayer_1598045506_bad676abf8 outer;

		FailureToastRunnable(final Audioplayer_1598045506_bad676abf8 outer_) {
			outer = outer_;
		}

		@Override
		public final void
			run ( ) {

			// The progress dialog is removed on failure too, so it does not stay up over the
			// toast.
			outer.removeDialog ( 3 );
			Toast.makeText ( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show ( );
		}
	}
}
