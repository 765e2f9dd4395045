package com.bririvia.gharib;

final class AudioplayerActivity$18
	implements Runnable
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$18
	(AudioplayerActivity param,
	 AudioItem paramAudioItem)
	{
		this$0 = param;
		val$item = paramAudioItem;
	}

	/**
	 * Fills the info fields from the item alone with all tag fields blank, then shows dialog 2.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		AudioplayerActivity.clearTrackInfoRequest(this$0);
		AudioplayerActivity.updatePlaybackControls(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		AudioplayerActivity.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
