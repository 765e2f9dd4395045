package com.bririvia.gharib;

final class Audioplayer_1584045216_00b9631a71$18 implements Runnable {
	final Audioplayer_1584045216_00b9631a71 this$0;
	final AudioItem val$a;

	Audioplayer_1584045216_00b9631a71$18(
			Audioplayer_1584045216_00b9631a71 radioplayer,
			AudioItem audioitem) {
		this$0 = radioplayer;
		val$a = audioitem;
	}

	/**
	 * Handles the case with no track info: blank metadata and dialog 2. Unlike the track-info
	 * callback, updatePlaybackControls runs before the fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1584045216_00b9631a71.clearTrackInfoRequest(this$0);
		Audioplayer_1584045216_00b9631a71.updatePlaybackControls(this$0);
		this$0.metaId = val$a.title;
		// no track info
		this$0.metaArtist = "";
		this$0.metaTitle = "";
		this$0.metaAlbum = "";
		this$0.metaProgram = "";
		this$0.metaBitrate = val$a.bitrate;
		Audioplayer_1584045216_00b9631a71.updateTrackInfoText(this$0);
		this$0.metaDialogRequested = true;
		this$0.showDialog(2);
	}
}
