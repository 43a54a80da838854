package com.lorralio.ahlimassri;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.State state);
}
