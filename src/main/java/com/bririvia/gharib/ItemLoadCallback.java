/*
 * Passes an audio loader's result for one item to the player's playResolvedTrack. On a no-network
 * or no-location error it only records the failing url in owner.errorUrl; other error types are
 * ignored.
 */
package com.bririvia.gharib;

final class ItemLoadCallback implements AudioLoader.LoadCallback {
	final Audioplayer_1584045421_cf1424b3bd owner;
	final AudioItem item;

	ItemLoadCallback(Audioplayer_1584045421_cf1424b3bd parent, AudioItem audioItem) {
		this.owner = parent;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audioplayer_1584045421_cf1424b3bd.playResolvedTrack(owner, item, loadResult);
	}

	@Override
	public final void onError(String url, int errorType) {
		if (errorType == AudioLoader.ERROR_NO_NETWORK || errorType == AudioLoader.ERROR_NO_LOCATION) {
			owner.errorUrl = url;
		}
		
	}
	
}
