/*
 * Runs the launcher screen under Robolectric: its first start and a later one, its grid in
 * landscape, and tapping a track. A tap fetches the track, shows a progress dialog, then shows
 * either an info dialog or a toast. Track tests save a playlist file pointing at a local
 * HttpServer before the screen starts, so the screen loads those tracks. The server is created at
 * most once per test and stopped afterwards.
 */
package com.telvavan.terpopuler.rafael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created by the first startWithTracks call of a test and reused by later ones; null in tests
	 * that never fetch.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Starts the screen as the app starts, running the services it starts. */
	private static Audioplayer_1598045506_bad676abf8 start() throws Exception {
		// setupActivity takes the screen through create, start and resume; the services it started
		// then run, and idling delivers what they posted back.
		Audioplayer_1598045506_bad676abf8 activity = Robolectric.setupActivity(Audioplayer_1598045506_bad676abf8.class);
		Host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The list is the first view under the content frame.
	 */
	private static RecyclerView list(Audioplayer_1598045506_bad676abf8 activity) {
		return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static List<String> titles(Audioplayer_1598045506_bad676abf8 activity) {
		List<String> titles = new ArrayList<>();
		RecyclerView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((android.widget.TextView) list.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/**
	 * The first start finds no playlist file, so the playlist is expanded from the titles resource
	 * and saved. A second start runs exactly one started service, the load of that file, and lists
	 * the same titles.
	 */
	@Test
	public void firstStartExpandsThePlaylistAndTheNextStartLoadsItsFile() throws Exception {
		List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
		Audioplayer_1598045506_bad676abf8 first = start();
		assertEquals(expected, titles(first));
		// One column in the default portrait configuration.
		assertEquals(1, ((GridLayoutManager) list(first).getLayoutManager()).getSpanCount());
		assertTrue(app.getFileStreamPath(Audioplayer_1598045506_bad676abf8.PLAYLIST_FILE).exists());

		Audioplayer_1598045506_bad676abf8 second = Robolectric.setupActivity(Audioplayer_1598045506_bad676abf8.class);
		Host.run(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(expected, titles(second));
	}

	/**
	 * With a 360dp short side the portrait list has one 360dp-wide column, and a 1080dp landscape
	 * width divided by 360 gives 3 columns. Removing and re-adding the list checks that attaching
	 * again keeps that count.
	 */
	@Test
	@Config(qualifiers = "w1080dp-h360dp-land")
	public void landscapeGridTakesTheColumnCountNearestThePortraitColumnWidth() throws Exception {
		RecyclerView list = list(start());
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

		ViewGroup content = (ViewGroup) list.getParent();
		content.removeView(list);
		content.addView(list);
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	/** A screen whose saved playlist has a track for each path of the test's server. */
	private Audioplayer_1598045506_bad676abf8 startWithTracks(String... paths) throws Exception {
		if (server != null) {
			return start(paths);
		}
		// Port 0 lets the system choose a free port, read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = "audio".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A live stream has no length; 404 for a missing track
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("live") ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return start(paths);
	}

	/**
	 * Paths that already start with http are used as given, so a test can point a track elsewhere;
	 * others go to this test's server. The playlist is saved before start, so the screen loads
	 * these tracks instead of the default ones.
	 */
	private Audioplayer_1598045506_bad676abf8 start(String... paths) throws Exception {
		Playlist playlist = new Playlist("test", "Test");
		for (String path : paths) {
			String url = path.startsWith("http") ? path : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
			playlist.tracks.add(new AudioItem("Title of " + path, url, "", "audio/mpeg"));
		}
		new Playlist.PlaylistLoader(playlist).save(app, Audioplayer_1598045506_bad676abf8.PLAYLIST_FILE);
		return start();
	}

	/** Taps track i; returns dialog 2 once the progress dialog is removed, null when it was not shown. */
	private static AlertDialog tap(Audioplayer_1598045506_bad676abf8 activity, int i) throws Exception {
		// Reset so that a toast seen afterwards is one this tap caused.
		ShadowToast.reset();
		list(activity).getChildAt(i).performClick();
		// Dialog 3 is the progress dialog and must show right after the tap.
		Dialog progress = shadowOf(activity).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Polls up to 500 times at 10 ms for the fetch to finish and the screen to remove dialog
		// 3.
		for (int n = 0; n < 500 && shadowOf(activity).getDialogById(3) != null; n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shadowOf(activity).getDialogById(3));
		AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
		// A toast means the fetch failed, and null is then returned even if a dialog 2 exists.
		return ShadowToast.getTextOfLatestToast() == null ? info : null;
	}

	/**
	 * The metadata is registered for the path TrackDownloader writes: the cache directory plus the
	 * URL's last segment. The message is title, artist, album, genre and URL, one per line, and
	 * the screen title becomes the track title.
	 */
	@Test
	public void trackInfoShowsTheFetchedFilesMetadata() throws Exception {
		Audioplayer_1598045506_bad676abf8 activity = startWithTracks("song.mp3");
		String fetched = new File(app.getCacheDir(), "song.mp3").getPath();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fetched), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fetched), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fetched), MediaMetadataRetriever.METADATA_KEY_GENRE, "A Genre");

		AlertDialog info = tap(activity, 0);

		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		assertEquals("Title of song.mp3\nAn Artist\nAn Album\nA Genre\n" + url, shadowOf(info).getMessage().toString());
		assertEquals("Title of song.mp3", activity.getTitle().toString());
	}

	/**
	 * Without metadata the message holds only title and URL. The live track is answered with no
	 * length, so nothing is fetched, yet the info dialog still shows and the title still changes.
	 */
	@Test
	public void trackWithoutMetadataAndLiveStreamShowTitleAndUrl() throws Exception {
		Audioplayer_1598045506_bad676abf8 plain = startWithTracks("plain.mp3");
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		assertEquals("Title of plain.mp3\n" + base + "plain.mp3", shadowOf(tap(plain, 0)).getMessage().toString());

		// Robolectric prepares a managed dialog only once, so each track gets a screen of its own
		Audioplayer_1598045506_bad676abf8 live = startWithTracks("live");
		assertEquals("Title of live\n" + base + "live", shadowOf(tap(live, 0)).getMessage().toString());
		assertEquals("Title of live", live.getTitle().toString());
	}

	@Test
	public void failedFetchShowsTheToastAndNoInfo() throws Exception {
		// Starting and stopping a server leaves a port with nothing listening, so that URL fails
		// to connect while missing.mp3 gets a 404. Both taps end in the toast and no dialog.
		HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String unreachable = "http://127.0.0.1:" + closed.getAddress().getPort() + "/gone.mp3";
		closed.start();
		closed.stop(0);
		Audioplayer_1598045506_bad676abf8 activity = startWithTracks("missing.mp3", unreachable);

		for (int i = 0; i < 2; i++) {
			assertNull(tap(activity, i));
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}
}
