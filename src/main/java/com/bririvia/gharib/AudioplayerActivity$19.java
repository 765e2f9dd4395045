package com.bririvia.gharib;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity this$0;

    AudioplayerActivity$19(AudioplayerActivity audioplayer) {
        this.this$0 = audioplayer;
    }

    /**
     * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
