package com.bririvia.gharib;

/**
 * One entry of an AudioCacheMap. flag is true once the track is downloaded and its file is in
 * the cache; path is empty while the item has no file.
 */
public class CacheItem {

    public enum DownloadState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public DownloadState state = DownloadState.READY;
    public boolean flag;
    public int size;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
