/*
 * Handles track info for one item. It closes dialog 3, clears the pending request and fills the
 * activity's info fields from the item and the fetched data. It then refreshes the text and
 * controls and opens dialog 2.
 */
package com.bririvia.gharib;

final class AudioplayerActivity$17
	implements TrackInfoListener
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$17
	(AudioplayerActivity owner,
	 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		AudioplayerActivity.clearTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		// A null result still opens the info dialog, with artist, album and genre set to blank
		// strings.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		AudioplayerActivity.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		AudioplayerActivity.updatePlaybackControls(owner);
		owner.showDialog(2);
	}
}
