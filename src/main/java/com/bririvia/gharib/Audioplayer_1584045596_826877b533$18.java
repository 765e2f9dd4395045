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
      // Same fields as the TrackInfoListener path but with empty metadata. Here access$5500
      // runs before showingTrackInfo is set.
      this.activity.removeDialog(3);
      Audioplayer_1584045596_826877b533.access$5300(this.activity);
      Audioplayer_1584045596_826877b533.access$5500(this.activity);
      this.activity.infoUrl = this.item.location;
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoName = this.item.title;
      Audioplayer_1584045596_826877b533.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
