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
      // The finished request is dropped before any field is set.
      this.activity.removeDialog(3);
      Audioplayer_1584045596_826877b533.clearTrackInfoRequest(this.activity);
      this.activity.infoUrl = this.item.location;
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
      this.activity.infoName = this.item.title;
      // Runs after every field is set, so dialog 2 gets them all.
      Audioplayer_1584045596_826877b533.updateTrackInfoText(this.activity);
      // The flag is set before updatePlaybackControls so the controls reflect it.
      this.activity.showingTrackInfo = true;
      Audioplayer_1584045596_826877b533.updatePlaybackControls(this.activity);
      this.activity.showDialog(2);
   }
}
