package com.bririvia.gharib;

import android.widget.Toast;

final class Audioplayer_1584045216_00b9631a71$19 implements Runnable {
	final Audioplayer_1584045216_00b9631a71 this$0;

	Audioplayer_1584045216_00b9631a71$19(
			Audioplayer_1584045216_00b9631a71 radioplayer) {
		this$0 = radioplayer;
	}

	/**
	 * Dialog 3 is removed before the long toast appears.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
