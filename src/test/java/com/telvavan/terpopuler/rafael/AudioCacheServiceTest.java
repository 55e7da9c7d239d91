/*
 * Drives AudioCacheService under Robolectric through its start commands and its public methods,
 * and checks the local broadcasts it sends and the cache files it writes. Each test gets a freshly
 * created service, and a receiver registered before it collects every matching broadcast in
 * arrival order for last to search. Commands go through the controller and the main looper is
 * idled afterwards. Work the service hands on as started services is then run through Host, and
 * work done on other threads is waited for by polling.
 */
package com.telvavan.terpopuler.rafael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action, broadcast and extra names are these prefixes plus a suffix, e.g. BROADCAST +
	 * "LOADED".
	 */
	private static final String ACTION = "com.telvavan.terpopuler.rafael.AudioCache.action.";
	private static final String BROADCAST = "com.telvavan.terpopuler.rafael.AudioCache.broadcast.";
	private static final String EXTRA = "com.telvavan.terpopuler.rafael.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main thread as broadcasts arrive, oldest first; never cleared, since JUnit
	 * makes a new instance for each test.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// An intent matches only if the filter holds every category it carries, so the default
		// category is listed for broadcasts that add it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Created but not started; each test then sends its own commands or calls methods
		// directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Extras come as name, value pairs, so command("DELETE", "FROM_URI", url) puts url under EXTRA
	 * + FROM_URI; the count must be even.
	 */
	private void command(String action, String... extras) throws Exception {
		Intent intent = new Intent(ACTION + action);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(EXTRA + extras[i], extras[i + 1]);
		}
		// The start id is fixed at 1; a test that needs a second start passes its own id through
		// the controller.
		controller.withIntent(intent).startCommand(0, 1);
		// Idling runs the broadcasts and other work the command queued on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches newest first, so a repeated broadcast yields its latest copy; null when none came.
	 */
	private Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if ((BROADCAST + action).equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		return null;
	}

	/**
	 * Creates an empty file in the cache directory; the tests check only its existence and path.
	 */
	private static File audioFile(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		new FileOutputStream(file).close();
		return file;
	}

	/** Writes a cache file holding one downloaded item and makes it the service's current cache. */
	private void loadCache(String filename, String item, File file) throws Exception {
		// A capacity of 10 is enough for the one item.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setState(item, 1, CacheItem.ItemState.DOWNLOADED);
		map.setPath(item, file.getPath());
		map.write(app, filename);
		// switchCacheFile hands the load on as a started service; running it here means the map is
		// loaded, and LOADED sent, by the time loadCache returns.
		service.switchCacheFile(filename);
		Host.runStartedServices();
	}

	/** Waits for what a DeleteFileTask reports on the main thread. */
	private void awaitBroadcast(String action) throws Exception {
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the looper each time so a result
		// posted from the task's thread is delivered.
		for (int i = 0; i < 500 && last(action) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Saves a map holding one queued item and reads the file back. Then, with the file deleted, a
	 * save marked ONLY_IF_CHANGED starts no service, so the skip rests on the map being unchanged
	 * since the save, not on the file existing.
	 */
	@Test
	public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
		service.setItemStatus("http://host/a.mp3", CacheItem.ItemState.QUEUED);
		command("SAVE_CACHE", "FILENAME", "save.json");
		Host.runStartedServices();

		assertEquals("save.json", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.ItemState.QUEUED, AudioCacheMap.read(app, "save.json").getState("http://host/a.mp3"));

		assertTrue(app.getFileStreamPath("save.json").delete());
		Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.json")
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		controller.withIntent(onlyIfChanged).startCommand(0, 2);
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Loading keeps items set before the load, here gathered-before.ogg, alongside the file's own;
	 * a file that doesn't exist ends in ERROR instead.
	 */
	@Test
	public void loadedFileBecomesTheCurrentCacheAndAMissingFileAnswersError() throws Exception {
		File file = audioFile("b.mp3");
		service.setItemStatus("http://host/gathered-before.ogg", CacheItem.ItemState.QUEUED);
		loadCache("load.json", "http://host/b.mp3", file);

		assertEquals("load.json", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://host/b.mp3"));
		assertTrue(service.isCached("http://host/gathered-before.ogg"));
		assertEquals(file.getPath(), service.getItemPath("http://host/b.mp3"));

		command("LOAD_CACHE", "FILENAME", "missing.json");
		Host.runStartedServices();
		assertTrue(last("ERROR") != null);
	}

	/**
	 * Merging adds the other file's items to the current ones and reports LOADED with the other
	 * file's name. The file is deleted off the main thread, hence the polling, and a second merge
	 * of the now missing file starts no service.
	 */
	@Test
	public void mergeAndDeleteJoinsTheOtherFileOnce() throws Exception {
		service.setItemStatus("http://host/current.mp3", CacheItem.ItemState.READY);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("http://host/other.mp3", CacheItem.ItemState.DOWNLOADED);
		other.write(app, "other.json");

		service.mergeAndDelete("other.json");
		Host.runStartedServices();

		assertEquals("other.json", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://host/current.mp3"));
		assertTrue(service.isCached("http://host/other.mp3"));
		for (int i = 0; i < 500 && app.getFileStreamPath("other.json").exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(app.getFileStreamPath("other.json").exists());
		service.mergeAndDelete("other.json");
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Deleting removes the file from disk but keeps its entry as READY and unflagged, and DELETED
	 * carries the removed path in TO_PATH.
	 */
	@Test
	public void deleteRemovesTheFileAndKeepsTheEntryReady() throws Exception {
		File file = audioFile("d.mp3");
		loadCache("delete.json", "http://host/d.mp3", file);

		command("DELETE", "FROM_URI", "http://host/d.mp3");
		awaitBroadcast("DELETED");

		assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertTrue(service.isCached("http://host/d.mp3"));
		assertFalse(service.isItemFlagged("http://host/d.mp3"));
		assertEquals(CacheItem.ItemState.READY, service.getItem("http://host/d.mp3").status);
	}

	/**
	 * A DOWNLOAD for an item already downloaded answers ALREADY_IN_CACHE with its path at once and
	 * sets it READY. It neither enters the foreground nor starts a download service.
	 */
	@Test
	public void downloadOfACachedItemAnswersAlreadyInCacheWithoutAForegroundTask() throws Exception {
		File file = audioFile("c.mp3");
		loadCache("cached.json", "http://host/c.mp3", file);

		command("DOWNLOAD", "FROM_URI", "http://host/c.mp3");

		assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.ItemState.READY, service.getItem("http://host/c.mp3").status);
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * A download started while first.json is current must be recorded in first.json even after the
	 * service switches to second.json; the broadcast below resends the download intent's own
	 * extras.
	 */
	@Test
	public void downloadTaggedWithAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		service.switchCacheFile("first.json");
		// Clearing drops what the switch started, so the next started service is the download
		// itself.
		shadowOf(app).clearStartedServices();
		assertTrue(service.downloadFile("http://host/e.mp3"));
		Intent download = shadowOf(app).getNextStartedService();
		service.switchCacheFile("second.json");
		// Cleared again so the next started service is the one the DOWNLOADED broadcast sets off.
		shadowOf(app).clearStartedServices();

		// What FileDownloader broadcasts when the download is done
		Intent downloaded = new Intent("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(download);
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the service started in answer to the broadcast, which writes the finished entry
		// into first.json.
		Host.run(shadowOf(app).getNextStartedService());

		String path = download.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		AudioCacheMap first = AudioCacheMap.read(app, "first.json");
		assertEquals(path, first.getPath("http://host/e.mp3"));
		assertTrue(first.isFlagged("http://host/e.mp3"));
		assertEquals(CacheItem.ItemState.DOWNLOADED, first.getState("http://host/e.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * Uses the binder as a client would. It reads the name, flag and cache directory, then sets a
	 * flag, a progress value and two statuses.
	 */
	@Test
	public void boundClientReadsAndSetsItemsAndEachStatusChangeGoesOut() throws Exception {
		File file = audioFile("f.mp3");
		loadCache("bound.json", "http://host/f.mp3", file);
		@SuppressWarnings("unchecked")
		AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();

		assertEquals("f.mp3", client.getItemName("http://host/f.mp3"));
		assertTrue(client.isItemFlagged("http://host/f.mp3"));
		assertTrue(new File(client.getCacheDirectory()).isAbsolute());
		client.setItemFlag("http://host/f.mp3", false);
		client.setItemProgress("http://host/f.mp3", 40);
		client.setItemStatus("http://host/f.mp3", CacheItem.ItemState.DOWNLOADING);
		client.setItemState("http://host/g.mp3", 1, CacheItem.ItemState.ERROR);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(client.isItemFlagged("http://host/f.mp3"));
		assertEquals(40, client.getItem("http://host/f.mp3").progress);
		assertTrue(client.isItemFlagged("http://host/g.mp3"));
		Intent change = last("STATUS_CHANGE");
		assertEquals("http://host/g.mp3", change.getStringExtra(EXTRA + "FILE"));
		assertEquals("ERROR", change.getStringExtra(EXTRA + "STATUS"));
		// The second-to-last broadcast is f.mp3's DOWNLOADING, so the two status sets sent their
		// STATUS_CHANGE broadcasts in call order with nothing between them.
		assertEquals("DOWNLOADING", received.get(received.size() - 2).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void mapOverCapacityPushesOutTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
		File used = audioFile("used.mp3");
		File unused = audioFile("unused.mp3");
		loadCache("lru.json", "http://host/used.mp3", used);
		AudioCacheMap map = AudioCacheService.getCache("lru.json");
		map.setPath("http://host/unused.mp3", unused.getPath());
		// Reading used.mp3 makes it the more recently used of the two file-backed entries, leaving
		// unused.mp3 the least recent.
		service.getItem("http://host/used.mp3");
		// With capacity N the map already holds 2 entries and the loop adds N - 1 more; if N were
		// 20 that gives 2 + 19 = 21, one over, so exactly one entry is pushed out.
		for (int i = 2; i <= AudioCacheService.getDefaultCapacity(); i++) {
			service.setItemStatus("http://host/" + i, CacheItem.ItemState.READY);
		}
		shadowOf(Looper.getMainLooper()).idle();

		// The pushed-out entry's file is deleted too, and DELETED names its URL in FROM_URI.
		assertEquals("http://host/unused.mp3", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(unused.exists());
		assertFalse(service.isCached("http://host/unused.mp3"));
		assertTrue(used.exists());
		assertTrue(service.isCached("http://host/used.mp3"));
	}
}
