package com.bririvia.gharib;

/**
 * Fills the track-info fields for one audio item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1584045309_2a877e217f$17
	implements TrackInfoListener
{
	final Audioplayer_1584045309_2a877e217f this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1584045309_2a877e217f$17(Audioplayer_1584045309_2a877e217f this$0, AudioItem val)
	{
		super();
		this.this$0 = this$0;
		val$audioItem = val;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1584045309_2a877e217f.clearTrackInfoRequest(this$0);
		// Title and description always come from the audio item, whether or not trackInfo is
		// present.
		this$0.trackTitle = val$audioItem.title;
		// With null trackInfo, artist, album and year are cleared so values from an earlier track
		// are not shown.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum =trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// The comment field is always cleared.
		this$0.trackComment = "";
		this$0.trackDescription = val$audioItem.description;
		Audioplayer_1584045309_2a877e217f.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1584045309_2a877e217f.updatePlaybackControls(this$0);
		this$0.showDialog(2);
	}
}
