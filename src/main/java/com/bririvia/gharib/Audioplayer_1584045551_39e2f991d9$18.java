/*
 * Fallback used when no track details are available: it fills the owner's info fields from the
 * item alone, leaving artist, album, year and comment blank, and shows dialog id 2.
 */
package com.bririvia.gharib;

final
class Audioplayer_1584045551_39e2f991d9$18 implements Runnable {
	final Audioplayer_1584045551_39e2f991d9 owner;
	final AudioItem item;

	Audioplayer_1584045551_39e2f991d9$18(Audioplayer_1584045551_39e2f991d9 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1584045551_39e2f991d9.clearTrackInfoRequest(owner);
		// Unlike $17, the controls are refreshed here before infoReady becomes true.
		Audioplayer_1584045551_39e2f991d9.updatePlaybackControls(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.location;
		Audioplayer_1584045551_39e2f991d9.updateTrackInfoText(owner);
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
