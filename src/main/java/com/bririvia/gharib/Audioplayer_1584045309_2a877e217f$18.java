/*
 * Runnable that shows one item's details without any looked-up info. It removes dialog 3, clears
 * the pending request and refreshes the controls. It fills the owner's title and description from
 * the item, leaves the other track fields empty, and then opens dialog 2.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045309_2a877e217f$18
	implements Runnable
{
	final Audioplayer_1584045309_2a877e217f owner;
	final AudioItem item;
	
	Audioplayer_1584045309_2a877e217f$18(Audioplayer_1584045309_2a877e217f owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1584045309_2a877e217f.clearTrackInfoRequest(owner);
		Audioplayer_1584045309_2a877e217f.updatePlaybackControls(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audioplayer_1584045309_2a877e217f.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
