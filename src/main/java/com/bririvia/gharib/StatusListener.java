package com.bririvia.gharib;

/**
 * Told about every status change of a cache item, keyed by track URL.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.DownloadState status);
}
