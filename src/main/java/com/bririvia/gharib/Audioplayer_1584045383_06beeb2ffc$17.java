package com.bririvia.gharib;

/**
 * Fills the track info fields from the received info (or empty text if none)
 * and shows the track info dialog.
 */
final class Audioplayer_1584045383_06beeb2ffc$17 implements TrackInfoListener {
    final Audioplayer_1584045383_06beeb2ffc this$0;
    final AudioItem val$item;

    Audioplayer_1584045383_06beeb2ffc$17(Audioplayer_1584045383_06beeb2ffc activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1584045383_06beeb2ffc.clearTrackInfoRequest(this$0);
        this$0.infoTitle = val$item.title;
        // With no info, the fields become empty strings, so none of them is left from an earlier
        // track.
        if (info != null) {
            this$0.infoSubtitle = info.artist;
            this$0.infoDescription = info.album;
            this$0.infoDetails = info.genre;
        } else {
            this$0.infoSubtitle = "";
            this$0.infoDescription = "";
            this$0.infoDetails = "";
        }
        this$0.infoExtra = "";
        this$0.infoSource = val$item.location;
        Audioplayer_1584045383_06beeb2ffc.updateTrackInfoText(this$0);
        // infoReady is set only after every info field has been filled.
        this$0.infoReady = true;
        Audioplayer_1584045383_06beeb2ffc.updatePlaybackControls(this$0);
        this$0.showDialog(2);
    }
}
