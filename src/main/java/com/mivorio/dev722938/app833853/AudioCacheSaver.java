/*
 * Persists one registered cache map on the IntentService worker thread, replacing the file's
 * previous contents. The broadcast action carries the outcome, and the file name is echoed so the
 * receiver can match the answer to its request. The notification built here is shared with
 * AudioCacheUpdater, which also runs in the foreground.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that private file and
 * answers SAVED or ERROR. It is started as a foreground service, so it enters the foreground first.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification of the cache file services, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        // The "audio_cache" channel is not created here, so it must already exist on devices that
        // use notification channels.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done once per service instance, before any intent is handled.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and the existing file stays as
        // it was.
        if (map != null) {
            // MODE_PRIVATE replaces the whole file, so the saved text is exactly the map's current
            // entries.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.save(out);
                result = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        Intent response = new Intent("com.mivorio.dev722938.app833853.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
