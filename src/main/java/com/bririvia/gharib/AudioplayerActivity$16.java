/*
 * Callback for loading one audio item: a successful load hands the item and result to the
 * activity's playResolvedTrack.
 */
package com.bririvia.gharib;

final class AudioplayerActivity$16
	implements AudioLoader.LoadCallback
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$16
	(AudioplayerActivity owner,
	 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		AudioplayerActivity.playResolvedTrack(owner, item, result);
	}

	@Override
	public final void onError(String msg, int code)
	{
		// Only the no-network and no-location codes keep their message on the activity. Any other
		// error has no effect.
		if (code == AudioLoader.ERROR_NO_NETWORK || code == AudioLoader.ERROR_NO_LOCATION)
			owner.lastErrorMessage = msg;
	}
}
