package com.bririvia.gharib;

final class Audioplayer_1584045216_00b9631a71$18 implements Runnable {
	final Audioplayer_1584045216_00b9631a71 owner;
	final AudioItem item;

	Audioplayer_1584045216_00b9631a71$18(
			Audioplayer_1584045216_00b9631a71 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Handles the case with no track info: blank metadata and dialog 2. Unlike the track-info
	 * callback, updatePlaybackControls runs before the fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1584045216_00b9631a71.clearTrackInfoRequest(owner);
		Audioplayer_1584045216_00b9631a71.updatePlaybackControls(owner);
		owner.metaId = item.title;
		// no track info
		owner.metaArtist = "";
		owner.metaTitle = "";
		owner.metaAlbum = "";
		owner.metaProgram = "";
		owner.metaBitrate = item.bitrate;
		Audioplayer_1584045216_00b9631a71.updateTrackInfoText(owner);
		owner.metaDialogRequested = true;
		owner.showDialog(2);
	}
}
