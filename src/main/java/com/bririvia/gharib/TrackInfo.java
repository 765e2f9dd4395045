package com.bririvia.gharib;

/**
 * The tags read from a track.
 */
public class TrackInfo
{
	String title;
	String artist;
	String album;
	String genre;
	String year;
}
