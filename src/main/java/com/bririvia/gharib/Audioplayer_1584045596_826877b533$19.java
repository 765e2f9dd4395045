/*
 * Runnable that closes dialog 3 and shows a long toast built from the unable_to_get_track_info
 * string.
 */
package com.bririvia.gharib;

import android.widget.Toast;

final class Audioplayer_1584045596_826877b533$19 implements Runnable {
   final Audioplayer_1584045596_826877b533 activity;

   Audioplayer_1584045596_826877b533$19(Audioplayer_1584045596_826877b533 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
