package com.bririvia.gharib;

final class Audioplayer_1584045596_826877b533$17 implements TrackInfoListener {
   final AudioItem item;
   final Audioplayer_1584045596_826877b533 activity;

   Audioplayer_1584045596_826877b533$17(Audioplayer_1584045596_826877b533 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // The reset happens before any field is set, so nothing stale survives.
      this.activity.removeDialog(3);
      Audioplayer_1584045596_826877b533.resetTrackInfo(this.activity);
      this.activity.infoUrl = this.item.url;
      // A null info gives empty strings, never null, for title, artist and album.
      if(info != null) {
         this.activity.infoTitle = info.title;
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
      } else {
         this.activity.infoTitle = "";
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
      }

      this.activity.infoComment = "";
      this.activity.infoName = this.item.name;
      // Runs after every field is set, so the saved state is complete.
      Audioplayer_1584045596_826877b533.saveTrackInfo(this.activity);
      // The flag is set before refreshControls so the controls reflect it.
      this.activity.showingTrackInfo = true;
      Audioplayer_1584045596_826877b533.refreshControls(this.activity);
      this.activity.showDialog(2);
   }
}
