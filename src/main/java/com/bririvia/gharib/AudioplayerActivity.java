/*
 * Runs one player page. On creation it registers for playlist and playback broadcasts, binds
 * AudioCacheService and asks AudioplayerPlaylistManager for the page's saved playlist. When none
 * is saved, it expands one from the string arrays. A tap resolves the track through AudioLoader
 * and sends the result to AudioService. A long press drives the cache controller or reads the
 * track's tags. The runtime class name keys the playlist and cache files, so each subclass page
 * keeps its own state. onDestroy releases the receiver, the binding and any pending tag read.
 */
package com.bririvia.gharib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player page: its playlist's tracks in a grid, what is playing and a pause/resume control.
 * A tap plays a track; a long press offers its info, its download, and cancelling or deleting
 * that download. Dialog 3 shows while a track's tags are read, dialog 2 shows its info.
 *
 * Each Audioplayer_<id> page extends it and creates its own callback objects.
 */
public class AudioplayerActivity extends Activity
{
	/**
	 * The cache file all pages shared before each had its own; merged into a page's file once.
	 */
	static final String SHARED_CACHE_FILENAME = "audiocache";

	/**
	 * lastErrorMessage is filled by the page's load callback and emptied by takeLoadError.
	 * trackInfoText is built by updateTrackInfoText and shown in dialog 2.
	 */
	String lastErrorMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/**
	 * The info fields hold a track's info; dialog 2 is made only then.
	 */
	boolean showingTrackInfo;

	TrackInfoLoader trackInfoRequest;
	AudioLoader audioLoader;
	AudioCacheController audioCache;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	TrackAdapter adapter;
	TextView nowPlaying;
	Button pauseResume;
	String playingTitle;
	boolean paused;
	String trackInfoText;

	/**
	 * The subclass's simple name, so a page Audioplayer_7 uses "Audioplayer_7.playlist" and
	 * "Audioplayer_7.audiocache".
	 */
	String getPlaylistId()
	{
		return getClass().getSimpleName();
	}

	String getPlaylistFilename()
	{
		return getPlaylistId() + ".playlist";
	}

