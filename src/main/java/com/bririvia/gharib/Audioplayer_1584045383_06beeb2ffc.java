/*
 * Supplies the hooks AudioplayerActivity calls for this page. Each factory returns a new object
 * bound to this page, and three of them to the item as well. isShowingTrackInfo reports infoReady,
 * takeLoadError hands out statusMessage once, and describeTrack fills the track_info_details
 * string from six info fields.
 */
package com.bririvia.gharib;

/**
 * A player page whose track info shows subtitle, description and details. It runs its own callback objects.
 */
public class Audioplayer_1584045383_06beeb2ffc extends AudioplayerActivity
{
	String statusMessage;
	String infoSubtitle, infoDetails, infoExtra, infoSource;
	boolean infoReady;

	@Override
	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new Audioplayer_1584045383_06beeb2ffc$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1584045383_06beeb2ffc$17(this, item);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new Audioplayer_1584045383_06beeb2ffc$18(this, item);
	}

	@Override
	Runnable newFailedRunnable()
	{
		return new Audioplayer_1584045383_06beeb2ffc$19(this);
	}

	@Override
	String takeLoadError()
	{
		String error = statusMessage;
		// The message is cleared on read, so a second call returns null until a new one is stored.
		statusMessage = null;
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
		// The arguments fill the resource's slots in this order.
		return getString(R.string.track_info_details, infoTitle, infoSubtitle, infoDescription, infoDetails, infoExtra, infoSource);
	}
}
