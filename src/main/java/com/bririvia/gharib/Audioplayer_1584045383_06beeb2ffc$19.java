package com.bririvia.gharib;

import android.widget.Toast;

/**
 * Closes the waiting dialog and reports that the track info could not be fetched.
 */
final class Audioplayer_1584045383_06beeb2ffc$19 implements Runnable {
    final Audioplayer_1584045383_06beeb2ffc this$0;

    Audioplayer_1584045383_06beeb2ffc$19(Audioplayer_1584045383_06beeb2ffc activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the message appears, so the two are never on screen together.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
