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
      // Same fields as the TrackInfoListener path but with empty metadata. Here refreshControls
      // runs before showingTrackInfo is set.
      this.activity.removeDialog(3);
      Audioplayer_1584045596_826877b533.resetTrackInfo(this.activity);
      Audioplayer_1584045596_826877b533.refreshControls(this.activity);
      this.activity.infoUrl = this.item.url;
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoName = this.item.name;
      Audioplayer_1584045596_826877b533.saveTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
