/*
 * Runs the same steps as the info listener when there is no info: it removes dialog 3, clears the
 * request, takes title and source from the item, empties the other fields and shows dialog 2.
 */
package com.bririvia.gharib;

/**
 * Shows the track info dialog with only the item's own title and source.
 */
final class Audioplayer_1584045383_06beeb2ffc$18 implements Runnable {
    final Audioplayer_1584045383_06beeb2ffc owner;
    final AudioItem item;

    Audioplayer_1584045383_06beeb2ffc$18(Audioplayer_1584045383_06beeb2ffc activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1584045383_06beeb2ffc.clearTrackInfoRequest(owner);
        // The controls are refreshed here before infoReady is set, whereas the listener refreshes
        // them afterwards.
        Audioplayer_1584045383_06beeb2ffc.updatePlaybackControls(owner);
        owner.infoTitle = item.title;
        owner.infoSubtitle = "";
        owner.infoDescription = "";
        owner.infoDetails = "";
        owner.infoExtra = "";
        owner.infoSource = item.location;
        Audioplayer_1584045383_06beeb2ffc.updateTrackInfoText(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
