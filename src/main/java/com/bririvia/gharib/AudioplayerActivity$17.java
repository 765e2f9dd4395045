package com.bririvia.gharib;

final class AudioplayerActivity$17
	implements TrackInfoListener
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$17
	(AudioplayerActivity param,
	 AudioItem paramAudioItem)
	{
		this$0 = param;
		val$item = paramAudioItem;
	}

	/**
	 * Title and description always come from the item and the comment is always blank. A null
	 * trackInfo blanks artist, album and genre.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		AudioplayerActivity.clearTrackInfoRequest(this$0);
		this$0.infoTitle = val$item.title;
		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		AudioplayerActivity.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		AudioplayerActivity.updatePlaybackControls(this$0);
		this$0.showDialog(2);
	}
}
