package com.bririvia.gharib;

import java.io.File;

/**
 * Resolves a track to where it plays from: its downloaded file in the given cache file's map,
 * or else its URL while the network is up.
 */
public class AudioLoader
{
	/** The track has no location. */
	static final int ERROR_NO_LOCATION = -1;
	/** The downloaded file is gone; the track plays from its URL instead. */
	static final int WARNING_FILE_MISSING = -2;
	/** The track is not downloaded and there is no network. */
	static final int ERROR_NO_NETWORK = -3;

	interface LoadCallback
	{
		void onLoaded(LoadResult result);

		void onError(String message, int code);
	}

	private final String cacheFilename;

	AudioLoader(String cacheFilename)
	{
		this.cacheFilename = cacheFilename;
	}

	/**
	 * Answers at once: onLoaded, or onError with a code below zero. A WARNING_FILE_MISSING is
	 * followed by the load from the URL.
	 */
	void load(AudioItem item, LoadCallback callback)
	{
		if (item.location == null || item.location.length() == 0)
		{
			callback.onError(item.title, ERROR_NO_LOCATION);
			return;
		}
		AudioCacheMap map = AudioCacheService.getMap(cacheFilename);
		if (map != null && map.hasFile(item.location))
		{
			String path = map.getFilePath(item.location);
			if (new File(path).exists())
			{
				callback.onLoaded(new LoadResult(path));
				return;
			}
			callback.onError(path, WARNING_FILE_MISSING);
		}
		if (!NetworkUtil.isAvailable())
		{
			callback.onError(item.location, ERROR_NO_NETWORK);
			return;
		}
		callback.onLoaded(new LoadResult(item.location));
	}
}
