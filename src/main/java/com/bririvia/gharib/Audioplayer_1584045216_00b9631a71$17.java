package com.bririvia.gharib;

final class Audioplayer_1584045216_00b9631a71$17 implements TrackInfoListener {
	final Audioplayer_1584045216_00b9631a71 this$0;
	final AudioItem val$a;

	Audioplayer_1584045216_00b9631a71$17(
			Audioplayer_1584045216_00b9631a71 radioplayer,
			AudioItem audioitem) {
		this$0 = radioplayer;
		val$a = audioitem;
	}

	/**
	 * Fills the metadata fields for val$a and shows dialog 2. A null trackinfo gives blank artist,
	 * title and album.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1584045216_00b9631a71.clearTrackInfoRequest(this$0);
		this$0.metaId = val$a.title;
		if (trackinfo != null) {
			this$0.metaArtist = trackinfo.artist;
			this$0.metaTitle = trackinfo.title;
			this$0.metaAlbum = trackinfo.album;
		} else {
			this$0.metaArtist = "";
			this$0.metaTitle = "";
			this$0.metaAlbum = "";
		}
		// Always cleared, with or without track info.
		this$0.metaProgram = "";
		this$0.metaBitrate = val$a.bitrate;
		Audioplayer_1584045216_00b9631a71.updateTrackInfoText(this$0);
		// Set before showDialog so the flag is already true when dialog 2 is requested.
		this$0.metaDialogRequested = true;
		Audioplayer_1584045216_00b9631a71.updatePlaybackControls(this$0);
		this$0.showDialog(2);
	}
}
