/*
 * Two cache calls: download a url, reporting a boolean, and select the cache file by name.
 */
package com.mivorio.dev722938.app833853;

/**
 * The asynchronous cache operations that AudioCacheService offers its clients.
 */
public interface AsyncLoader {
    boolean download(String url);

    void selectCache(String fileName);
}
