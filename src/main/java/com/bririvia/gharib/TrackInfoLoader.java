package com.bririvia.gharib;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Reads a track's tags on a thread of its own and answers on the main thread: the listener with
 * the tags ("" for a tag it lacks), noTags when the track has none, failed when it cannot be read.
 */
public class TrackInfoLoader implements Runnable
{
	private final AudioItem item;
	private final String location;
	private final TrackInfoListener listener;
	private final Runnable noTags, failed;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	TrackInfoLoader(AudioItem item, String location, TrackInfoListener listener, Runnable noTags, Runnable failed)
	{
		this.item = item;
		this.location = location;
		this.listener = listener;
		this.noTags = noTags;
		this.failed = failed;
	}

	void start()
	{
		new Thread(this, "TrackInfoLoader").start();
	}

	/**
	 * Nothing is answered after a cancel.
	 */
	void cancel()
	{
		cancelled = true;
	}

	@Override
	public void run()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (location.startsWith("/"))
				retriever.setDataSource(location);
			else
				retriever.setDataSource(location, new HashMap<String, String>());
			final TrackInfo info = new TrackInfo();
			info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (bitrate != null)
				item.bitrate = bitrate;
			if ((info.title + info.artist + info.album + info.genre + info.year).length() == 0)
				answer(noTags);
			else
				answer(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onTrackInfo(info);
					}
				});
		}
		catch (RuntimeException e)
		{
			answer(failed);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A tag the file does not have is "".
	 */
	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return (value != null) ? value : "";
	}

	private void answer(final Runnable runnable)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!cancelled)
					runnable.run();
			}
		});
	}
}
