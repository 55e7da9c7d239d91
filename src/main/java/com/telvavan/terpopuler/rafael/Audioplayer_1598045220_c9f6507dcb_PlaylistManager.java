package com.telvavan.terpopuler.rafael;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 Intent service that runs in its own thread and loads, expands and
 saves playlists.

 <p>
 Expanding a playlist fills in its tracks from the string array
 resources whose IDs are passed with the expand {@link Intent}
 (files, titles, descriptions and track types).

 <p>
 The current {@link PlaylistStatus} is kept in the
 {@link SharedPreferences} and results are reported as local
 broadcasts. */
public class  Audioplayer_1598045220_c9f6507dcb_PlaylistManager extends IntentService {

    // Static members

    // Constants used with @link{PendingIntent}s to specify what's
    // happening.
    public static String getActionPrefix ( ) {
        // Prefix shared by every ACTION_ and BROADCAST_ constant below. The EXTRA_ keys use a
        // shorter prefix, so they do not start with this value.
        return
            "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.";
    }
    private static final String ACTION_LOAD = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = 
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS = 
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = 
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = 
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
        "com.telvavan.terpopuler.rafael.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is stored in this preferences file under STATUS_KEY. readStatus must use the same
     * name and key to see what setStatus wrote.
     */
    private static final String PREFS_NAME = 
        "com.telvavan.terpopuler.rafael.Audioplayer_1598045220_c9f6507dcb.PlaylistManager";
    private static final String STATUS_KEY = 
        "STATUS";

    // Instance variables
 
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile. Nothing here resets it, so once set, every later LOAD and EXPAND on this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /* "State machine". */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager
        broadcastManager;

    // Constructors

    public Audioplayer_1598045220_c9f6507dcb_PlaylistManager ( ) {

        super ( "Audioplayer_1598045220_c9f6507dcb_PlaylistManager" );
    }

    // Static methods

    /**
     Create an {@link Intent} to load a playlist from the given file
     name.
     @param filename A filename.
     @param context A {@link Context}, in particular an
     {@link Activity}.
     @return An {@link Intent} suitable for passing on to
     {@link Context#startService}. */
    static Intent 
        createLoadIntent ( Context context, String filename ) {

        Intent result =
            new Intent ( ACTION_LOAD, null, context,
                         Audioplayer_1598045220_c9f6507dcb_PlaylistManager.class );
        
        result.putExtra ( EXTRA_FILENAME, filename );

        // No age limit.
        result.putExtra ( EXTRA_MAX_AGE_MILLISECS, 0L );
        
        return
            result;
    }
    
    // Private methods

    /**
     Load the playlist referenced by the given file name. This method
     blocks until the playlist has been loaded. This method may not
     be called on the UI/main thread.
     @param filename The playlist filename.
     @param maxAgeMilliSecs The maximum age of the playlist file, in
     milliseconds. Pass 0 to accept a playlist of any age.
     @return The loaded playlist, or null if loading failed, was
     cancelled or the playlist is stale. */
    private Playlist 
        loadPlaylist ( String filename, long maxAgeMilliSecs ) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader ( );
        if ( loader != null ) {
            
            try {
                // The clock is read before loading starts, so the age is measured from the start
                // of the load, not from its end.
                long t = System.currentTimeMillis ( );
                loader.open ( this, filename );
                if ( loader.isCancelled ( ) )
                    // Cancelled during load.
                    ;
                else if ( loader.isAborted ( ) ) {
                    // Loading failed.
                    setStatus ( PlaylistStatus.ERROR_LOADING );
                }
                else {

                    // Example: t = 10,000, timestamp = 4,000 gives an age of 6,000. With a limit
                    // of 5,000 that is STALE. A negative age, meaning a timestamp in the future,
                    // also counts as stale whenever a limit is set.
                    long age = t - loader.timestamp;
                    if ( maxAgeMilliSecs > 0 &&
                         ( age < 0 || age > maxAgeMilliSecs ) ) {

                        // The playlist is older than allowed.
                        setStatus ( PlaylistStatus.STALE );
                    }
                    else {

                        result = loader.load ( this );
                        // Success
                        setStatus ( PlaylistStatus.FRESH );
                        // Tell the audio service about the result.
                        AudioService.onPlaylistLoaded ( result );
                    }
                }
            }
            catch ( FileNotFoundException e ) {
                // FileNotFoundException extends IOException, so this catch must come first. Java
                // rejects a subclass catch placed after its superclass.
                setStatus ( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e ) {
                e.printStackTrace ( );
                setStatus ( PlaylistStatus.ERROR_LOADING );
            }
        }

        return
            result;
    }

