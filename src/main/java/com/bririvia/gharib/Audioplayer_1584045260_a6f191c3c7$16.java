/*
 * Callback for one item's audio load: a result goes, together with the outer player and the item,
 * to playResolvedTrack, and errors are handled below.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045260_a6f191c3c7$16 implements AudioLoader.LoadCallback {

    final Audioplayer_1584045260_a6f191c3c7 outer;
    final AudioItem item;

    Audioplayer_1584045260_a6f191c3c7$16(Audioplayer_1584045260_a6f191c3c7 p,
                                 final AudioItem audioItem) {
        outer = p;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1584045260_a6f191c3c7.playResolvedTrack(outer, item, result);
    }

    @Override
    public final void onError(String error, int status) {

        // Only no-network and no-location errors store their message; any other status is ignored.
        if (status == AudioLoader.ERROR_NO_NETWORK ||
                status == AudioLoader.ERROR_NO_LOCATION) {
            outer.errorMessage = error;
        }
    }
}
