/*
 * Removes dialog 3 and clears any pending track-info request. It then fills the player's info
 * fields with just the item's title and location, the rest blank, and shows dialog 2 with
 * showingInfo set.
 */
package com.bririvia.gharib;

final class ItemSelectRunnable implements Runnable {
	final Audioplayer_1584045421_cf1424b3bd owner;
	final AudioItem item;

	ItemSelectRunnable(Audioplayer_1584045421_cf1424b3bd parent, AudioItem audioItem) {
		this.owner = parent;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1584045421_cf1424b3bd.clearTrackInfoRequest(owner);
		Audioplayer_1584045421_cf1424b3bd.updatePlaybackControls(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1584045421_cf1424b3bd.updateTrackInfoText(owner);
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
