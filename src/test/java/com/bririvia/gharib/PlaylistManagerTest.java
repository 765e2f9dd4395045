/*
 * Drives AudioplayerPlaylistManager with LOAD, EXPAND, SAVE and CANCEL intents and checks the
 * local broadcasts it sends back. The receiver records each broadcast as its name after
 * "broadcast.", followed by ":" and the status extra when one is present. Assertions compare whole
 * lists, so a missing or extra broadcast fails. Besides the broadcasts, the tests check the static
 * current playlist, the status from readStatus, the file written, and AudioService's static
 * playlist read by reflection. setUp clears the current playlist and registers the receiver;
 * tearDown unregisters it.
 */
package com.bririvia.gharib;

import static com.bririvia.gharib.AudioplayerPlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioplayerPlaylistManager driven as a page drives it: started services, local broadcasts back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String FILE = "page.playlist";
	/**
	 * 24 × 60 × 60 × 1000 = 86400000 milliseconds.
	 */
	private static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new test instance for each test method, so every test starts with an empty
	 * list.
	 */
	private final List<String> events = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status = intent.getStringExtra(EXTRA_STATUS);
			// An action ending in "broadcast.PLAYLIST_NOT_LOADED" with status "STALE" is recorded
			// as "PLAYLIST_NOT_LOADED:STALE"; a broadcast without a status is recorded as the bare
			// name.
			events.add(intent.getAction().substring(getActionPrefix().length() + "broadcast.".length())
					+ (status != null ? ":" + status : ""));
		}
	};
	private AndroidHost host;

	@Before
	public void setUp()
	{
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		host = new AndroidHost();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR })
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void loadOfFreshFileMakesItCurrent() throws Exception
	{
		Playlist saved = save(FILE, 0);
		// The file is 0 ms old against a one-day limit, so it loads, becomes current and is
		// reported FRESH.
		start(loadIntent(FILE, DAY));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), events);
		assertEquals(tracks(saved), tracks(getCurrentPlaylist()));
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		assertSame(getCurrentPlaylist(), audioServicePlaylist());
	}

	@Test
	public void loadOfStaleFileIsRefused() throws Exception
	{
		// Back-dated two days against a one-day limit, the file is refused and the current
		// playlist stays null.
		save(FILE, 2 * DAY);
		start(loadIntent(FILE, DAY));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), events);
		assertNull(getCurrentPlaylist());
		assertEquals(PlaylistStatus.STALE, readStatus(app));
	}

	@Test
	public void maxAgeZeroLoadsAnOldFile() throws Exception
	{
		Playlist saved = save(FILE, 2 * DAY);
		// The same two-day-old file loads with newLoadIntent, which the test's name describes as a
		// zero max age.
		start(newLoadIntent(app, FILE));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), events);
		assertEquals(tracks(saved), tracks(getCurrentPlaylist()));
	}

	@Test
	public void loadOfMissingFileReportsNotFound()
	{
		start(newLoadIntent(app, FILE));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), events);
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));
	}

	@Test
	public void loadOfEmptyFileIsAnErrorAndEndsTheLoad() throws Exception
	{
		// Writes a zero-byte file.
		app.openFileOutput(FILE, Context.MODE_PRIVATE).close();
		start(newLoadIntent(app, FILE));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), events);
		// After the error, the manager must no longer report itself as loading.
		assertFalse(isLoading(app));
	}

	@Test
	public void expandBuildsTracksFromTheArraysAndSavesThem() throws Exception
	{
		// Expanding needs a current playlist; this one is empty, so the result is exactly the
		// array tracks.
		setCurrentPlaylist(new Playlist("page", FILE));
		start(expandIntent(FILE));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(arrayTracks(), tracks(getCurrentPlaylist()));
		assertEquals(arrayTracks(), tracks(readBack(FILE)));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		assertSame(getCurrentPlaylist(), audioServicePlaylist());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception
	{
		Playlist current = playlist("current");
		setCurrentPlaylist(current);
		start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), events);
		assertEquals(tracks(current), tracks(readBack(FILE)));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
	}

	/** The cancel is queued ahead of the jobs, so it is in force when they run. */
	@Test
	public void cancelledLoadAndExpandReportCancelled() throws Exception
	{
		save(FILE, 0);
		Playlist page = new Playlist("page", FILE);
		setCurrentPlaylist(page);
		// All three intents are started before the host runs, so CANCEL is queued first and is
		// already in force when LOAD and EXPAND run.
		start(intent(ACTION_CANCEL), newLoadIntent(app, FILE), expandIntent(FILE));
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events);
		assertSame(page, getCurrentPlaylist());
		assertTrue(page.tracks.isEmpty());
		// The status is the last one recorded, from the cancelled expand; all three busy flags are
		// cleared.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
		assertFalse(isLoading(app) || isSaving(app) || isExpanding(app));
	}

	@Test
	public void requestsWithoutFileNameOrPlaylistFail()
	{
		// setUp left no current playlist, so EXPAND fails with ERROR_EXPANDING.
		start(expandIntent(FILE));
		setCurrentPlaylist(playlist("current"));
		// LOAD with no file name and with an empty one each give ERROR_LOADING; SAVE with either
		// gives ERROR_SAVING, even though a current playlist is set.
		start(intent(ACTION_LOAD), loadIntent("", 0), intent(ACTION_SAVE), intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, ""));
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_LOADING", "ERROR:ERROR_LOADING",
				"ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), events);
		// None of the failed requests wrote the file.
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	private void start(Intent... intents)
	{
		// Every intent is started before the single run(), so the service receives them in the
		// order given; the cancel test depends on this.
		for (Intent intent : intents)
			app.startService(intent);
		host.run();
	}

	private Intent intent(String action)
	{
		return new Intent(action, null, app, AudioplayerPlaylistManager.class);
	}

	private Intent loadIntent(String fileName, long maxAge)
	{
		// EXTRA_MAX_AGE_MILLISECS is compared with the file's age; the tests use DAY or 0.
		return intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, fileName).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
	}

	/** As AudioplayerActivity sends it. */
	private Intent expandIntent(String fileName)
	{
		return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(EXTRA_FILENAME, fileName).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/**
	 * Two tracks with different types, and the id in each location, so playlists built with
	 * different ids cannot match each other.
	 */
	private static Playlist playlist(String id)
	{
		Playlist playlist = new Playlist(id, FILE);
		playlist.tracks.add(new AudioItem("https://example.com/" + id + "/a.mp3", "A", "first", "MP3"));
		playlist.tracks.add(new AudioItem("https://example.com/" + id + "/b.ogg", "B", "second", "OGG"));
		return playlist;
	}

	private Playlist save(String fileName, long ageMillis) throws Exception
	{
		Playlist playlist = playlist("saved");
		new Playlist.PlaylistLoader(playlist).save(app, fileName);
		// Back-dates the file by ageMillis so staleness can be tested without waiting;
		// setLastModified returns false on failure, which assertTrue turns into a test failure.
		assertTrue(app.getFileStreamPath(fileName).setLastModified(System.currentTimeMillis() - ageMillis));
		return playlist;
	}

	private Playlist readBack(String fileName) throws Exception
	{
		// The loader is prepared with the file before load reads it, the same order used in the
		// other tests.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.prepare(app, fileName);
		return loader.load(app);
	}

	private static List<String> tracks(Playlist playlist)
	{
		List<String> tracks = new ArrayList<String>();
		for (AudioItem item : playlist.tracks)
			tracks.add(item.location + "|" + item.title + "|" + item.description + "|" + item.type);
		return tracks;
	}

	private List<String> arrayTracks()
	{
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.playlist_files);
		String[] titles = res.getStringArray(R.array.playlist_titles);
		String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
		String[] types = res.getStringArray(R.array.playlist_track_types);
		List<String> tracks = new ArrayList<String>();
		// The other three arrays are indexed by position in files, so each must be at least as
		// long as files.
		for (int i = 0; i < files.length; i++)
			tracks.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i]);
		return tracks;
	}

	static Playlist audioServicePlaylist() throws Exception
	{
		// The field is static, so get(null) reads it. OtherPlaylistManagersTest also calls this to
		// compare each manager's playlist by identity.
		Field field = AudioService.class.getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(null);
	}
}
