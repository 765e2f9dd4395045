package com.bririvia.gharib;

/**
 * A player page whose track info shows the URL and the track's name. It runs its own callback objects.
 */
public class Audioplayer_1584045596_826877b533 extends AudioplayerActivity
{
	String errorMessage;
	String infoUrl, infoName;

	@Override
	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new Audioplayer_1584045596_826877b533$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1584045596_826877b533$17(this, item);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new Audioplayer_1584045596_826877b533$18(this, item);
	}

	@Override
	Runnable newFailedRunnable()
	{
		return new Audioplayer_1584045596_826877b533$19(this);
	}

	@Override
	String takeLoadError()
	{
		String error = errorMessage;
		errorMessage = null;
		return error;
	}

	@Override
	String describeTrack()
	{
		return getString(R.string.track_info_url, infoUrl, infoTitle, infoArtist, infoAlbum, infoComment, infoName);
	}
}
