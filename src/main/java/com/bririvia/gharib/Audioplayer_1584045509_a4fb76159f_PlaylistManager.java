/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so the static helpers can
 * query progress through any ContextWrapper without a service instance. The static currentPlaylist
 * is the list that expand and save work on, and successful loads and expansions replace it. A
 * cancel intent is caught in onStartCommand and flags the active loader or expander through
 * volatile fields, which the worker checks once the load or expansion returns.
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

public class Audioplayer_1584045509_a4fb76159f_PlaylistManager extends IntentService {
	/**
	 * Every broadcast action below is built from this prefix, and getActionPrefix exposes it so
	 * receivers can match those actions.
	 */
	private static final String ACTION_PREFIX = "com.bririvia.gharib.Audioplayer_1584045509_a4fb76159f.PlaylistManager.";
	private static final String
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.bririvia.gharib.PlaylistManager.extra.";
	private static final String
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// One day
	private static final long DEF_MAX_AGE_MILLISECS = 86400000L;
	private static final String
		PreferenceFilename = "com.bririvia.gharib.Audioplayer_1584045509_a4fb76159f.PlaylistManager",
		StatusKey = "STATUS";
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile. It holds whichever loader or saver ran last.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent, and no code in this class clears it, so it stays set for later
	 * requests handled by this same instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Mirrors the last value passed to setStatus, and broadcastError and the not-loaded broadcast
	 * copy its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives service instances and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;