	String getCacheFilename()
	{
		return getPlaylistId() + ".audiocache";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NetworkUtil.init(getApplicationContext());
		setContentView(R.layout.audioplayer);
		audioLoader = new AudioLoader(getCacheFilename());
		nowPlaying = findViewById(R.id.now_playing);
		pauseResume = findViewById(R.id.pause_resume);
		// Flips paused before sending the intent, so the first press sends PAUSE. A PLAYING or
		// STOPPED broadcast later resets paused to false.
		pauseResume.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				paused = !paused;
				startService(new Intent(paused ? AudioService.ACTION_PAUSE : AudioService.ACTION_RESUME, null,
						AudioplayerActivity.this, AudioService.class));
				updatePlaybackControls(AudioplayerActivity.this);
			}
		});
		RecyclerView grid = findViewById(R.id.tracks);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		adapter = new TrackAdapter();
		grid.setAdapter(adapter);
		updatePlaybackControls(this);

		// Registered before the load service is started, so the load's answer finds a receiver.
		IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(AudioService.BROADCAST_PLAYING);
		filter.addAction(AudioService.BROADCAST_STOPPED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Until the binding connects, audioCache stays null; onServiceConnected selects this
		// page's cache file then.
		bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		startService(AudioplayerPlaylistManager.newLoadIntent(this, getPlaylistFilename()));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Back on top of another page: this page's cache file is selected again.
		if (audioCache != null)
			audioCache.changeFile(getCacheFilename());
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running tag read so its callbacks do not reach a destroyed page.
		if (trackInfoRequest != null)
			trackInfoRequest.cancel();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * A saved playlist is shown; with none, a new one is expanded from the string arrays and
	 * saved. Playlists of other pages are left alone.
	 */
	final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A stop has no title: nothing plays and the control is disabled.
			if (AudioService.BROADCAST_PLAYING.equals(action) || AudioService.BROADCAST_STOPPED.equals(action))
			{
				playingTitle = intent.getStringExtra(AudioService.EXTRA_TITLE);
				paused = false;
				updatePlaybackControls(AudioplayerActivity.this);
			}
			else if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// Local broadcasts reach every open page, so a NOT_LOADED for another page's
				// playlist file is ignored.
				if (!getPlaylistFilename().equals(intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME)))
					return;
				// Set as current before expanding, under this page's id, so the LOADED/EXPANDED
				// branch below accepts the result.
				AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(getPlaylistId(), getPlaylistFilename()));
				Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, context, AudioplayerPlaylistManager.class);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, getPlaylistFilename());
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			}
			else
			{
				Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
				// The current playlist is shared by all pages; only one with this page's id
				// replaces the grid's tracks.
				if (playlist != null && getPlaylistId().equals(playlist.id))
				{
					tracks.clear();
					tracks.addAll(playlist.tracks);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCache = (AudioCacheController) ((LocalBinder<?>) binder).getService();
			audioCache.changeFile(getCacheFilename());
			// Brings in the older shared cache file; the controller is asked to skip it when
			// already cached.
			audioCache.loadIfNotCached(SHARED_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCache = null;
		}
	};

	/**
	 * Resolves the track and has AudioService play it; a failure the callback recorded is shown.
	 */
	void playTrack(AudioItem item)
	{
		// AudioLoader answers before load returns, so any error the callback recorded is already
		// there for takeLoadError.
		audioLoader.load(item, newLoadCallback(item));
		String error = takeLoadError();
		if (error != null)
			Toast.makeText(this, getString(R.string.unable_to_play, error), Toast.LENGTH_LONG).show();
	}

	void showTrackActions(final AudioItem item)
	{
		new AlertDialog.Builder(this).setTitle(item.title).setItems(R.array.track_actions, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Index 0 reads tags and works without the cache binding. Indices 1 and 2 queue
				// and cancel a download, and any higher index deletes it. All three need the bound
				// controller and do nothing until it connects.
				if (which == 0)
					requestTrackInfo(item);
				else if (audioCache == null)
					return;
				else if (which == 1)
					audioCache.queueDownload(item.location);
				else if (which == 2)
					audioCache.cancelDownload(item.location);
				else
					audioCache.deleteItem(item.location);
			}
		}).show();
	}

	/**
	 * Reads the tags of the track, from its downloaded file when it has one.
	 */
	void requestTrackInfo(final AudioItem item)
	{
		// Dialog 3 stays up while the tags are read; the listener and runnables handle what
		// follows.
		showDialog(3);
		audioLoader.load(item, new AudioLoader.LoadCallback()
		{
			@Override
			public void onLoaded(LoadResult result)
			{
				trackInfoRequest = new TrackInfoLoader(item, result.location, newTrackInfoListener(item),
						newNoTagsRunnable(item), newFailedRunnable());
				trackInfoRequest.start();
			}

			@Override
			public void onError(String message, int code)
			{
				// WARNING_FILE_MISSING is followed by onLoaded with the URL, so it is not a
				// failure here. Other codes end the request at once.
				if (code != AudioLoader.WARNING_FILE_MISSING)
					newFailedRunnable().run();
			}
		});
	}

	// The callback objects; a page creates its own.

	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new AudioplayerActivity$16(this, item);
	}

	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new AudioplayerActivity$17(this, item);
	}

	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new AudioplayerActivity$18(this, item);
	}

	Runnable newFailedRunnable()
	{
		return new AudioplayerActivity$19(this);
	}

	/**
	 * Returns the message the load callback recorded, if any, and clears it.
	 */
	String takeLoadError()
	{
		String error = lastErrorMessage;
		// Cleared so an old message is not shown again on a later tap that succeeds.
		lastErrorMessage = null;
		return error;
	}

	boolean isShowingTrackInfo()
	{
		return showingTrackInfo;
	}

	String describeTrack()
	{
		// The six info fields fill R.string.track_info_fields in this order; a field not yet set
		// is passed as null.
		return getString(R.string.track_info_fields, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}

	/**
	 * Has AudioService play the resolved track.
	 */
	static void playResolvedTrack(AudioplayerActivity page, AudioItem item, LoadResult result)
	{
		Intent play = new Intent(AudioService.ACTION_PLAY, null, page, AudioService.class);
		play.putExtra(AudioService.EXTRA_LOCATION, result.location);
		// EXTRA_KEY carries the track's own location, which AudioService matches in the playlist
		// to find the next track. The cache filename lets it resolve that next track from this
		// page's cache.
		play.putExtra(AudioService.EXTRA_KEY, item.location);
		play.putExtra(AudioService.EXTRA_TITLE, item.title);
		play.putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, page.getCacheFilename());
		page.startService(play);
	}

	/**
	 * Drops the finished track-info request.
	 */
	static void clearTrackInfoRequest(AudioplayerActivity page)
	{
		page.trackInfoRequest = null;
	}

	/**
	 * Puts the info fields into dialog 2.
	 */
	static void updateTrackInfoText(AudioplayerActivity page)
	{
		page.trackInfoText = page.describeTrack();
	}

	/**
	 * Refreshes what is playing and the pause/resume control.
	 */
	static void updatePlaybackControls(AudioplayerActivity page)
	{
		page.nowPlaying.setText(page.playingTitle != null ? page.playingTitle : page.getString(R.string.nothing_playing));
		page.pauseResume.setText(page.paused ? R.string.resume : R.string.pause);
		// Enabled only while a title is known; a STOPPED broadcast carries none, which disables
		// the control.
		page.pauseResume.setEnabled(page.playingTitle != null);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		// Without track info, dialog 2 falls through to the superclass, which makes no dialog.
		if (id == 2 && isShowingTrackInfo())
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Managed dialogs are created once and reused, so the message is set again on each showing
		// to reflect the latest track.
		if (id == 2)
			((AlertDialog) dialog).setMessage(trackInfoText);
	}

	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			// The holder keeps the bound track, so its click and long press act on the track shown
			// in that row.
			holder.item = tracks.get(position);
			holder.title.setText(holder.item.title);
			holder.type.setText(holder.item.type);
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		final TextView title, type;
		AudioItem item;

		TrackHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.track_title);
			type = view.findViewById(R.id.track_type);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			playTrack(item);
		}

		@Override
		public boolean onLongClick(View v)
		{
			showTrackActions(item);
			return true;
		}
	}
}
