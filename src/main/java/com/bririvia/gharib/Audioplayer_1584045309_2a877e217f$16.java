/*
 * Callback for an audio load started for one item. A result is passed to the owner's
 * playResolvedTrack together with that item. An error is recorded in the owner's failedFilename
 * only for the no-network and no-location codes; other error codes are ignored.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045309_2a877e217f$16
	implements AudioLoader.LoadCallback
{
	final Audioplayer_1584045309_2a877e217f owner;
	final AudioItem item;
	
	Audioplayer_1584045309_2a877e217f$16(Audioplayer_1584045309_2a877e217f owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Audioplayer_1584045309_2a877e217f.playResolvedTrack(owner, item, loadResult);
	}
	
	@Override
	public final void onError(String filename, int errorCode)
	{
		if (errorCode == AudioLoader.ERROR_NO_NETWORK || errorCode == AudioLoader.ERROR_NO_LOCATION)
		{
			owner.failedFilename = filename;
		}
	}
}
