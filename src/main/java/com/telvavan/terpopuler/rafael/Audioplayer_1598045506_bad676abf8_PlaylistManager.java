/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query it through
 * readStatus and the isLoading, isSaving and isExpanding helpers. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist
 * must come first. A cancel request is handled in onStartCommand on the main thread by setting
 * flags that the running handler checks once its work returns.
 */
package com.telvavan.terpopuler.rafael;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1598045506_bad676abf8_PlaylistManager extends IntentService {
	/**
	 * Static action parameters
	 */
	private static final String ACTION_PREFIX =
			"com.telvavan.terpopuler.rafael.Audioplayer_1598045506_bad676abf8.PlaylistManager.";
	
	/**
	 * Name of the private preferences file that holds the status; readStatus and putStatus must
	 * use the same name, or the static queries only ever see UNKNOWN.
	 */
	private static final String PREFS_KEY =
			"com.telvavan.terpopuler.rafael.Audioplayer_1598045506_bad676abf8.PlaylistManager";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Request actions are private; within this class only LOAD has a builder, createLoadIntent.
	 */
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	// Intent constants for returning playlist where the intent was received
    public static final String ACTION_PLAYLIST_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load is not cancelled but yields no playlist; it carries EXTRA_STATUS and
     * EXTRA_FILENAME, whereas a missing filename or a cancel is reported as ACTION_ERROR.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Used on every failure path; EXTRA_STATUS is always set, the filename and playlist id only
     * when they are known.
     */
    public static final String ACTION_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extra keys use a different prefix from the actions, so they cannot be built from
     * getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long: 0 or less turns the age check off, and a missing extra falls back to 24 * 60
     * * 60 * 1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvavan.terpopuler.rafael.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The stored value is the enum constant's name(), which readStatus turns back into a constant
     * with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";
	
	// Max age is 24 hours (milliseconds)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
 
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these
	 * objects while onHandleIntent on the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so it is shared through the static accessors and outlives a single service instance;
	 * LOAD and EXPAND replace it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * IntentService uses this string to name its worker thread.
	 */
	public Audioplayer_1598045506_bad676abf8_PlaylistManager() {
		super("Audioplayer_1598045506_bad676abf8_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness check, so a playlist file of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Audioplayer_1598045506_bad676abf8_PlaylistManager.class);
			// Add extras if any, then return the intent.
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without going through a
	 * LOAD request.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Also true for EXPANDING, so while an expand runs both isLoading and isSaving report true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				PREFS_KEY, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, status.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Returns the parsed playlist only when the file opens, is neither cancelled nor aborted, and
     * passes the age check; every other path returns null and leaves the status for the caller to
     * report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
		// Kept in the field rather than a local so that a cancel arriving during open can mark
		// this loader CANCELLED.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before open, so time spent reading the file does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// Returns null; an aborted read ends ERROR_LOADING, and a cancelled one is left to
				// the caller's cancel check.
				if (loader.isCancelled() || loader.isAborted()) {
					if (loader.isAborted()) setStatus(PlaylistStatus.ERROR_LOADING);
					// Cancelled or aborted:
					// leave without loading the playlist
					return playlist;
				}
				
				// We consider a playlist to be fresh if
				// its age is greater or equal to 0 and is not greater than
				// max age. A max age of 0 or less disables the check.
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 a file stamped 90,000,000 ms ago gives STALE,
				// and a timestamp in the future gives a negative age, which is STALE as well.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// stale
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.load(this);
				
				// FRESH is stored and AudioService told before the caller sends
				// ACTION_PLAYLIST_LOADED.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// Caught ahead of the broader IOException so a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING with an ACTION_ERROR broadcast; only a completed save sends
     * ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replacing the loader field means a cancel request marks this save's loader CANCELLED
    		// as well.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
	    			
	    			return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Mirrors the last value passed to setStatus; the error and NOT_LOADED broadcasts read it for
     * EXTRA_STATUS, and onDestroy reads it to leave a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Updates the field and the preferences together so code in this service and other components
     * reading preferences see the same value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(PREF_STATUS, status);
    }
    
	/**
	 * Used to enable other components to query the service status.
	 * 
	 * @param status
	 */
	private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences pref = getSharedPreferences(
    			PREFS_KEY, Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor edit = pref.edit();
    		if (edit != null) {
    			edit.putString(key, status.name());
    			// commit() writes synchronously, so the new status is stored before the next step,
    			// such as a broadcast, runs.
    			edit.commit();
    		}
    	}
    }
	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();

    	intent.setAction(ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	intent.putExtra(EXTRA_FILENAME, filename);

    	broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Reports the status current at call time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();

    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    	broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap;
	 * CANCEL intents also arrive here after onStartCommand and do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Stored before the filename check, so isLoading is true from the start of the
				// request.
				setStatus(PlaylistStatus.LOADING);
				// handle action LOAD
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0 and skip the age check; a LOAD intent
				// without this extra gets the 24-hour default.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// Fail if missing filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after the load returns: the shared flag, this loader's state, or the
					// expander left by an earlier EXPAND can each turn the request into
					// CANCELLED_LOADING, and any playlist read is then dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null){
						if (playlist != null) {
				        	Intent resultIntent = new Intent();

				        	resultIntent.setAction(ACTION_PLAYLIST_LOADED);
				        	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        	// Remember it as the "current" playlist before notifying anyone
				        	currentPlaylist = playlist;

				        	resultIntent.putExtra(EXTRA_FILENAME, filename);
				        	// Receivers get only the filename and id; the playlist object itself
				        	// is reachable through getCurrentPlaylist.
				        	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				        	broadcaster.sendBroadcast(resultIntent);
						}
						return;
					}
					// playlist == null
		        	Intent resultIntent = new Intent();
		        	resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		        	// The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
		        	// ERROR_LOADING.
		        	resultIntent.putExtra(EXTRA_STATUS, status.name());
		        	resultIntent.putExtra(EXTRA_FILENAME, filename);

		        	broadcaster.sendBroadcast(resultIntent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// Set before anything else, so isLoading, isSaving and isExpanding all report true
				// while the expand runs.
				setStatus(PlaylistStatus.EXPANDING);

				// Uses whatever the last LOAD, EXPAND or setCurrentPlaylist left; with none, the
				// request ends ERROR_EXPANDING with neither filename nor id in the broadcast.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
	    		if (playlist != null) {
	    			String playlistId = playlist.id;

	    			// All four array ids must be supplied: a missing one reads as 0, which names
	    			// no resource, and getStringArray then throws Resources.NotFoundException.
	    			int mediaResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A save follows only when the flag is set and the filename is not empty; a
	    			// null filename passes this test and then ends ERROR_SAVING inside
	    			// savePlaylist.
	    			boolean saveAfterExpanding = 
	    				(!"".equals(filename)
	    						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			
	    			// A cancel that arrived before this point skips expansion entirely.
	    			if (cancelled) {
		    			expandedPlaylist = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
	    			} else if (playlist != null) {
	    				Resources res = getResources();
	    				if (res != null) {
		    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    				if (expander != null) {
				    			String[] mediaItems = res.getStringArray(mediaResId);
				    			String[] titles = res.getStringArray(titlesResId);
				    			String[] descriptions = res.getStringArray(descriptionsResId);
				    			String[] trackTypes = res.getStringArray(trackTypesResId);
				    			
				    			// The expanded playlist keeps the location fields of the current
				    			// one.
				    			expander.baseUrl = playlist.baseUrl;
				    			expander.path = playlist.path;
				    			expander.folder = playlist.folder;
				    			expander.dir = playlist.dir;
				    			
				    			expandedPlaylist = expander.addTracks(mediaItems, titles, descriptions, trackTypes).build();
		    				}
	    				}
	    			}
	    			
	    			// Checked before the result, so a cancel during addTracks or build wins even
	    			// if a playlist came back.
	    			if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
						// Nothing else to do besides exiting
 					} else if (expandedPlaylist != null) {
						// EXPANDED is stored and AudioService notified before the broadcast goes
						// out.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the expanded playlist to the AudioService.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
			        	if (expandedPlaylist != null) {
				        	Intent resultIntent = new Intent();

				        	resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				        	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        	// Remember it as the "current" playlist before notifying anyone
				        	currentPlaylist = expandedPlaylist;

				        	resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				        	broadcaster.sendBroadcast(resultIntent);
			        	}
						
						// Runs after the EXPANDED broadcast, so receivers see
						// ACTION_PLAYLIST_EXPANDED first and the save's ACTION_PLAYLIST_SAVED or
						// ACTION_ERROR later, while the status moves from EXPANDED to SAVING.
						if (saveAfterExpanding) {
				    		savePlaylist(expandedPlaylist, filename);
						}
						

						return;
						
		    		} else /* error */ {
		    			// Reached when no expanded playlist was built and no cancel was seen; the
		    			// current playlist's id is still reported.
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	    		}				
	    		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
			} else if (SAVE_ACTION.equals(action)) {
				// Always saves currentPlaylist; only the filename comes from the intent.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) expander.cancel();
				
				// onDestroy then repeats the cancellation for any loader or expander it finds
				// still active.
				stopSelf();
			}			
		}

		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so shutdown does not cancel a save
		// in progress; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();

		super.onDestroy();
	}

}