    /**
     Save the given playlist to disk.
     @param playlist The {@link Playlist} to save.
     @param filename The name of the file to save the playlist to. */
    private void
        savePlaylist ( Playlist playlist, String filename ) {

        // Important - multiple return points below!

        if ( playlist == null ||
             filename == null ||
             "".equals ( filename ) ) {

            // A null or empty file name fails before the status becomes SAVING. The error
            // broadcast then carries ERROR_SAVING.
            setStatus ( PlaylistStatus.ERROR_SAVING );
            broadcastError ( filename, null );
            return;
        }

        // SAVING must be set before the loader field is replaced. onDestroy skips cancelling the
        // loader while the status is SAVING, so a save in progress is left to finish.
        setStatus ( PlaylistStatus.SAVING );

        // This replaces any loader left from a load. From here on, CANCEL and onDestroy act only
        // on this save loader.
        loader = new Playlist.PlaylistLoader ( playlist );
        if ( loader == null ) {

            return;
        }

        try {
            loader.save ( this, filename );
            setStatus ( PlaylistStatus.SAVED );
            broadcastPlaylistSaved ( filename );
        }
        catch ( IOException e ) {
            e.printStackTrace ( );
            setStatus ( PlaylistStatus.ERROR_SAVING );
            broadcastError ( filename, null );
        }
    }
 
    private void 
        setStatus ( PlaylistStatus newStatus ) {

        // The status goes to both the field and the preferences. readStatus in other components
        // sees only the preferences copy.
        status = newStatus;
        saveStatus ( STATUS_KEY, status );
    }

    private void
        saveStatus ( String key, PlaylistStatus status_ ) {

        SharedPreferences
            pref = getSharedPreferences ( PREFS_NAME,
                                          Context.MODE_PRIVATE );

        if ( pref != null ) {
            
            SharedPreferences.Editor e = pref.edit ( );
            if ( e != null ) {

                e.putString ( key, status_.name ( ) );
                // commit() writes synchronously. It runs on the worker thread, and readStatus sees
                // the new value once this returns.
                e.commit ( );
            }
        }
    }

