/*
 * A mutable record for one cached track: its file name, size, completion flag and a state that
 * mixes download progress with mirrored player status. empty() gives the default item with nothing
 * set.
 */
package com.mivorio.dev722938.app833853;

/**
 * One entry of the audio cache, kept per track URI by AudioCacheMap. fileName is the bare name of
 * the cached file inside the cache directory; complete is set once that file is fully downloaded.
 */
public class CacheItem {

    /**
     * The download life cycle of a cached track, plus the player state the screens mirror onto it.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean complete;
    /**
     * This is an empty string by default, not null. An empty name means no file has been assigned
     * yet.
     */
    public String fileName = "";
    public int size;
    public CacheState state = CacheState.NONE;

    /**
     * A fresh item with no file, as returned for a URI that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