	// =========================================================================
	//
	// Public Interface: Abstraction
	//
	// =========================================================================
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Max age 0 makes loadPlaylist accept any age, so the file is loaded whatever its lastModified
	 * is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audioplayer_1584045509_a4fb76159f_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No caching
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus even after the service
	 * has stopped. onDestroy writes no status of its own.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key is absent. Otherwise valueOf maps back the name that
	 * persistStatus wrote, and a stored string that is no constant name would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PreferenceFilename, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(StatusKey)) {
			status = PlaylistStatus.valueOf(prefs.getString(StatusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// =========================================================================
	//
	// ============= End of Public Interface: Abstraction ======================
	//
	// =========================================================================

	public Audioplayer_1584045509_a4fb76159f_PlaylistManager() {
		super("Audioplayer_1584045509_a4fb76159f_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a load's loader cancelled but skips this while SAVING, because during a save
		// fileStore holds the saver, and that saver keeps its state.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isBusy() || fileStore.isActive())) {
			fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// A cancelled expander makes onHandleIntent's isCancelled check take the cancel path.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {		// Load an existing playlist file.
				// LOADING is written before any work, so isLoadingOrExpanding answers true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the intent carries no age extra, since
				// buildLoadIntent always supplies 0.
				long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisec);
					// The expander check also catches an expander left over from an earlier expand
					// request in this same instance.
					if (!cancelRequested &&
						((fileStore == null) || !fileStore.isCancelled()) &&
						((expander == null) || !expander.isCancelled())
					) {
						// A null playlist that was not cancelled still comes here, and it produces
						// PLAYLIST_NOT_LOADED with the status that loadPlaylist set.
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// setStatus must come before broadcastError, which copies the current
						// status field into the intent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Null and empty filenames both end up here.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with the tracks listed in the given string array resources.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a snapshot of the static list, so a setCurrentPlaylist call from another
				// thread cannot switch lists partway through.
				Playlist currentList = currentPlaylist;
				String currentListId = ((currentList != null) ? currentList.id : null);
				if (currentList != null) {
					// A missing resource extra reads as 0, and all four ids go to getStringArray,
					// so each one must name a string array resource or that call throws
					// Resources.NotFoundException.
					final int
						FilesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						TitlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						DescResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						TypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// still runs and reports ERROR_SAVING.
					final boolean SaveExpandedList =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion started skips the work entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentListId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = ((currentList != null) ?
								new Playlist.PlaylistExpander(currentList.id, currentList.path) : null);
							if (expander != null) {
								final String[] FileList = resources.getStringArray(FilesResource);
								final String[] TitleList = resources.getStringArray(TitlesResource);
								final String[] DescList = resources.getStringArray(DescResource);
								final String[] TypeList = resources.getStringArray(TypesResource);
								// Carries the current list's contents over, so the expanded list
								// keeps its tracks, items, tag and source.
								expander.tracks = currentList.tracks;
								expander.items = currentList.items;
								expander.tag = currentList.tag;
								expander.source = currentList.source;
								playlist = expander.expand(
									FileList,
									TitleList,
									DescList,
									TypeList
								).build();
							}
						}
					}
					// Also reached with playlist null when resources or the expander was missing,
					// and that case counts as ERROR_EXPANDING rather than a cancel.
					if (!(((expander != null) && expander.isCancelled()))) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the new list before the broadcast, and the
							// broadcast replaces currentPlaylist.
							AudioService.onPlaylistExpanded(playlist);
							// Broadcast the expanded list
							broadcastPlaylistExpanded(playlist);
							// Now save it
							if (SaveExpandedList) {
								// Saving moves the status on from EXPANDED to SAVING and then to
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentListId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentListId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself, and a null currentPlaylist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	// =========================================================================
	//
	// Loading Operations
	//
	// =========================================================================

	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		// Kept in the field rather than a local, so a cancel or onDestroy can flag this loader
		// while it works.
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null) { return null; }
		try {
			// Taken before prepare, so age is measured from when the request started.
			long timestamp = System.currentTimeMillis();
			fileStore.prepare(this, filename);
			if (!fileStore.isCancelled() && !fileStore.isFinished()) {
				long age = timestamp - fileStore.lastModified;
				// Example: maxAge 86400000 and lastModified two hours ago gives age 7200000, which is
				// fresh. A lastModified in the future gives a negative age and is stale, unless maxAge
				// <= 0.
				if ((maxAgeMillisec <= 0) || ((age >= 0) && (age <= maxAgeMillisec))) {
					// The status becomes FRESH only after load returns, and an IOException from
					// load leads to ERROR_LOADING instead.
					Playlist playlist = fileStore.load(this);
					// Update the status
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					// Stale content
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} else {
				// A file with nothing to load is an error; the caller reports a cancel.
				if (fileStore.isFinished()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				// Each failure path returns null, and the status set on the way tells callers
				// which failure it was.
				return null;
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so a receiver that calls getCurrentPlaylist already gets
			// the new list.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// =========================================================================
	//
	// Saving Operations
	//
	// =========================================================================

	private void savePlaylist(Playlist playlist, String filename) {
		// A null list or a null or empty filename fails at once, without touching fileStore.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces fileStore, so a later cancel targets this saver, while onDestroy leaves it
		// alone because the status is SAVING.
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore == null) { return; }
		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// =========================================================================
	//
	// Cancellation and Expansion Operations
	//
	// =========================================================================

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, which is why the
		// fields it touches are volatile.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Flag a cancellation request.
			cancelRequested = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service brings onDestroy, which repeats the cancellation for anything
			// still active.
			stopSelf();
		}
		// The cancel intent still goes to super, so it is also queued for onHandleIntent, where no
		// branch matches it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, for the same reason as in broadcastPlaylistLoaded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// =========================================================================
	//
	// Status Update Operation
	//
	// =========================================================================

	private void setStatus(PlaylistStatus status) {
		// Sets the field for this instance first, then the preferences for the static readers.
		this.status = status;
		persistStatus(StatusKey, status);
	}

	private void broadcastError(String filename, String listId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always present, while filename and list id are added only when
		// non-null, so receivers must allow for either one to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (listId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, listId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// =========================================================================
	//
	// Status Persistence Operation
	//
	// =========================================================================

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PreferenceFilename, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}
}
