package com.bririvia.gharib;

/**
 * Shows the track-info dialog with only the audio item's title and description. Artist, album,
 * year and comment are left blank.
 */
final class Audioplayer_1584045309_2a877e217f$18
	implements java.lang.Runnable
{
	final Audioplayer_1584045309_2a877e217f this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1584045309_2a877e217f$18(Audioplayer_1584045309_2a877e217f this$1, AudioItem audioItm)
	{
		this$0 = this$1;
		val$audioItem = audioItm;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, the same as in the TrackInfoListener path.
		this$0.removeDialog(3);
		Audioplayer_1584045309_2a877e217f.clearTrackInfoRequest(this$0);
		Audioplayer_1584045309_2a877e217f.updatePlaybackControls(this$0);
		this$0.trackTitle = val$audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$audioItem.description;
		Audioplayer_1584045309_2a877e217f.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
