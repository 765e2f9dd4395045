/*
 * Supplies the hooks AudioplayerActivity calls for this page. Each factory returns a fresh named
 * callback or runnable bound to this page, and three of them to the item as well. takeLoadError
 * hands out errorUrl once, and describeTrack fills track_info_location, with infoLocation as the
 * last slot.
 */
package com.bririvia.gharib;

/**
 * A player page whose track info shows the location. It runs its own callback objects.
 */
public class Audioplayer_1584045421_cf1424b3bd extends AudioplayerActivity
{
	String errorUrl;
	String infoLocation;
	boolean showingInfo;

	@Override
	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new ItemLoadCallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new ItemSelectRunnable(this, item);
	}

	@Override
	Runnable newFailedRunnable()
	{
		return new TrackInfoFailedRunnable(this);
	}

	@Override
	String takeLoadError()
	{
		String error = errorUrl;
		// The value is cleared on read, so the same URL is never reported twice.
		errorUrl = null;
		return error;
	}

	@Override
	boolean isShowingTrackInfo()
	{
		return showingInfo;
	}

	@Override
	String describeTrack()
	{
		return getString(R.string.track_info_location, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
	}
}
