/*
 * Passes the result of loading one AudioItem back to its owner activity; it keeps the owner and
 * the item so that success starts playback for exactly that item.
 */
package com.bririvia.gharib;

/**
 * Load callback for one AudioItem.
 */
final class Audioplayer_1584045216_00b9631a71$16 implements AudioLoader.LoadCallback {
	final Audioplayer_1584045216_00b9631a71 owner;
	final AudioItem item;

	Audioplayer_1584045216_00b9631a71$16(
			Audioplayer_1584045216_00b9631a71 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1584045216_00b9631a71.playResolvedTrack(
			owner, item, result);
	}

	/**
	 * An error changes nothing else on the owner: playback is not started and no other field is
	 * touched.
	 */
	@Override
	public final void onError(String errorMessage, int failureCode) {
		// Keep the error message only for failure codes -3 and -1.
		if (failureCode == AudioLoader.ERROR_NO_NETWORK || failureCode == AudioLoader.ERROR_NO_LOCATION) owner.loadErrorMessage = errorMessage;
	}
}
