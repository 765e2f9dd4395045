/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from string-array resources, and SAVE writes the current playlist to a file. Each
 * step records its progress with setStatus, which updates the volatile status field and a
 * SharedPreferences entry together. This lets the static isLoadingOrExpanding-style queries read
 * the status from other components without a service instance. Results go out as local broadcasts,
 * and a loaded or expanded playlist is kept in the static currentPlaylist for later EXPAND and
 * SAVE requests. CANCEL is acted on in onStartCommand, on the main thread, by flagging the loader
 * and expander the worker is using.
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

public class Audioplayer_1584045260_a6f191c3c7_PlaylistManager
	extends IntentService
{
	
	/**
	 * Shared across instances and threads; it is assigned only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread, hence volatile, as
	 * are the loader, expander and status fields.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the STATUS preference; sendError and the PLAYLIST_NOT_LOADED broadcast read it, so
	 * the status has to be set before sending.
	 */
	private volatile PlaylistStatus status;
	
	public Audioplayer_1584045260_a6f191c3c7_PlaylistManager()
	{
		super("Audioplayer_1584045260_a6f191c3c7_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness test in
	 * loadPlaylist, so the file is loaded however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.action.LOAD", null, context, Audioplayer_1584045260_a6f191c3c7_PlaylistManager.class);
		intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null with the status set to NOT_FOUND, STALE or
	 * ERROR_LOADING; after a cancelled prepare it returns null and leaves the caller's status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		Playlist playlist = null;
		try
		{
			// Taken before prepare, so the age is measured from when the request began.
			long nowTime = System.currentTimeMillis();
			loader.prepare(this, filename);
			if (loader.isCancelled() || loader.isFinished())
			{
				// A file with nothing to load is an error; the caller reports a cancel.
				if (loader.isFinished())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A finished loader is not a cancelled one, so unless a cancel was requested the
				// caller falls through to PLAYLIST_NOT_LOADED carrying ERROR_LOADING.
				return null;
			}
			long age = nowTime - loader.lastModified;
			// Example: with a max age of 60000 and a file modified 90000 ms ago, age is 90000 and
			// the result is STALE; a modification time in the future gives a negative age and is
			// also STALE. A max age of 0 or less skips this test.
			if (maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.load(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before onHandleIntent checks for
			// cancellation.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the status written by setStatus, so any ContextWrapper in the app can ask; if the key
	 * is absent the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS"))
		{
			return PlaylistStatus.UNKNOWN;
		}
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	
	public static String getPreferencesName()
	{
		return "com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is saved through a new loader that wraps it, and PLAYLIST_SAVED is
	 * broadcast on success.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy does not mark the loader cancelled, so a write in
		// progress is left to finish.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		putStatus("STATUS", playlistStatus);
	}
	
	private void sendSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}
		editor.putString(key, status.name());
		editor.commit();
	}
	
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the error or cancel status that the caller has just set.
		intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained here, not in the constructor, because a service has no usable Context until
		// onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Marks the loader cancelled unless a save is under way, and cancels any expander that is
		// still pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isBusy() || loader.isActive()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD,
	 * EXPAND and SAVE never run at the same time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String playlistId;
		String action = intent.getAction();
		if ("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// the request at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME");
			// The default applies only when the extra is missing; createLoadIntent always supplies
			// 0.
			long maxAgeMillisec = intent.getLongExtra("com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			// Cancellation wins over a result: even a playlist that loaded is dropped and reported
			// as CANCELLED_LOADING.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}
		else if ("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist held in currentPlaylist; if there is none, it reports
			// ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			boolean shouldSavePlaylist = false;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			playlistId = playlist.id;
			// Each extra names a string-array resource, and expand takes the four arrays in this
			// order: file paths, titles, descriptions, track types.
			int filesResId = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME");
			// Saving after expansion needs the flag and a filename that is not empty; a missing
			// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra("com.bririvia.gharib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
			{
				shouldSavePlaylist = true;
			}
			Playlist newPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The expander starts from the current playlist's id and path and is given
					// that playlist's tracks, items, tag and source before expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.path);
					if (expander != null)
					{
						String[] filePaths = resources.getStringArray(filesResId);
						String[] trackTitles = resources.getStringArray(titlesResId);
						String[] trackDescriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.tracks = playlist.tracks;
						expander.items = playlist.items;
						expander.tag = playlist.tag;
						expander.source = playlist.source;
						newPlaylist = expander.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives while expand is running is caught here, and its result is
			// discarded.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
			}
			else if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast and
					// before the optional save, which then writes this new playlist.
					currentPlaylist = newPlaylist;
					broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				if (shouldSavePlaylist)
				{
					// Moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		}
		else if ("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets ERROR_SAVING when there is no current playlist or no filename;
			// otherwise it keeps SAVING until the write ends.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME"));
		}
		else
		{
			if ("com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
		// a loader or expander the worker is busy with.
		if (intent != null && "com.bririvia.gharib.Audioplayer_1584045260_a6f191c3c7.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
