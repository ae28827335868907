/*
 * Loads, expands and saves a playlist on an IntentService worker thread, storing each step's
 * status in SharedPreferences and announcing every outcome with a local broadcast. onHandleIntent
 * dispatches on the action. LOAD reads a file through Playlist.PlaylistLoader and checks its age.
 * EXPAND builds a new playlist from four string-array resources through Playlist.PlaylistBuilder,
 * and SAVE writes the current playlist. The result lives in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist, and AudioService is told of each loaded or expanded
 * playlist. CANCEL is acted on in onStartCommand, which flags cancellation and stops the loader or
 * builder that the worker is running.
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

public class Audio469960_PlaylistManager extends IntentService {
    public Audio469960_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio469960_PlaylistManager.class.getSimpleName());
    }

    /**
     * Prefixes both the request actions and the broadcast actions below, and getActionPrefix
     * exposes it to other classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833853.Audio469960.PlaylistManager.";
    /**
     * Names the private preferences file where setStatus stores the status under the key "STATUS"
     * and getCurrentStatus reads it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469960.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_LOAD_FINISHED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_LOAD_FAILED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPAND_FINISHED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVE_FINISHED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Carries a PlaylistStatus name on error and load-failed broadcasts, so receivers can tell
     * which step ended the operation.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Mirrors the stored status for this instance. It is volatile because the worker thread writes
     * it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives any one service instance and can be reached through the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for both loads and saves. onStartCommand and onDestroy reach it from the
     * main thread to cancel it, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file without checking its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469960_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age test, because it accepts any file when
        // maxAge <= 0.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opened, was neither cancelled nor failed, and is young
     * enough. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status for
     * the caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // If the loader was cancelled without throwing, no status is set here, so it
                // stays LOADING and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // For example, with maxAge at one day (86,400,000 ms) and a file stamped two
                    // hours ago, age is 7,200,000 and the file is read. A timestamp later than now
                    // gives a negative age, which is treated as stale.
                    if (maxAge <= 0L || (age >= 0 && age <= maxAge)) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here on the worker thread, before
                        // onHandleIntent stores the playlist in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status rather than an instance field, so any component can
        // query progress even when no service instance exists.
        return getCurrentStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getCurrentStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getCurrentStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getCurrentStatus(ContextWrapper context) {
        // With no stored status, the result is UNKNOWN. A stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Force loader to cancel any operation in progress unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Force expander to stop any operation in progress
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing or empty filename
                // moves the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals wins over a loaded result, so the
                    // playlist is discarded and currentPlaylist is kept.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Send broadcast that operation was cancelled
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent(BROADCAST_LOAD_FINISHED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so a failed
                            // or stale load leaves the previous playlist in place.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent errorIntent = new Intent(BROADCAST_LOAD_FAILED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Send broadcast with error
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand playlist into individual audio tracks in the background
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send broadcast with error
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currPlaylist.id;
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // An earlier CANCEL stops the expansion before any resource arrays are read.
                if (cancelled) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                    // Send broadcast with error
                    broadcastError(null, currPlaylist.id);
                    return;
                } else if (currPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A new builder replaces any earlier one, so onStartCommand and onDestroy
                        // always cancel the most recent expansion.
                        expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Copy the playlist properties into the expander
                            expander.title = currPlaylist.title;
                            expander.artist = currPlaylist.artist;
                            expander.description = currPlaylist.description;
                            expander.artwork = currPlaylist.artwork;
                            expander.ownerName = currPlaylist.ownerName;

                            // The expansion is judged below by whether the builder was cancelled
                            // and whether build returned a playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled builder reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                    // Send broadcast with error
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. currentPlaylist
                    // is replaced only after this call.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent(BROADCAST_EXPAND_FINISHED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the expand broadcast, so the status moves EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING, and receivers get both broadcasts in
                    // that order.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send broadcast with error
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled. If it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service. Intents still queued behind the
            // current one may then never be handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * error stays true unless the write succeeds. A null playlist, a null or empty filename, or an
     * IOException each end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist for writing. Because status is SAVING, onDestroy
            // leaves it alone, but a CANCEL can still mark it cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send broadcast that playlist has been saved
                    broadcastSaved(filename);
                    error = false;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Send broadcast with error
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the stored value. Other threads and components read the stored
     * value through getCurrentStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor settings = prefs.edit();
            if (settings != null) {
                settings.putString(key, status.name());
                // commit writes synchronously, so the new status is visible to getCurrentStatus as
                // soon as setStatus returns.
                settings.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVE_FINISHED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the status just before
        // broadcasting, which makes each error broadcast carry the reason for that failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
