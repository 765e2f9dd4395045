/*
 * Supplies the hooks AudioplayerActivity calls for this page. Each factory returns a new object
 * bound to this page, and three of them to the item as well. takeLoadError hands out lastFilename
 * once, and describeTrack fills the track_info_year_location string, with infoYear and infoPath
 * among the six values.
 */
package com.bririvia.gharib;

/**
 * A player page whose track info shows the year and the location. It runs its own callback objects.
 */
public class Audioplayer_1584045551_39e2f991d9 extends AudioplayerActivity
{
	String lastFilename;
	String infoYear, infoPath;
	boolean infoReady;

	@Override
	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new Audioplayer_1584045551_39e2f991d9$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1584045551_39e2f991d9$17(this, item);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new Audioplayer_1584045551_39e2f991d9$18(this, item);
	}

	@Override
	Runnable newFailedRunnable()
	{
		return new Audioplayer_1584045551_39e2f991d9$19(this);
	}

	@Override
	String takeLoadError()
	{
		String error = lastFilename;
		// The value is cleared on read, so a second call gives null.
		lastFilename = null;
		return error;
	}

	@Override
	boolean isShowingTrackInfo()
	{
		return infoReady;
	}

	@Override
	String describeTrack()
	{
		return getString(R.string.track_info_year_location, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
	}
}
