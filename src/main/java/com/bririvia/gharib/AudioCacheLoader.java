package com.bririvia.gharib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, registers it with AudioCacheService.putMap and
 * broadcasts LOADED; otherwise FILE_NOT_FOUND, ERROR or CANCELLED. Every broadcast carries
 * FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    // Set on the main thread in onDestroy, read on the worker thread.
    private volatile boolean destroyed;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.bririvia.gharib.extra.MERGE_AND_DELETE", false);
        if ((filename == null) || (filename.length() == 0)) {
            broadcast("com.bririvia.gharib.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("com.bririvia.gharib.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map = null;
        try {
            map = AudioCacheMap.readFrom(this, filename);
        } catch (IOException e) {
            map = null;
        }
        if (destroyed) {
            broadcast("com.bririvia.gharib.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
        } else if (map == null) {
            broadcast("com.bririvia.gharib.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        } else {
            // Registered before LOADED is sent, since the receiver looks the map up by name.
            AudioCacheService.putMap(filename, map);
            broadcast("com.bririvia.gharib.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bririvia.gharib.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.bririvia.gharib.extra.MERGE_AND_DELETE", mergeAndDelete);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
