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

/*
 *		Manager for loading, expanding, and saving playlists.
 *		The work runs on the IntentService worker thread; results are reported
 *		through local broadcasts and through the status kept in SharedPreferences.
 */
public class Audioplayer_1584045090_e4371d5061_PlaylistManager extends IntentService {


	// Action used as a prefix to identify all actions below.
	private static String actionPrefix = "com.bririvia.gharib.Audioplayer_1584045090_e4371d5061.PlaylistManager.";

	// Actions
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	// Keys for extras sent as part of intents to run the above actions, and for extras
	// included in broadcast intents.
	private static final String EXTRA_FILE_NAME = "com.bririvia.gharib.PlaylistManager.extra.FILENAME";
	/**
	 * Max age in milliseconds. If absent, one day is used; zero or negative accepts any age.
	 */
	private static final String EXTRA_MAX_AGE = "com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.bririvia.gharib.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.bririvia.gharib.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID =
			"com.bririvia.gharib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID =
			"com.bririvia.gharib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.bririvia.gharib.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.bririvia.gharib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions broadcast back from IntentService
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.bririvia.gharib.Audioplayer_1584045090_e4371d5061.PlaylistManager.broadcast"
			+ ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.bririvia.gharib.Audioplayer_1584045090_e4371d5061.PlaylistManager.broadcast"
			+ ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.bririvia.gharib.Audioplayer_1584045090_e4371d5061.PlaylistManager.broadcast"
			+ ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.bririvia.gharib.Audioplayer_1584045090_e4371d5061.PlaylistManager.broadcast"
			+ ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR =
		"com.bririvia.gharib.Audioplayer_1584045090_e4371d5061.PlaylistManager.broadcast.ERROR";

	// SharedPreferences name
	private static final String PREF_PLAYLIST_MANAGER =
		"com.bririvia.gharib.Audioplayer_1584045090_e4371d5061.PlaylistManager";

	// Keys to use for accessing SharedPreferences
	private static final String PREF_STATUS = "STATUS";

	// Playlist shared with the rest of the process.
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	// Prefix shared by the actions of this service.
	public static String getActionPrefix() { return actionPrefix; }

