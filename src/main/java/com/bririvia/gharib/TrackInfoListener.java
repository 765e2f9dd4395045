/*
 * Gets the tags TrackInfoLoader read, on the main thread.
 */
package com.bririvia.gharib;

public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
