package com.bririvia.gharib;

/**
 * One track of a playlist. location is its URL, which is also its key in the audio cache.
 */
public class AudioItem
{
	final String location;
	final String title;
	final String description;
	final String type;
	/**
	 * Read from the track with its tags; empty until then.
	 */
	volatile String bitrate = "";

	AudioItem(String location, String title, String description, String type)
	{
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
