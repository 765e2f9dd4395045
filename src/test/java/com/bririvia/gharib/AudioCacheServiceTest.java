/*
 * Drives AudioCacheService as the player page does, through an AndroidHost that delivers each
 * recorded service start and waits on IntentService workers. A test starts the page, which binds
 * the service. The recorder, on the same LocalBroadcastManager, keeps every broadcast, and await
 * runs the host until an action has arrived a set number of times. Only then are files, the
 * service's static maps and the download notification checked. setUp redirects java.io.tmpdir to a
 * temporary folder, and the static maps are emptied before and after each test.
 */
package com.bririvia.gharib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * AudioCacheService as the player page binds and drives it: downloads from a local HTTP server,
 * cancelling, deleting, saving and loading cache files, and the rules it applies on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by the service's action and broadcast names; the constants below build the
	 * full names from it and from the downloader's prefix.
	 */
	private static final String CACHE = "com.bririvia.gharib.AudioCache.";
	private static final String DOWNLOADER = "com.bririvia.gharib.FileDownloader.broadcast.";
	private static final String DOWNLOADED = CACHE + "broadcast.DOWNLOADED";
	private static final String DELETED = CACHE + "broadcast.DELETED";
	private static final String ALREADY_IN_CACHE = CACHE + "broadcast.ALREADY_IN_CACHE";
	private static final String ERROR = CACHE + "broadcast.ERROR";
	private static final String LOADED = CACHE + "broadcast.LOADED";
	private static final String SAVED = CACHE + "broadcast.SAVED";
	private static final String STATUS_CHANGE = CACHE + "broadcast.STATUS_CHANGE";
	private static final String PROGRESS = DOWNLOADER + "PROGRESS";
	private static final String DOWNLOAD_CANCELLED = DOWNLOADER + "CANCELLED";
	/**
	 * Extra names read from the broadcasts: FROM_URI carries the track URL, TO_PATH the file on
	 * disk, FILENAME the cache file, and FILE the item key on STATUS_CHANGE and ERROR.
	 */
	private static final String FROM_URI = "com.bririvia.gharib.extra.FROM_URI";
	private static final String TO_PATH = "com.bririvia.gharib.extra.TO_PATH";
	private static final String FILENAME = "com.bririvia.gharib.extra.FILENAME";
	private static final String FILE = "com.bririvia.gharib.extra.FILE";
	private static final String OTHER_FILE = "other.audiocache";
	private static final String PAGE_FILE = "AudioplayerActivity.audiocache";
	/**
	 * Every cache filename a test can leave in the service's static maps; clearStatics drops each,
	 * so the next test starts with none loaded.
	 */
	private static final String[] CACHE_FILES = { PAGE_FILE, OTHER_FILE, AudioplayerActivity.SHARED_CACHE_FILENAME };

	/**
	 * setUp redirects java.io.tmpdir here, so downloaded tracks go with the folder after each
	 * test.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every recorded broadcast in order of arrival; all, find and await read it.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * For each PROGRESS, the download notification as it stood at that moment; an entry is null if
	 * none was posted.
	 */
	private final List<Notification> progressNotifications = new ArrayList<Notification>();
	/**
	 * The JVM-wide tmpdir as it was before setUp, put back in tearDown since the property outlives
	 * the test.
	 */
	private String savedTmpdir;
	/**
	 * The bytes the test server sends; downloaded files are compared with it byte by byte.
	 */
	private byte[] body;
	private TestServer server;
	/**
	 * Replaced by each startPageUnsettled, so it holds the host of the latest page start.
	 */
	private AndroidHost host;
	private AudioplayerActivity page;

	/**
	 * Records the service's broadcasts and the downloader's PROGRESS and CANCELLED. It is
	 * registered after the service's own receivers, so on PROGRESS the notification the service
	 * posted for it is already there.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
			if (PROGRESS.equals(intent.getAction()))
				progressNotifications.add(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
		}
	};

	// Clears the service's maps, which outlive a test.
	private static void clearStatics()
	{
		for (String filename : CACHE_FILES)
			AudioCacheService.putMap(filename, null);
	}

	@Before
	public void setUp() throws Exception
	{
		savedTmpdir = System.getProperty("java.io.tmpdir");
		// Set before the page or service exists, so downloads land in an audio_cache folder under
		// the test's folder, as the first test checks.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		clearStatics();
		// 204800 bytes, each (i * 31 + 7) cut to a byte: 7, 38, 69 at offsets 0, 1, 2. Since 31 is
		// odd, the values repeat only every 256 bytes, so a chunk written at the wrong offset
		// changes the file and fails the comparisons.
		body = new byte[200 * 1024];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 31 + 7);
		server = new TestServer(body, "audio/mpeg");
	}

	@After
	public void tearDown() throws Exception
	{
		// Lets a body held by holdBody go before stopping, so a download still waiting on it can
		// end.
		server.release();
		server.stop();
		clearStatics();
		System.setProperty("java.io.tmpdir", savedTmpdir);
	}

	// The page as a user starts it; it binds the service, which selects the page's cache file.
	private void startPage()
	{
		startPageUnsettled();
		// Lets the bind and the page's cache load settle before the file name is checked.
		host.run();
		assertEquals(PAGE_FILE, page.getCacheFilename());
		// Drops the broadcasts of the start-up load, so a test counts only what it causes.
		received.clear();
	}

	private void startPageUnsettled()
	{
		// The host's constructor drops LocalBroadcastManager's singleton, so the recorder must be
		// registered after it, on the new instance, or it would hear nothing from this test's
		// service.
		host = new AndroidHost();
		IntentFilter filter = new IntentFilter();
		// DOWNLOADING and CANCELLED are recorded as well, so await's failure message lists them
		// among the actions seen.
		for (String action : new String[] { DOWNLOADED, DELETED, ALREADY_IN_CACHE, ERROR, LOADED, SAVED, STATUS_CHANGE,
				CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.CANCELLED", PROGRESS, DOWNLOAD_CANCELLED })
			filter.addAction(action);
		// A filter with categories still matches an intent that has none, while an intent carrying
		// CATEGORY_DEFAULT matches only a filter that lists it, so broadcasts of either kind are
		// recorded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// The services the page starts while it is set up are only recorded until the host runs.
		page = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
	}

	private NotificationManager notificationManager()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<Intent> all(String action)
	{
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	private Intent find(String action)
	{
		List<Intent> found = all(action);
		// The latest broadcast of that action, or null if none came.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	// Runs the host until the action has been broadcast count times, then lets everything settle.
	private Intent await(final String action, final int count)
	{
		// Polls every 10 ms for up to 10 seconds; a timeout is not thrown here, and the count
		// assertion below reports it along with the actions seen.
		host.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return all(action).size() >= count;
			}
		}, 10000);
		// A further 300 ms settle, so broadcasts sent after the awaited one are recorded and a
		// surplus one fails the count.
		host.run();
		List<String> actions = new ArrayList<String>();
		for (Intent intent : received)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		assertEquals(action + " among " + actions, count, all(action).size());
		return find(action);
	}

	// A finished download through the page's controller; returns the downloaded file's path.
	private String download(String key)
	{
		// The controller returns false when it refuses a download, as it does without a network.
		assertTrue(page.audioCache.queueDownload(key));
		// Waits for one DOWNLOADED more than already seen, so a second download in the same test
		// waits for its own; the TO_PATH of the latest one is returned.
		String path = await(DOWNLOADED, all(DOWNLOADED).size() + 1).getStringExtra(TO_PATH);
		assertTrue(new File(path).exists());
		return path;
	}

	private void startCacheService(String action)
	{
		// The action is needed: AndroidHost skips a start of AudioCacheService without one, taking
		// it for the page's bind.
		app.startService(new Intent(action, null, app, AudioCacheService.class));
	}

	private boolean serviceStarted(Class<?> type)
	{
		// Looks through the starts Robolectric has recorded, by class name; callers check right
		// after the call that would start the service, before the host delivers anything.
		for (Intent intent : shadowOf(app).getAllStartedServices())
			if (type.getName().equals(intent.getComponent().getClassName()))
				return true;
		return false;
	}

	private AudioCacheMap readCacheFile(File file) throws IOException
	{
		// Only the name is passed, so the file must be in the app's files folder, which is where
		// getFileStreamPath points.
		return AudioCacheMap.readFrom(app, file.getName());
	}

	private AudioCacheMap currentMap()
	{
		// The service's static map for the page's cache file.
		return AudioCacheService.getMap(PAGE_FILE);
	}

	private boolean downloadNotificationShown()
	{
		// Null once the notification with that id is cancelled, or if it was never posted.
		return shadowOf(notificationManager()).getNotification(R.id.audio_download_notification) != null;
	}

	/**
	 * Started around a cancel to order it within a download, as the host delivers each start on
	 * the main thread in turn: the first start waits until the download has written a first part
	 * of its file; a start with "release" lets the server's held body go.
	 */
	public static class DownloadGate extends Service
	{
		/**
		 * Static because AndroidHost builds the instance from the intent; the test sets these
		 * before the first start is delivered.
		 */
		static volatile TestServer server;
		static volatile File partial;
		/**
		 * The length seen when the wait ended, kept so the test can tell a reached length from a
		 * timeout.
		 */
		static volatile long partialLength;

		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			if (intent.getBooleanExtra("release", false))
				server.release();
			else
			{
				// Waits up to 5 seconds, checking every 5 ms, until the partial file holds 65536
				// bytes, about a third of the 204800-byte body. The host delivers starts on the
				// main thread one after another, so anything started after this waits too.
				long end = System.currentTimeMillis() + 5000;
				while ((partialLength = partial.length()) < 64 * 1024 && System.currentTimeMillis() < end)
					SystemClock.sleep(5);
			}
			return START_NOT_STICKY;
		}
	}

	@Test
	public void downloadReportsProgressStoresTheBodyAndMarksTheItemDownloaded() throws Exception
	{
		startPage();
		String key = server.url("music/track.mp3");

		String path = download(key);

		Intent downloaded = find(DOWNLOADED);
		assertEquals(key, downloaded.getStringExtra(FROM_URI));
		// The path is tmpdir/audio_cache/name, with tmpdir pointed at the test's folder in setUp.
		assertEquals(new File(new File(tmp.getRoot(), "audio_cache"), new File(path).getName()).getPath(), path);
		assertTrue(path.endsWith(".mp3"));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		List<Intent> progress = all(PROGRESS);
		assertTrue("progress before the end", progress.size() >= 2);
		assertTrue(received.indexOf(progress.get(progress.size() - 1)) < received.indexOf(downloaded));
		Intent last = progress.get(progress.size() - 1);
		// With 204800 bytes served, the final report has both counts at 204800.
		assertEquals(body.length, last.getLongExtra("com.bririvia.gharib.extra.PROGRESS_BYTES", -1));
		assertEquals(body.length, last.getLongExtra("com.bririvia.gharib.extra.TOTAL_BYTES", -1));

		// The notification as recorded at the last PROGRESS, since none is left once the download
		// has ended.
		Notification shown = progressNotifications.get(progressNotifications.size() - 1);
		assertNotNull("progress notification", shown);
		assertEquals("audio_cache", shown.getChannelId());
		assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Its text is the downloaded file's name, not the URL.
		assertEquals(new File(path).getName(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

		CacheItem item = currentMap().getItem(key);
		assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
		assertTrue(item.flag);
		assertEquals(path, item.path);
		assertTrue(host.cacheService().hasFile(key));
	}

	@Test
	public void cancelledDownloadLeavesNoFileAndIsMarkedCancelled() throws Exception
	{
		// Set before the page starts, so only part of the track's body is sent until
		// DownloadGate's release start.
		server.holdBody();
		startPage();
		String key = server.url("music/long.mp3");
		assertTrue(page.audioCache.queueDownload(key));
		// The map gives the item its file path when the download is queued, before any byte is
		// written.
		String path = currentMap().getFilePath(key);
		// The cancel reaches the downloader once it has written a part of the file, and the rest
		// of the body comes only after the cancel.
		DownloadGate.server = server;
		DownloadGate.partial = new File(path);
		// Like the release below, this is only recorded now; await drives the host, which delivers
		// the starts in the order they were made.
		app.startService(new Intent(app, DownloadGate.class));
		page.audioCache.cancelDownload(key);
		app.startService(new Intent(app, DownloadGate.class).putExtra("release", true));

		assertEquals(key, await(DOWNLOAD_CANCELLED, 1).getStringExtra(FROM_URI));

		assertTrue("partly downloaded before the cancel", DownloadGate.partialLength >= 64 * 1024);
		assertEquals(1, all(PROGRESS).size());
		assertNull(find(DOWNLOADED));
		// The partly written file is removed on cancel.
		assertFalse(new File(path).exists());
		// The item stays in the map, marked CANCELLED rather than removed.
		assertEquals(CacheItem.DownloadState.CANCELLED, currentMap().getItemState(key));
		assertFalse(host.cacheService().hasFile(key));
		List<String> states = new ArrayList<String>();
		for (Intent status : all(STATUS_CHANGE))
		{
			assertEquals(key, status.getStringExtra(FILE));
			states.add(status.getStringExtra("com.bririvia.gharib.extra.STATUS"));
		}
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), states);
	}

	@Test
	public void deletingADownloadedTrackRemovesItsFile() throws Exception
	{
		startPage();
		String key = server.url("music/track.mp3");
		String path = download(key);

		assertTrue(page.audioCache.deleteItem(key));
		Intent deleted = await(DELETED, 1);

		assertEquals(key, deleted.getStringExtra(FROM_URI));
		assertEquals(path, deleted.getStringExtra(TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(host.cacheService().hasFile(key));
		// Deleting keeps the item in the map and puts it back to READY.
		assertEquals(CacheItem.DownloadState.READY, currentMap().getItemState(key));

		// The service ends before the file is checked: the file still goes, with no crash.
		String otherKey = server.url("music/other.mp3");
		String other = download(otherKey);
		assertTrue(page.audioCache.deleteItem(otherKey));
		host.restartCacheService(PAGE_FILE);
		// DELETED is counted over both deletes, the first being already recorded.
		await(DELETED, 2);
		assertFalse(new File(other).exists());
	}

	@Test
	public void savedCacheFileIsLoadedAgainAfterARestart() throws Exception
	{
		startPage();
		String key = server.url("music/track.mp3");
		String path = download(key);
		// Removed so that only the coming SAVE_CACHE can have written it; the finished download's
		// own save had already created it.
		File cacheFile = app.getFileStreamPath(PAGE_FILE);
		cacheFile.delete();

		startCacheService(CACHE + "action.SAVE_CACHE");
		// One SAVED more than before, since the end of the download already sent one.
		assertEquals(PAGE_FILE, await(SAVED, all(SAVED).size() + 1).getStringExtra(FILENAME));
		assertTrue(readCacheFile(cacheFile).hasFile(key));

		// Destroys the service and drops its map, as a new process would; the null map shows that
		// the next load must read the file.
		host.restartCacheService(PAGE_FILE);
		assertNull(AudioCacheService.getMap(PAGE_FILE));
		received.clear();
		// A new page start binds the new service, which loads the file.
		Robolectric.buildActivity(AudioplayerActivity.class).setup();
		assertEquals(PAGE_FILE, await(LOADED, 1).getStringExtra(FILENAME));

		CacheItem item = AudioCacheService.getMap(PAGE_FILE).getItem(key);
		assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
		assertEquals(path, item.path);
		assertTrue(host.cacheService().hasFile(key));

		// LOAD_CACHE reads the current file again: an item added on disk joins the map.
		String added = server.url("music/added.mp3");
		// Edits the saved file directly, adding an item that exists only on disk.
		AudioCacheMap onDisk = readCacheFile(cacheFile);
		onDisk.setItemState(added, CacheItem.DownloadState.ERROR);
		onDisk.writeTo(app, cacheFile.getName());
		startCacheService(CACHE + "action.LOAD_CACHE");
		assertEquals(PAGE_FILE, await(LOADED, 2).getStringExtra(FILENAME));
		assertEquals(CacheItem.DownloadState.ERROR, AudioCacheService.getMap(PAGE_FILE).getItemState(added));
		// The downloaded item survives the reload alongside the added one.
		assertTrue(host.cacheService().hasFile(key));
	}

	@Test
	public void olderCacheFileIsMergedOnceAndDeleted() throws Exception
	{
		// The track goes in the same audio_cache folder that downloads use, under the redirected
		// tmpdir.
		File track = new File(tmp.newFolder("audio_cache"), "old.mp3");
		Files.write(track.toPath(), body);
		String key = server.url("music/old.mp3");
		// A hand-built map holding one downloaded item, written under the shared file's name.
		AudioCacheMap older = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		older.setItemPath(key, track.getPath());
		older.setItemFlag(key, true);
		older.setItemState(key, CacheItem.DownloadState.DOWNLOADED);
		final File olderFile = app.getFileStreamPath(AudioplayerActivity.SHARED_CACHE_FILENAME);
		older.writeTo(app, AudioplayerActivity.SHARED_CACHE_FILENAME);

		// Binding, the page calls loadIfNotCached(SHARED_CACHE_FILENAME).
		startPageUnsettled();
		// Unlike startPage, which clears the recorded broadcasts, this keeps LOADED; the wait ends
		// when the merge deletes the older file.
		host.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !olderFile.exists();
			}
		}, 10000);
		host.run();

		// LOADED names the shared file that was merged, not the page's own.
		assertEquals(AudioplayerActivity.SHARED_CACHE_FILENAME, find(LOADED).getStringExtra(FILENAME));
		assertFalse("older file deleted", olderFile.exists());
		assertTrue(host.cacheService().hasFile(key));
		assertEquals(track.getPath(), currentMap().getFilePath(key));
		// The shared file's map is not kept once merged into the page's.
		assertNull(AudioCacheService.getMap(AudioplayerActivity.SHARED_CACHE_FILENAME));

		// Marked as not found: the file turning up again is not read a second time.
		older.writeTo(app, AudioplayerActivity.SHARED_CACHE_FILENAME);
		// The file exists again, yet no loader is started and nothing is loaded.
		page.audioCache.loadIfNotCached(AudioplayerActivity.SHARED_CACHE_FILENAME);
		assertFalse(serviceStarted(AudioCacheLoader.class));
		host.run();
		assertTrue(olderFile.exists());
		assertEquals(1, all(LOADED).size());
	}

	@Test
	public void downloadFinishingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception
	{
		startPage();
		String key = server.url("music/track.mp3");
		assertTrue(page.audioCache.queueDownload(key));
		// The page switches to another file while the download runs.
		page.audioCache.changeFile(OTHER_FILE);

		String path = await(DOWNLOADED, 1).getStringExtra(TO_PATH);

		assertEquals(key, find(DOWNLOADED).getStringExtra(FROM_URI));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		// Read from disk: the finished item is written to the page's file, which is no longer the
		// one in use.
		AudioCacheMap pageFile = readCacheFile(app.getFileStreamPath(PAGE_FILE));
		CacheItem item = pageFile.getItem(key);
		assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
		assertTrue(item.flag);
		assertEquals(path, item.path);
		// The service, now on OTHER_FILE, does not count the track as downloaded, and the other
		// map never held it.
		assertFalse(host.cacheService().isDownloaded(key));
		assertFalse(AudioCacheService.getMap(OTHER_FILE).hasItem(key));
	}

	@Test
	public void withoutNetworkDownloadAndDeleteAreRefused() throws Exception
	{
		startPage();
		String key = server.url("music/track.mp3");
		String path = download(key);
		// No notification is left after a finished download.
		assertFalse(downloadNotificationShown());
		// With a null active network, the controller sees no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		String other = server.url("music/other.mp3");
		assertFalse(page.audioCache.queueDownload(other));
		// Refused before any downloader start is recorded.
		assertFalse(serviceStarted(FileDownloader.class));
		assertFalse(page.audioCache.deleteItem(key));
		host.run();
		assertFalse(downloadNotificationShown());

		assertNull(find(DELETED));
		assertTrue(new File(path).exists());
		assertTrue(host.cacheService().hasFile(key));
		// A refused download adds no item to the map.
		assertFalse(currentMap().hasItem(other));
	}

	@Test
	public void refusedMimeTypeIsReportedAsAnErrorWithItsMessage() throws Exception
	{
		// This test's server answers with an HTML page instead of the audio body.
		server.stop();
		server = new TestServer("<html><body>Not found</body></html>".getBytes("UTF-8"), "text/html; charset=UTF-8");
		startPage();
		String key = server.url("music/track.mp3");
		assertTrue(page.audioCache.queueDownload(key));
		// Taken before the error, to show that the partial file is removed.
		String path = currentMap().getFilePath(key);

		Intent error = await(ERROR, 1);

		assertNull(find(DOWNLOADED));
		assertEquals(CacheItem.DownloadState.ERROR, currentMap().getItemState(key));
		assertFalse(new File(path).exists());
		assertFalse(host.cacheService().hasFile(key));
		// The service passes the downloader's message on, with the item's key.
		String message = error.getStringExtra("com.bririvia.gharib.extra.ERROR_MESSAGE");
		assertTrue(message, message.contains("text/html"));
		assertEquals(key, error.getStringExtra(FILE));
	}

	@Test
	public void downloadedTrackIsReportedAlreadyInCacheWithoutANewDownload() throws Exception
	{
		startPage();
		String key = server.url("music/track.mp3");
		String path = download(key);

		assertTrue(page.audioCache.queueDownload(key));
		// Answered from the map, with no downloader started.
		assertFalse(serviceStarted(FileDownloader.class));
		Intent already = await(ALREADY_IN_CACHE, 1);

		assertEquals(key, already.getStringExtra(FROM_URI));
		assertEquals(path, already.getStringExtra(TO_PATH));
		assertEquals(1, all(DOWNLOADED).size());
		assertFalse(downloadNotificationShown());
		assertTrue(host.cacheService().hasFile(key));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void lastFinishedDownloadSavesTheMapAndLeavesTheForeground() throws Exception
	{
		startPage();
		String first = server.url("music/first.mp3");
		String second = server.url("music/second.mp3");
		File cacheFile = app.getFileStreamPath(PAGE_FILE);
		// No file yet: nothing has saved the page's map.
		assertFalse(cacheFile.exists());

		assertTrue(page.audioCache.queueDownload(first));
		assertTrue(page.audioCache.queueDownload(second));
		// The service is in the foreground while downloads run.
		assertFalse(shadowOf(host.cacheService()).isForegroundStopped());
		await(DOWNLOADED, 2);

		// No SAVE_CACHE was sent: the counter reaching zero saved the map.
		assertEquals(1, all(SAVED).size());
		AudioCacheMap saved = readCacheFile(cacheFile);
		for (String key : new String[] { first, second })
		{
			assertEquals(CacheItem.DownloadState.DOWNLOADED, saved.getItemState(key));
			assertTrue(saved.hasFile(key));
		}
		// Once both downloads are done, it leaves the foreground and the notification is gone.
		assertTrue(shadowOf(host.cacheService()).isForegroundStopped());
		assertFalse(downloadNotificationShown());
	}

	@Test
	public void aChangeWhileASaveRunsIsSavedByTheNextSave() throws Exception
	{
		startPage();
		String key = server.url("music/track.mp3");
		download(key);
		// Started directly on the service rather than through the host, so the saver start it
		// records is left for the test to take.
		Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class);
		host.cacheService().onStartCommand(save, 0, 0);
		// The saver writes the file; its SAVED is still on its way when the item changes.
		Intent saving = shadowOf(app).getNextStartedService();
		// The saver runs on the test thread and writes the file before the item changes; the SAVED
		// it sends is not yet delivered.
		Robolectric.buildService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
		SystemClock.sleep(10);
		// The item changes after the file was written.
		host.cacheService().setItemState(key, CacheItem.DownloadState.ERROR);
		host.run();

		// Even with ONLY_IF_CHANGED the save writes, as the change came after the last save.
		app.startService(save.putExtra("com.bririvia.gharib.extra.ONLY_IF_CHANGED", true));
		host.run();
		assertEquals(CacheItem.DownloadState.ERROR, readCacheFile(app.getFileStreamPath(PAGE_FILE)).getItemState(key));
	}
}
