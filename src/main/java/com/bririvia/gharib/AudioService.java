package com.bririvia.gharib;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the track a page asks for with MediaPlayer and, when it ends, goes on to the next track
 * of the playlist the PlaylistManagers last handed it.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	static final String ACTION_PLAY = "com.bririvia.gharib.AudioService.action.PLAY";
	static final String ACTION_PAUSE = "com.bririvia.gharib.AudioService.action.PAUSE";
	static final String ACTION_RESUME = "com.bririvia.gharib.AudioService.action.RESUME";
	static final String BROADCAST_PLAYING = "com.bririvia.gharib.AudioService.broadcast.PLAYING";
	/** Nothing plays any more: the playlist ended, or a track could not be resolved or played. */
	static final String BROADCAST_STOPPED = "com.bririvia.gharib.AudioService.broadcast.STOPPED";
	/** Where the track plays from: its downloaded file or its URL. */
	static final String EXTRA_LOCATION = "com.bririvia.gharib.extra.LOCATION";
	/** The track's own location, its place in the playlist. */
	static final String EXTRA_KEY = "com.bririvia.gharib.extra.KEY";
	static final String EXTRA_TITLE = "com.bririvia.gharib.extra.TITLE";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bririvia.gharib.extra.AUDIO_CACHE_FILENAME";

	private static volatile Playlist playlist;

	private MediaPlayer player;
	private boolean prepared;
	private String key, title, cacheFilename;

	static void onPlaylistLoaded(Playlist loaded)
	{
		if (loaded != null)
			playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		if (expanded != null)
			playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_KEY), intent.getStringExtra(EXTRA_TITLE));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (player != null && prepared && player.isPlaying())
				player.pause();
		}
		else if (ACTION_RESUME.equals(action))
		{
			if (player != null && prepared)
				player.start();
		}
		return START_NOT_STICKY;
	}

	private void play(String location, String key, String title)
	{
		release();
		this.key = key;
		this.title = title;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			player.setDataSource(location);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			stopPlaying();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		mp.start();
		Intent playing = new Intent(BROADCAST_PLAYING);
		playing.putExtra(EXTRA_KEY, key);
		playing.putExtra(EXTRA_TITLE, title);
		LocalBroadcastManager.getInstance(this).sendBroadcast(playing);
	}

	/**
	 * Goes on to the track after this one; after the last track, or when the next one cannot be
	 * resolved, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		release();
		Playlist current = playlist;
		for (int i = 0; current != null && i + 1 < current.tracks.size(); i++)
		{
			if (current.tracks.get(i).location.equals(key))
			{
				final AudioItem next = current.tracks.get(i + 1);
				new AudioLoader(cacheFilename).load(next, new AudioLoader.LoadCallback()
				{
					@Override
					public void onLoaded(LoadResult result)
					{
						play(result.location, next.location, next.title);
					}

					@Override
					public void onError(String message, int code)
					{
						if (code != AudioLoader.WARNING_FILE_MISSING)
							stopPlaying();
					}
				});
				return;
			}
		}
		stopPlaying();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stopPlaying();
		return true;
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	/**
	 * Tells the pages that nothing plays, and ends the service.
	 */
	private void stopPlaying()
	{
		release();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STOPPED));
		stopSelf();
	}

	private void release()
	{
		if (player != null)
			player.release();
		player = null;
		prepared = false;
	}
}
