/*
 * Supplies the hooks AudioplayerActivity calls for this page. Each factory returns a new object
 * bound to this page, and three of them to the item as well. takeLoadError hands out
 * failedFilename, and describeTrack fills the track_info_year string from six track fields.
 */
package com.bririvia.gharib;

/**
 * A player page whose track info shows the year. It runs its own callback objects.
 */
public class Audioplayer_1584045309_2a877e217f extends AudioplayerActivity
{
	String failedFilename;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;

	@Override
	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new Audioplayer_1584045309_2a877e217f$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1584045309_2a877e217f$17(this, item);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new Audioplayer_1584045309_2a877e217f$18(this, item);
	}

	@Override
	Runnable newFailedRunnable()
	{
		return new Audioplayer_1584045309_2a877e217f$19(this);
	}

	@Override
	String takeLoadError()
	{
		String error = failedFilename;
		// The value is cleared on read, so each failure is reported once and later calls give
		// null.
		failedFilename = null;
		return error;
	}

	@Override
	String describeTrack()
	{
		return getString(R.string.track_info_year, trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
	}
}
