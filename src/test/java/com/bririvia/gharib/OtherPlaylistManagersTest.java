/*
 * Runs each of nine playlist manager services through the same three requests and checks the
 * broadcasts, the in-memory playlist and the saved file after each. The test method passes check()
 * each service class, the id that forms its action prefix, and method references for setting and
 * reading that class's current playlist, since two of the classes name those methods differently.
 * check() registers a receiver for the class's own broadcast names and records each one as a short
 * string. It then starts the service with LOAD, EXPAND and a second LOAD on an emptied file,
 * calling host.run() after each request before asserting.
 */
package com.bririvia.gharib;

import static com.bririvia.gharib.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The nine page managers, each on its own action and broadcast names.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherPlaylistManagersTest
{
	/**
	 * Robolectric's application, used here to start services, write files and register receivers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachManagerLoadsAndExpandsOnItsOwnActions() throws Exception
	{
		// One host serves all nine checks; check() calls its run() after each startService so the
		// request's work is done before the assertions read the results.
		AndroidHost host = new AndroidHost();
		check(host, Audioplayer_1584045090_e4371d5061_PlaylistManager.class, "1584045090_e4371d5061",
				Audioplayer_1584045090_e4371d5061_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1584045090_e4371d5061_PlaylistManager::getCurrentPlaylist);
		check(host, Audioplayer_1584045216_00b9631a71_PlaylistManager.class, "1584045216_00b9631a71",
				Audioplayer_1584045216_00b9631a71_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1584045216_00b9631a71_PlaylistManager::getCurrentPlaylist);
		check(host, Audioplayer_1584045260_a6f191c3c7_PlaylistManager.class, "1584045260_a6f191c3c7",
				Audioplayer_1584045260_a6f191c3c7_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1584045260_a6f191c3c7_PlaylistManager::getCurrentPlaylist);
		check(host, Audioplayer_1584045309_2a877e217f_PlaylistManager.class, "1584045309_2a877e217f",
				Audioplayer_1584045309_2a877e217f_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1584045309_2a877e217f_PlaylistManager::getCurrentPlaylist);
		check(host, Audioplayer_1584045383_06beeb2ffc_PlaylistManager.class, "1584045383_06beeb2ffc",
				Audioplayer_1584045383_06beeb2ffc_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1584045383_06beeb2ffc_PlaylistManager::getCurrentPlaylist);
		check(host, Audioplayer_1584045465_f996164887_PlaylistManager.class, "1584045465_f996164887",
				Audioplayer_1584045465_f996164887_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1584045465_f996164887_PlaylistManager::getCurrentPlaylist);
		check(host, Audioplayer_1584045509_a4fb76159f_PlaylistManager.class, "1584045509_a4fb76159f",
				Audioplayer_1584045509_a4fb76159f_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1584045509_a4fb76159f_PlaylistManager::getCurrentPlaylist);
		// These two managers expose their playlist as setPlaylist/getPlaylist and
		// setLoadedPlaylist/getLoadedPlaylist, which is why check() takes the setter and getter as
		// parameters instead of calling fixed names.
		check(host, Audioplayer_1584045551_39e2f991d9_PlaylistManager.class, "1584045551_39e2f991d9",
				Audioplayer_1584045551_39e2f991d9_PlaylistManager::setPlaylist,
				Audioplayer_1584045551_39e2f991d9_PlaylistManager::getPlaylist);
		check(host, Audioplayer_1584045596_826877b533_PlaylistManager.class, "1584045596_826877b533",
				Audioplayer_1584045596_826877b533_PlaylistManager::setLoadedPlaylist,
				Audioplayer_1584045596_826877b533_PlaylistManager::getLoadedPlaylist);
	}

	/**
	 * LOAD of a saved one-track playlist, then EXPAND with save as a page sends it: the saved
	 * track is kept and the four arrays' tracks follow it, in memory and in the file.
	 */
	private void check(AndroidHost host, Class<?> type, String id, Consumer<Playlist> set, Supplier<Playlist> get)
			throws Exception
	{
		// For id "1584045090_e4371d5061" this gives
		// "com.bririvia.gharib.Audioplayer_1584045090_e4371d5061.PlaylistManager.", to which
		// "action.LOAD" or "broadcast.PLAYLIST_LOADED" is appended below.
		final String prefix = "com.bririvia.gharib.Audioplayer_" + id + ".PlaylistManager.";
		// The file is named after the class, so each manager reads and writes its own file in the
		// app's private storage.
		final String file = type.getSimpleName() + ".playlist";
		// Events accumulate across all three requests of one check, so each assertion compares the
		// whole list so far.
		final List<String> events = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA_STATUS);
				// Stripping the prefix leaves, for example, "broadcast.PLAYLIST_LOADED"; only
				// NOT_LOADED broadcasts get their status appended, as in
				// "broadcast.PLAYLIST_NOT_LOADED:ERROR_LOADING".
				events.add(intent.getAction().substring(prefix.length())
						+ (intent.getAction().endsWith("NOT_LOADED") ? ":" + status : ""));
			}
		};
		IntentFilter filter = new IntentFilter();
		// ERROR is registered too, so an unexpected error broadcast shows up in events and breaks
		// the list equality.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix + "broadcast." + name);
		// An intent filter rejects any intent that carries a category the filter lacks, so the
		// default category is added for broadcasts sent with it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		Playlist saved = new Playlist(id, file);
		saved.tracks.add(new AudioItem("https://example.com/" + id + ".mp3", id, "saved", "MP3"));
		// Writes a one-track playlist to this manager's file so that LOAD has something to read.
		new Playlist.PlaylistLoader(saved).save(app, file);
		// Clears the manager's current playlist so that after LOAD it can only hold what came from
		// the file.
		set.accept(null);

		// A zero max age makes the load ignore the file's age, as PlaylistManagerTest's
		// maxAgeZeroLoadsAnOldFile shows.
		app.startService(new Intent(prefix + "action.LOAD", null, app, type)
				.putExtra(EXTRA_FILENAME, file).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
		host.run();
		assertEquals(type.getSimpleName(), Arrays.asList("broadcast.PLAYLIST_LOADED"), events);
		// The loaded playlist holds exactly the one saved track.
		assertEquals(type.getSimpleName(), Arrays.asList(saved.tracks.get(0).location), locations(get.get()));

		app.startService(new Intent(prefix + "action.EXPAND", null, app, type)
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(EXTRA_FILENAME, file).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		host.run();
		// The earlier LOADED is still first; EXPANDED and then SAVED must follow in that order.
		assertEquals(type.getSimpleName(), Arrays.asList("broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_EXPANDED",
				"broadcast.PLAYLIST_SAVED"), events);
		// The saved track comes first and the array files follow it, so expanding appends to the
		// loaded playlist instead of replacing it.
		List<String> expected = new ArrayList<String>();
		expected.add(saved.tracks.get(0).location);
		expected.addAll(Arrays.asList(app.getResources().getStringArray(R.array.playlist_files)));
		assertEquals(type.getSimpleName(), expected, locations(get.get()));
		// The manager's playlist must be the very object held in AudioService's static field,
		// which is read by reflection.
		assertSame(type.getSimpleName(), get.get(), PlaylistManagerTest.audioServicePlaylist());
		// A fresh loader has to be prepared before load, and reading the file back proves the save
		// kept the same tracks in the same order.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.prepare(app, file);
		assertEquals(type.getSimpleName(), expected, locations(loader.load(app)));

		// An empty file holds no playlist: an error, and the manager is no longer loading.
		app.openFileOutput(file, Context.MODE_PRIVATE).close();
		// This LOAD reads the zero-byte file written just above.
		app.startService(new Intent(prefix + "action.LOAD", null, app, type)
				.putExtra(EXTRA_FILENAME, file).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
		host.run();
		// The receiver is removed before the last assertion, so it is unregistered even if that
		// assertion fails.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Only the newest event is checked, because the earlier ones were asserted already.
		assertEquals(type.getSimpleName(), "broadcast.PLAYLIST_NOT_LOADED:ERROR_LOADING", events.get(events.size() - 1));
	}

	/**
	 * Compares tracks by location only; titles, descriptions and types are not checked in this
	 * test.
	 */
	private static List<String> locations(Playlist playlist)
	{
		List<String> locations = new ArrayList<String>();
		for (AudioItem item : playlist.tracks)
			locations.add(item.location);
		return locations;
	}
}
