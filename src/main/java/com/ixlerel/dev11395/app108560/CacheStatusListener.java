package com.ixlerel.dev11395.app108560;

/**
 * Told whenever the status of a cache entry is set.
 */
public interface CacheStatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
