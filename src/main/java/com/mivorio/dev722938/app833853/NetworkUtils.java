/*
 * Static helpers over a saved application Context. The connectivity checks ask ConnectivityManager
 * for the active network on every call, and the cache check tests AudioCacheMap.cacheDirectory,
 * creating it when it is absent. init must run before isConnected or isWifi, because activeNetwork
 * dereferences appContext.
 */
package com.mivorio.dev722938.app833853;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Connectivity and cache storage checks for callers that hold no Context: AudioCacheService hands
 * over the application context in onCreate, and every check reads the system state at call time.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so no activity or service is
        // held past its life.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /** True when the active network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the audio cache directory exists or can be made. */
    public static boolean isCacheAvailable() {
        File dir = new File(AudioCacheMap.cacheDirectory);
        // mkdirs also creates missing parents. False means the path cannot be used as a directory,
        // for example because a file already sits there.
        return dir.isDirectory() || dir.mkdirs();
    }
}
