/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the latest playlist in a static field shared with the static accessors. Each request
 * moves a PlaylistStatus through stages such as LOADING, FRESH or EXPANDED via setStatus, which
 * writes it both to a volatile field and to private SharedPreferences, so other components can
 * poll it with readStatus and the helpers built on it. Outcomes go out over LocalBroadcastManager
 * as loaded, not-loaded, expanded, saved or error broadcasts, and each error broadcast carries the
 * status current when it is sent. A cancel intent is intercepted in onStartCommand on the main
 * thread, so it can flag the loader and expander while the worker thread is still busy. Expanding
 * and saving work on whatever playlist a previous load or setCurrentPlaylist left in
 * currentPlaylist, so one of those must come first.
 */
package com.bririvia.gharib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584045465_f996164887_PlaylistManager extends IntentService {

    /**
     * Also the name of the SharedPreferences file that holds the stored status.
     */
    private static final String BASE_NAME = "com.bririvia.gharib.Audioplayer_1584045465_f996164887.PlaylistManager";

    /**
     * In-memory copy of the last status set; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    private          LocalBroadcastManager     broadcastManager;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy cancel it
     * from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    /**
     * Replaced by each expand request and cancelled from the main thread in the same way as
     * playlistLoader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel intent and checked by the worker thread after loading and
     * before expanding.
     */
    private volatile boolean                   cancelRequested;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audioplayer_1584045465_f996164887_PlaylistManager() { super( "Audioplayer_1584045465_f996164887_PlaylistManager" ); }

    /**
     * Every action and broadcast name is built as BASE_NAME plus a dot, so this prefix matches all
     * of them; the extra keys use a different prefix and do not start with it.
     */
    public static String getActionPrefix() { return BASE_NAME + ".";}

    private static final String ACTION_LOAD    = BASE_NAME + ".action.LOAD";
    private static final String ACTION_CANCEL  = BASE_NAME + ".action.CANCEL";
    private static final String ACTION_EXPAND  = BASE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE    = BASE_NAME + ".action.SAVE";
    private static final String EXTRA_FILENAME = "com.bririvia.gharib.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.gharib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = "com.bririvia.gharib.PlaylistManager.extra.STATUS";
    private static final String ACTION_ERROR  = BASE_NAME + ".broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Key under which setStatus stores the status name in the preferences file named BASE_NAME.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is reachable through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper sends through this, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // While a save is running the loader holds the playlist being written, so it is left
        // alone; otherwise a busy or active loader is marked CANCELLED. The expander is cancelled
        // whatever the status.
        if( status != PlaylistStatus.SAVING ) {
            if( playlistLoader != null && ( playlistLoader.isBusy() || playlistLoader.isActive() ) ) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Intents reach onHandleIntent one at a time, so a cancel queued behind a running load
        // would only be seen after that load ended; checking it here, on the main thread, lets it
        // take effect at once.
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals( action ) )
            {
                this.cancelRequested = true;
                if( playlistLoader != null ) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // has no branch for it, so it does nothing there.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Reads the stored status rather than the field, so it works from any component and after the
     * service is gone; with no stored value it returns UNKNOWN, and a stored name is mapped back
     * through PlaylistStatus.valueOf.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences( BASE_NAME, Context.MODE_PRIVATE );
        if( sharedPreferences != null && sharedPreferences.contains( PREF_STATUS ) )
        {
            result = PlaylistStatus.valueOf( sharedPreferences.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return result;
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();

            if( ACTION_LOAD.equals( action ) )
            {
                // Set before validation, so even a rejected request passes through LOADING in the
                // stored status.
                setStatus( PlaylistStatus.LOADING );
                // extract and check parameters
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, when the extra is
                // absent; newLoadIntent always sends 0, which switches the age check off.
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // includes the filename only when it is non-null, so an empty name is sent but a
                // null one is not.
                if( filename == null || "".equals( filename ) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null );
                    return;
                }

                // attempt to load the playlist
                final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

                // Cancellation wins over a result: even a playlist that did load is dropped and
                // reported as CANCELLED_LOADING.
                if( cancelRequested
                        || ( playlistLoader != null && playlistLoader.isCancelled() )
                        || ( playlistExpander != null && playlistExpander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                else if( playlist != null )
                {
                    if( playlist != null )
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Assigned before sending, so receivers of the loaded broadcast can fetch
                        // the new playlist with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                }
                else
                {
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( broadcastIntent );
                }
            }
            else if( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // With no playlist from an earlier load this fails with ERROR_EXPANDING and an
                // error broadcast that names neither file nor playlist.
                final Playlist original = currentPlaylist;
                if( original == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                // Kept so the later error broadcasts can still name the playlist being expanded.
                final String playlistId = original.id;
                Playlist expanded = null;
                // extract and check parameters
                final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final boolean saveAfterExpanding;
                // Only an empty filename turns saving off; a null filename still reads the flag,
                // and if it is true savePlaylist then reports ERROR_SAVING.
                if( ! "".equals( filename ) ) {
                    saveAfterExpanding
                            = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                }
                else {
                    saveAfterExpanding = false;
                }

                // attempt to expand playlist

                if( cancelRequested )
                {
                    // A cancel that arrived before expansion starts stops it here with
                    // CANCELLED_EXPANDING and the original's id.
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, original.id );
                    return;
                }
                else if( original != null )
                {
                    // get resources
                    final Resources resources = getResources();
                    if( resources != null )
                    {
                        // Stored in the field before expand runs, so a cancel from onStartCommand
                        // or onDestroy can reach it while it works.
                        playlistExpander = new Playlist.PlaylistExpander( original.id, original.path );
                        if( playlistExpander != null )
                        {
                            final String[] files = resources.getStringArray( filesResId );
                            final String[] titles = resources.getStringArray( titlesResId );
                            final String[] descriptions = resources.getStringArray( descriptionsResId );
                            final String[] trackTypes = resources.getStringArray( trackTypesResId );

                            final Playlist.PlaylistExpander expander = playlistExpander;
                            // Built with the original's id and path, the expander also starts from
                            // its tracks, items, tag and source before the resource arrays are
                            // applied.
                            expander.tracks = original.tracks;
                            expander.items = original.items;
                            expander.tag = original.tag;
                            expander.source = original.source;
                            expanded = expander.expand( files, titles, descriptions, trackTypes
                                          ).build();
                        }
                    }
                }

                // Checked after expanding, so a cancel that landed during expand overrides a
                // result that was already built.
                if( playlistExpander != null && playlistExpander.isCancelled() ) {

                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }
                else if( expanded != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );
                    // AudioService gets the expanded playlist, which goes into currentPlaylist
                    // below.
                    AudioService
                               .onPlaylistExpanded(expanded);
                    if( expanded != null )
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
                        broadcastManager.sendBroadcast( broadcastIntent );

                    }
                    // Saving runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or an error, and the stored status ends as SAVED or
                    // ERROR_SAVING rather than EXPANDED.
                    if( saveAfterExpanding ) {
                        savePlaylist( expanded, filename );
                    }

                }
                else
                {
                    // Reached when no resources were available or expand produced no playlist.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
            }
            else if( ACTION_SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Saves whatever playlist the last load, expand or setCurrentPlaylist left; with
                // none, savePlaylist reports ERROR_SAVING.
                savePlaylist( currentPlaylist, filename );
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough, after setting FRESH and
     * notifying AudioService. Otherwise it returns null: for stale, missing or I/O errors it sets
     * a status, and when the loader was cancelled or finished it leaves the status for the caller.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if( playlistLoader != null )
        {
            try
            {
                // Taken before prepare, so the age is measured from when the request started, not
                // from when the file was read.
                final long now = System.currentTimeMillis();

                // load it
                playlistLoader.prepare( this, filename );

                if( !( playlistLoader.isCancelled() || playlistLoader.isFinished() ) )
                {
                    // check timestamp
                    final long ageMillisecs = now - playlistLoader.lastModified;
                    // Example: now 10,000 and lastModified 4,000 give an age of 6,000, so with a
                    // max age of 5,000 the playlist is STALE and with 6,000 it is fresh. A
                    // lastModified later than now gives a negative age, which also counts as not
                    // fresh. With a max age of 0 or below the test is skipped and the file always
                    // loads.
                    boolean fresh = ( ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs );
                    if( maxAgeMillisecs > 0 && ! fresh )
                    {
                        setStatus( PlaylistStatus.STALE );

                    }
                    else
                    {
                        // FRESH is set only after load returns; if load throws, the catch blocks
                        // below set NOT_FOUND or ERROR_LOADING instead.
                        playlist = playlistLoader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if( playlistLoader.isFinished() )
                {
                    // A file with nothing to load.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch( FileNotFoundException fnf )
            {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException ioe )
            {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }

        }
        return playlist;
    }

    private void setStatus( PlaylistStatus status )
    {
        // The field and the stored preference are updated together, so the service and readStatus
        // callers see the same status.
        this.status = status;
        storeStatus( PREF_STATUS, status );
    }

    private void storeStatus( String prefName, PlaylistStatus status )
    {
        SharedPreferences sharedPreferences = getSharedPreferences( BASE_NAME, Context.MODE_PRIVATE );
        if( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if( editor != null ) {
                editor.putString( prefName, status.name() );
                // commit writes synchronously rather than in the background, so a readStatus call
                // made right after setStatus returns the new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist( Playlist playlist, String filename )
    {
        // Needs a playlist and a non-empty filename; otherwise the save ends with ERROR_SAVING and
        // an error broadcast.
        if( playlist == null || filename == null || "".equals( filename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );
        // The saving loader replaces playlistLoader, so a cancel reaches it, while onDestroy
        // leaves it untouched as long as the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader( playlist );

        if( playlistLoader != null )
        {
            try
            {
                playlistLoader.save( this, filename );
                // The status is set before each broadcast because broadcastError reads it from the
                // field.
                setStatus( PlaylistStatus.SAVED );
                broadcastSaved( filename );
            }
            catch( IOException ioe )
            {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }

    private void broadcastSaved( String filename )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    private void broadcastError( String filename, String playlistId )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status comes from the field, so callers must call setStatus first for the broadcast
        // to report the right outcome; filename and id are added only when non-null.
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null ) {
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistId != null ) {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * Let other classes read or replace the playlist that the expand and save requests work on.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }

    static boolean isExpanding( ContextWrapper context ) {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Based on the stored status, so they stay true from the moment LOADING or EXPANDING is
     * written until the worker thread moves the status on.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Explicit intent addressed to this service; a max age of 0 means the file is loaded however
     * old it is.
     */
    static Intent newLoadIntent( Context context, String filename )
    {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1584045465_f996164887_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }
}
