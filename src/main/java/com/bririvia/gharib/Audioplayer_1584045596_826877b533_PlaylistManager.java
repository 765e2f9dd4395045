/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. onHandleIntent dispatches on the intent action. A
 * load reads a file through Playlist.PlaylistLoader. An expand grows the playlist held in the
 * static loadedPlaylist with string arrays from resources. A save writes that playlist back, and
 * can also run right after an expand. Every step goes through setStatus, which keeps the status in
 * a field and in SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. A cancel intent is acted on in onStartCommand, on the main thread, by flagging the
 * loader and expander while the worker may still be busy.
 */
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

public class Audioplayer_1584045596_826877b533_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched in onHandleIntent; CANCEL is instead acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts, sent only through the local broadcast manager, so they reach receivers in
     * this app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.bririvia.gharib.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.bririvia.gharib.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.gharib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the SharedPreferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_FILE_NAME = "com.bririvia.gharib.Audioplayer_1584045596_826877b533.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives one service instance: set by a successful load or expand and by
     * setLoadedPlaylist, and read as the input of expand and save.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile so the main thread, in onStartCommand and onDestroy, sees the loader or expander
     * the worker last created and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so once set it fails every later load and
     * expand handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit, so the file loads however
     * old it is; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584045596_826877b533_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or finished. A cancel leaves the status to the caller; finished, with nothing
     * to load, is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Taken before prepare(), so age is measured from when the load started. A timestamp
            // later than this gives a negative age, which counts as stale unless maxAgeInMillisecs
            // <= 0. Example: max 86400000 ms (24 h) and timestamp 2 h earlier gives age 7200000,
            // which is fresh.
            long now = System.currentTimeMillis();
            loader.prepare(this, filename);
            if (!loader.isCancelled() && !loader.isFinished()) {
                long age = now - loader.lastModified;
                if ((maxAgeInMillisecs <= 0) || (age >= 0 && age <= maxAgeInMillisecs)) {
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called with the new playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFinished()) {
                // A file with nothing to load.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any component with a context; an absent
     * key gives UNKNOWN. setStatus stores the text with name(), so valueOf maps it back to the
     * same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    public static String getPrefsPrefix() {
        return PREFS_FILE_NAME + ".";
    }

    /**
     * Replaces the playlist that the next expand or save works on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audioplayer_1584045596_826877b533_PlaylistManager() {
        super("Audioplayer_1584045596_826877b533_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast below sends through it, and onHandleIntent only
        // runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still working is marked cancelled when the service is destroyed, except during
        // a save, because savePlaylist reuses the loader field; the expander is cancelled in any
        // status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isBusy() || loader.isActive())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted at once, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Cancellation wins over the outcome: even a playlist that loaded is dropped,
                    // and not stored in loadedPlaylist, if the cancel flag is set or either worker
                    // reports cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getLoadedPlaylist find the new playlist.
                            loadedPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        final Intent failedIntent = new Intent();
                        failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: NOT_FOUND, STALE or ERROR_LOADING, or LOADING when
                        // the loader was cancelled or finished without an exception.
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(failedIntent);

                    }
                } else {
                    // Reached for a null or empty filename; no file is opened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setLoadedPlaylist call from another thread cannot
                // swap the source midway.
                final Playlist source = loadedPlaylist;
                String playlistId = source != null ? source.id : null;
                Playlist result = null;
                if (source != null) {
                    // All four resource ids must be supplied: a missing extra reads as 0, which is
                    // never a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null one passes this test, since
                    // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived first skips
                    // the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {

                        Resources res;
                        if (source != null && (res = this.getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.path);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the source playlist's tracks, items,
                                // tag and source; these are assigned as references, so source and
                                // expander hold the same objects.
                                expander.tracks = source.tracks;
                                expander.items = source.items;
                                expander.tag = source.tag;
                                expander.source = source.source;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() discards even a built result, reporting
                    // CANCELLED_EXPANDING rather than EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded result, which replaces loadedPlaylist after this
                        // call.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            final Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source, so a later expand works from this result and a
                            // later save writes it.
                            loadedPlaylist = result;

                            successIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(successIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the persisted status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, source.id);
                    }
                } else {
                    // No loaded playlist to expand; playlistId is null here, so the error carries
                    // no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel reaches a load or expand that is still running. The cancel intent is still queued by
     * super.onStartCommand, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with requests still queued,
                // and onDestroy then runs.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the playlist through a loader that wraps it, moving the status to SAVING and then
     * SAVED or ERROR_SAVING, each with its broadcast. A null playlist or a null or empty filename
     * fails at once with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy now sees this saving loader
            // rather than the one from the last load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field read by the broadcasts and the persisted
     * copy read by readStatus stay equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    private void writeStatusPref(final String prefStatus, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefStatus, status.name());
                // commit() writes synchronously, so a readStatus right after setStatus returns the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the reason, so callers set the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Polling helpers built on readStatus, so they reflect the last persisted status, even after
     * the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

}
