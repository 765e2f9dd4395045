/*
 * Closes dialog id 3 and shows a long toast with the unable_to_get_track_info string, leaving
 * every info field unchanged.
 */
package com.bririvia.gharib;

import android.widget.Toast;

final
class Audioplayer_1584045551_39e2f991d9$19 implements Runnable {
	final Audioplayer_1584045551_39e2f991d9 owner;

	Audioplayer_1584045551_39e2f991d9$19(Audioplayer_1584045551_39e2f991d9 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
