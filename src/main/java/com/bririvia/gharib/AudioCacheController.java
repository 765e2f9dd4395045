package com.bririvia.gharib;

/**
 * What a page calls on AudioCacheService through its binder.
 */
public interface AudioCacheController {

    void changeFile(String filename);

    void loadIfNotCached(String filename);

    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);
}
