/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent chooses the work by intent action:
 * LOAD reads a file through loadPlaylist, EXPAND builds a new playlist from the static
 * currentPlaylist plus four string-array resources, and SAVE writes currentPlaylist through
 * savePlaylist. Each status change goes through setStatus, which updates the in-memory field and
 * commits it to shared preferences, so the static getStatus helpers can read it without a service
 * instance. CANCEL is handled in onStartCommand on the main thread, so it can flag the cancelled
 * field, the loader and the builder while work is still in progress.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469935_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance: LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * The in-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;
    /**
     * volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by CANCEL; for the rest of this instance's life a LOAD ends as
     * CANCELLED_LOADING and an EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio469935_PlaylistManager() {
        super("Audio469935_PlaylistManager");
        // Starts as UNKNOWN until the first setStatus; the persisted value from an earlier
        // instance is not read back here.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the value last committed by saveStatus, so it reflects the latest state even after the
     * service has stopped, and UNKNOWN if nothing was ever stored; valueOf would throw for a
     * string that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.LOAD", null, context, Audio469935_PlaylistManager.class);
        result.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra gets the one-day default.
        result.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would only see it after the current request finished.
            if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // loadPlaylist checks isCancelled after open returns, and onHandleIntent
                    // checks it again before broadcasting a result.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent for onHandleIntent, including CANCEL, which that
        // method ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader still open during SAVING is left alone so an unfinished save is not cancelled;
        // load and expand work that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
                // Absent the extra, files older than one day are STALE.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null filename is left off the error broadcast because broadcastError adds the
                // filename extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals discards the result even when a playlist was
                    // read; the builder checked here may be left over from an earlier EXPAND in
                    // this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so a receiver calling getCurrentPlaylist sees
                                // the new playlist.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist means loadPlaylist already set the reason (STALE,
                            // NOT_FOUND, ERROR_LOADING). That status is sent as
                            // the extra.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res;
                // EXPAND works on a snapshot of the shared playlist; if none is loaded it ends as
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist pl = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (pl != null) {
                    playlistId = pl.id;
                    // All four ids must name string-array resources; a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id it can't find.
                    int filesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            res = getResources();
                            if (res != null) {
                                // The builder gets only id and name; the next lines copy title,
                                // image, description and author so the expanded playlist keeps the
                                // original metadata.
                                expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.title = pl.title;
                                    expander.imageUrl = pl.imageUrl;
                                    expander.description = pl.description;
                                    expander.author = pl.author;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build wins over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before receivers
                        // hear of it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after EXPANDED is stored, so the final persisted status is
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filename);
            } else if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.CANCEL".equals(action)) {
                //Currently, this gets sent as onStartCommand() which is handled by that method
            }
        }
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the loader failed or was
     * cancelled. A failed loader sets ERROR_LOADING; on cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        try {
            // Kept in the field so a CANCEL or onDestroy on the main thread can mark it cancelled
            // while open runs.
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // now is taken before open, so the age is measured from the request; with the
                // one-day limit of 86,400,000 ms a file stamped 90,000,000 ms earlier gives an age
                // over the limit and ends STALE, and a timestamp after now gives a negative age,
                // also STALE unless the limit is 0 or less.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        pl = loader.readPlaylist(this);
                        // FRESH is stored only after readPlaylist returns; if it throws, the
                        // IOException catch sets ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here for the save-after-expanding path, so isSaving and onDestroy see
            // SAVING while the write runs.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field, and onDestroy's SAVING check keeps it from
            // being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra is whatever status was last set, so each caller sets the error status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field and the stored copy in step; callers read the field for broadcasts, while
     * other components read the stored copy through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

}
