/*
 * Keeps the download state of audio items for one named cache file at a time and runs the helper
 * services that download, load, save and update cache files, passing their results on as
 * in-process broadcasts. Requests arrive as start intents or as calls through the binder;
 * download() starts FileDownloader and a foreground notification, and FileDownloaderReceiver then
 * updates item states, the pending-key set and foregroundCount. When that count drops to zero, any
 * unsaved changes are saved through AudioCacheSaver. Maps are shared with the helper services by
 * filename through the static putMap/getMap table. lastChangeTime against lastSaveTime decides
 * whether a save is needed.
 */
package com.bririvia.gharib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public AudioCacheController methods pass calls to currentMap and return fixed fallbacks once
 * onDestroy has set it to null. Receivers registered with LocalBroadcastManager run on the main
 * thread, so the fields below are read and written from there.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates;
     * getDefaultCacheSize gives package code the same value.
     */
    private static final int defaultCacheSize = 1024;

    static int getDefaultCacheSize() {
        return defaultCacheSize;
    }

    /**
     * Set first in onCreate because every receiver registration and every outgoing broadcast in
     * this class goes through it, so these events stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each of these four receivers is created and registered in onCreate, then unregistered and
     * set to null in onDestroy, so null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Created once and then reused, so values set by earlier calls, such as the last progress,
     * stay on the builder until a later call replaces them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download() that starts the downloader; lowered when a download of the
     * current file or a pending key finishes, is cancelled or fails. It is clamped at zero, and
     * reaching zero saves unsaved changes and leaves the foreground state.
     */
    private int foregroundCount;

    /**
     * currentFilename names the file that currentMap belongs to and is "" until one is selected.
     * savingFilename and loadingFilename name the save and the load in progress, are reset to ""
     * when they end, and stop the same file from being started twice. They also cause results for
     * other names to be ignored.
     */
    private String currentFilename = "", savingFilename, loadingFilename;
    /**
     * A load to run once the current save ends: every save outcome starts it when it is non-empty,
     * and loadFile clears it when it starts that name itself.
     */
    private String pendingLoadFilename = "";

    /**
     * Static, so it outlives any single service instance; a ConcurrentHashMap can be read and
     * written from several threads without extra locking. Keys are cache filenames. An entry stays
     * until putMap(name, null) is called or the merge path in the loader receiver removes it.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Set on each map the service adopts. It turns every file-deletion result into a DELETED
     * broadcast, or into an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Used until a file is selected; it has no status listener until onCreate attaches
     * statusCallback.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize, mapDeleteCallback);
    /**
     * Called after the STATUS_CHANGE broadcast for each status change, only when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Installed on each adopted map. Stamping lastChangeTime first makes hasUnsavedChanges true
     * for every item state change, so the next saveIfChanged writes the map. It then broadcasts
     * the enum name and the key.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bririvia.gharib.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.bririvia.gharib.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Keys this service is tracking downloads for. Each removal site resets the set to null once
     * it is empty, so every reader has to allow for null. Whether a key is in the set decides
     * whether the end of its download lowers foregroundCount.
     */
    private Set<String> pendingDownloads;

    /**
     * Every call posts under the same notification id, so several downloads share one notification
     * while the counter records how many started.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry, so putMap("x", null)
     * forgets file x. The table is created on first use.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putMap, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) {
            return audioCacheMaps.get(filename);
        } else {
            return null;
        }
    }

    // Remembers that this cache file needs no further merge attempts.
    private static void markNotFound(Context context, String filename) {
        // Stores the flag under "notfound_" + filename, the same key loadIfNotCached reads.
        // apply() writes in the background, and a null or empty name stores nothing.
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The intent holds only the filename, so the map is first registered in the shared table under
     * that name. A second request for the name already being saved is dropped. Recording
     * savingStartTime lets the SAVED handler set lastSaveTime to when the save started, not when
     * it ended. Android O and later require a foreground service to post its notification soon
     * after it starts, and startForegroundService is how it is started there.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap) {
        if ((filename != null) && (filename.length() > 0) && (audioCacheMap != null)
                && (!filename.equals(savingFilename))) {
            Intent savingIntent = new Intent(this, AudioCacheSaver.class);
            putMap(filename, audioCacheMap);
            savingIntent.putExtra("com.bririvia.gharib.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, savingIntent);
        }
    }

    /**
     * With no registered map, a new empty map becomes current right away and a load for the name
     * starts. A later LOADED broadcast for the same name calls back in here with mergeCurrent
     * true. With a registered map, the map gets this service's callbacks, and merge is called on
     * it with the map that was current, before it replaces that map.
     */
    private void selectFile(String filename, boolean mergeCurrent) {
        AudioCacheMap audioCacheMap = getMap(filename);
        if (audioCacheMap == null) {
            currentMap = new AudioCacheMap(defaultCacheSize, mapDeleteCallback);
            currentMap.statusListener = statusCallback;
            putMap(filename, currentMap);
            loadFile(filename);
        } else {
            audioCacheMap.deleteCallback = mapDeleteCallback;
            audioCacheMap.statusListener = statusCallback;
            // The identity check prevents a map from being merged into itself when the registered
            // map is already current.
            if ((mergeCurrent) && (currentMap != null) && (audioCacheMap != currentMap)) {
                audioCacheMap.merge(currentMap);
            }
            currentMap = audioCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * loadingFilename blocks a second load of the same name until a LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR broadcast for it resets the field. Clearing pendingLoadFilename here
     * keeps the saver receiver from starting the same load again.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent loadingIntent = new Intent(this, AudioCacheLoader.class);
            loadingIntent.putExtra("com.bririvia.gharib.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadingIntent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Both values are in milliseconds and both start at 0, so a new service counts as saved until
     * the first change. Example: a change at 1000 after a save that started at 900 keeps the map
     * dirty.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * When the running save started: a change after it is not in the file that save writes.
     */
    private long savingStartTime;

    /**
     * Tells listeners that key is now stored at path; used both for the current file's downloads
     * and for downloads that the updater records.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.bririvia.gharib.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.bririvia.gharib.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent both by the map's delete callback and by deleteItem once FileCheckTask reports success.
     */
    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.bririvia.gharib.extra.FROM_URI", key);
        deletedIntent.putExtra("com.bririvia.gharib.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sent by download() when an existing file makes a new download unnecessary; the item is set
     * to READY first.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.bririvia.gharib.extra.FROM_URI", key);
        alreadyInCacheIntent.putExtra("com.bririvia.gharib.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    /**
     * Used for a cancelled load and for a cancelled save; the extra holds the cache filename, not
     * an item key.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.bririvia.gharib.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * An error with no message. The FILE extra is an empty string, so listeners cannot tell which
     * item it refers to.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.bririvia.gharib.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Same action as broadcastError, but it names the item key and includes a message for the
     * user.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.bririvia.gharib.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.bririvia.gharib.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.bririvia.gharib.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Strictly greater than, so a change and a save stamped in the same millisecond count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename. startSaving ignores an empty name, so changes made before any
     * file is selected are not written here. If a save of the same name is already running,
     * nothing happens and the map stays dirty for a later call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long saveTime = System.currentTimeMillis();
            startSaving(currentFilename, currentMap);
        }
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing, alerts only
     * once, and shows no timestamp, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").setContentTitle(
                    getString(R.string.status_downloading)).setCategory(
                    NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
                    android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(
                    true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * MERGE_AND_DELETE separates two kinds of load. Merge loads started by loadIfNotCached fold
     * another file's map into the current data and then discard that file. Normal loads started by
     * loadFile adopt the loaded map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririvia.gharib.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // A missing extra means a normal load.
                    boolean onlyMergeData = intent.getBooleanExtra("com.bririvia.gharib.extra.MERGE_AND_DELETE", false);
                    if (onlyMergeData) {
                        boolean callBroadcast = false;
                        if (filename.length() > 0) {
                            // A merge load of the file that is already current is ignored, so a
                            // map is never merged with its own file.
                            if (!filename.equals(currentFilename)) {
                                // The loaded map is taken from the shared table under the loaded
                                // name; if none is registered there, nothing changes and no LOADED
                                // broadcast is sent.
                                AudioCacheMap audioCacheMap = getMap(filename);
                                if (audioCacheMap != null) {
                                    if (audioCacheMap != null) {
                                        audioCacheMap.deleteCallback = mapDeleteCallback;
                                        audioCacheMap.statusListener = statusCallback;
                                        // Merge is called on the loaded map with the current one.
                                        // The loaded map then becomes current and is registered
                                        // under currentFilename, so the combined data now belongs
                                        // to the current file, not the loaded one.
                                        if (audioCacheMap != currentMap) {
                                            if (currentMap != null) {
                                                audioCacheMap.merge(currentMap);
                                            }
                                        }
                                        currentMap = audioCacheMap;
                                        putMap(currentFilename, currentMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. When that file exists, FileCheckTask is run
                                    // on its path, and the callback ignores the result.
                                    File oldFile = getFileStreamPath(filename);
                                    String oldPath = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        (new FileCheckTask(new FileCheckTask.ResultCallback() {
                                            @Override
                                            public final void onCheckResult(boolean deleted) {
                                            }
                                        })).
                                                execute(oldPath);
                                    }
                                    // Marking the name stops loadIfNotCached from starting another
                                    // merge for it, and removing its table entry makes a later
                                    // getMap for it return null.
                                    markNotFound(AudioCacheService.this, filename);
                                    if ((filename.length() > 0) && (audioCacheMaps != null)) {
                                        audioCacheMaps.remove(filename);
                                    }
                                    callBroadcast = true;
                                }
                            }
                        }
                        // Stamping a change makes the merged data count as unsaved, so the next
                        // saveIfChanged writes it under the current file.
                        if (callBroadcast) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load counts only while its file is still current; a result that
                        // arrives after changeFile has moved to another file is ignored here.
                        if (filename.equals(currentFilename)) {
                            // getMap now finds the loaded map under this name, so selectFile takes
                            // the merge branch and merges the map used while the load ran into it.
                            selectFile(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            // The adopted data has not been written under this name as a whole
                            // yet, so it is marked dirty before LOADED is broadcast.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.bririvia.gharib.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation of the load in progress is passed on and clears
                // loadingFilename; others are ignored.
                String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.bririvia.gharib.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A merge load of a missing file is recorded so it is not tried again. For a
                // normal load, a missing file for the load in progress becomes a plain error
                // broadcast. markNotFound ignores a null name.
                String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
                boolean onlyMergeData = intent.getBooleanExtra("com.bririvia.gharib.extra.MERGE_AND_DELETE", false);
                if (onlyMergeData) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.bririvia.gharib.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Merge-load errors are ignored and not recorded, so a later loadIfNotCached can
                // try the same file again.
                String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
                boolean onlyMergeData = intent.getBooleanExtra("com.bririvia.gharib.extra.MERGE_AND_DELETE", false);
                if (!onlyMergeData) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves whichever map is current under the given name; onStartCommand can pass any name here,
     * not only currentFilename.
     */
    private void saveFile(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Only results for the file named in savingFilename count. Each ending clears the marker and
     * starts any deferred load. Only SAVED moves lastSaveTime, to the time the save started, so
     * after a cancelled or failed save, or a change while it ran, the map stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririvia.gharib.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Example: a save starts at 5000, an item changes at 5200, and SAVED
                        // arrives at 6000; lastSaveTime becomes 5000, which is still below 5200,
                        // so the change gets saved later.
                        lastSaveTime = savingStartTime;
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.bririvia.gharib.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(savedIntent);
                        // Clearing the marker before the deferred load lets a later startSaving
                        // for the same name run again.
                        savingFilename = "";
                        if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if ("com.bririvia.gharib.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A cancelled save leaves lastSaveTime unchanged, so the map still counts
                        // as unsaved.
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if ("com.bririvia.gharib.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Reported with no message or item key; lastSaveTime stays as it was.
                        broadcastError();
                        savingFilename = "";
                        if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Set semantics: adding a key twice keeps one entry. This matters because a DOWNLOADING
     * broadcast adds the key again after download() has already added it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * currentFile is true only when the broadcast's cache filename matches the current one,
     * including for downloads started before the latest changeFile. For other files, DOWNLOADING,
     * PROGRESS, CANCELLED and ERROR are handled only when the current map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bririvia.gharib.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = ((filename != null) && (filename.equals(currentFilename)));
            if ("com.bririvia.gharib.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // A key that belongs to another file and is unknown to the current map is
                    // dropped without any broadcast.
                    if (!currentFile) {
                        if (!currentMap.hasItem(key)) {
                            return;
                        }
                    }
                    String path = intent.getStringExtra("com.bririvia.gharib.extra.TO_PATH");
                    // DOWNLOADING changes the state and the pending set but not foregroundCount,
                    // which only download() raises.
                    currentMap.setItemState(key, CacheItem.DownloadState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.bririvia.gharib.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Handled for the current file or for a key the current map has. In either
                    // case the item is flagged and set to DOWNLOADED before the autoplay intent is
                    // sent, so it is marked downloaded before playback is triggered. An autoplay
                    // intent that has been cancelled is ignored.
                    if ((currentFile) || (currentMap.hasItem(key))) {
                        String path = intent.getStringExtra("com.bririvia.gharib.extra.TO_PATH");
                        currentMap.setItemFlag(key, true);
                        currentMap.setItemState(key, CacheItem.DownloadState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bririvia.gharib.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra(
                                    "com.bririvia.gharib.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // This is read before the key is removed from the set, because removing it
                        // first would always make isPending false. Downloads for the current file
                        // always lower the counter; others do so only while the key is pending.
                        boolean downloading = (currentFile ? true : isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two downloads raise the count to 2. The first DOWNLOADED lowers
                        // it to 1 and the notification stays. The second lowers it to 0, which
                        // saves any changes and removes the notification, because
                        // stopForeground(true) also clears it.
                        if (downloading) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there.
                    if (!currentFile) {
                        // Sent only when the file name, key and path are all non-empty. All extras
                        // of the downloader broadcast, including the autoplay ones, are copied
                        // first and then the name, key and path are set. A key the current map
                        // also has is therefore handled in the block above and here as well.
                        String path = intent.getStringExtra("com.bririvia.gharib.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty()) && (key != null)
                                && (!key.isEmpty()) && (path != null) && (!path.isEmpty())) {
                            Intent updateIntent = new Intent("com.bririvia.gharib.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.bririvia.gharib.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.bririvia.gharib.extra.KEY", key);
                            updateIntent.putExtra("com.bririvia.gharib.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.bririvia.gharib.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (!currentFile) {
                        if (!currentMap.hasItem(key)) {
                            return;
                        }
                    }
                    // Byte counts are longs, but setProgress takes ints, so the casts keep only
                    // the low 32 bits. Missing extras read as 0.
                    long progress = intent.getLongExtra("com.bririvia.gharib.extra.PROGRESS_BYTES", 0l);
                    long total = intent.getLongExtra("com.bririvia.gharib.extra.TOTAL_BYTES", 0l);
                    String path = intent.getStringExtra("com.bririvia.gharib.extra.TO_PATH");
                    String shortName = "";
                    if (path != null) {
                        // Keeps the text after the last '/', or after the last '\\' if there is
                        // none, or else the whole path. Example: "/cache/a1.mp3" becomes "a1.mp3".
                        // A null path shows "".
                        int lastSlashPos = path.lastIndexOf('/');
                        if (lastSlashPos < 0) {
                            lastSlashPos = path.lastIndexOf('\\');
                        }
                        if (lastSlashPos < 0) {
                            shortName = path;
                        } else {
                            shortName = path.substring(lastSlashPos + 1);
                        }
                    }
                    // Posting with the id passed to startForeground replaces the foreground
                    // notification in place rather than adding a second one.
                    Notification notification = getNotificationBuilder().setContentText(
                            shortName).setProgress(
                            (int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.bririvia.gharib.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (!currentFile) {
                        if (!currentMap.hasItem(key)) {
                            return;
                        }
                    }
                    // The state is set for any handled key. The counter drops only for the current
                    // file or a pending key, using the same zero clamp, save and notification
                    // removal as DOWNLOADED.
                    currentMap.setItemState(key, CacheItem.DownloadState.CANCELLED);
                    if ((currentFile) || (isPending(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bririvia.gharib.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (!currentFile) {
                        if (!currentMap.hasItem(key)) {
                            return;
                        }
                    }
                    // The downloader's message is passed on when there is one; otherwise a plain
                    // error is sent. The counter is then handled as for a cancellation.
                    currentMap.setItemState(key, CacheItem.DownloadState.ERROR);
                    String errorMessage = intent.getStringExtra("com.bririvia.gharib.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bririvia.gharib.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.bririvia.gharib.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if ((currentFile) || (isPending(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater recording a download in another cache file. For every
     * outcome, only a key that is still pending lowers foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririvia.gharib.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.gharib.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.bririvia.gharib.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bririvia.gharib.extra.AUTOPLAY", false);
                    // Autoplay runs here too, using the extras copied into the updater intent.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(
                                "com.bririvia.gharib.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    boolean downloading = isPending(key);
                    if (downloading) {
                        // isPending returned true, so pendingDownloads is non-null here.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still gets DOWNLOADED, but the counter and the
                        // notification do not change.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bririvia.gharib.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or an error from the updater sends no broadcast of its own; it only
                // ends tracking of a pending key.
                String key = intent.getStringExtra("com.bririvia.gharib.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bririvia.gharib.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.gharib.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new LocalBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast manager is obtained before any receiver is registered. On Android O and later
     * the "audio_cache" channel must exist before the builder's notifications can be posted. The
     * channel has low importance, is hidden on the lock screen, and shows no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a new one, and attaches
        // statusCallback so that item changes mark the map as unsaved.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(defaultCacheSize, mapDeleteCallback);
        }
        currentMap.statusListener = statusCallback;

        // The null checks register each receiver only once. The saver and loader markers are reset
        // to "" at the same time, so stale names cannot block new work.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.gharib.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bririvia.gharib.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bririvia.gharib.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bririvia.gharib.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bririvia.gharib.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.gharib.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bririvia.gharib.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bririvia.gharib.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // "" rather than null, so that startSaving's equals check only compares real
                // names.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.gharib.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bririvia.gharib.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bririvia.gharib.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bririvia.gharib.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.gharib.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bririvia.gharib.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bririvia.gharib.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so that no results arrive while the service shuts down. Any
     * unsaved changes are then handed to the saver, which registers the map in the shared table
     * before this instance drops its reference. After that, every public getter returns its
     * fallback value.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.bririvia.gharib.AudioCache.action.START")) {
        } else if (action.equals("com.bririvia.gharib.AudioCache.action.SAVE_CACHE")) {
            // An empty name falls back to currentFilename; if both are empty, startSaving ignores
            // the request. With ONLY_IF_CHANGED set, the save runs only when the map has unsaved
            // changes.
            String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfNeeded = intent.getBooleanExtra("com.bririvia.gharib.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfNeeded) || (hasUnsavedChanges())) {
                saveFile(filename);
            }
        } else if (action.equals("com.bririvia.gharib.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as saving; loadFile ignores an empty name and a name whose load is
            // already running.
            String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.bririvia.gharib.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bririvia.gharib.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras count as false, and a missing autoplay intent is passed on as
            // null.
            String key = intent.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bririvia.gharib.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bririvia.gharib.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.bririvia.gharib.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, playIntent);
        } else if (action.equals("com.bririvia.gharib.AudioCache.action.DELETE")) {
            // The boolean result of deleteItem is not used for start commands.
            String key = intent.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
            deleteItem(key);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * This and the setters below do nothing once onDestroy has cleared currentMap.
     */
    public final void setItemSize(String fileHash, int size) {
        if (currentMap != null) {
            currentMap.setItemSize(fileHash, size);
        }
    }

    public final void setItemSizeAndState(String fileHash, int size,
                                          CacheItem.DownloadState status) {
        if (currentMap != null) {
            currentMap.setItemSizeAndState(fileHash, size, status);
        }
    }

    public final void setItemState(String fileHash, CacheItem.DownloadState status) {
        if (currentMap != null) {
            currentMap.setItemState(fileHash, status);
        }
    }

    public final void setItemFlag(String fileHash, boolean flags) {
        if (currentMap != null) {
            currentMap.setItemFlag(fileHash, flags);
        }
    }

    /**
     * Safe to call with a null key or when no downloads are pending.
     */
    final boolean isPending(String key) {
        return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
    }

    /**
     * Sent when the downloader reports that a download has begun, after the item's state and
     * pending entry are updated.
     */
    final void broadcastDownloading(String key, String path) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.bririvia.gharib.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.bririvia.gharib.extra.FROM_URI", key);
        downloadingIntent.putExtra("com.bririvia.gharib.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Returns whether the key was accepted: true for a key that is already pending (no second
     * download starts), for a file already on disk, and for a download that was sent. It returns
     * false for a null or empty key, when there is no current map, or when there is no network.
     */
    public final boolean download(String key, boolean overwrite, boolean playAfter, PendingIntent playIntent) {
        boolean keyValid = false;
        if (isPending(key)) {
            keyValid = true;
        } else {
            Notification notification = getNotificationBuilder().setContentText(
                    "").build();
            if ((currentMap != null) && (key != null) && (key.length() > 0)) {
                keyValid = true;
                String path = null;
                // When overwrite is false and the recorded file exists, the item becomes READY and
                // no network access is needed.
                if (!overwrite) {
                    if (currentMap.hasFile(key)) {
                        path = currentMap.getFilePath(key);
                        File file = new File(path);
                        if ((file != null) && (file.exists())) {
                            if (file != null) {
                                currentMap.setItemState(key, CacheItem.DownloadState.READY);
                                broadcastAlreadyInCache(key, path);
                                return keyValid;
                            }
                        }
                    }
                }
                // Reuses keyValid for network availability, so going offline returns false without
                // changing the item.
                keyValid = NetworkUtil.isAvailable();
                if (keyValid) {
                    // Setting QUEUED goes through statusCallback, which marks the map as unsaved.
                    currentMap.setItemState(key, CacheItem.DownloadState.QUEUED);
                    // mkdirs returns false both when the directory already exists and when it
                    // cannot be made, and that result is not checked.
                    File cacheDir = new File(currentMap.getCacheDirectory());
                    if (cacheDir != null) {
                        cacheDir.mkdirs();
                    }
                    // The new path is stored on the item and read back from the map for TO_PATH.
                    path = currentMap.createFilePath(key);
                    currentMap.setItemPath(key, path);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.bririvia.gharib.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.bririvia.gharib.extra.TO_PATH", currentMap.getFilePath(key));
                    downloadIntent.putExtra("com.bririvia.gharib.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloadIntent.putExtra("com.bririvia.gharib.extra.AUTOPLAY", playAfter);
                    // Carrying the cache filename lets the receiver tell whether a result belongs
                    // to the current file, even after changeFile has switched files.
                    downloadIntent.putExtra("com.bririvia.gharib.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    downloadIntent.putExtra("com.bririvia.gharib.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        downloadIntent.putExtra("com.bririvia.gharib.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // The downloader is always told not to overwrite, whatever overwrite was given
                    // here; html responses are listed as unacceptable.
                    downloadIntent.putExtra("com.bririvia.gharib.extra.OVERWRITE", false);
                    ArrayList<String> unacceptedHeaders = new ArrayList<>();
                    unacceptedHeaders.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.bririvia.gharib.extra.UNACCEPTABLE_MIME_TYPES", unacceptedHeaders);
                    // Only a download that is sent raises the counter its end lowers.
                    startForegroundNotification(notification);
                    startService(downloadIntent);
                    // The key is added after the intent is sent; since the results are broadcasts
                    // handled on the main thread, they arrive after this call returns when
                    // download runs there.
                    addPendingDownload(key);
                }
            }
        }
        return keyValid;
    }

    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item leads to a CANCEL request to FileDownloader; items in any
     * other state, unknown keys, and calls after onDestroy are ignored.
     */
    public final void cancelDownload(String key) {
        if ((currentMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.DownloadState status = currentMap.getItemState(key);
            if ((status == CacheItem.DownloadState.QUEUED)
                    || (status == CacheItem.DownloadState.DOWNLOADING)) {
                Intent cancelIntent = new Intent(
                        "com.bririvia.gharib.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.bririvia.gharib.extra.FROM_URI", key);
                cancelIntent.putExtra("com.bririvia.gharib.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.bririvia.gharib.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when offline, even for files that are only local; it also returns false for an
     * empty key or a key without a file. It returns true whenever the map reports a file for the
     * key, including when the path is empty. An existing file is handed to FileCheckTask and the
     * outcome is broadcast.
     */
    public final boolean deleteItem(final String key) {
        if ((currentMap != null) && (key != null) && (key.length() > 0)) {
            if (NetworkUtil.isAvailable() == false) {
                return false;
            }
            if (currentMap.hasFile(key)) {
                final String path = currentMap.getFilePath(key);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if ((file != null) && (file.exists())) {
                        (new FileCheckTask(new FileCheckTask.ResultCallback() {
                            @Override
                            public final void onCheckResult(boolean deleted) {
                                if (deleted) {
                                    // currentMap is read when the callback runs, so a file change
                                    // in between resets the item in the newer map; after
                                    // onDestroy there is no map left to reset.
                                    if (currentMap != null) {
                                        currentMap.setItemFlag(key, false);
                                        currentMap.setItemState(key, CacheItem.DownloadState.READY);
                                    }
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // When no file is on disk, the item is reset right away and no DELETED
                        // broadcast is sent.
                        currentMap.setItemFlag(key, false);
                        currentMap.setItemState(key, CacheItem.DownloadState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Selecting the current name again does nothing. With no current name, the new file is
     * selected with merging, so data gathered before any file was chosen is offered to its map.
     * Otherwise the old map is registered and saved under the old name before switching without a
     * merge. Example: switching from "a" to "b" registers and saves a, then selects b.
     */
    public final void changeFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    selectFile(filename, true);
                    return;
                }
                putMap(currentFilename, currentMap);
                saveFile(currentFilename);
            }
            selectFile(filename, false);
        }
    }

    /**
     * Skipped for names that markNotFound has recorded and for the current file. The loader is
     * started in merge mode, which the loader receiver handles. These loads do not set
     * loadingFilename, so several can run at once.
     */
    public final void loadIfNotCached(String filename) {
        if (filename.length() > 0) {
            boolean markedAsNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedAsNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!markedAsNotFound) {
                if (!filename.equals(currentFilename)) {
                    Intent loadingIntent = new Intent(this, AudioCacheLoader.class);
                    loadingIntent.putExtra("com.bririvia.gharib.extra.FILENAME", filename);
                    loadingIntent.putExtra("com.bririvia.gharib.extra.MERGE_AND_DELETE", true);
                    startService(loadingIntent);
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() instead of null once the map is gone.
     */
    public final CacheItem getItem(String fileHash) {
        if (currentMap != null) {
            return currentMap.getItem(fileHash);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Answers with hasItem, not hasFile, so it reflects whether the map has an entry, not whether
     * a file exists on disk.
     */
    public final boolean isDownloaded(String fileHash) {
        if (currentMap != null) {
            return currentMap.hasItem(fileHash);
        } else {
            return false;
        }
    }

    /**
     * Returns false after onDestroy has cleared the map.
     */
    public final boolean hasFile(String key) {
        if (currentMap != null) {
            return currentMap.hasFile(key);
        } else {
            return false;
        }
    }

    /**
     * Returns "" after onDestroy; otherwise it returns whatever the map holds for the key.
     */
    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        } else {
            return "";
        }
    }

    public final String getFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * Returns "" after onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        } else {
            return "";
        }
    }

}
