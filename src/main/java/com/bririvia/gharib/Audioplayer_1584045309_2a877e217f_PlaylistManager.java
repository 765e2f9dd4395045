package com.bririvia.gharib;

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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests
 * (load, expand, save, cancel) on a separate handler thread.
 * <p>
 *
 * The current status is kept in a preferences store so that it can be read with
 * {@link #readStatus(ContextWrapper)}.
 * <p>
 *
 * The receiver of events broadcast by this service should check the action suffix to 
 * determine the event, and the subject of the event is typically included in the Intent in an
 * "extra" value.
 */
public class Audioplayer_1584045309_2a877e217f_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions are built from this prefix, so receivers match on it. getActionPrefix()
	 * repeats the literal and must stay identical to it.
	 */
	private static final String ACTION_PREFIX = "com.bririvia.gharib.Audioplayer_1584045309_2a877e217f.PlaylistManager.";
	public static String getActionPrefix() {return "com.bririvia.gharib.Audioplayer_1584045309_2a877e217f.PlaylistManager.";}
	
	
    /**
     * Action to load a saved playlist, specified by the filename and maximum age attached
     * to the intent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Action to build a playlist from arrays of tracks, based on the current playlist. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Action to store the current playlist with a filename specified
     * as an extra Intent attribute, EXTRA_FILENAME */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Action to cancel any current load or expand task. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** The parameter attached for an ACTION_LOAD or ACTION_SAVE for the filename */
    private static final String EXTRA_FILENAME = "com.bririvia.gharib.PlaylistManager.extra.FILENAME";
    /** An ACTION_LOAD extra specifying the maximum acceptable age in milliseconds
     * of the file.  Default is one day. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The current playlist, shared with the rest of the app. */
    private static Playlist currentPlaylist;

    /** Reader/writer of the saved playlist file for the current LOAD or SAVE.  Can be cancelled. */
    private volatile Playlist.PlaylistLoader playlistStore;

    /** Builder of the playlist for the current EXPAND.  Can be cancelled. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /** Indicates request to cancel.  Cannot be undone. */
    private volatile boolean cancelled;

    /** Utility class for sending broadcasts */
    private LocalBroadcastManager broadcastManager;
    
    /** Name of the shared preferences file holding the current status */
    private static String STATUS_PREFS_KEY = "com.bririvia.gharib.Audioplayer_1584045309_2a877e217f.PlaylistManager";
    
    /**
     * Creates the playlist manager service.
     */
    public Audioplayer_1584045309_2a877e217f_PlaylistManager() {
        // The name given to the IntentService worker thread. Intents are handled on that thread
        // one at a time, in arrival order.
        super("Audioplayer_1584045309_2a877e217f_PlaylistManager");
    }

    /** 
     * Reads the playlist saved under {@code filename}, provided the file is no older
     * than {@code maxAge} milliseconds (any age if {@code maxAge} is not positive).
     * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING accordingly;
     * a cancelled or finished read leaves the status unchanged.
     * @param filename to read playlist from
     * @param maxAge maximum acceptable age in milliseconds
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus status;
        
        // Kept in a field so that a CANCEL handled by onStartCommand on the main thread can reach
        // the store while this read runs.
        playlistStore = new Playlist.PlaylistLoader();
        
        if (playlistStore != null) {
        	try {
                // The time is taken before the read, so time spent reading does not count towards
                // the file's age.
                long now = System.currentTimeMillis();

                playlistStore.prepare(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFinished()) {
                	// For example, with the one-day default maxAge of 86,400,000 ms, a file saved
                	// 90,000,000 ms ago is stale. A negative age means the saved time is later
                	// than now, and it is also treated as stale.
                	long age = (now - playlistStore.lastModified);
                	// A maxAge of zero or below disables the age check, so any saved time is
                	// accepted, including one in the future.
                	if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                		setStatus(PlaylistStatus.STALE);
                		return playlist;
                	}
                	playlist = playlistStore.load(this);
                	setStatus(PlaylistStatus.FRESH);
                	// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                	AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.isFinished()) {
                	// A file with nothing to load.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled read returns null without setting a status; the caller reports it.
                return playlist;
            } catch (FileNotFoundException fnfe) {
            	status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            
            setStatus(status);
        }

        return playlist;
    }  
    
    /**
     * Retrieves the current status of playlist activity from the service preferences.
     * @param serviceContext (ContextWrapper) The context used to read the preferences
     * @return (PlaylistStatus) The current status, or UNKNOWN if it can't be read
     */
    static PlaylistStatus readStatus(ContextWrapper serviceContext) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences;

        statusPreferences = serviceContext.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);

        // A status that was never written reads as UNKNOWN. The stored string must be a
        // PlaylistStatus name, as written by saveStatus.
        if ((statusPreferences != null) && statusPreferences.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return ret;
    }
    
    /**
     * Returns the current playlist, or null if none is set.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /** Creates an intent for the LOAD action, accepting a file of any age */
    static Intent createLoadIntent(Context fromContext, String filename) { 
    	Intent ret = new Intent(ACTION_LOAD, null, fromContext, Audioplayer_1584045309_2a877e217f_PlaylistManager.class);
    	ret.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check. Without this extra, the LOAD handler would default to one
        // day.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }
    
    /** Whether the stored status is LOADING or EXPANDING */
    static boolean isLoading(ContextWrapper serviceContext) {
        PlaylistStatus status = readStatus(serviceContext);
        // EXPANDING also counts as loading. isSaving likewise counts it as saving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    

    /** Whether the stored status is EXPANDING */
    static boolean isExpanding(ContextWrapper serviceContext) { 
        PlaylistStatus status = readStatus(serviceContext);
        return (status == PlaylistStatus.EXPANDING);
    }

    /** Whether the stored status is SAVING or EXPANDING */
    static boolean isSaving(ContextWrapper serviceContext) {
        PlaylistStatus status = readStatus(serviceContext);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /** 
     * Sets the current playlist.
     * <p>
     * The {@code ACTION_EXPAND} and {@code ACTION_SAVE} intents work on this playlist.
     * <p>
     * @param playlist the playlist object to use as the basis for expanding or saving
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /** Saves the playlist under the given filename, then broadcasts either
     * PLAYLIST_SAVED or an error. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
        	// Kept in the field so that cancellation and onDestroy can reach the store during the
        	// write.
        	playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
        	try {
        		playlistStore.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below, which is reached only for invalid
                // input or an IOException.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * An {@link IntentService} handler, invoked on the worker thread.  The LOAD,
     * EXPAND and SAVE actions are handled there one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
	{
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so even a rejected request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loaded;
                if ((filename != null) && !"".equals(filename)) { 
                	loaded = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals makes the outcome CANCELLED_LOADING, even if
                    // a playlist was read.
                    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                        		// The current playlist is replaced before the broadcast, so
                        		// receivers calling getCurrentPlaylist() see the loaded one.
                        		currentPlaylist = loaded;
                                
                        		broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        		broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                            // tells receivers why nothing was loaded.
                            broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                    		broadcastManager.sendBroadcast(broadcast);
                        }
                	} else {
                        // Loading was cancelled.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
                return;
            }
            
            if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// These defaults are what the error broadcasts carry when no playlist is current.
            	String id = "";
            	boolean autoSave = false;
            	String filename = "";
            	Playlist playlist = currentPlaylist;
            	Playlist expanded = null;

            	if (playlist != null) {
            		String[] files;
            		String[] titles;
            		String[] descriptions;
            		String[] typesAsString;
                    id = playlist.id;
                    // All four resource ids must be supplied, because 0 is never a valid resource
                    // id for getStringArray.
                    int id_files_resource = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.FILES_RES_ID", 0);
                    int id_names_resource = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int id_descriptions_resource = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int id_types_resource = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    filename = intent.getStringExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME");
                	// An empty filename disables auto-save. A missing filename leaves the flag as
                	// sent, and savePlaylist then reports ERROR_SAVING.
                	autoSave = ("".equals(filename) ? false : intent.getBooleanExtra("com.bririvia.gharib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // This catches a cancel that arrived before expansion started.
                    if (cancelled) {
    	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, playlist.id);
    	                return;
                    } else if (playlist != null) {
                		Resources resources = getResources();

                		if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while the tracks are added.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.path);

                            if (playlistExpander != null) {
                    			files = resources.getStringArray(id_files_resource);
                                titles = resources.getStringArray(id_names_resource);
                                descriptions = resources.getStringArray(id_descriptions_resource);
                                typesAsString = resources.getStringArray(id_types_resource);

                                // The local reference reads the volatile field once for the whole
                                // build.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.tracks = playlist.tracks;
                                expander.items = playlist.items;
                                expander.tag = playlist.tag;
                                expander.source = playlist.source;
                                expanded = expander.expand(files, titles, descriptions, typesAsString).build();
                            }
                    	}
                	}
                	
                	// Cancellation is checked after the build, so a cancel during expansion wins
                	// over a built result.
                	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Expanding was cancelled.
    	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, id);
                	} else if (expanded != null) {
    	                setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the expanded playlist, which becomes currentPlaylist
                		// below.
                		AudioService.onPlaylistExpanded(expanded);
    	                if (expanded != null) {
    	                    Intent broadcast = new Intent();
    	                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	                    // The expanded playlist becomes the current one
    	                    currentPlaylist = expanded;
    	                    broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        					broadcastManager.sendBroadcast(broadcast);
    	                }
                		if (autoSave) {
                			// This saves after the EXPANDED broadcast. The status then moves to
                			// SAVING and ends at SAVED or ERROR_SAVING.
                			savePlaylist(expanded, filename);
                		}
                	} else {
    	                setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, id);
                	}
                } else {
	                // With no current playlist, the error carries neither filename nor id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
           
            if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. For invalid input it replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            
            if(ACTION_CANCEL.equals(action))
            {
                /* Cancelling is handled in onStartCommand() */
                return;
            }
        }
    }
    
    /**
     * Called by the system every time a client explicitly starts the service by
     * calling {@link android.content.Context#startService(Intent)}, providing
     * the arguments it supplied and a unique integer token representing the
     * start request. Do not call this method directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // This runs on the main thread before the intent is queued. A CANCEL therefore takes
        // effect while the worker is still busy, rather than waiting its turn.
        if(intent != null)
        {
        	final String action = intent.getAction();
        	
            if (ACTION_CANCEL.equals(action))
            {
                // Once set, the flag stays set for the life of this service instance.
                cancelled = true;
                if(playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                if(playlistExpander != null)
                	playlistExpander.cancel();
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued by the superclass, and onHandleIntent returns without
        // doing anything for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Called by the system to notify a Service that it is no longer used and is
     * being removed.
     */
    @Override
    public void onDestroy() 
    {
        if((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isBusy() || playlistStore.isActive())) {
        	// Cancel the playlist store's work unless a save is under way.
        	playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        
        // Only an expander that has not finished is cancelled.
        if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Initialises the broadcast manager.
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcasts in onHandleIntent always
        // have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    /**
     * Broadcasts an ERROR event carrying the current status and, if given,
     * the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistID) {
        // Callers set the failure status before calling this, because the status is what the
        // broadcast reports as the cause.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells the cause
        broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        
    	broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts a PLAYLIST_SAVED event for the given filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", filename);
        
    	broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Stores a status in the preferences of this service.
     * @param key (String) the shared preferences key to save
     * @param value (PlaylistStatus) the value to associate with the key
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences statusPreferences;
        SharedPreferences.Editor preferencesEditor;

        statusPreferences = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);

        if (statusPreferences != null) {
            preferencesEditor = statusPreferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sets the status to the value specified and stores it in the preferences.
     * Reading of the stored value occurs in {@link #readStatus(ContextWrapper)}.
     * @param status (PlaylistStatus) the value to set status to
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are kept together. broadcastError and onDestroy read
        // the field.
        this.status = status;
        
        saveStatus("STATUS", status);
    }

    /** Current status of the activity going on in this service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
