/*
 * Runs each of three playlist-manager IntentServices through one set of scenarios, with M bundling
 * each manager's class, action prefix and static accessors. Tests build intents from the prefix
 * and extras keyed under X, run them with Host so worker and main loopers drain, then check the
 * broadcasts caught by a local receiver, the manager's static current playlist and files in the
 * app's file directory. That static playlist outlives the service, so it is cleared before and
 * after each test. Two tests drive the service by hand: one stalls its worker so commands queue up
 * behind a CANCEL, the other calls onHandleIntent on the main thread to watch each status write.
 */
package com.telvavan.terpopuler.rafael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The three playlist managers, driven by the intents a caller sends; one protocol, one test each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key, for every manager, is this prefix plus a name such as FILENAME or STATUS.
	 */
	private static final String X = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.";

	/** What differs between the managers. */
	static final class M {
		/**
		 * Passed to Robolectric.buildService and Intent.setClass, so intents reach this manager.
		 */
		final Class<? extends IntentService> cls;
		/**
		 * Ends in one separator character; actions are prefix + "action." + name, broadcasts
		 * prefix + "broadcast." + name, and the preferences file is the prefix without its last
		 * character.
		 */
		final String prefix;
		final BiFunction<Context, String, Intent> loadIntent;
		final Supplier<Playlist> get;
		final Consumer<Playlist> set;
		/**
		 * Reads the status the manager last wrote to its preferences; the predicates below read
		 * the same store.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		final Predicate<ContextWrapper> loading, saving, expanding;

		M(Class<? extends IntentService> cls, String prefix, BiFunction<Context, String, Intent> loadIntent,
				Supplier<Playlist> get, Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status,
				Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
			this.cls = cls;
			this.prefix = prefix;
			this.loadIntent = loadIntent;
			this.get = get;
			this.set = set;
			this.status = status;
			this.loading = loading;
			this.saving = saving;
			this.expanding = expanding;
		}

		@Override
		public String toString() {
			// Takes the ten characters after "Audioplayer_" in the class name, which is where the
			// three manager names differ, so each parameterised run has a short, distinct label.
			return cls.getSimpleName().substring(12, 22);
		}
	}

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The third manager supplies isLoadingOrExpanding and isSavingOrExpanding as its loading
		// and saving predicates, so the status-helper test expects the same flags from all three.
		return Arrays.asList(new Object[][] {
				{new M(Audioplayer_1598045220_c9f6507dcb_PlaylistManager.class,
						Audioplayer_1598045220_c9f6507dcb_PlaylistManager.getActionPrefix(),
						Audioplayer_1598045220_c9f6507dcb_PlaylistManager::createLoadIntent,
						Audioplayer_1598045220_c9f6507dcb_PlaylistManager::getLoadedPlaylist,
						Audioplayer_1598045220_c9f6507dcb_PlaylistManager::setLoadedPlaylist,
						Audioplayer_1598045220_c9f6507dcb_PlaylistManager::readStatus,
						Audioplayer_1598045220_c9f6507dcb_PlaylistManager::isLoading,
						Audioplayer_1598045220_c9f6507dcb_PlaylistManager::isSaving,
						Audioplayer_1598045220_c9f6507dcb_PlaylistManager::isExpanding)},
				{new M(Audioplayer_1598045506_bad676abf8_PlaylistManager.class,
						Audioplayer_1598045506_bad676abf8_PlaylistManager.getActionPrefix(),
						Audioplayer_1598045506_bad676abf8_PlaylistManager::createLoadIntent,
						Audioplayer_1598045506_bad676abf8_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1598045506_bad676abf8_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1598045506_bad676abf8_PlaylistManager::readStatus,
						Audioplayer_1598045506_bad676abf8_PlaylistManager::isLoading,
						Audioplayer_1598045506_bad676abf8_PlaylistManager::isSaving,
						Audioplayer_1598045506_bad676abf8_PlaylistManager::isExpanding)},
				{new M(Audioplayer_1598045793_7276eee56b_PlaylistManager.class,
						Audioplayer_1598045793_7276eee56b_PlaylistManager.actionPrefix(),
						Audioplayer_1598045793_7276eee56b_PlaylistManager::createLoadIntent,
						Audioplayer_1598045793_7276eee56b_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1598045793_7276eee56b_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1598045793_7276eee56b_PlaylistManager::readStatus,
						Audioplayer_1598045793_7276eee56b_PlaylistManager::isLoadingOrExpanding,
						Audioplayer_1598045793_7276eee56b_PlaylistManager::isSavingOrExpanding,
						Audioplayer_1598045793_7276eee56b_PlaylistManager::isExpanding)},
		});
	}

	private final M m;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; LocalBroadcastManager delivers them on the main looper, which
	 * Host idles, so they are here before the asserts read them.
	 */
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	public PlaylistManagerTest(M m) {
		this.m = m;
	}

	@Before
	public void setUp() {
		// The get/set accessors are static, so a playlist left by an earlier test or manager would
		// otherwise leak into this one.
		m.set.accept(null);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(m.prefix + "broadcast." + b);
		}
		// An intent with no categories matches any filter; adding the default category also lets
		// broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		m.set.accept(null);
	}

	@Test
	public void load_answersLoaded_orNotLoadedWithNotFoundOrStale() throws Exception {
		new Playlist.PlaylistLoader(playlist()).save(app, "p.json");
		Host.run(m.loadIntent.apply(app, "p.json"));
		expect("PLAYLIST_LOADED", null);
		assertEquals("p.json", last().getStringExtra(X + "FILENAME"));
		assertEquals("[a|u1|d1|t1, b|u2|d2|t2]", tracks(m.get.get()));

		Host.run(m.loadIntent.apply(app, "missing.json"));
		expect("PLAYLIST_NOT_LOADED", "NOT_FOUND");

		// Rewrites the saved file with its "timestamp" set one hour back, so a 60 000 ms maximum
		// age makes it stale while the earlier plain load was accepted.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("p.json").toPath()), StandardCharsets.UTF_8));
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("p.json"))) {
			out.write(json.put("timestamp", System.currentTimeMillis() - 3_600_000L).toString().getBytes(StandardCharsets.UTF_8));
		}
		m.set.accept(null);
		Host.run(m.loadIntent.apply(app, "p.json").putExtra(X + "MAX_AGE_MILLISECS", 60_000L));
		expect("PLAYLIST_NOT_LOADED", "STALE");
		// A stale file must not become the current playlist.
		assertEquals(null, m.get.get());
	}

	@Test
	public void expand_answersExpandedInOrder_andSavesAFileALaterLoadReads() throws Exception {
		m.set.accept(new Playlist("pl", "Title"));
		// Expanding with SAVE_AFTER_EXPANDING must give two broadcasts, EXPANDED then SAVED, and
		// leave the file e.json.
		Host.run(expand(R.array.playlist_files).putExtra(X + "FILENAME", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList(m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED"), actions());
		assertEquals("pl", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
		String expected = arrayTracks();
		assertEquals(expected, tracks(m.get.get()));
		// Expanding also hands the resulting tracks to AudioService's static playlist.
		assertEquals(expected, tracks(AudioService.playlist));

		m.set.accept(null);
		Host.run(m.loadIntent.apply(app, "e.json"));
		expect("PLAYLIST_LOADED", null);
		// Loading the file written by the expand brings back both the playlist id and the tracks.
		assertEquals("pl", m.get.get().id);
		assertEquals(expected, tracks(m.get.get()));
	}

	@Test
	public void expand_withoutPlaylistOrWithMismatchedArrays_answersErrorExpanding() throws Exception {
		Host.run(expand(R.array.playlist_files));
		expect("ERROR", "ERROR_EXPANDING");

		Playlist current = new Playlist("pl", "Title");
		m.set.accept(current);
		Host.run(expand(android.R.array.emailAddressTypes)); // 4 items against the app's 3
		expect("ERROR", "ERROR_EXPANDING");
		// A failed expand must leave the current playlist object in place, not a copy or null.
		assertSame(current, m.get.get());
	}

	@Test
	public void save_writesCurrentPlaylist_andWithoutFileNameAnswersErrorSaving() throws Exception {
		m.set.accept(playlist());
		Host.run(intent("SAVE").putExtra(X + "FILENAME", "s.json"));
		expect("PLAYLIST_SAVED", null);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "s.json");
		assertEquals("[a|u1|d1|t1, b|u2|d2|t2]", tracks(loader.load(app)));

		// SAVE with no FILENAME extra.
		Host.run(intent("SAVE"));
		expect("ERROR", "ERROR_SAVING");
	}

	@Test
	public void cancel_beforeQueuedLoadAndExpand_endsEachAsCancelledOnce() throws Exception {
		new Playlist.PlaylistLoader(playlist()).save(app, "p.json");
		Playlist current = new Playlist("pl", "Title");
		m.set.accept(current);
		// Built without Host.run so the test controls when the worker looper may run.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(m.cls).create();
		IntentService service = controller.get();
		CountDownLatch latch = new CountDownLatch(1);
		// Stalls the worker thread on the latch; the three start commands below then queue behind
		// this task, so the CANCEL arrives before LOAD or EXPAND is handled.
		new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(() -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		// Distinct start ids 1, 2 and 3, as a real host would give.
		controller.withIntent(m.loadIntent.apply(app, "p.json")).startCommand(0, 1);
		controller.withIntent(expand(R.array.playlist_files)).startCommand(0, 2);
		controller.withIntent(intent("CANCEL")).startCommand(0, 3);
		latch.countDown();
		Host.idle(service);
		// Both queued jobs must end with exactly one ERROR each, load first, and no LOADED or
		// EXPANDED broadcast.
		assertEquals(Arrays.asList(m.prefix + "broadcast.ERROR", m.prefix + "broadcast.ERROR"), actions());
		assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(X + "STATUS"));
		expect("ERROR", "CANCELLED_EXPANDING");
		// The last status written is the expand's cancellation, since expand was queued after
		// load.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
		assertSame(current, m.get.get());
	}

	/** Each status write is seen by a preferences listener (on this, the main, thread) through the helpers. */
	@Test
	public void statusHelpers_reportEachStatusTheManagerWrites() throws Exception {
		assertEquals(PlaylistStatus.UNKNOWN, m.status.apply(app));
		List<String> seen = new ArrayList<>();
		// Records the status and the three flags at each preference change, e.g. "SAVING S" while
		// only saving.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (p, k) -> seen.add(m.status.apply(app)
				+ (m.loading.test(app) ? " L" : "") + (m.saving.test(app) ? " S" : "") + (m.expanding.test(app) ? " E" : ""));
		// The manager's preferences file is named by the action prefix minus its last character.
		SharedPreferences prefs = app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(listener);
		IntentService service = Robolectric.buildService(m.cls).create().get();
		m.set.accept(new Playlist("pl", "Title"));
		// Called directly on this thread rather than through the worker, so each status write
		// reaches the listener in order without any looper idling.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
				expand(R.array.playlist_files).putExtra(X + "FILENAME", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)));
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
				m.loadIntent.apply(app, "missing.json")));
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
		// During EXPANDING all three flags hold, because the expand may load and save as well;
		// statuses that end a step report no flag.
		assertEquals(Arrays.asList("EXPANDING L S E", "EXPANDED", "SAVING S", "SAVED", "LOADING L", "NOT_FOUND"), seen);
		assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));
	}

	/**
	 * Explicit class, so the intent reaches this manager even though the three differ only by
	 * prefix.
	 */
	private Intent intent(String action) {
		return new Intent(m.prefix + "action." + action).setClass(app, m.cls);
	}

	/**
	 * Only the files array varies between tests; titles, descriptions and track types always come
	 * from the app's arrays, so a files array of a different length makes the arrays mismatch.
	 */
	private Intent expand(int filesResId) {
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", filesResId)
				.putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private static Playlist playlist() {
		Playlist p = new Playlist("pl", "Title");
		p.tracks.add(new AudioItem("a", "u1", "d1", "t1"));
		p.tracks.add(new AudioItem("b", "u2", "d2", "t2"));
		return p;
	}

	private String arrayTracks() {
		String[] f = app.getResources().getStringArray(R.array.playlist_files);
		String[] t = app.getResources().getStringArray(R.array.playlist_titles);
		String[] d = app.getResources().getStringArray(R.array.playlist_descriptions);
		String[] y = app.getResources().getStringArray(R.array.playlist_track_types);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < f.length; i++) {
			// Same title|url|description|type shape as tracks(), with the files array supplying
			// the url, so expanded tracks compare by string.
			out.add(t[i] + "|" + f[i] + "|" + d[i] + "|" + y[i]);
		}
		return out.toString();
	}

	private static String tracks(Playlist p) {
		List<String> out = new ArrayList<>();
		for (AudioItem a : p.tracks) {
			// Joins each track's fields with "|"; the list's toString gives e.g. "[a|u1|d1|t1,
			// b|u2|d2|t2]".
			out.add(a.title + "|" + a.url + "|" + a.description + "|" + a.type);
		}
		return out.toString();
	}

	private List<String> actions() {
		List<String> out = new ArrayList<>();
		for (Intent i : got) {
			out.add(i.getAction());
		}
		return out;
	}

	private Intent last() {
		// Fails with a message instead of an index error when nothing was broadcast.
		assertTrue("no broadcast", !got.isEmpty());
		return got.get(got.size() - 1);
	}

	/** The last broadcast is this one of the manager's, with this STATUS extra (null: none). */
	private void expect(String broadcast, String status) {
		assertEquals(m.prefix + "broadcast." + broadcast, last().getAction());
		// getStringExtra gives null for an absent extra, so a null status asserts the broadcast
		// had no STATUS.
		assertEquals(status, last().getStringExtra(X + "STATUS"));
	}
}
