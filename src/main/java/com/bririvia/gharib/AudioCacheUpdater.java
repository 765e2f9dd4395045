package com.bririvia.gharib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME and writes that map to the file.
 * Broadcasts SAVED, CANCELLED or ERROR with the request's extras. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.bririvia.gharib.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Set on the main thread in onDestroy, read on the worker thread.
    private volatile boolean destroyed;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The "audio_cache" channel is created by AudioCacheService, which starts this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))) {
            return;
        }
        String filename = intent.getStringExtra("com.bririvia.gharib.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bririvia.gharib.extra.KEY");
        String path = intent.getStringExtra("com.bririvia.gharib.extra.PATH");
        if ((filename == null) || (filename.length() == 0) || (key == null) || (key.length() == 0)
                || (path == null) || (path.length() == 0)) {
            broadcast("com.bririvia.gharib.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        // The registered map when there is one, else the file's content, else a new map.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            map = readMap(filename);
        }
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        map.setItemPath(key, path);
        map.setItemFlag(key, true);
        map.setItemState(key, CacheItem.DownloadState.DOWNLOADED);

        boolean written = false;
        try {
            map.writeTo(this, filename);
            written = true;
        } catch (IOException e) {
            written = false;
        }
        if (destroyed) {
            broadcast("com.bririvia.gharib.AudioCacheUpdater.broadcast.CANCELLED", intent);
        } else if (written) {
            broadcast("com.bririvia.gharib.AudioCacheUpdater.broadcast.SAVED", intent);
        } else {
            broadcast("com.bririvia.gharib.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    // Returns null when the file is missing or unreadable.
    private AudioCacheMap readMap(String filename) {
        try {
            return AudioCacheMap.readFrom(this, filename);
        } catch (IOException e) {
            return null;
        }
    }

    private void broadcast(String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
