/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.bririvia.gharib;

import android.widget.Toast;

final class Audioplayer_1584045309_2a877e217f$19
	implements Runnable
{
	final Audioplayer_1584045309_2a877e217f owner;
	
	Audioplayer_1584045309_2a877e217f$19(Audioplayer_1584045309_2a877e217f owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
