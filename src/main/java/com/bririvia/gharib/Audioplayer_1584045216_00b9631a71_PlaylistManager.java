/*
 * Runs playlist jobs one intent at a time on a background worker: loading a playlist file,
 * expanding the current playlist with entries taken from string-array resources, and saving it to
 * a file. Each job records its progress through setStatus, which keeps the status field and also
 * writes it to shared preferences, so the static isBusy, isLoading and isExpanding helpers can
 * read it from any context. Results go out as local broadcasts carrying a filename, a playlist id
 * or a status name. The loaded or expanded playlist is kept in a static field, so an expand or
 * save job works on whatever an earlier load or expand left there. A cancel intent is acted on in
 * onStartCommand, which marks the loader and expander cancelled and stops the service.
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

public class Audioplayer_1584045216_00b9631a71_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names, and also the name of the shared-preferences file
     * that holds the persisted status; getExtraPrefix returns it with a trailing dot.
     */
    final static String EXTRA_PREFIX = "com.bririvia.gharib.Audioplayer_1584045216_00b9631a71.PlaylistManager";

    private final static String ACTION_LOAD_PLAYLIST = EXTRA_PREFIX + ".action.LOAD";
    private final static String ACTION_EXPAND_PLAYLIST = EXTRA_PREFIX + ".action.EXPAND";
    private final static String ACTION_SAVE_PLAYLIST = EXTRA_PREFIX + ".action.SAVE";
    private final static String ACTION_CANCEL_PLAYLIST = EXTRA_PREFIX + ".action.CANCEL";

    /**
     * The extra keys use a different prefix from the actions and broadcasts, so senders and
     * receivers must use these exact strings.
     */
    static final String EXTRA_FILENAME         = "com.bririvia.gharib.PlaylistManager.extra.FILENAME";
    final static String EXTRA_FILES_RES_ID     = "com.bririvia.gharib.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID    = "com.bririvia.gharib.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_PLAYLIST_ID      = "com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * createLoadIntent sets this to 0, and any value of 0 or less makes loadPlaylist skip the age
     * check and read the file whatever its age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_SAVED = EXTRA_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = EXTRA_PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = EXTRA_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            EXTRA_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = EXTRA_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    private final static String EXTRA_STATUS = "com.bririvia.gharib.PlaylistManager.extra.STATUS";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.gharib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.gharib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy, which Android calls on the
     * main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; expand and save read it, and only a successful load or expand replaces
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel intent and never reset, so later load and expand jobs in this instance
     * report themselves cancelled; save jobs do not check it.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every loadPlaylist and savePlaylist call; the main thread cancels it by writing
     * its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by each expand job and not cleared when the job ends.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1584045216_00b9631a71_PlaylistManager() {
        super("Audioplayer_1584045216_00b9631a71_PlaylistManager");
    }

    /**
     * Builds an explicit intent for the load action with a max age of 0, so the file is read
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1584045216_00b9631a71_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service context is attached by the time onCreate runs; every
        // broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the loader belongs to a save, so it is not marked cancelled;
        // otherwise a loader that is still busy or active is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {

            if (loader.isBusy() || loader.isActive()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start, before IntentService queues the intent, so a cancel
     * takes effect at once instead of waiting behind the job being handled. The cancel intent is
     * still handed to super, which queues it like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL_PLAYLIST.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, handling one intent at a time and choosing the job
     * by its action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get one day; for example, a file last modified two
                // days earlier is then reported STALE and not read.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the job with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancelled loader, or a cancelled expander left over from an earlier job, is
                    // reported as a cancelled load.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here follows a STALE, NOT_FOUND or ERROR_LOADING status,
                        // or a load that returned nothing; the status name in the broadcast tells
                        // receivers which.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces the shared current playlist that
                                // later expand and save jobs use.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must have supplied one; with none, the job ends in ERROR_EXPANDING and the error
                // broadcast carries no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // ID of the array of files
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // ID of the array of titles
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    // ID of the array of descriptions
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // ID of the array of track types
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the save extra is true and the filename is not
                    // empty; a missing filename still passes this test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job began stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is created for each job and stored in the field, so
                            // onStartCommand and onDestroy can cancel it while expand runs.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            playlist.id, playlist.path);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.tracks = playlist.tracks;
                                expander.items = playlist.items;
                                expander.tag = playlist.tag;
                                expander.source = playlist.source;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by an
                    // expander cancelled midway is dropped and the current playlist is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the current playlist is replaced and
                        // receivers are notified, and only after that does the optional save run
                        // on the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs inside this same job, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Used by both the save action and the save-after-expand step. A null playlist or a null or
     * empty filename ends in ERROR_SAVING. Otherwise a loader wrapping the playlist is stored in
     * the loader field, which onDestroy leaves alone while status is SAVING, and an IOException
     * from save is logged and reported as ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every failure and cancellation goes out as this single broadcast, and receivers tell them
     * apart by the status name. That name is read from the field at send time, so setStatus must
     * be called first. Filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the loaded playlist, or null for a stale, missing, empty or unreadable file or a
     * cancelled loader, leaving the reason in status except on cancellation. The current time is
     * taken before prepare, so age is measured from the start of the job.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.prepare(this, filename);
                if (!loader.isCancelled() && !loader.isFinished()) {
                    // Read the playlist unless it is older than maxAgeMillisecs
                    long delta = now - loader.lastModified;
                    // A last-modified time in the future gives a negative delta and also counts as
                    // stale; with the one-day default, a file saved 25 hours earlier is stale and
                    // one saved 3 hours earlier is read.
                    if (maxAgeMillisecs > 0 && (delta < 0 || delta > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before the caller checks for
                        // cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFinished()) {
                    // A file with nothing to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status instead of ERROR_LOADING and is not
                // logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the status is stored before the job continues and getStatus
     * in another component can read it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(EXTRA_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status used by the broadcasts and the persisted copy read by getStatus,
     * both under the single fixed key STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Reads the persisted status, so it reflects the last status set by any instance of this
     * service, and gives UNKNOWN if none was ever stored. valueOf throws if the stored name is not
     * a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(EXTRA_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Busy means saving or expanding; isLoading also counts EXPANDING, so during an expansion both
     * return true.
     */
    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getExtraPrefix() {
        return EXTRA_PREFIX + ".";
    }

    @SuppressWarnings("WeakerAccess")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code choose the playlist that the next expand or save job will use, without
     * running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
