/*
 * Asks AudioCacheService for downloads from a local HttpServer and runs the FileDownloader work it
 * starts. It then checks files, item states, the progress notification, broadcasts and the
 * foreground state. The server answers by path: /b/ paths get the second body, /page.mp3 an HTML
 * type, /missing.mp3 a 404, and /slow.mp3 a body held after its first 4096 bytes until the test
 * releases it. Each request's Accept header is recorded, and DOWNLOADED and ERROR broadcasts are
 * collected for broadcast to look up by URL.
 */
package com.telvavan.terpopuler.rafael;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads through AudioCacheService, with FileDownloader run as the host would run it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Package prefix shared by action, broadcast and extra names; X is the prefix of extra keys.
	 */
	private static final String P = "com.telvavan.terpopuler.rafael.";
	private static final String X = P + "extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * slowStarted opens once the first 4096 bytes of /slow.mp3 are flushed. slowRelease lets the
	 * handler send the remaining 12288, and the handler stops waiting after 20 seconds.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
	/**
	 * Two bodies of different content and length, so each saved file can be matched to its URL and
	 * the progress maximum checked against one.length.
	 */
	private final byte[] one = "first file".getBytes(), two = "the second file".getBytes();
	/**
	 * Filled by the server's handler, one entry per request in arrival order.
	 */
	private final List<String> accepts = new ArrayList<>();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// The instance outlives a test, and with it the receivers of services no test destroyed.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			byte[] body = path.startsWith("/b/") ? two : path.equals("/slow.mp3") ? new byte[16384] : one;
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.equals("/slow.mp3")) {
					out.write(body, 0, 4096);
					out.flush();
					slowStarted.countDown();
					slowRelease.await(20, TimeUnit.SECONDS);
					out.write(body, 4096, body.length - 4096);
				} else {
					out.write(body);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag on the server's thread after the wait was cut short.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Opening the latch before the server stops lets a handler still blocked in /slow.mp3
		// finish at once rather than wait out its 20 seconds.
		slowRelease.countDown();
		server.stop(0);
	}

	/**
	 * Finds the first broadcast of the action whose FILE or FROM_URI extra names the URL, and
	 * otherwise fails with the whole list.
	 */
	private Intent broadcast(String action, String file) {
		for (Intent intent : received) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
					&& (file.equals(intent.getStringExtra(X + "FILE")) || file.equals(intent.getStringExtra(X + "FROM_URI")))) {
				return intent;
			}
		}
		throw new AssertionError("no " + action + " for " + file + " in " + received);
	}

	/**
	 * The first download comes in as a DOWNLOAD command with autoplay extras, the second through
	 * downloadFile while the first is queued.
	 */
	@Test
	public void downloadsTwoFilesIntoTheCache() throws Exception {
		String url1 = base + "/a/song.mp3", url2 = base + "/b/song.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		Intent request = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url1)
				.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay);
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, request).create().startCommand(0, 1).get();
		assertTrue(service.downloadFile(url2));

		// Runs the next started service on its own; the others follow with runStartedServices
		// below.
		Host.run(shadowOf(app).getNextStartedService());
		// The second download still holds the foreground: the first one's progress shows.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
		assertEquals(service.getItemName(url1), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The maximum is one.length because the server sends that Content-Length for /a/song.mp3.
		assertEquals(one.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		// By now the AUTOPLAY_INTENT pending intent has been sent, which shows as its broadcast.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		Host.runStartedServices();

		// Both URLs end in song.mp3, yet the two files differ.
		assertNotEquals(service.getItemPath(url1), service.getItemPath(url2));
		for (String url : new String[] {url1, url2}) {
			String path = service.getItemPath(url);
			assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
			// Comparing with == works because url comes from the same array that holds url1.
			assertArrayEquals(url == url1 ? one : two, Files.readAllBytes(new File(path).toPath()));
			assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(url).status);
			assertTrue(service.isItemFlagged(url));
			assertEquals(path, broadcast("DOWNLOADED", url).getStringExtra(X + "TO_PATH"));
		}
		assertEquals(List.of("audio/*", "audio/*"), accepts);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
	}

	/**
	 * A text/html answer and a 404 both end as ERROR items whose message names the cause, with no
	 * file left at the item's path.
	 */
	@Test
	public void htmlAnswerAndNotFoundEndInError() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String html = base + "/page.mp3", missing = base + "/missing.mp3";
		assertTrue(service.downloadFile(html));
		assertTrue(service.downloadFile(missing));
		Host.runStartedServices();

		assertTrue(broadcast("ERROR", html).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(broadcast("ERROR", missing).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
		for (String url : new String[] {html, missing}) {
			assertEquals(CacheItem.ItemState.ERROR, service.getItem(url).status);
			assertFalse(new File(service.getItemPath(url)).exists());
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * FileDownloader is built here rather than run through Host, so the test can hand it a CANCEL
	 * while a transfer is under way.
	 */
	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/slow.mp3";
		assertTrue(service.downloadFile(url));
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Waits for the first 4096 bytes to be sent, then idles the main looper before checking
		// the state.
		assertTrue(slowStarted.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.ItemState.DOWNLOADING, service.getItem(url).status);

		// cancelDownload starts a CANCEL intent, which is delivered to the same downloader with
		// start id 2.
		service.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		downloader.withIntent(cancel).startCommand(0, 2);
		// Releasing the server lets the transfer's read return; the downloader is then idled
		// through Host and destroyed.
		slowRelease.countDown();
		Host.idle(downloader.get());
		downloader.destroy();

		// A cancelled download ends as CANCELLED, with its partial file gone and the foreground
		// stopped.
		assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(url).status);
		assertFalse(new File(service.getItemPath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
