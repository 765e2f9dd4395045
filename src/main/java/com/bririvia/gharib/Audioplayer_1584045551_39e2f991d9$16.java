/*
 * Callback for loading one track: a successful load goes to playResolvedTrack together with the
 * captured item and owner, while an error only stores the filename on the owner, and only for the
 * two codes checked in onError.
 */
package com.bririvia.gharib;

final
class Audioplayer_1584045551_39e2f991d9$16 implements AudioLoader.LoadCallback {
	final Audioplayer_1584045551_39e2f991d9 owner;
	final AudioItem item;

	Audioplayer_1584045551_39e2f991d9$16(Audioplayer_1584045551_39e2f991d9 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audioplayer_1584045551_39e2f991d9.playResolvedTrack(owner, item, loadResult);
	}

	@Override
	public final void onError(String filename, int code) {
		// Only codes -3 and -1 record the filename on the owner.
		if ((code == AudioLoader.ERROR_NO_NETWORK) || (code == AudioLoader.ERROR_NO_LOCATION)) {
			owner.lastFilename = filename;
		}
	}
}
