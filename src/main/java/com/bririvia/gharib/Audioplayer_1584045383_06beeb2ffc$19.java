package com.bririvia.gharib;

import android.widget.Toast;

/**
 * Closes the waiting dialog and reports that the track info could not be fetched.
 */
final class Audioplayer_1584045383_06beeb2ffc$19 implements Runnable {
    final Audioplayer_1584045383_06beeb2ffc owner;

    Audioplayer_1584045383_06beeb2ffc$19(Audioplayer_1584045383_06beeb2ffc activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed before the message appears, so the two are never on screen together.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
