/*
 * Turns the track info requested for one AudioItem into metadata on the owner. It closes dialog 3,
 * clears the pending request, fills the meta fields, refreshes the text and controls, then shows
 * dialog 2.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045216_00b9631a71$17 implements TrackInfoListener {
	final Audioplayer_1584045216_00b9631a71 owner;
	final AudioItem item;

	Audioplayer_1584045216_00b9631a71$17(
			Audioplayer_1584045216_00b9631a71 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the metadata fields for item and shows dialog 2. A null trackinfo gives blank artist,
	 * title and album.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audioplayer_1584045216_00b9631a71.clearTrackInfoRequest(owner);
		// The id is always the item's title, even when trackinfo has its own title.
		owner.metaId = item.title;
		if (trackinfo != null) {
			owner.metaArtist = trackinfo.artist;
			owner.metaTitle = trackinfo.title;
			owner.metaAlbum = trackinfo.album;
		} else {
			owner.metaArtist = "";
			owner.metaTitle = "";
			owner.metaAlbum = "";
		}
		// Program is blanked on both paths, and bitrate always comes from the item, never from
		// trackinfo.
		owner.metaProgram = "";
		owner.metaBitrate = item.bitrate;
		Audioplayer_1584045216_00b9631a71.updateTrackInfoText(owner);
		owner.metaDialogRequested = true;
		Audioplayer_1584045216_00b9631a71.updatePlaybackControls(owner);
		owner.showDialog(2);
	}
}
