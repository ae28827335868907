/*
 * Runs playlist loading, expanding and saving one queued intent at a time on an IntentService
 * worker thread, and reports each outcome through local broadcasts. Every step goes through
 * updateStatus, which sets a volatile in-memory status and also commits it to shared preferences,
 * so the static status helpers can read it from any component that has a context. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE both work from, so a playlist
 * must be loaded or set before either is sent. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the active loader or builder; the worker thread checks those flags after
 * each long step.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469955_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the status entry written by updateStatus and read by
     * readStatus.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager";

    /**
     * Extra keys use this prefix, which differs from the action and broadcast prefix returned by
     * getPrefix.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev722938.app833853.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_PREFIX + "extra.STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; the main thread marks it cancelled through
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so it outlives a single service instance and can be reached by the static accessors
     * without a running service.
     */
    private static Playlist currentPlaylist;

    public Audio469955_PlaylistManager() {
        super("Audio469955_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by a save is not marked cancelled while the status is SAVING; a pending
        // or running load loader is.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Creates an intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469955_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no age limit in loadPlaylist, so this intent reads the file however
        // old it is; the one-day default applies only when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist, given the specified filename and max age
     *
     * @param filename       the filename
     * @param maxAgeMillis   the maximum age (0 or less for no limit)
     * @return the loaded playlist (null if not loaded)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before open, so the age is measured against the moment the load started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // When the loader reports cancelled or failed, nothing is read and null is
                // returned; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max of 86400000 and a timestamp 3600000 ms before now, the
                    // age is 3600000 and the file is read as FRESH; a timestamp two days old gives
                    // 172800000, which is over the limit, so it is STALE and nothing is read; a
                    // timestamp after now gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sets the
                        // static field, and even if onHandleIntent later treats the load as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // The FileNotFoundException catch must come before the IOException catch because
                // it is a subclass; otherwise Java rejects it as unreachable.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field now holds a saving loader, which onDestroy leaves alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING because the status was updated on the line
            // before.
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // constant name; updateStatus only ever stores name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Call this before broadcastError, because that method reads the status field to fill the
     * status extra.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusToPrefs(STATUS_PREF_NAME, newStatus);
    }

    /**
     * Must match the literal "STATUS" key that readStatus checks.
     */
    private static final String STATUS_PREF_NAME = "STATUS";

    private void saveStatusToPrefs(String prefName, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, stat.name());
                // commit writes synchronously, so a readStatus call made right after this one sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses whatever status was set most recently, so callers update the status first.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns the current playlist
     *
     * @return a Playlist (will be null if not loaded)
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load, an expand or setCurrentPlaylist stores a playlist.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status, so the result reflects the last step committed by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that EXPAND and SAVE work from, without changing the status or
        // sending a broadcast.
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Ignore null intents
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        // ---------------------
        // Handle a LOAD request
        // ---------------------
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked; a missing filename replaces it
            // with ERROR_LOADING.
            updateStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);

            // Because cancelled stays set, a load that finished before a CANCEL arrived is still
            // reported as CANCELLED_LOADING, and its playlist is not stored.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on a successful load, so a failed or
                    // stale load keeps the previous one.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME,
                        filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            else {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }
        }

        // -----------------------
        // Handle an EXPAND action
        // -----------------------
        else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // This local copy shadows the static field, so the id and fields used below all come
            // from the same playlist even if the static field is replaced meanwhile.
            Playlist currentPlaylist = Audio469955_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;
            // Each id defaults to 0 and is passed to getStringArray, so callers must supply a
            // valid string-array resource for all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfter = false;
            // saveAfter is read whenever the filename is not exactly the empty string, including
            // null; a null filename then makes savePlaylist end in ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfter =
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // The flag is checked only once, before building; a later cancel is seen through the
            // builder instead.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }

            else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder takes the current playlist's id and source URL, so the expanded
                    // playlist keeps the same id.
                    expander =
                        new Playlist.PlaylistBuilder(currentPlaylist.id,
                            currentPlaylist.sourceUrl);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = expander;
                        builder.baseDir = currentPlaylist.baseDir;
                        builder.title = currentPlaylist.title;
                        builder.description = currentPlaylist.description;
                        builder.extra = currentPlaylist.extra;
                        playlist =
                            builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checks the builder's own flag, set from the main thread by onStartCommand or
            // onDestroy; a cancel during the build discards the result.
            if (Audio469955_PlaylistManager.this.expander != null
                && Audio469955_PlaylistManager.this.expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. The static field is
                // replaced just below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio469955_PlaylistManager.currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                // With saving, the status moves from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING, and a second broadcast follows the expanded one.
                if (saveAfter) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                // Reached when the build returns null or no resources were available.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // ---------------------
        // Handle a SAVE action
        // ---------------------
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; when no playlist is current it ends in ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        // -----------------------------------------------
        // A CANCEL action is handled in onStartCommand
        // -----------------------------------------------
        else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Handles a CANCEL request right away by stopping any running load or
     * expansion, then passes the intent on to the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can reach a loader or builder
        // that the worker thread is busy with.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; a queued CANCEL reaches
        // the empty branch in onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix() {
        // This literal matches the prefix of the action and broadcast names, not
        // PLAYLIST_MANAGER_PREFIX used for the extra keys.
        return "com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.";
    }

}
