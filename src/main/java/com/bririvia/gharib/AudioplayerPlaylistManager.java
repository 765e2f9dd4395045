/*
 * Background service that loads, expands and saves one shared Playlist, handling intents one at a
 * time on the IntentService worker thread. Each step records a PlaylistStatus in a field and in a
 * private SharedPreferences file, so other components can query progress through readStatus and
 * the isLoading, isSaving and isExpanding helpers. Results go out as local broadcasts (loaded,
 * expanded, not loaded, saved or error), each carrying the file name and/or playlist id. Loaded or
 * expanded playlists are kept in the static currentPlaylist, which the expand and save actions
 * work on. Cancel intents are handled in onStartCommand on the main thread, which sets flags that
 * the worker checks.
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

public class AudioplayerPlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.bririvia.gharib.Audioplayer_1584045421_cf1424b3bd.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * This is the action prefix without its trailing dot, used as the name of the preferences file
	 * that holds the status.
	 */
	static final String SETTINGS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	static final String STATUS_PREF = "STATUS";

	static final String EXTRA_PREFIX = "com.bririvia.gharib.PlaylistManager.extra.";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * The four volatile fields are written by the worker thread and read or changed by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static, so it outlives each service instance. The expand and save actions read it,
	 * and getCurrentPlaylist exposes it to other code.
	 */
	private static Playlist currentPlaylist;

	public AudioplayerPlaylistManager()
	{
		// This names the IntentService worker thread.
		super("Audioplayer_1584045421_cf1424b3bd_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age is above zero.
	 */
	static Intent newLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is cancelled unless a save is in progress, so destroying the service does not
		// abandon a save partway through.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isBusy() || fileHandler.isActive()))
			fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. Enum valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving here and also as loading in isLoading, so an expansion shows up
	 * in both checks.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// This runs on the main thread when the intent arrives, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (fileHandler != null)
					fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		// The superclass still queues every intent, including cancels, and onHandleIntent does
		// nothing with a cancel.
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day. newLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist that finished loading after a
					// cancel is discarded as CANCELLED_LOADING.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status as left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// If an extra is missing, the id is 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name makes the equals check false, so the flag still follows the
					// extra. savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander is stored in the field so that a cancel or onDestroy on
							// the main thread can stop it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.path);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The new expander copies the current playlist's tracks, items,
								// tag and source, so the expansion builds on what is already
								// loaded.
								expander.tracks = playlist.tracks;
								expander.items = playlist.items;
								expander.tag = playlist.tag;
								expander.source = playlist.source;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As with loading, a cancel takes priority over a built result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null)
					{
						// AudioService is notified before the broadcast. If a save follows, the
						// status then moves on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// If no playlist is current, savePlaylist finds it null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, on a finished prepare, on a stale file, on a missing file or on an
	 * I/O error. Each case except cancel sets its own status. A cancel leaves the status at
	 * LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// The new loader goes into the field so that a cancel can set its state while prepare or
		// load is running.
		fileHandler = new Playlist.PlaylistLoader();

		if (fileHandler != null)
		{
			try
			{
				// The time is taken before prepare, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				fileHandler.prepare(this, fileName);
				// A file with nothing to load is an error; the caller reports a cancel.
				if (fileHandler.isFinished())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileHandler.isCancelled() || fileHandler.isFinished())
					return null;

				// For example, with a one-day limit of 86,400,000 ms and a file changed two days
				// ago, the age is 172,800,000, which is over the limit, so the status is STALE. A
				// negative age, meaning a modification time in the future, is also stale.
				long age = now - fileHandler.lastModified;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					//	File is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = fileHandler.load(this);
				// FRESH is set only after load returns without throwing, and AudioService is then
				// notified on this worker thread.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every path that does not succeed ends at ERROR_SAVING and an error broadcast: a null
	 * playlist, a null or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces fileHandler with a loader that wraps the playlist. While the status is
			// SAVING, onDestroy does not cancel it.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null)
				return;
			try
			{
				fileHandler.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sets the field and the stored preference together, so the pref-based queries agree with what
	 * the worker broadcasts.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences pref = getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is whatever the field holds now, so callers call setStatus before this. The
	 * name and id are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
