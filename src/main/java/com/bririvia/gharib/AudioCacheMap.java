package com.bririvia.gharib;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URL and kept in least-recently-used order up
 * to a capacity. An item evicted past the capacity loses its file. The service's main thread and
 * the loader, saver and updater threads share maps, so every method locks the map.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Capacity 0, so it never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // Access order: get and put move an entry to the end, so the eldest is the least used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        if (item.flag && (item.path != null) && (item.path.length() > 0)) {
            File file = new File(item.path);
            file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onFileDeleted(key, item.path, !file.exists());
            }
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.state = item.state;
        copy.flag = item.flag;
        copy.size = item.size;
        copy.path = item.path;
        return copy;
    }

    // Returns the item for the key, adding a new one when absent.
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void reportStatus(String key, CacheItem.DownloadState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Copies the other map's items into this one, in the other map's order and as the most
     * recently used; for a key in both maps the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        // Copied under the other map's lock first, so the two locks are never held together.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.flag && (item.path != null) && (item.path.length() > 0);
    }

    /**
     * Returns a copy, so changing it does not change the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return copyOf(item);
        } else {
            return CacheItem.empty();
        }
    }

    public synchronized CacheItem.DownloadState getItemState(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.state;
        } else {
            return CacheItem.DownloadState.READY;
        }
    }

    public void setItemState(String key, CacheItem.DownloadState state) {
        synchronized (this) {
            obtainItem(key).state = state;
        }
        reportStatus(key, state);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtainItem(key).flag = flag;
    }

    public synchronized void setItemSize(String key, int size) {
        obtainItem(key).size = size;
    }

    public void setItemSizeAndState(String key, int size, CacheItem.DownloadState state) {
        synchronized (this) {
            CacheItem item = obtainItem(key);
            item.size = size;
            item.state = state;
        }
        reportStatus(key, state);
    }

    public synchronized void setItemPath(String key, String path) {
        obtainItem(key).path = path;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if ((item != null) && (item.path != null)) {
            return item.path;
        } else {
            return "";
        }
    }

    public String getFileName(String key) {
        String path = getFilePath(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getCacheDirectory() {
        // Android points java.io.tmpdir at the app's cache directory.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The SHA-1 of the key in hex, plus the extension of the URL's last path segment if it has
     * one, e.g. "http://host/a/track.mp3?x=1" gives ".../audio_cache/<40 hex digits>.mp3".
     */
    public String createFilePath(String key) {
        return new File(getCacheDirectory(), hashOf(key) + extensionOf(key)).getPath();
    }

    private static String hashOf(String key) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-1.
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    // Returns e.g. ".mp3", or "" when the last path segment has no extension.
    private static String extensionOf(String key) {
        String path = key;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // Skips the scheme and host, so "http://example.com" has no extension.
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = (slash >= 0) ? path.substring(slash) : "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if ((dot > 0) && (dot < name.length() - 1)) {
            return name.substring(dot);
        } else {
            return "";
        }
    }

    /**
     * Writes the items to the app's file as a JSON array, least recently used first:
     * [{"key":"http://...","state":"DOWNLOADED","flag":true,"size":0,"path":"/..."}, ...]
     */
    public void writeTo(Context context, String filename) throws IOException {
        String text;
        synchronized (this) {
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("state", item.state.name());
                    object.put("flag", item.flag);
                    object.put("size", item.size);
                    object.put("path", item.path);
                    array.put(object);
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write the cache map", e);
            }
            text = array.toString();
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads what writeTo wrote into a new map with the default capacity and no callbacks. A
     * missing file is a FileNotFoundException, a malformed one an IOException.
     */
    public static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.state = CacheItem.DownloadState.valueOf(object.getString("state"));
                item.flag = object.getBoolean("flag");
                item.size = object.getInt("size");
                item.path = object.optString("path", "");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException("Malformed cache file", e);
        } catch (IllegalArgumentException e) {
            // An unknown state name.
            throw new IOException("Malformed cache file", e);
        }
        return map;
    }
}
