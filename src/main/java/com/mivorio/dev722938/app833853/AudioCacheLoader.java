/*
 * Runs one load at a time on the IntentService worker thread. The broadcast action ends in the
 * result word, so a receiver tells the outcomes apart by action. The file name and the caller's
 * MERGE_AND_DELETE flag travel back unchanged, letting the receiver decide what to do with the
 * registered map.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into an AudioCacheMap, registers the map with
 * AudioCacheService under the file name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev722938.app833853.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The result stays LOADED only if both the read and the registration finish without an
        // exception.
        String result = "LOADED";
        try (InputStream in = openFileInput(fileName)) {
            // A file that opens but holds a malformed line makes AudioCacheMap.read throw
            // IOException, which is answered as ERROR and registers nothing.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent response = new Intent("com.mivorio.dev722938.app833853.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, fileName);
        // A request without the flag is answered with false.
        response.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
