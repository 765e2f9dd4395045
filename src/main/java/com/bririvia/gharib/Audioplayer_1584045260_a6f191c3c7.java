/*
 * Supplies the hooks AudioplayerActivity calls for this page. Each factory method returns a new
 * object bound to this page, and three of them to the item as well. The accessors read this page's
 * fields, and describeTrack fills the track_info_composer string from six tag and location fields.
 */
package com.bririvia.gharib;

/**
 * A player page whose track info shows the composer and the location. It runs its own callback objects.
 */
public class Audioplayer_1584045260_a6f191c3c7 extends AudioplayerActivity
{
	String errorMessage;
	String title, artist, album, genre, composer, path;
	boolean resultReady;

	@Override
	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new Audioplayer_1584045260_a6f191c3c7$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1584045260_a6f191c3c7$17(this, item);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new Audioplayer_1584045260_a6f191c3c7$18(this, item);
	}

	@Override
	Runnable newFailedRunnable()
	{
		return new Audioplayer_1584045260_a6f191c3c7$19(this);
	}

	@Override
	String takeLoadError()
	{
		String error = errorMessage;
		// The message is cleared on read, so a message stored once is reported once.
		errorMessage = null;
		return error;
	}

	@Override
	boolean isShowingTrackInfo()
	{
		return resultReady;
	}

	@Override
	String describeTrack()
	{
		// The order of the arguments decides which resource slot each field fills.
		return getString(R.string.track_info_composer, title, artist, album, genre, composer, path);
	}
}
