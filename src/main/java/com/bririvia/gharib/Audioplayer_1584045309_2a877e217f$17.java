/*
 * Listener for track info about one item. When the info arrives, it removes the owner's dialog 3,
 * clears the pending request and sets the owner's title and description from the item. Artist,
 * album and year come from the result, or are empty strings when the result is null, and the
 * comment is always empty. It then refreshes the text and controls, marks the info as showing and
 * opens dialog 2.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045309_2a877e217f$17
	implements TrackInfoListener
{
	final Audioplayer_1584045309_2a877e217f owner;
	final AudioItem item;
	
	Audioplayer_1584045309_2a877e217f$17(Audioplayer_1584045309_2a877e217f owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audioplayer_1584045309_2a877e217f.clearTrackInfoRequest(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum =trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audioplayer_1584045309_2a877e217f.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1584045309_2a877e217f.updatePlaybackControls(owner);
		owner.showDialog(2);
	}
}
