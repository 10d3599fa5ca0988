package com.daltalix.bestcoveranime;

/**
 * Told by an AudioCacheMap each time an entry's state or cached flag changes.
 */
public interface StatusListener {
    /**
     * @param key The key (track URL) of the entry that changed
     * @param state The entry's state after the change
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
