package com.bririvia.gharib;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched: it closes dialog 3 and shows a message instead.
 */
final class Audioplayer_1584045309_2a877e217f$19
	implements Runnable
{
	final Audioplayer_1584045309_2a877e217f this$0;
	
	Audioplayer_1584045309_2a877e217f$19(Audioplayer_1584045309_2a877e217f Audioplayer_1584045309_2a877e217f)
	{
		this$0 = Audioplayer_1584045309_2a877e217f;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
