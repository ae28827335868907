/*
 * Keeps the active audio cache map in memory and coordinates downloading, loading, saving and
 * merging of cache files through separate worker services whose results come back as local
 * broadcasts. Callers use the public methods or start intents. downloadFile shows a foreground
 * notification, queues the item and starts FileDownloader, and FileDownloaderReceiver then tracks
 * each download through its states. Loads and saves go to AudioCacheLoader and AudioCacheSaver,
 * and their receivers clear the in-flight names loadingFileName and savingFileName and swap the
 * active map when a load completes. Maps are handed between components by file name through a
 * static registry. Every status change stamps lastChangeTime, and the cache is saved when the last
 * active download ends or the service is destroyed, but only if it changed since the last
 * confirmed save.
 */
package com.mivorio.dev722938.app833853;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev722938.app833853.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AsyncLoader {

    /**
     * Notification channel id, used when onCreate creates the channel on API 26 and above and by
     * the shared notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * File name of the load request in flight. loadFile ignores a second request for the same
     * name, and the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR results for any
     * other name. It is reset to "" when the service is created or destroyed and after a handled
     * result.
     */
    private String loadingFileName;
    /**
     * File name of the save in flight. startSaving skips a repeat request for it, and
     * AudioCacheSaverReceiver acts only on results carrying this name, then resets it to "" so the
     * next save can start.
     */
    private String savingFileName;
    /**
     * Name under which cacheMap is registered and saved. It starts empty, so the first selectCache
     * adopts a file by merging instead of saving first.
     */
    private String currentFileName = "";
    /**
     * File to load once the pending save reports back. The saver receiver starts it and clears it,
     * and loadFile also clears it when it starts that same name.
     */
    private String queuedFileName = "";

    /**
     * Time the saver last confirmed a save of savingFileName, set in AudioCacheSaverReceiver. It
     * starts at 0.
     */
    private long lastSaveTime;
    /**
     * Time of the last map change, set by the status listener and after loads and merges. isDirty
     * compares it with lastSaveTime: a change at 1000 followed by a save confirmed at 1500 is
     * clean, and a further change at 1600 makes the cache dirty again.
     */
    private long lastChangeTime;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Map of the selected cache that every public accessor delegates to. switchToFile and the
     * merge path replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap;
    /**
     * Set in onCreate. Every broadcast helper and the status listener send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name-to-map registry shared by all instances and created lazily on first registration. A
     * ConcurrentHashMap rejects null keys and values, which is why registerCacheMap removes the
     * entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URLs whose downloads this service started or saw begin. The set is kept null whenever it is
     * empty: each removal site sets it to null after the last entry goes, and isPending treats
     * null as "not pending".
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of foreground downloads. Each showForegroundNotification adds one, and each finished,
     * cancelled, failed or rejected download removes one. At zero the cache is saved if dirty and
     * the service leaves the foreground. The count is clamped so it never goes below zero.
     */
    private int activeDownloadCount;

    /**
     * Optional extra listener. When set, it is called after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheStatusListener statusCallback;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Attached to every map this service adopts. A successful deletion becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener=new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean wasDeleted) {
            if(wasDeleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Attached as statusCallback to the active map. Every status change first marks the cache
     * dirty, then broadcasts STATUS_CHANGE with the key and the state's enum name, then forwards
     * to statusCallback.
     */
    private CacheStatusListener broadcastingStatusListener=new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            // Stamping the change time here is what makes isDirty true, so a later
            // saveCacheIfChanged will write the map.
            lastChangeTime = System.currentTimeMillis();

            Intent response = new Intent();
            response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.STATUS_CHANGE");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // Sends the enum name, not the enum itself, so receivers compare the string form of
            // the state.
            response.putExtra("com.mivorio.dev722938.app833853.extra.STATUS", state.name());
            response.putExtra("com.mivorio.dev722938.app833853.extra.FILE", key);
            broadcastManager.sendBroadcast(response);

            //If someone set a callback for state changes, call that as well.
            if(statusCallback!=null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Builds a default map that has the delete listener but no status listener yet. onCreate
     * attaches broadcastingStatusListener once broadcastManager exists.
     */
    public AudioCacheService() {
        cacheMap=new AudioCacheMap(1024, fileDeleteListener);
    }

    /**
     * Returns the same value this class passes when it builds its own maps.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call must be matched by exactly one decrement of activeDownloadCount, through
     * endForegroundDownload or a receiver path, or the service never leaves the foreground.
     * Reusing the same notification id replaces the notification in place.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A non-null map is stored under the name, replacing any
     * earlier entry, and a null map removes the name.
     */
    public static void registerCacheMap(String cacheName, AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheName, map);
                } else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCacheMap(String cacheName) {
        AudioCacheMap cacheMap = null;
        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(cacheName);
        }
        return cacheMap;
    }

    /**
     * Stores the flag under "notfound_" plus the name in the "AudioCacheService" preferences,
     * opened with mode 0, which is private. apply writes asynchronously. This class only sets the
     * flag, so once set, mergeAndDeleteFile skips that name from then on.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_"+fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The save intent carries only the name, so the map is first published in the registry under
     * that name. savingFileName is set before the service starts, so the saver receiver can match
     * the result. A second request for the name already being saved is dropped.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, cacheMap);

                intent.putExtra("com.mivorio.dev722938.app833853.extra.FILENAME", fileName);
                savingFileName = fileName;

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If the registry already holds a map for the name, that map is adopted and the listeners are
     * attached. Otherwise an empty placeholder is registered and a load is requested.
     * currentFileName is set either way, so the loader's LOADED result matches it and calls back
     * here with alreadyLoaded true.
     */
    private void switchToFile(String fileName, boolean alreadyLoaded) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            //Couldn't load it synchronously, so we'll wait until loader completes
            cacheMap = new AudioCacheMap(1024, fileDeleteListener);
            // The listener is attached to the placeholder, so changes made before the load
            // finishes still broadcast and mark the cache dirty.
            cacheMap.statusCallback = broadcastingStatusListener;
            // Registering the placeholder means the second switchToFile call always finds a map,
            // even if the loader registers nothing under this name.
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            newMap.fileDeleteCallback = fileDeleteListener;
            newMap.statusCallback = broadcastingStatusListener;
            // Merging only happens when alreadyLoaded is true, that is, on the first selection and
            // after LOADED. For example, select "b" with nothing registered: a placeholder P is
            // registered and filled by later status changes. If the loader then registers map L
            // under "b", LOADED calls here, P is merged into L, and L becomes active.
            if (alreadyLoaded && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }

    /**
     * Returns false for a null or empty name or when the flag was never written.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", 0);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_"+fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Does nothing unless a change happened after the last confirmed save.
     */
    private void saveCacheIfChanged() {
        if(isDirty()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Tells listeners that a requested URL already has its file on disk at fullPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String fullPath) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.ALREADY_IN_CACHE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", fromUri);
        response.putExtra("com.mivorio.dev722938.app833853.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Registers the map under the current name before saving it. With an empty currentFileName
     * both steps do nothing, because both ignore empty names.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Both times start at 0, so a new service is clean until its first status change.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * One builder is created lazily and reused for every progress update. It is ongoing and only
     * alerts once, so repeated notify calls do not re-alert. Because it is shared, the last
     * content text stays on the builder until someone sets it again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Handles the five FileDownloader broadcasts. Each one is acted on only when the intent's
     * cache name equals currentFileName or the URI is already an item of the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            String cacheName=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.AUDIO_CACHE_FILENAME");
            // The cache name a download was started under. A missing name counts as not current.
            boolean isCurrentCache = cacheName!=null && cacheName.equals(currentFileName);
            if("com.mivorio.dev722938.app833853.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FROM_URI");
                //Process downloads for current cache, or other caches that are already loaded.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    final String fullPath=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent response = new Intent();
                    response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.DOWNLOADING");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", fromUri);
                    response.putExtra("com.mivorio.dev722938.app833853.extra.TO_PATH", fullPath);
                    broadcastManager.sendBroadcast(response);
                }
            }

            if("com.mivorio.dev722938.app833853.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    //Process downloads for current cache, or other caches that are already loaded.
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        final String fullPath=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.TO_PATH");
                        cacheMap.setComplete(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        // Autoplay fires only when the AUTOPLAY flag is true and a PendingIntent
                        // was supplied. A cancelled target is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // The autoplay target is gone; nothing to play.
                                }
                            }
                        }
                        // Read before the URI is removed below, because isPending would return
                        // false afterwards. Downloads for the current cache always count, even
                        // when the URI was never recorded as pending.
                        boolean isDownloadPending = (isCurrentCache || isPending(fromUri));

                        // Removing the last entry sets the set back to null, which keeps the
                        // null-when-empty rule.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, fullPath);

                        // With two downloads counted, the first completion takes the count from 2
                        // to 1 and leaves the notification up. The second takes it to 0, saves a
                        // dirty cache and removes the notification with stopForeground(true).
                        if (isDownloadPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    //If this is not the currently active cache, we need to notify the AudioCacheUpdater service of the change.
                    if(!isCurrentCache) {
                        // This block runs even when the item check above failed. The updater is
                        // started only when the cache name, URI and path are all non-empty.
                        final String fullPath = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                fullPath != null && !fullPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev722938.app833853.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater receives every original extra, including the
                                // autoplay ones, and then explicit cache name, key and path values
                                // set on top of them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.mivorio.dev722938.app833853.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev722938.app833853.extra.PATH", fullPath);
                            // Started as a foreground service on the outer service's context.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // PROGRESS only updates the notification. It changes no status or counter.
            if("com.mivorio.dev722938.app833853.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    //Process downloads for current cache, or other caches that are already loaded.
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev722938.app833853.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev722938.app833853.extra.TOTAL_BYTES", 0L);
                        String fullPath = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.TO_PATH");
                        String fileName = "";
                        // Keeps only the last path segment, trying '/' first and then '\\'.
                        // "/cache/audio/a.mp3" gives "a.mp3", "C:\\x\\b.mp3" gives "b.mp3", a name
                        // with no separator is kept whole, and a null path gives "".
                        if (fullPath != null) {
                            fileName = fullPath;
                            //Just the filename
                            int pathSep = fileName.lastIndexOf('/');
                            if (pathSep < 0) {
                                pathSep = fileName.lastIndexOf('\\');
                            }
                            if (pathSep >= 0) {
                                fileName = fileName.substring(pathSep + 1);
                            }
                        }
                        // Uses the shared builder with a determinate bar and reposts it under the
                        // foreground notification's id, so the same notification is updated rather
                        // than a new one added.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // CANCELLED sets the item's status. The counter drops only for a download of the
            // current cache or a pending URI, and no DOWNLOADED broadcast is sent.
            if("com.mivorio.dev722938.app833853.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    //Process downloads for current cache, or other caches that are already loaded.
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                        final boolean pending = isCurrentCache || isPending(fromUri);

                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.mivorio.dev722938.app833853.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    //Process downloads for current cache, or other caches that are already loaded.
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.ERROR);

                        String errorMessage;
                        errorMessage =intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                        // A message from the downloader is relayed in the FILE extra of the ERROR
                        // broadcast. Without a message, broadcastError sends an empty FILE.
                        if(errorMessage!=null && errorMessage.length()>0) {
                            Intent response = new Intent();
                            response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.ERROR");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.mivorio.dev722938.app833853.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(response);
                        } else {
                            broadcastError();
                        }
                        // Same bookkeeping as for a cancelled download: remove the URI from the
                        // pending set, then decrement the counter and end the foreground state at
                        // zero.
                        final boolean pending = isCurrentCache || isPending(fromUri);

                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. Unlike the downloader receiver, there is no cache-name
     * filter. Bookkeeping happens only for keys recorded as pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if("com.mivorio.dev722938.app833853.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.KEY");
                if(key!=null && key.length()>0) {
                    final String fullPath=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.PATH");
                    // The autoplay intent comes from the extras the downloader receiver copied
                    // into the updater intent.
                    if (intent.getBooleanExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // The autoplay target is gone; nothing to play.
                            }
                        }
                    }

                    // Checked before removal, for the same reason as in the downloader receiver.
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the key was pending. Only the
                        // pending case also changes the counter.
                        broadcastDownloaded(key, fullPath);

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        //Not pending here, but still report the download.
                        broadcastDownloaded(key, fullPath);
                    }
                }
            }

            // CANCELLED and ERROR from the updater only release the pending entry and the counter.
            // They send no broadcast of their own.
            if("com.mivorio.dev722938.app833853.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.KEY");
                if(key!=null && key.length()>0) {
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.mivorio.dev722938.app833853.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.KEY");
                if(key!=null && key.length()>0) {
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String fullPath) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", fromUri);
        response.putExtra("com.mivorio.dev722938.app833853.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Reports a removed file. The cache key travels in the FROM_URI extra.
     */
    final void broadcastDeleted(String file, String fullPath) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", file);
        response.putExtra("com.mivorio.dev722938.app833853.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Generic failure that names no file: FILE is empty and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev722938.app833853.extra.FILE", "");
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Failure tied to a key, carrying a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE", errorMessage);
        response.putExtra("com.mivorio.dev722938.app833853.extra.FILE", file);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Announces that the named cache file is now the active map's content.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent=new Intent();
        broadcastIntent.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev722938.app833853.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the saver and loader receivers to report a cancelled operation on a cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent=new Intent();
        broadcastIntent.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev722938.app833853.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles AudioCacheSaver results for savingFileName only. Each outcome clears savingFileName
     * so the next startSaving is not skipped, then starts any queued load. Only SAVED updates
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if("com.mivorio.dev722938.app833853.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");
                if(fileName!=null && fileName.equals(savingFileName)) {
                    // Confirmation time, not request time, is what isDirty compares against.
                    lastSaveTime = System.currentTimeMillis();

                    Intent response = new Intent();
                    response.setAction("com.mivorio.dev722938.app833853.AudioCache.broadcast.SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.mivorio.dev722938.app833853.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(response);

                    // Cleared before the queued load starts, so the service is no longer seen as
                    // saving.
                    savingFileName = "";
                    if(queuedFileName!=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName="";
                    }
                }
            }

            if("com.mivorio.dev722938.app833853.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");
                if(fileName!=null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(queuedFileName!=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName="";
                    }
                }
            }

            if("com.mivorio.dev722938.app833853.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");
                if(fileName!=null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName!=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName="";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader as an ordinary service. A request for a null or empty name, or for
     * the name already loading, is dropped. loadingFileName is set before the start so the loader
     * receiver can match the result.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev722938.app833853.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra separates merges requested
     * through mergeAndDeleteFile from ordinary loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");
                if(fileName!=null && fileName.length()>0) {
                    // In merge mode, the map registered for another file becomes the active map.
                    // The old active map is merged into it, and it is re-registered under
                    // currentFileName. For example, with current "main" and merged file "old":
                    // map_old absorbs map_main, becomes active as "main", the "old" file is
                    // deleted, "old" is flagged not-found and it leaves the registry.
                    if(intent.getBooleanExtra("com.mivorio.dev722938.app833853.extra.MERGE_AND_DELETE", false)) {
                        boolean doNext = false;
                        if (fileName != null && fileName.length() > 0 &&
                                (!fileName.equals(currentFileName))) {
                            final AudioCacheMap newMap = getCacheMap(fileName);
                            if (newMap != null) {
                                if (newMap != null) {
                                    AudioCacheMap oldMap = cacheMap;
                                    newMap.fileDeleteCallback = fileDeleteListener;
                                    newMap.statusCallback = broadcastingStatusListener;
                                    if (newMap != oldMap && oldMap != null) {
                                        newMap.merge(oldMap);
                                    }
                                    cacheMap = newMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // result of that deletion is not used.
                                File partialFile = getFileStreamPath(fileName);
                                String path = partialFile.getAbsolutePath();
                                if (partialFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // The result of deleting the merged file is not used.
                                        }
                                    }).execute(path);
                                }
                                // The flag is set even when no file existed, so this name is not
                                // merged again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                doNext = true;
                            }
                        }

                        // Nothing is stamped or broadcast unless a merge took place. Marking the
                        // cache dirty makes the merged map get saved under currentFileName.
                        if (doNext) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // In ordinary mode, only a load of the current name is applied. Results
                        // for other names leave loadingFileName and the active map unchanged.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Cleared last, after the switch and the broadcast, which lets a new
                            // load of this name start.
                            loadingFileName = "";
                        }
                    }
                }
            }

            if("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");
                if(fileName!=null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // A missing file in merge mode is only flagged. In ordinary mode it becomes an error
            // if it matches the load in flight.
            if("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");

                if(intent.getBooleanExtra("com.mivorio.dev722938.app833853.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");
                // Errors in merge mode are dropped. Ordinary errors are reported only for the load
                // in flight.
                if(!intent.getBooleanExtra("com.mivorio.dev722938.app833853.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /************
     * AsyncLoader Implementation
     */
    @Override
    public final void selectCache(String fileName) {
        // A null name throws NullPointerException here, and an empty name is ignored. Reselecting
        // the current name does nothing. With no current name the new file is adopted by merging,
        // so items added before any selection carry over. Otherwise the current cache is saved
        // first and the switch does not merge.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * False when nothing is pending or the URL is null.
     */
    final boolean isPending(String fromUri) {
        return(pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri));
    }

    /**
     * Creates the set lazily. ArraySet ignores duplicates, so a URI seen twice is stored once.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Undoes one showForegroundNotification for the early-exit paths of downloadFile.
     */
    private void endForegroundDownload() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true if the download is already pending, was started, or is already cached with its
     * file present. Returns false if the input is invalid or no network is available. Apart from
     * the early pending return, every call shows the foreground notification, but only a started
     * download stays counted as active.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the notification is shown, so a repeated request for a pending URL does
        // not raise the counter.
        if(isPending(url)) {
            return true;
        }

        // Clears the content text, which the shared builder may still hold from an earlier
        // progress update.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if(cacheMap==null || url==null || url.length()<=0) {
            endForegroundDownload();
            return false;
        }

        //Already in cache?
        if(!overwrite && cacheMap.isCached(url)) {
            final String fullPath=cacheMap.getItemPath(url);
            File file=new File(fullPath);
            if(file.exists()) {
                cacheMap.setStatus(url, CacheState.READY);
                broadcastAlreadyInCache(url, fullPath);
                endForegroundDownload();
                return true;
            }
        }

        if(NetworkUtils.isConnected()) {
            // Queued before the downloader starts, so cancelDownload already accepts the URL.
            cacheMap.setStatus(url, CacheState.QUEUED);

            //The audio cache dir might have been deleted -- if so, recreate
            new File(cacheMap.getCacheDirectory()).mkdirs();
            // The new file name is stored on the item, so the TO_PATH read back from getItemPath
            // is where the downloader writes.
            String tempPath = cacheMap.newFileName(url);
            cacheMap.setFileName(url, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.TO_PATH", cacheMap.getItemPath(url));
            intent.putExtra("com.mivorio.dev722938.app833853.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", autoplay);
            // Tags the download with the current cache name, which the receiver compares later,
            // even if another cache has been selected in the meantime.
            intent.putExtra("com.mivorio.dev722938.app833853.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent!=null) {
                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.mivorio.dev722938.app833853.extra.OVERWRITE", false);
            {
                ArrayList<String> mimeTypeArray = new ArrayList<>();
                // text/html is passed as the only unacceptable MIME type.
                mimeTypeArray.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev722938.app833853.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeArray);
            }

            startService(intent);
            // On this path the counter stays raised until the downloader's DOWNLOADED, CANCELLED
            // or ERROR result, or an updater result, lowers it.
            addPendingDownload(url);
            return true;
        }

        endForegroundDownload();
        return false;
    }

    /**
     * A null name throws NullPointerException. The request is skipped for names flagged not-found
     * and for the current cache. loadingFileName is not set, so this request neither blocks
     * ordinary loads nor is blocked by them.
     */
    public final void mergeAndDeleteFile(String fileName) {
        if(fileName.length()>0 && (!isMarkedNotFound(this, fileName)) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    public final boolean deleteCachedFile(final String url) {
        // Requires the map, a non-empty URL and a network connection. Returns true whenever the
        // URL is cached, even if the path is empty or the deletion is still running.
        if(cacheMap!=null && url!=null && url.length()>0 && NetworkUtils.isConnected()) {
            if (cacheMap.isCached(url)) {
                final String fullPath=cacheMap.getItemPath(url);
                if(fullPath!=null && fullPath.length()>0) {
                    File file = new File(fullPath);
                    if (file.exists()) {
                        // The outcome arrives asynchronously. Success clears the complete flag,
                        // sets READY and broadcasts DELETED, and failure broadcasts an ERROR
                        // naming the path.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if(result) {
                                    cacheMap.setComplete(url, false);
                                    cacheMap.setStatus(url, CacheState.READY);
                                    broadcastDeleted(url, fullPath);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fullPath));
                                }
                            }
                        }).execute(fullPath);
                    } else {
                        // If the file is already gone, the item is reset directly without a
                        // DELETED broadcast.
                        cacheMap.setComplete(url, false);
                        cacheMap.setStatus(url, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING and sends a CANCEL action to
     * FileDownloader. The counter and status change later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String url) {
        if(cacheMap!=null && url!=null && url.length()>0) {
            CacheState state = cacheMap.getStatus(url);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev722938.app833853.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev722938.app833853.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * This and the accessors below delegate to the active map. When no map exists, as after
     * onDestroy, they return neutral defaults: an empty item, false or "".
     */
    public final CacheItem getItem(String url) {
        return (cacheMap!=null)?(cacheMap.getItem(url)):(CacheItem.empty());
    }

    public final boolean hasItem(String fromUri) {
        return (cacheMap!=null)?(cacheMap.hasItem(fromUri)):(false);
    }

    public final boolean isCached(String url) {
        return (cacheMap!=null)?(cacheMap.isCached(url)):(false);
    }

    public final String getItemPath(String url) {
        return (cacheMap!=null)?(cacheMap.getItemPath(url)):("");
    }

    public final String getTempPath(String url) {
        return (cacheMap!=null)?(cacheMap.getTempPath(url)):("");
    }

    /**
     * This and the other setters below do nothing when no map exists.
     */
    public final void setItemStatus(String url, CacheState state) {
        if(cacheMap!=null) {
            cacheMap.setStatus(url, state);
        }
    }

    public final void setItemSize(String url, int size) {
        if(cacheMap!=null) {
            cacheMap.setSize(url, size);
        }
    }

    public final void setItemComplete(String url, boolean isComplete) {
        if(cacheMap!=null) {
            cacheMap.setComplete(url, isComplete);
        }
    }

    public final void updateItem(String url, int size, CacheState status) {
        if(cacheMap!=null) {
            cacheMap.update(url, size, status);
        }
    }

    public final String getCacheDirectory() {
        return (cacheMap!=null)?(cacheMap.getCacheDirectory()):("");
    }

    /**
     * AsyncLoader entry point: a download without overwrite or autoplay.
     */
    @Override
    public final boolean download(String url) {
        return downloadFile(url, false, false, null);
    }


    /************
     * Service overrides
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because the status listener attached below broadcasts through it.
        broadcastManager=LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        // A static directory under the app's cache directory, shared by every AudioCacheMap.
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();
        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The channel is low importance, hidden on the
        // lock screen, without a badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map built by the constructor unless it is missing or the EMPTY sentinel.
        if(cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap=new AudioCacheMap(1024, fileDeleteListener);
        }
        cacheMap.statusCallback = broadcastingStatusListener;

        // Each receiver is registered only once, guarded by its field. onDestroy unregisters it
        // and sets the field back to null.
        if(downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev722938.app833853.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev722938.app833853.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev722938.app833853.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app833853.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev722938.app833853.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app833853.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight in a new service, so the name is reset.
                savingFileName = "";
            }
        }

        if(loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev722938.app833853.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app833853.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here. Every branch returns START_NOT_STICKY,
        // so the system does not recreate the service to redeliver a start.
        final String action=intent.getAction();

        if(action.equals("com.mivorio.dev722938.app833853.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        // Falls back to the current name when none is given. With ONLY_IF_CHANGED set, the save
        // happens only when dirty. A different name saves the active map under that name: item "x"
        // while on "main" registers and saves the active map as "x".
        if(action.equals("com.mivorio.dev722938.app833853.AudioCache.action.SAVE_CACHE")) {
            String item=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");
            if((item==null || item.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                item=currentFileName;
            }
            if(!intent.getBooleanExtra("com.mivorio.dev722938.app833853.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(item);
            }
            return START_NOT_STICKY;
        }

        // The loaded result is applied only if the name equals currentFileName when LOADED
        // arrives.
        if(action.equals("com.mivorio.dev722938.app833853.AudioCache.action.LOAD_CACHE")) {
            String item=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FILENAME");
            if((item==null || item.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                item=currentFileName;
            }
            loadFile(item);
            return START_NOT_STICKY;
        }

        if(action.equals("com.mivorio.dev722938.app833853.AudioCache.action.SET_ITEM")) {
            //Nothing is done for this action.
            return START_NOT_STICKY;
        }

        // Maps the intent extras onto downloadFile. Its return value is not reported back to the
        // sender.
        if(action.equals("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD")) {
            String url=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FROM_URI");
            boolean doOverwrite=intent.getBooleanExtra("com.mivorio.dev722938.app833853.extra.OVERWRITE", false);
            boolean autoplay=intent.getBooleanExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent=intent.getParcelableExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT");
            downloadFile(url, doOverwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        // Deletion goes through deleteCachedFile, so it needs a network connection and a cached
        // entry.
        if(action.equals("com.mivorio.dev722938.app833853.AudioCache.action.DELETE")) {
            String fromUri=intent.getStringExtra("com.mivorio.dev722938.app833853.extra.FROM_URI");
            deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from work still in flight are no longer
        // handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFileName = "";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because it reads both the map and
        // currentFileName. The saver is started with the map registered under the current name.
        saveCacheIfChanged();
        if (cacheMap != null) {
            // The map can stay reachable through the registry, so its callbacks into this service
            // are detached.
            cacheMap.statusCallback = null;
            cacheMap.fileDeleteCallback = null;
        }
        // With no map, the public accessors return defaults and the setters do nothing.
        cacheMap=null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves the active map under the given name. Null or empty names, and names already being
     * saved, are dropped by startSaving.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

}
