/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the outer
 * player as the context.
 */
package com.bririvia.gharib;

import android.widget.Toast;

final class Audioplayer_1584045260_a6f191c3c7$19 implements Runnable {

    final Audioplayer_1584045260_a6f191c3c7 outer;

    Audioplayer_1584045260_a6f191c3c7$19(Audioplayer_1584045260_a6f191c3c7 p) {
        outer = p;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
