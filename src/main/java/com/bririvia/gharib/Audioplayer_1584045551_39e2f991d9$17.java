/*
 * Answers a track info lookup by closing dialog id 3 and clearing the pending request. It fills
 * the owner's info fields from the item and the result, refreshes the text and controls, and then
 * shows dialog id 2.
 */
package com.bririvia.gharib;

final
class Audioplayer_1584045551_39e2f991d9$17 implements TrackInfoListener {
	final Audioplayer_1584045551_39e2f991d9 owner;
	final AudioItem item;

	Audioplayer_1584045551_39e2f991d9$17(Audioplayer_1584045551_39e2f991d9 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1584045551_39e2f991d9.clearTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		// A null result leaves artist, album and year blank, the same way the $18 fallback does.
		if (null != trackInfo) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.location;
		Audioplayer_1584045551_39e2f991d9.updateTrackInfoText(owner);
		// Set before updatePlaybackControls, so those controls are refreshed with infoReady
		// already true.
		owner.infoReady = true;
		Audioplayer_1584045551_39e2f991d9.updatePlaybackControls(owner);
		owner.showDialog(2);
	}
}
