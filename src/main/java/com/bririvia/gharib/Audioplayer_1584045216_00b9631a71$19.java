/*
 * Handles a failed track-info request: it closes dialog 3 and shows a long toast, leaving the
 * owner's meta fields as they were.
 */
package com.bririvia.gharib;

import android.widget.Toast;

final class Audioplayer_1584045216_00b9631a71$19 implements Runnable {
	final Audioplayer_1584045216_00b9631a71 owner;

	Audioplayer_1584045216_00b9631a71$19(
			Audioplayer_1584045216_00b9631a71 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
