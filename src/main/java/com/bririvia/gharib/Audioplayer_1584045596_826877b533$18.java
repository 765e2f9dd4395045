/*
 * Runnable that opens dialog 2 for one AudioItem without fetched metadata, after closing dialog 3
 * and clearing the pending track-info request.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045596_826877b533$18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1584045596_826877b533 activity;

   Audioplayer_1584045596_826877b533$18(Audioplayer_1584045596_826877b533 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same fields as the TrackInfoListener path but with empty metadata. Here updatePlaybackControls
      // runs before showingTrackInfo is set.
      this.activity.removeDialog(3);
      Audioplayer_1584045596_826877b533.clearTrackInfoRequest(this.activity);
      Audioplayer_1584045596_826877b533.updatePlaybackControls(this.activity);
      // Only the location and title come from the item; the other info fields are blanked, so
      // nothing from a previous track shows. All of them are set before updateTrackInfoText reads
      // them.
      this.activity.infoUrl = this.item.location;
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoName = this.item.title;
      Audioplayer_1584045596_826877b533.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
