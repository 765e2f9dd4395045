/*
 * Removes dialog 3 and clears the pending request, then fills the player's info fields. Artist,
 * album and genre come from the fetched TrackInfo, or are blank when it is null; title and
 * location come from the item. It then refreshes the text and controls and shows dialog 2.
 */
package com.bririvia.gharib;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audioplayer_1584045421_cf1424b3bd owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audioplayer_1584045421_cf1424b3bd parent, AudioItem audioItem) {
		this.owner = parent;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1584045421_cf1424b3bd.clearTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1584045421_cf1424b3bd.updateTrackInfoText(owner);
		owner.showingInfo = true;
		Audioplayer_1584045421_cf1424b3bd.updatePlaybackControls(owner);
		owner.showDialog(2);
	}
}
