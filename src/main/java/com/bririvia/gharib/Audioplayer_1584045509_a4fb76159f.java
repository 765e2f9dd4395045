/*
 * Supplies the hooks AudioplayerActivity calls for this page. Each factory returns a new object
 * bound to this page, and three of them to the item as well. takeLoadError hands out
 * lastFailedFilename once, isShowingTrackInfo reports trackInfoRequested, and describeTrack fills
 * track_info_location from the six trackInfo fields.
 */
package com.bririvia.gharib;

/**
 * A player page whose track info shows the location. It runs its own callback objects.
 */
public class Audioplayer_1584045509_a4fb76159f extends AudioplayerActivity
{
	String lastFailedFilename;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation;
	boolean trackInfoRequested;

	@Override
	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new Audioplayer_1584045509_a4fb76159f$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1584045509_a4fb76159f$17(this, item);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new Audioplayer_1584045509_a4fb76159f$18(this, item);
	}

	@Override
	Runnable newFailedRunnable()
	{
		return new Audioplayer_1584045509_a4fb76159f$19(this);
	}

	@Override
	String takeLoadError()
	{
		String error = lastFailedFilename;
		// The value is cleared on read, so each failure is reported once.
		lastFailedFilename = null;
		return error;
	}

	@Override
	boolean isShowingTrackInfo()
	{
		return trackInfoRequested;
	}

	@Override
	String describeTrack()
	{
		// The fields fill the resource's slots in this order.
		return getString(R.string.track_info_location, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation);
	}
}