	/**
	 * Returns an intent that can be used to kick off the PlaylistManager service
	 * with ACTION_LOAD by passing the returned intent to startService().
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Max age 0 turns the staleness check off, so a playlist loaded through this intent is
		// never reported STALE.
		Intent intent = new Intent(Audioplayer_1584045090_e4371d5061_PlaylistManager.ACTION_LOAD,
								null,
								context,
								Audioplayer_1584045090_e4371d5061_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Callers rely on the field being set before any broadcast, since broadcastError and
	 * broadcastRemoteCouldNotLoad copy it into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Write the current status to shared preferences in case it is needed outside
		// this service.
		writeStatusPreference(PREF_STATUS, status);
	}

	private void writeStatusPreference(String sharedPreference, PlaylistStatus status) {
		// commit() writes synchronously, so getStatus from another component sees the new value as
		// soon as this returns.
		SharedPreferences settings = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(sharedPreference, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the last-updated PlaylistStatus of the PlaylistManager class as stored in the
	 * preferences. Default is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS))) {
			// The stored text must stay a PlaylistStatus constant name; renaming a constant makes
			// valueOf throw on an older stored value.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns whether or not the PlaylistManager class is currently expanding a playlist
	 *  as can be determined from the saved preferences
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether or not the PlaylistManager class is currently loading or expanding
	 * a playlist as can be determined from the saved preferences
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether or not the PlaylistManager class is currently saving or expanding
	 * a playlist as can be determined from the saved preferences
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a reference to the currently loaded [and expanded] playlist from the static field.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Sets the currently active playlist to the argument passed in.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads the playlist stored under the given file name. With a positive maxAge,
	 * a playlist older than maxAge milliseconds is reported as STALE and not returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading started, not
				// finished.
				long now = System.currentTimeMillis();
				loader.prepare(this, filename);
				if (!loader.isCancelled() && !loader.isFinished()) {
					// Example: a timestamp 90,000,000 ms before now exceeds the one-day 86,400,000
					// and gives STALE. A negative age, from a timestamp later than now, is also
					// STALE.
					long age = now - loader.lastModified;
					// If a positive max age was given and the stored playlist is outside it,
					// we indicate that it was stale and return without any further loading.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; STALE and failures return
						// null.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFinished()) {
					// A file with nothing to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is its subclass;
				// reversed, NOT_FOUND could never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/*
	 *		Saves the supplied playlist to internal storage using the supplied filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty file name, skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 *		Broadcasts PLAYLIST_SAVED message
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 *		Broadcasts PLAYLIST_ERROR message
	 */
	private void broadcastError(String filename,
	                            String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// A null file name or id is left out rather than sent as an empty extra.
		if (filename != null) intent.putExtra(EXTRA_FILE_NAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	public Audioplayer_1584045090_e4371d5061_PlaylistManager() {
		super("Audioplayer_1584045090_e4371d5061_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not marked cancelled while the status is SAVING, so a save under way keeps
	 * running.
	 */
	@Override
	public void onDestroy() {
		/*
		 *		Cancel work that is still in progress when the service is destroyed.
		 */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isBusy() || loader.isActive())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles an intent (action) passed to the manager. This is where the bulk of the operation is.
	 * The playlist is loaded, expanded, or saved and the result is broadcast.
	 *
	 * This method runs in a worker thread. Subsequently executed intents will queue up.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				final long MILLISECS_IN_DAY = 86400000; // 24*60*60*1000 or 1 day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_IN_DAY);
				if (filename != null && !"".equals(filename)) {
					final Playlist loaded = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel that arrives during the load overrides a
					// FRESH or STALE result with CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						broadcastRemoteLoaded(filename, loaded);
					} else {
						// Status here is whatever loadPlaylist left (STALE, NOT_FOUND or
						// ERROR_LOADING), and it travels with the broadcast.
						broadcastRemoteCouldNotLoad(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audioplayer_1584045090_e4371d5061_PlaylistManager
						.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts below, which send it as the playlist id.
				String title = playlist.id;
				// Resource ids of the arrays used for expanding the playlist
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// Only an empty name turns saving off; a missing name leaves it on, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean shouldBeSaved = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Create the expander for the current playlist
						expander =
							new Playlist.PlaylistExpander(playlist.id, playlist.path);
						if (expander != null) {
							// All four resource ids are required; a missing extra gives 0, which
							// getStringArray rejects with Resources.NotFoundException.
							final String[] files = resources.getStringArray(filesResId);
							final String[] names = resources.getStringArray(titlesResId);
							final String[] descs = resources.getStringArray(descsResId);
							final String[] types = resources.getStringArray(typesResId);
							// Seed the expander with values from the current playlist.
							expander.tracks = playlist.tracks;
							expander.items = playlist.items;
							expander.tag = playlist.tag;
							expander.source = playlist.source;
							// Expand the playlist and build the result.
							expanded = expander
									.expand(files, names, descs, types)
									.build();
						}
					}
				}
				// A cancel during expansion wins over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, title);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					broadcastExpanded(expanded);
					// Saving follows the broadcast, so the status moves from EXPANDED to SAVING
					// and then SAVED or ERROR_SAVING.
					if (shouldBeSaved) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, title);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1584045090_e4371d5061_PlaylistManager
						.getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 *		Broadcast loaded successfully.
	 */
	private void broadcastRemoteLoaded(String filename, Playlist loaded) {
		if (loaded != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting so receivers calling getCurrentPlaylist see the loaded
			// playlist.
			setCurrentPlaylist(loaded);
			intent.putExtra(EXTRA_FILE_NAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/*
	 *		Broadcast not loaded.
	 */
	private void broadcastRemoteCouldNotLoad(
			String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 *		Broadcast expanded successfully.
	 */
	private void broadcastExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the current playlist with the expanded one before receivers are told.
			setCurrentPlaylist(expanded);
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Handle cancel requests to stop loading or expanding in progress.
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 *
	 * @return The value returned by the IntentService implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs one intent at a time; a
			// cancel queued there would only run after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing shown resets this, so later loads or expansions on this instance report
				// cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
