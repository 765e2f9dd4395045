package com.bririvia.gharib;

final class AudioplayerActivity$16
	implements AudioLoader.LoadCallback
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$16
	(AudioplayerActivity param,
	 AudioItem paramAudioItem)
	{
		this$0 = param;
		val$item = paramAudioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		AudioplayerActivity.playResolvedTrack(this$0, val$item, result);
	}

	/**
	 * Only codes -3 and -1 record the message. Any other code is ignored.
	 */
	@Override
	public final void onError(String msg, int warnings)
	{
		if (warnings == -3 || warnings == -1)
			this$0.lastErrorMessage = msg;
	}
}
