package com.bririvia.gharib;

/**
 * Where a track plays from: its downloaded file, or else its URL.
 */
public class LoadResult
{
	final String location;

	LoadResult(String location)
	{
		this.location = location;
	}
}
