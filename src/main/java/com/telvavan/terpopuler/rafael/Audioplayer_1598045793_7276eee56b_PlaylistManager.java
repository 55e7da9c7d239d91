/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast. Each step records a PlaylistStatus
 * both in the volatile status field and in private SharedPreferences, so static helpers such as
 * isExpanding can query progress from any ContextWrapper. A successful load or expansion replaces
 * the static currentPlaylist, which later EXPAND and SAVE requests work on, so a load has to
 * succeed before those have a playlist. Cancel requests are caught in onStartCommand on the main
 * thread and reach the worker through the volatile cancelled flag and the loader and expander
 * state.
 */
package com.telvavan.terpopuler.rafael;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598045793_7276eee56b_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the SAVED_STATUS key, written by saveStatusPref and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.telvavan.terpopuler.rafael.Audioplayer_1598045793_7276eee56b.PlaylistManager";
    private static final String ACTION_PREFIX = "com.telvavan.terpopuler.rafael.Audioplayer_1598045793_7276eee56b.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager, so only receivers registered with it in the
     * same process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SAVED_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * Static, so it outlives any one service instance; it is replaced on a successful load or
     * expansion and through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audioplayer_1598045793_7276eee56b_PlaylistManager() {
        super("Audioplayer_1598045793_7276eee56b_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * threshold > 0; load intents without this extra fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fullName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598045793_7276eee56b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fullName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the read is cancelled, aborted, stale, missing or
     * fails, leaving the reason in status for onHandleIntent to broadcast. The new loader goes
     * into the field first so a cancel from onStartCommand can reach it.
     */
    private Playlist loadPlaylist(String fullName, final long threshold) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        PlaylistStatus failStatus = null;
        try {
            final long now = System.currentTimeMillis();
            loader.open(this, fullName);

            // Returns null: an aborted read ends ERROR_LOADING for the caller's "not loaded"
            // broadcast, and a cancelled one is left to the caller's cancel check.
            if (loader.isCancelled() || loader.isAborted()) {
                if (loader.isAborted()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: threshold 86,400,000 (one day) and a timestamp two days back give age
            // 172,800,000, which is over the threshold, so the result is STALE; a timestamp ahead
            // of now makes age negative and is also STALE.
            final long age = now - loader.timestamp;
            if (threshold > 0 && (age < 0 || age > threshold)) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The body is loaded only after the cancel and age checks pass, so a stale file is
            // never fully read.
            playlist = loader.load(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // A missing file gets its own NOT_FOUND status instead of ERROR_LOADING, and no stack
            // trace is printed.
            failStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            failStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Either failure status is written once here, after the try, through the same updateStatus
        // path.
        if (failStatus != null) {
            updateStatus(failStatus);
        }
        return playlist;
    }

    /**
     * Reads the last status committed by any instance, or UNKNOWN if none was ever written;
     * valueOf turns the stored enum name back into the constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper
                .getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(SAVED_STATUS))
            status = PlaylistStatus.valueOf(
                    preferences.getString(SAVED_STATUS, status.name()));

        return status;
    }

    /**
     * Lets receivers build or match the broadcast action names, which all begin with this prefix.
     */
    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A null playlist or a null or empty name is reported as ERROR_SAVING with an error broadcast
     * before any loader is made.
     */
    private void savePlaylist(final Playlist playlist,
                              final String fullName) {
        if (playlist == null || fullName == null || "".equals(fullName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fullName, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a new loader stored in the field, so a cancel in
        // onStartCommand or onDestroy can see it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fullName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fullName);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fullName, null);
            }
        }
    }

    /**
     * Must run before broadcastError, which puts the current status into the broadcast.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(SAVED_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling worker thread, so the value is stored by the time
     * updateStatus returns.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always set; filename and playlist id are added only when non-null, so
     * receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three checks below read only the persisted status, so they report what was last
     * committed, not whether a worker thread is running now.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean running = false;
        final PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            running = true;
        }
        return running;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean running = false;
        final PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            running = true;
        }
        return running;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean running = false;
        final PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            running = true;
        }
        return running;
    }

    // -------------------------------------------------------------------------
    //                                Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When status is SAVING the loader is not marked cancelled; otherwise a loader still
        // loading or saving is set to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled too, whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    //                             [Override] IntentService
    // -------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before the filename is checked so isLoadingOrExpanding sees it
            // at once.
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result, so a cancelled load reports
            // CANCELLED_LOADING even when loadPlaylist returned null.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (playlist != null) {
                // Inform about playlist load and operation status
                Intent localIntent = null;
                if (playlist != null) {
                    localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                }
                if (localIntent != null)
                    broadcastManager.sendBroadcast(localIntent);
            }
            else {
                // Sent without going through broadcastError, under its own PLAYLIST_NOT_LOADED
                // action.
                Intent intentError = new Intent();
                intentError.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intentError.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                intentError.putExtra(EXTRA_STATUS, status.name());
                intentError.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentError);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier load, expansion or setCurrentPlaylist.
            if (currentPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            // Captured up front so the cancel and error broadcasts below name the playlist that
            // was being expanded.
            String playlistId = currentPlaylist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name turns saving off; a null name with the flag set still passes, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that came in before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        // Four parallel string arrays taken from the resource ids in the intent; a
                        // missing id extra gives 0.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The location fields are copied from the current playlist so the expanded
                        // playlist keeps the same base URL, path, folder and dir.
                        expander.baseUrl = currentPlaylist.baseUrl;
                        expander.path = currentPlaylist.path;
                        expander.folder = currentPlaylist.folder;
                        expander.dir = currentPlaylist.dir;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

            }
            // A cancel during addTracks or build beats a built result, which is then dropped.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist before currentPlaylist is
                // replaced and before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Inform about playlist load and operation status
                Intent localIntent = null;
                if (expandedPlaylist != null) {
                    localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                }
                if (localIntent != null)
                    broadcastManager.sendBroadcast(localIntent);

                // Saving happens after the EXPANDED broadcast, so listeners get EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now; a null playlist or name ends as
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super still queues the cancel intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
