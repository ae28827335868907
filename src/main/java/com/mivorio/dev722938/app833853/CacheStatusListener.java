/*
 * A callback interface for per-item cache status changes, keyed by the item's key.
 */
package com.mivorio.dev722938.app833853;

/**
 * Told by AudioCacheMap about every status change of one of its items.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
