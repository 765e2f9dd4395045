/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text in place of any
 * track details.
 */
package com.bririvia.gharib;

import android.widget.Toast;

final class Audioplayer_1584045509_a4fb76159f$19 implements Runnable
{
    final Audioplayer_1584045509_a4fb76159f owner;

    Audioplayer_1584045509_a4fb76159f$19( final Audioplayer_1584045509_a4fb76159f owner ) 
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
