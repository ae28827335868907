/*
 * Runs on the IntentService worker thread and ignores every action except SET_DOWNLOADED. The
 * response starts as an ERROR broadcast and is turned into SAVED only after the file has been
 * written, so any IOException on the way leaves it as ERROR. The item's key is added to both
 * answers, letting a receiver match the reply to its download.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): the
 * file's map (from the registry, else read from the file, else a new one) gets the item complete
 * and DOWNLOADED with the downloaded file's name, and is written back. Answers SAVED (with the
 * path and the autoplay request) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_KEY = "com.mivorio.dev722938.app833853.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev722938.app833853.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev722938.app833853.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev722938.app833853.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // The cache file name comes from an extra whose key is written out here rather than held
        // in a constant.
        String cacheName = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent response = new Intent("com.mivorio.dev722938.app833853.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheName);
            // A map read from the file, or created because no file exists, is registered before
            // the item is changed, so later lookups by this name get this same instance.
            if (map == null) {
                try (InputStream in = openFileInput(cacheName)) {
                    // A malformed file throws IOException here, which skips registration and is
                    // answered as ERROR.
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                AudioCacheService.registerCacheMap(cacheName, map);
            }
            // Only the file's name is stored, since getItemPath resolves names against
            // cacheDirectory; "/dir/x_y.mp3" becomes "x_y.mp3".
            map.setFileName(key, new File(path).getName());
            map.setComplete(key, true);
            // The status is set last, so a statusCallback already sees the file name and the
            // complete flag.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(cacheName, MODE_PRIVATE)) {
                map.save(out);
            }
            response.setAction("com.mivorio.dev722938.app833853.AudioCacheUpdater.broadcast.SAVED");
            response.putExtra(EXTRA_PATH, path);
            response.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The cast chooses the Parcelable overload of putExtra for the generic return value of
            // getParcelableExtra.
            response.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            // answered as ERROR
        }
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after the try, so ERROR answers also carry the key.
        response.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
