package com.bririvia.gharib;

/**
 * Load callback for one AudioItem, held in val$a.
 */
final class Audioplayer_1584045216_00b9631a71$16 implements AudioLoader.LoadCallback {
	final Audioplayer_1584045216_00b9631a71 this$0;
	final AudioItem val$a;

	Audioplayer_1584045216_00b9631a71$16(
			Audioplayer_1584045216_00b9631a71 radioplayer,
			AudioItem audioitem) {
		this$0 = radioplayer;
		val$a = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1584045216_00b9631a71.playResolvedTrack(
			this$0, val$a, result);
	}

	/**
	 * Other failure codes leave loadErrorMessage unchanged.
	 */
	@Override
	public final void onError(String errorMessage, int failureCode) {
		// Keep the error message only for failure codes -3 and -1.
		if (failureCode == -3 || failureCode == -1) this$0.loadErrorMessage = errorMessage;
	}
}
