/*
 * Supplies the hooks AudioplayerActivity calls for this page. Four factory methods each return a
 * new object bound to this page, and three of them to the given item as well. takeLoadError,
 * isShowingTrackInfo and describeTrack read this page's own fields, and describeTrack fills the
 * track_info_bitrate string from six metadata fields.
 */
package com.bririvia.gharib;

/**
 * A player page whose track info shows the tag's title and the bitrate. It runs its own callback objects.
 */
public class Audioplayer_1584045216_00b9631a71 extends AudioplayerActivity
{
	String loadErrorMessage;
	String metaId, metaArtist, metaTitle, metaAlbum, metaProgram, metaBitrate;
	boolean metaDialogRequested;

	@Override
	AudioLoader.LoadCallback newLoadCallback(AudioItem item)
	{
		return new Audioplayer_1584045216_00b9631a71$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1584045216_00b9631a71$17(this, item);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem item)
	{
		return new Audioplayer_1584045216_00b9631a71$18(this, item);
	}

	@Override
	Runnable newFailedRunnable()
	{
		return new Audioplayer_1584045216_00b9631a71$19(this);
	}

	@Override
	String takeLoadError()
	{
		String error = loadErrorMessage;
		// The message is cleared when it is read, so each stored message is returned once and a
		// second call gives null.
		loadErrorMessage = null;
		return error;
	}

	@Override
	boolean isShowingTrackInfo()
	{
		return metaDialogRequested;
	}

	@Override
	String describeTrack()
	{
		// The six fields fill the resource's format slots in this order, so reordering them moves
		// values between slots.
		return getString(R.string.track_info_bitrate, metaId, metaArtist, metaTitle, metaAlbum, metaProgram, metaBitrate);
	}
}
