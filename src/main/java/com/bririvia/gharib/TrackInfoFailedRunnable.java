/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.bririvia.gharib;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1584045421_cf1424b3bd owner;

	TrackInfoFailedRunnable(Audioplayer_1584045421_cf1424b3bd parent) {
		this.owner = parent;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
