/*
 * Copies the looked-up info for one item into the owner's info fields, using artist, album and
 * genre, or empty strings when info is null. It then rebuilds the info text, marks the info ready,
 * refreshes the controls and shows dialog 2.
 */
package com.bririvia.gharib;

/**
 * Fills the track info fields from the received info (or empty text if none)
 * and shows the track info dialog.
 */
final class Audioplayer_1584045383_06beeb2ffc$17 implements TrackInfoListener {
    final Audioplayer_1584045383_06beeb2ffc owner;
    final AudioItem item;

    Audioplayer_1584045383_06beeb2ffc$17(Audioplayer_1584045383_06beeb2ffc activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1584045383_06beeb2ffc.clearTrackInfoRequest(owner);
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoSubtitle = info.artist;
            owner.infoDescription = info.album;
            owner.infoDetails = info.genre;
        } else {
            owner.infoSubtitle = "";
            owner.infoDescription = "";
            owner.infoDetails = "";
        }
        // infoExtra and infoSource are set the same way in both branches, so only the three middle
        // fields depend on info.
        owner.infoExtra = "";
        owner.infoSource = item.location;
        Audioplayer_1584045383_06beeb2ffc.updateTrackInfoText(owner);
        // infoReady becomes true before updatePlaybackControls runs, so the controls see it set.
        owner.infoReady = true;
        Audioplayer_1584045383_06beeb2ffc.updatePlaybackControls(owner);
        owner.showDialog(2);
    }
}
