package com.bririvia.gharib;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file and broadcasts SAVED; otherwise ERROR
 * or CANCELLED. Every broadcast carries FILENAME. Started with startForegroundService, so it
 * runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    // Set on the main thread in onDestroy, read on the worker thread.
    private volatile boolean destroyed;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The "audio_cache" channel is created by AudioCacheService, which starts this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.bririvia.gharib.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            broadcast("com.bririvia.gharib.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        boolean written = false;
        try {
            map.writeTo(this, filename);
            written = true;
        } catch (IOException e) {
            written = false;
        }
        if (destroyed) {
            broadcast("com.bririvia.gharib.AudioCacheSaver.broadcast.CANCELLED", filename);
        } else if (written) {
            broadcast("com.bririvia.gharib.AudioCacheSaver.broadcast.SAVED", filename);
        } else {
            broadcast("com.bririvia.gharib.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    /**
     * The ongoing notification the saver and the updater show while in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(),
                "audio_cache").setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
                android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build();
    }

    private void broadcast(String action, String filename) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bririvia.gharib.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
