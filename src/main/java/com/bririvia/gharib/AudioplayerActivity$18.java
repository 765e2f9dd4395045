/*
 * Runs when no track info is available for an item. It closes dialog 3, clears the pending request
 * and opens dialog 2 with only the item's title and description filled in.
 */
package com.bririvia.gharib;

final class AudioplayerActivity$18
	implements Runnable
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$18
	(AudioplayerActivity owner,
	 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		AudioplayerActivity.clearTrackInfoRequest(owner);
		AudioplayerActivity.updatePlaybackControls(owner);
		owner.infoTitle = item.title;
		// These are blank strings, not null, the same as the listener sets when it gets a null
		// result.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		AudioplayerActivity.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
