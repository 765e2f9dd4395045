package com.bririvia.gharib;

/**
 * Shows the track info dialog with only the item's own title and source.
 */
final class Audioplayer_1584045383_06beeb2ffc$18 implements Runnable {
    final Audioplayer_1584045383_06beeb2ffc this$0;
    final AudioItem val$item;

    Audioplayer_1584045383_06beeb2ffc$18(Audioplayer_1584045383_06beeb2ffc activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as the track-info callback, using empty text in place of
        // fetched info.
        this$0.removeDialog(3);
        Audioplayer_1584045383_06beeb2ffc.clearTrackInfoRequest(this$0);
        Audioplayer_1584045383_06beeb2ffc.updatePlaybackControls(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoSubtitle = "";
        this$0.infoDescription = "";
        this$0.infoDetails = "";
        this$0.infoExtra = "";
        this$0.infoSource = val$item.location;
        Audioplayer_1584045383_06beeb2ffc.updateTrackInfoText(this$0);
        this$0.infoReady = true;
        // Dialog 2 is shown only after infoReady is set.
        this$0.showDialog(2);
    }
}
