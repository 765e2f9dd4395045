/*
 * Starts AudioplayerActivity under Robolectric and checks what a user sees: the grid filled from
 * the resource arrays or from a saved playlist, playback by tap and on to the next track, the
 * track-info dialog built from media tags, a download to the cache that is then played from its
 * file, and the grid's column count on a wide screen. Media players and metadata retrievers are
 * shadowed, and each test primes them with data sources before the page starts. The static helpers
 * take the host and the page, and each one that triggers work calls host.run() so the assertions
 * see the finished result. setUp points java.io.tmpdir at a per-test folder and clears the current
 * playlist; tearDown restores tmpdir.
 */
package com.bririvia.gharib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

/**
 * The player page as a user runs it: its start, a tap, a track's info, a download.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest
{
	/**
	 * Tests that use the default grid expect this location for its first track, titled "Morning
	 * Raga".
	 */
	static final String URL = "https://media.example.com/gharib/morning-raga.mp3";

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds the previous java.io.tmpdir so tearDown can put it back.
	 */
	private String tmpdir;
	AndroidHost host;

	@Before
	public void setUp()
	{
		tmpdir = System.getProperty("java.io.tmpdir");
		// Temporary files created through java.io.tmpdir land in the per-test folder and are
		// removed with it.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		// The current playlist is static, so it is cleared here to keep one test's playlist from
		// leaking into the next.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		host = new AndroidHost();
	}

	@After
	public void tearDown()
	{
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/**
	 * setup() takes the activity through create, start and resume. The test then waits, with a
	 * limit of 10000, until the adapter has items; assertTrue fails if none arrive. A further
	 * run() lets any work still queued, such as saving after expanding, finish.
	 */
	static <T extends AudioplayerActivity> T start(AndroidHost host, Class<T> type)
	{
		final T page = Robolectric.buildActivity(type).setup().get();
		assertTrue(host.runUntil(() -> page.adapter.getItemCount() > 0, 10000));
		host.run();
		return page;
	}

	/** Saves the page's playlist as a first start would have, with the given tracks. */
	static void savePlaylist(String pageId, AudioItem... items) throws Exception
	{
		// The id and file name both come from pageId; "AudioplayerActivity" gives
		// "AudioplayerActivity.playlist", the same file a first start creates.
		Playlist playlist = new Playlist(pageId, pageId + ".playlist");
		for (AudioItem item : items)
			playlist.tracks.add(item);
		new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), pageId + ".playlist");
	}

	static RecyclerView grid(AudioplayerActivity page)
	{
		return (RecyclerView) page.findViewById(R.id.tracks);
	}

	static String titleAt(AudioplayerActivity page, int position)
	{
		// getChildAt indexes the laid-out child views, so position is a child index; the tests use
		// it with the grid unscrolled.
		return ((TextView) grid(page).getChildAt(position).findViewById(R.id.track_title)).getText().toString();
	}

	static String nowPlaying(AudioplayerActivity page)
	{
		return ((TextView) page.findViewById(R.id.now_playing)).getText().toString();
	}

	static void tap(AndroidHost host, AudioplayerActivity page, int position)
	{
		// The host is run after the click so the playback request has finished before the caller
		// asserts.
		grid(page).getChildAt(position).performClick();
		host.run();
	}

	/** Long-presses the track and picks one of its actions. */
	static void action(AndroidHost host, AudioplayerActivity page, int position, int action)
	{
		grid(page).getChildAt(position).performLongClick();
		// The long press opens a list dialog, and clickOnItem picks an entry by index; the tests
		// use 0 for track info and 1 for download.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		host.run();
	}

	/** Asks for the track's info and returns the text dialog 2 shows, or null once dialog 3 is gone without it. */
	static String trackInfo(AndroidHost host, final AudioplayerActivity page, int position)
	{
		action(host, page, position, 0);
		// The test waits, with a limit of 5000, until dialog 3 is no longer registered with the
		// page; only then is dialog 2 read.
		assertTrue(host.runUntil(() -> shadowOf(page).getDialogById(3) == null, 5000));
		Dialog dialog = shadowOf(page).getDialogById(2);
		// A null result when dialog 2 is absent or hidden lets the unreadable-track test assert
		// that no info was shown.
		return (dialog != null && dialog.isShowing()) ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
	}

	static void playable(String location)
	{
		// MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, which is why the
		// tests idle for 61 seconds to reach a track's end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static DataSource tags(String url)
	{
		return DataSource.toDataSource(url, new HashMap<String, String>());
	}

	static void networkOff()
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the page see the device as offline.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	@Test
	public void firstStartExpandsTheArraysIntoTheGridAndSavesThem()
	{
		AudioplayerActivity page = start(host, AudioplayerActivity.class);
		String[] titles = page.getResources().getStringArray(R.array.playlist_titles);
		// With no saved file, the grid holds one item per entry in the titles array.
		assertEquals(titles.length, page.adapter.getItemCount());
		assertEquals(titles[0], titleAt(page, 0));
		// Two columns is the span count under the default screen configuration.
		assertEquals(2, ((GridLayoutManager) grid(page).getLayoutManager()).getSpanCount());
		assertTrue(page.getFileStreamPath("AudioplayerActivity.playlist").exists());
		// Expanding is followed by a save, so the status read back is SAVED.
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(page));
	}

	@Test
	public void nextStartShowsTheSavedPlaylist() throws Exception
	{
		savePlaylist("AudioplayerActivity", new AudioItem(URL, "Saved track", "From the file", "MP3"));
		AudioplayerActivity page = start(host, AudioplayerActivity.class);
		// The saved file wins over the resource arrays: one item, and FRESH status instead of
		// SAVED.
		assertEquals(1, page.adapter.getItemCount());
		assertEquals("Saved track", titleAt(page, 0));
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(page));
	}

	@Test
	public void aTapPlaysTheTrackThenTheNextOneAndTheControlPausesIt()
	{
		// Grid positions 0, 1 and 3 can be played, while position 2 throws an IOException when it
		// is opened.
		playable(URL);
		playable("https://media.example.com/gharib/desert-wind.mp3");
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example.com/gharib/harbour-lights.mp3"),
				new IOException("cannot open"));
		playable("https://media.example.com/gharib/night-market.mp3");
		AudioplayerActivity page = start(host, AudioplayerActivity.class);
		tap(host, page, 0);
		assertEquals(titleAt(page, 0), nowPlaying(page));
		// Idling past the 60000 ms duration completes track 0, and playback moves on to track 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		host.run();
		assertEquals(titleAt(page, 1), nowPlaying(page));
		// The button is enabled while a track plays, and clicking it relabels it "resume".
		assertTrue(page.pauseResume.isEnabled());
		page.pauseResume.performClick();
		host.run();
		assertEquals(page.getString(R.string.resume), page.pauseResume.getText().toString());
		// A track that cannot be played, and the end of the playlist, leave nothing playing.
		tap(host, page, 2);
		assertNothingPlaying(page);
		// Track 3 is the last one, so when it ends there is no next track and nothing is left
		// playing.
		tap(host, page, 3);
		assertEquals(titleAt(page, 3), nowPlaying(page));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		host.run();
		assertNothingPlaying(page);
	}

	/**
	 * Nothing playing means the label is reset, the button reads "pause" again, and the button is
	 * disabled.
	 */
	static void assertNothingPlaying(AudioplayerActivity page)
	{
		assertEquals(page.getString(R.string.nothing_playing), nowPlaying(page));
		assertEquals(page.getString(R.string.pause), page.pauseResume.getText().toString());
		assertFalse(page.pauseResume.isEnabled());
	}

	@Test
	public void trackInfoShowsTheTagsAndTheItemsOwnFields()
	{
		ShadowMediaMetadataRetriever.addMetadata(tags(URL), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustad Karim");
		ShadowMediaMetadataRetriever.addMetadata(tags(URL), MediaMetadataRetriever.METADATA_KEY_GENRE, "Classical");
		AudioplayerActivity page = start(host, AudioplayerActivity.class);
		String info = trackInfo(host, page, 0);
		assertTrue(info, info.contains("Artist: Ustad Karim"));
		assertTrue(info, info.contains("Genre: Classical"));
		// A tag that is absent shows as an empty value ("Album: " followed by a newline), never as
		// the text "null".
		assertTrue(info, info.contains("Album: \n"));
		assertFalse(info, info.contains("null"));
		// Title and description come from the item itself, not from the tags.
		assertTrue(info, info.contains("Title: Morning Raga"));
		assertTrue(info, info.contains("Description: A slow raga for the early hours"));
		// The request field is cleared once the info has been shown.
		assertNull(page.trackInfoRequest);
	}

	@Test
	public void aTrackWithoutTagsShowsItsOwnFieldsOnly()
	{
		AudioplayerActivity page = start(host, AudioplayerActivity.class);
		String info = trackInfo(host, page, 0);
		// With no tags at all, the artist line is empty and sits directly after the title line.
		assertTrue(info, info.contains("Title: Morning Raga\nArtist: \n"));
	}

	@Test
	public void aTrackThatCannotBeReadShowsAToast()
	{
		// The retriever throws for this URL, so no info dialog appears and a toast is shown
		// instead.
		ShadowMediaMetadataRetriever.addException(tags(URL), new IllegalArgumentException("unreadable"));
		AudioplayerActivity page = start(host, AudioplayerActivity.class);
		assertNull(trackInfo(host, page, 0));
		assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFile() throws Exception
	{
		// The body is 100000 zero bytes served as audio/mpeg.
		TestServer server = new TestServer(new byte[100000], "audio/mpeg");
		final String url = server.url("offline.mp3");
		savePlaylist("AudioplayerActivity", new AudioItem(url, "Offline", "", "MP3"));
		final AudioplayerActivity page = start(host, AudioplayerActivity.class);
		action(host, page, 0, 1);
		// Downloads are recorded in the cache map named by the page's cache file name.
		final AudioCacheMap map = AudioCacheService.getMap(page.getCacheFilename());
		assertTrue(host.runUntil(() -> map.hasFile(url), 10000));
		// The server is stopped and the network turned off below, so the track can only play from
		// the downloaded file.
		server.stop();
		String path = map.getFilePath(url);
		assertEquals(100000, new File(path).length());
		// Only the file path is registered as playable, not the URL, so "Offline" appears only if
		// the page plays the local file.
		playable(path);
		networkOff();
		tap(host, page, 0);
		assertEquals("Offline", nowPlaying(page));
	}

	@Test
	public void loadFailuresShowTheRecordedMessage() throws Exception
	{
		String gone = "https://media.example.com/gharib/gone.mp3";
		savePlaylist("AudioplayerActivity", new AudioItem("", "No location", "", "MP3"),
				new AudioItem(URL, "Morning Raga", "", "MP3"), new AudioItem(gone, "Gone", "", "MP3"));
		playable(gone);
		AudioplayerActivity page = start(host, AudioplayerActivity.class);
		tap(host, page, 0);
		// An empty location fails before playing, and the message names the track's title.
		assertEquals(page.getString(R.string.unable_to_play, "No location"), ShadowToast.getTextOfLatestToast());
		// A downloaded file that is gone plays from its URL, with no message.
		AudioCacheMap map = AudioCacheService.getMap(page.getCacheFilename());
		// The cache entry points to a file that does not exist but is flagged as downloaded; the
		// page falls back to the URL, which was registered as playable.
		map.setItemPath(gone, new File(folder.getRoot(), "missing.mp3").getPath());
		map.setItemFlag(gone, true);
		ShadowToast.reset();
		tap(host, page, 2);
		assertEquals("Gone", nowPlaying(page));
		assertEquals(0, ShadowToast.shownToastCount());
		networkOff();
		tap(host, page, 1);
		// With no network, playing a URL fails with a message that names the URL rather than the
		// title, and the track already playing stays as it was.
		assertEquals(page.getString(R.string.unable_to_play, URL), ShadowToast.getTextOfLatestToast());
		assertEquals("Gone", nowPlaying(page));
	}

	/** The comment's example: base 1080, default 2, width 1600 gives 3 columns. */
	@Test
	@Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
	public void aWideGridTakesTheColumnsClosestToTheBaseWidth()
	{
		AudioplayerActivity page = start(host, AudioplayerActivity.class);
		// 1600 is the screen width from the qualifiers.
		assertEquals(1600, grid(page).getWidth());
		assertEquals(3, ((GridLayoutManager) grid(page).getLayoutManager()).getSpanCount());
		// Held upright and attached again, the grid is back at its configured count.
		RuntimeEnvironment.setQualifiers("w1080dp-h1600dp-port");
		ViewGroup parent = (ViewGroup) grid(page).getParent();
		RecyclerView view = grid(page);
		parent.removeView(view);
		parent.addView(view);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
	}
}
