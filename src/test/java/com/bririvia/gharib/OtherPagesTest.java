/*
 * Opens each player page in turn on a single AndroidHost through PlayerPageTest's helpers, taps
 * the first track and reads the info the page shows. Tags for the one track URL are registered
 * before any page starts, so every page reads the same title, artist, album, genre, year and
 * bitrate and differs only in how it labels them.
 */
package com.bririvia.gharib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Each Audioplayer_<id> page opens, plays and shows track info through its own callback files.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherPagesTest
{
	static final String URL = PlayerPageTest.URL;

	@Test
	public void eachPageOpensPlaysAndShowsItsOwnTrackInfo() throws Exception
	{
		// Each row is a page class followed by strings its info text must contain; the labels
		// differ from page to page.
		Object[][] pages = {
			{ Audioplayer_1584045216_00b9631a71.class, "Track: Morning Raga", "Title: Raga at Dawn", "Bitrate: 128000" },
			{ Audioplayer_1584045260_a6f191c3c7.class, "Artist: Ustad Karim", "Composer: \n", "Location: " + URL },
			{ Audioplayer_1584045309_2a877e217f.class, "Year: 1999", "Description: A slow raga for the early hours" },
			{ Audioplayer_1584045383_06beeb2ffc.class, "Subtitle: Ustad Karim", "Details: Classical", "Source: " + URL },
			{ Audioplayer_1584045421_cf1424b3bd.class, "Genre: Classical", "Location: " + URL },
			{ Audioplayer_1584045509_a4fb76159f.class, "Album: Dawn", "Location: " + URL },
			{ Audioplayer_1584045551_39e2f991d9.class, "Year: 1999", "Location: " + URL },
			{ Audioplayer_1584045596_826877b533.class, "URL: " + URL, "Title: Raga at Dawn", "Name: Morning Raga" },
		};
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
				MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_BITRATE };
		String[] values = { "Raga at Dawn", "Ustad Karim", "Dawn", "Classical", "1999", "128000" };
		// Each key gets its value under PlayerPageTest.tags(URL).
		for (int i = 0; i < keys.length; i++)
			ShadowMediaMetadataRetriever.addMetadata(PlayerPageTest.tags(URL), keys[i], values[i]);
		PlayerPageTest.playable(URL);
		// One host for all pages, so they share one cache service.
		AndroidHost host = new AndroidHost();
		for (Object[] expected : pages)
		{
			@SuppressWarnings("unchecked")
			AudioplayerActivity page = PlayerPageTest.start(host, (Class<AudioplayerActivity>) expected[0]);
			// Starting a page makes its playlist the current one.
			assertEquals(page.getPlaylistId(), AudioplayerPlaylistManager.getCurrentPlaylist().id);
			// Other apps start the page by name.
			assertTrue(page.getPackageManager().getActivityInfo(page.getComponentName(), 0).exported);
			PlayerPageTest.tap(host, page, 0);
			assertEquals("Morning Raga", PlayerPageTest.nowPlaying(page));
			String info = PlayerPageTest.trackInfo(host, page, 0);
			// Index 0 holds the class, so the checks start at 1.
			for (int i = 1; i < expected.length; i++)
				assertTrue(expected[0] + ": " + info, info.contains((String) expected[i]));
		}
	}
}
