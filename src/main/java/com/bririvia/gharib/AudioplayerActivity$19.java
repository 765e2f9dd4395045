/*
 * Runnable that reports a failed track-info lookup on the owning activity, which also serves as
 * the toast's Context.
 */
package com.bririvia.gharib;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity owner;

    AudioplayerActivity$19(AudioplayerActivity owner) {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