    private void
        broadcastPlaylistSaved ( String file ) {

        Intent intent = new Intent ( );
        
        intent.setAction ( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        intent.putExtra ( EXTRA_FILENAME, file );
        
        broadcastManager.sendBroadcast ( intent );
    }
    
    private void
        broadcastError ( String file, String playlistId ) {
        
        Intent intent = new Intent ( );
            
        intent.setAction ( BROADCAST_ERROR );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        
        // Receivers read the failing stage from the status, so setStatus must be called before
        // broadcastError.
        intent.putExtra ( EXTRA_STATUS, status.name ( ) );
        if ( file != null )
            intent.putExtra ( EXTRA_FILENAME, file );
        if ( playlistId != null )
            intent.putExtra ( EXTRA_PLAYLIST_ID, playlistId );
            
        broadcastManager.sendBroadcast ( intent );
    }

    // Polymorphic methods

    /**
     Clients can use this method to pass data back from
     {@link #onHandleIntent} after loading a playlist.
     @param playlist The newly loaded playlist.
     @see #getLoadedPlaylist
     @see #onHandleIntent */
    static private Playlist loadedPlaylist;
    /**
     * Static, so the value is shared by every instance in the process and outlives this service.
     * It must be set before the broadcast so that receivers calling getLoadedPlaylist see the new
     * playlist.
     */
    static void setLoadedPlaylist ( Playlist playlist ) {

        loadedPlaylist = playlist;
    }

    /**
     Clients can use this method to retrieve a newly loaded playlist after a
     @{link Intent} was broadcast.
     @return The newly loaded playlist.
     @see #setLoadedPlaylist
     @see #onHandleIntent */
    static Playlist getLoadedPlaylist ( ) {

        return
            loadedPlaylist;
    }
        
    @Override
        public void 
        onCreate ( ) {

        super.onCreate ( );

        broadcastManager = android.support.v4.content.LocalBroadcastManager.
            getInstance ( this );
    }

    @Override
        public void 
        onDestroy ( ) {

        // Only a pending or running load is cancelled here. A save is not interrupted.
        if ( status != PlaylistStatus.SAVING &&
             loader != null ) {
            
            if ( loader.isLoading ( ) ||
                 loader.isSaving ( ) )

                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if ( expander != null ) {
            
            if ( expander.isPending ( ) ||
                 expander.isRunning ( ) )

                expander.cancel ( );            
        }

        super.onDestroy ( );
    }

    /**
     Handles the given {@link Intent}s. {@link Intent#getAction ( )}
     is used to check what action is being performed.

     <p>For
     {@link #ACTION_LOAD}, {@link Intent#getStringExtra} is used to
     read {@link #EXTRA_FILENAME}. See also
     {@link #onStartCommand ( android.content.Intent, int, int )}.

     <p>When a playlist has been loaded or expanded or saved, a
     broadcast intent with action {@link #BROADCAST_PLAYLIST_LOADED},
     {@link #BROADCAST_PLAYLIST_EXPANDED} or
     {@link #BROADCAST_PLAYLIST_SAVED} is fired. The loaded or
     expanded playlist can then be read with
     {@link #getLoadedPlaylist}.

     @param intent {@link Intent}. */
    @Override
        protected void 
        onHandleIntent ( Intent intent ) {

        if ( intent != null ) {

            final String action = intent.getAction ( );

            if ( ACTION_LOAD.equals ( action ) ) {

                setStatus ( PlaylistStatus.LOADING );

                final String filename = 
                    intent.getStringExtra ( EXTRA_FILENAME );
                // Default when the extra is missing: one day.
                final long maxAge = 
                    intent.getLongExtra ( EXTRA_MAX_AGE_MILLISECS, 
                                          DateUtils.DAY_IN_MILLIS );

                if ( filename == null ||
                     "".equals ( filename ) ) {

                    setStatus ( PlaylistStatus.ERROR_LOADING );
                    broadcastError ( filename, null );
                }
                else {  // Load playlist
                    
                    Playlist playlist = loadPlaylist ( filename, maxAge );

                    // Cancellation is checked after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist came back. A cancelled expander
                    // left from an earlier EXPAND on this instance also leads here.
                    if ( cancelled ||
                         loader != null &&
                         loader.isCancelled ( ) ||
                         expander != null &&
                         expander.isCancelled ( ) ) {
                        
                        setStatus ( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError ( filename, null );
                    }
                    else {

                        if ( playlist != null ) {
                            
                            if ( playlist != null ) 
                                broadcastPlaylistLoaded ( filename, 
                                                          playlist );
                        }
                        else {
                            
                            // Broadcast this intent so that
                            // clients can react.
                            Intent intent2 = new Intent ( );
                            
                            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so clients can tell why nothing was loaded.
                            intent2.setAction ( BROADCAST_PLAYLIST_NOT_LOADED );
                            intent2.addCategory ( Intent.CATEGORY_DEFAULT );
                            
                            intent2.putExtra ( EXTRA_STATUS, status.name ( ) );
                            intent2.putExtra ( EXTRA_FILENAME, filename );
                            
                            broadcastManager.sendBroadcast ( intent2 );
                        }
                    }
                }
            }
            else if ( ACTION_EXPAND.equals ( action ) ) {

                setStatus ( PlaylistStatus.EXPANDING );

                // Expanding works on the static loaded playlist, so a LOAD must have finished in
                // this process first. Otherwise the error broadcast carries neither a file name
                // nor an ID.
                final Playlist playlist = getLoadedPlaylist ( );

                if ( playlist == null ) {

                    setStatus ( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError ( null, null );
                }
                else {

                    String playlistId = playlist.id;
                
                    // A default of 0 is never a valid resource ID, and getStringArray throws
                    // Resources.NotFoundException for it. All four ID extras must therefore be
                    // supplied.
                    int filesResId = 
                        intent.getIntExtra ( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = 
                        intent.getIntExtra ( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = 
                        intent.getIntExtra ( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId =
                        intent.getIntExtra ( EXTRA_TRACK_TYPES_RES_ID, 0 );
                
                    String filename = 
                        intent.getStringExtra ( EXTRA_FILENAME );
                    boolean saveAfterExpanding = false;
                
                    // A null file name passes this test. With the save flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    if ( !"".equals ( filename ) &&
                         intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING, 
                                                  false ) )
                        saveAfterExpanding = true;
                
                    Playlist expandedPlaylist = null;

                    if ( cancelled ) {
                    
                        setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError ( null, playlist.id );
                        return;
                    }
                    else {  // Expand

                        Resources 
                            res = getResources ( );

                        if ( res != null ) {

                            // A fresh expander replaces the field, so CANCEL and onDestroy reach
                            // the current expansion.
                            expander = new Playlist.PlaylistExpander ( playlist.id, playlist.title );
                            if ( expander != null ) {

                                String [ ] files = res.getStringArray ( filesResId );
                                String [ ] titles = res.getStringArray ( titlesResId );
                                String [ ] descriptions = res.getStringArray ( descriptionsResId );
                                String [ ] trackTypes = res.getStringArray ( trackTypesResId );

                                // Copies the loaded playlist's base URL, path, folder and dir
                                // into the expander, so the expanded playlist keeps them.
                                expander.baseUrl = playlist.baseUrl;
                                expander.path = playlist.path;
                                expander.folder = playlist.folder;
                                expander.dir = playlist.dir;

                                expandedPlaylist = expander.addTracks ( files, 
                                                                        titles, 
                                                                        descriptions,
                                                                        trackTypes ).
                                    build ( );
                            }
                        }
                    }

                    // Checked after build(), so a cancel that arrives during setTracks or build
                    // still wins over a built playlist.
                    if ( expander != null &&
                         expander.isCancelled ( ) ) {
                    
                        setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError ( null, playlistId );
                    }
                    else {

                        if ( expandedPlaylist != null ) {

                            setStatus ( PlaylistStatus.EXPANDED );
                            // Tell the audio service about the result.
                            AudioService.onPlaylistExpanded ( expandedPlaylist );

                            // Broadcast this intent so that
                            // clients can react.
                            if ( expandedPlaylist != null ) {

                                Intent intent2 = new Intent ( );
                        
                                intent2.setAction ( BROADCAST_PLAYLIST_EXPANDED );
                                intent2.addCategory ( Intent.CATEGORY_DEFAULT );

                                // Replace the loaded playlist with the expanded one.
                                setLoadedPlaylist ( expandedPlaylist );
                                intent2.putExtra ( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                        
                                broadcastManager.sendBroadcast ( intent2 );
                            }

                            // The save runs after the EXPANDED broadcast and reports separately,
                            // through SAVED or an error broadcast.
                            if ( saveAfterExpanding )
                                savePlaylist ( expandedPlaylist, filename );
                        }
                        else {  // Expanding the playlist failed.

                            setStatus ( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError ( null, playlistId );
                        }
                    }
                }
            }
            else if ( ACTION_SAVE.equals ( action ) ) {

                setStatus ( PlaylistStatus.SAVING );

                String filename = intent.getStringExtra ( EXTRA_FILENAME );
                // Saves whatever the static loaded playlist holds. When it is null, the result is
                // ERROR_SAVING.
                savePlaylist ( getLoadedPlaylist ( ), filename );
            }
            else if ( ACTION_CANCEL.equals ( action ) ) {

                // Handled in onStartCommand().
            }
        }
    }
        
    private void
        broadcastPlaylistLoaded ( String filename, Playlist playlist ) {

        Intent intent = new Intent ( );
        
        intent.setAction ( BROADCAST_PLAYLIST_LOADED );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );

        setLoadedPlaylist ( playlist );
        intent.putExtra ( EXTRA_FILENAME, filename );
        intent.putExtra ( EXTRA_PLAYLIST_ID, playlist.id );
        
        broadcastManager.sendBroadcast ( intent );
    }
 
    /**
     Static helper method that queries the {@link SharedPreferences}
     for the {@link PlaylistStatus} of this {@link IntentService}.
     It does not validate that this {@link IntentService} is actually
     running.
     @param context A {@link Context}.
     @return A {@link PlaylistStatus}. */
    static PlaylistStatus 
        readStatus ( ContextWrapper context ) {

        // UNKNOWN is returned when no status was ever written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences
            pref = context.getSharedPreferences ( PREFS_NAME,
                                                  Context.MODE_PRIVATE );

        if ( pref != null &&
             pref.contains ( STATUS_KEY ) ) {

            // valueOf throws IllegalArgumentException for a name with no matching constant.
            // Renaming a PlaylistStatus constant therefore breaks values already stored.
            result = PlaylistStatus.valueOf ( pref.getString ( STATUS_KEY,
                                                               PlaylistStatus.UNKNOWN.name ( ) ) );
        }

        return
            result;
    }
        
    /**
     Static helper method that queries the current status of playlist
     loader -- does not validate that this service is actually running.
     @param context A {@link Context}.
     @return true if loading or expanding. */
    static boolean
        isLoading ( ContextWrapper context ) {

        PlaylistStatus status = readStatus ( context );

        return
            status == PlaylistStatus.LOADING ||

            // Expanding counts as loading too.
            status == PlaylistStatus.EXPANDING;
    }
        
    /**
     Static helper method that queries the current status of playlist
     expander -- does not validate that this service is actually running.
     @param context A {@link Context}.
     @return true if expanding. */
    static boolean
        isExpanding ( ContextWrapper context ) {

        PlaylistStatus status = readStatus ( context );

        return
            status == PlaylistStatus.EXPANDING;
    }
        
    /**
     Static helper method that queries the current status of playlist
     saver. Does not validate that this service is actually running.
     @param context A {@link Context}.
     @return true if saving or expanding. */
    static boolean
        isSaving ( ContextWrapper context ) {

        PlaylistStatus status = readStatus ( context );

        return
            status == PlaylistStatus.SAVING ||

            // Expanding counts as saving too.
            status == PlaylistStatus.EXPANDING;
    }
        
    @Override
        public int 
        onStartCommand ( Intent intent, int flags, int startId ) {

        if ( intent != null ) {

            String action = intent.getAction ( );
                
            // CANCEL is handled here, on the main thread, because IntentService hands intents to
            // onHandleIntent one at a time. Handled there, it would only run after the current job
            // finished.
            if ( ACTION_CANCEL.equals ( action ) ) {

                // Set the cancelled state that onHandleIntent tests,
                // then cancel the running loader and expander.

                cancelled = true;

                if ( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if ( expander != null )
                    expander.cancel ( );

                // stopSelf() without a start ID ends the service even with intents still queued.
                // onDestroy then cancels any running loader or expander.
                stopSelf ( );
            }
        }

        return
            super.onStartCommand ( intent, flags, startId );
    }
}
