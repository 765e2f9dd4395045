package com.bririvia.gharib;

/**
 * Listener for resolving an audio item: passes the result on to the activity and
 * remembers the message of a failure (codes -1 and -3).
 */
final class Audioplayer_1584045383_06beeb2ffc$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1584045383_06beeb2ffc owner;
    final AudioItem item;

    Audioplayer_1584045383_06beeb2ffc$16(Audioplayer_1584045383_06beeb2ffc activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult resolved) {
        // The resolved result is passed on together with the item it was requested for.
        Audioplayer_1584045383_06beeb2ffc.playResolvedTrack(owner, item, resolved);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Every other code is ignored.
        if (code == AudioLoader.ERROR_NO_NETWORK || code == AudioLoader.ERROR_NO_LOCATION) {
            owner.statusMessage = message;
        }
    }
}
