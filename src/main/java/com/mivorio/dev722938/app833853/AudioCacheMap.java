/*
 * Keeps a synchronized, access-ordered index that the cache services share and persist:
 * AudioCacheLoader fills one through read, AudioCacheUpdater marks items downloaded through the
 * setters, and AudioCacheSaver writes it with save. Every setter creates its item on first use,
 * and the eviction hook deletes the evicted item's file and reports it to fileDeleteCallback.
 * Reads and writes lock the map instance, but setStatus calls statusCallback only after leaving
 * the lock.
 */
package com.mivorio.dev722938.app833853;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: track URI to CacheItem, the items' files living under cacheDirectory. It keeps
 * at most maxItems items; the least recently used one beyond that is dropped and its file deleted.
 * Its file form is UTF-8 text, one line per item: uri, fileName, size, complete, state, tab-separated.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        /**
         * deleted is false when File.delete did not remove the file; the entry leaves the map
         * either way.
         */
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With maxItems 0 the removeEldestEntry check finds every insertion over the limit.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where the cached files are kept; AudioCacheService sets it in onCreate. */
    static String cacheDirectory = "";

    public FileDeleteListener fileDeleteCallback;
    /**
     * Told of every setStatus call, including the one made by update.
     */
    public CacheStatusListener statusCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, FileDeleteListener fileDeleteListener) {
        fileDeleteCallback = fileDeleteListener;
        // The true flag orders entries by access, so gets move a key to the end. With maxItems 2:
        // put A, put B, getItem(A), put C gives size 3, and the eldest entry is now B, so B's file
        // is deleted and B is removed.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insertion, so the limit can be exceeded by
                // one entry only for that moment.
                if (size() <= maxItems) {
                    return false;
                }
                String fileName = eldest.getValue().fileName;
                // An item with no file name has no file to delete and produces no callback.
                if (fileName.length() > 0) {
                    File file = new File(cacheDirectory, fileName);
                    boolean deleted = file.delete();
                    if (fileDeleteCallback != null) {
                        fileDeleteCallback.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * containsKey does not count as an access, so hasItem leaves the eviction order alone.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a fresh empty item and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        // The lookup goes through getItem, so it also counts as an access and moves the key to the
        // end.
        return getItem(key).state;
    }

    /**
     * The full path of a key's cached file; a key that is not in the map is taken as a file name.
     */
    public synchronized String getItemPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // Example: a key whose item has fileName "a.mp3" gives cacheDirectory/a.mp3; an unknown
        // "b.mp3" gives cacheDirectory/b.mp3.
        return new File(cacheDirectory, item != null ? item.fileName : keyOrFileName).getPath();
    }

    public String getTempPath(String key) {
        return getItemPath(key) + ".tmp";
    }

    /** A file name no other download uses, keeping the URL's extension. */
    public String newFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The nanoTime part separates two downloads of the same URL. With an "mp3" extension the
        // result is the hex hash, "_", the base-36 time, then ".mp3"; a URL without an extension
        // gets no dot.
        return Integer.toHexString(url.hashCode()) + "_" + Long.toString(System.nanoTime(), 36)
                + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Not synchronized itself: callers hold the map's lock. Adding a new key can evict the least
     * recently used one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        // Only the write is locked; the listener runs after the lock is released.
        synchronized (this) {
            item(key).state = state;
        }
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, state);
        }
    }

    public synchronized void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Size and state are set under two separate locks, so another thread can see the new size with
     * the old state in between.
     */
    public void update(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setStatus(key, state);
    }

    /** Folds another map's items into this one; the other map's items replace ones of the same key. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Each copied entry goes through the eviction check, so merging can push this map's
            // older items out and delete their files.
            items.putAll(other.items);
        }
    }

    public synchronized void save(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller keeps ownership of out and closes
        // it.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Fields must hold no tab or newline, or read splits the line wrongly.
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.complete + "\t"
                    + item.state.name() + "\n");
        }
        writer.flush();
    }

    /** Reads a map written by save; an unknown state or a short line is an IOException. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so an empty fileName still counts as a
            // field; a line with fewer than five fields fails on the array index and becomes an
            // IOException.
            String[] fields = line.split("\t", -1);
            try {
                // A uri that appears twice ends up with the values of its later line.
                CacheItem item = map.item(fields[0]);
                item.fileName = fields[1];
                item.size = Integer.parseInt(fields[2]);
                // parseBoolean never throws: anything but "true", in any case, reads as false.
                item.complete = Boolean.parseBoolean(fields[3]);
                item.state = CacheItem.CacheState.valueOf(fields[4]);
            } catch (RuntimeException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
        }
        return map;
    }
}
