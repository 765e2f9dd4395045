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
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
