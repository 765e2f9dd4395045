/*
 * Callback from AudioLoader for one AudioItem: a successful load goes to playResolvedTrack for
 * that activity and item, while an error message is stored only for the no-network and no-location
 * codes.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045596_826877b533$16 implements AudioLoader.LoadCallback {
   final AudioItem item;
   final Audioplayer_1584045596_826877b533 activity;

   Audioplayer_1584045596_826877b533$16(Audioplayer_1584045596_826877b533 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Any other error code is dropped, leaving errorMessage unchanged.
      if(code == AudioLoader.ERROR_NO_NETWORK || code == AudioLoader.ERROR_NO_LOCATION) {
         this.activity.errorMessage = message;
      }

   }

   @Override
   public final void onLoaded(LoadResult result) {
      Audioplayer_1584045596_826877b533.playResolvedTrack(this.activity, this.item, result);
   }
}
