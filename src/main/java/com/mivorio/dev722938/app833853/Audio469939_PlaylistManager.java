/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as readStatus can
 * answer without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read. A cancel intent is acted on in onStartCommand
 * on the main thread, which sets flags and cancels the active loader or builder; the worker checks
 * those flags after each long step.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469939_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";
    /**
     * One day: 1000*60*60*24 = 86,400,000 ms, which fits in int arithmetic before widening to
     * long. It is used only when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469939.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every service instance and by callers through the static accessors; set after a
     * successful load or expansion and read by expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Builder and loader hold the operation in progress so onStartCommand and onDestroy can cancel
     * it from the main thread; savePlaylist also replaces loader with a save loader.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus of any service instance, and
     * returns UNKNOWN when nothing was stored. A stored name matching no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public Audio469939_PlaylistManager() {
        super("Audio469939_PlaylistManager");
    }

    /**
     * Sets max age 0, which makes loadPlaylist skip the staleness check and read the file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD , null, context, Audio469939_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; intents from
                // createLoadIntent carry 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // carrying only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a cancel can arrive on the main thread while
                    // the loader runs; any of the three flags wins, so a playlist read just before
                    // the cancel is discarded.
                    if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else if (p != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets this playlist.
                        currentPlaylist = p;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist cp = currentPlaylist;
                if (cp != null) {
                    final String playlistId = cp.id;
                    // Each id defaults to 0 when missing; the four extras must name string-array
                    // resources for getStringArray to succeed.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a cancel that arrived before building began; it returns without
                    // touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    } else {
                        if (cp != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before use so onStartCommand can cancel it
                                // while addTracks or build runs.
                                builder = new Playlist.PlaylistBuilder(cp.id, cp.name);
                                if (builder != null) {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    // The expanded playlist keeps the current one's id, name and
                                    // these metadata fields.
                                    builder.description = cp.description;
                                    builder.artwork = cp.artwork;
                                    builder.author = cp.author;
                                    builder.category = cp.category;
                                    builder.ownerName = cp.ownerName;
                                    p = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a built playlist is dropped
                    // when builder.cancel() ran meanwhile.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives p, the expanded playlist, although currentPlaylist is
                        // replaced only below.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving moves the status from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast after the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static currentPlaylist, so a load or expansion must have succeeded
                // first; otherwise savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is acted on at once, before it reaches the worker queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued, and
            // onDestroy then cancels anything still running.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the save loader and is left alone, so a save in progress is
        // not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file opened without cancellation or failure and is fresh
     * enough; every other path returns null after setting a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening does not count towards the age.
                final long ts = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = ts - loader.timestamp;
                    // A max age of 0 or less disables the check. With the one-day default, a file
                    // stamped 90,000,000 ms before ts has age 90,000,000 > 86,400,000 and is
                    // STALE; a timestamp later than ts gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Not reached when open left the loader cancelled or failed. Then p stays
                        // null and the status is set below.
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent stores p in currentPlaylist, and even when a
                        // cancel seen afterwards discards the result.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A missing playlist or filename gives ERROR_SAVING and an error broadcast instead of a
        // save attempt.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because expansion reaches this method with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reports the status set just before each call; extras are added only for non-null arguments.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Updates the field and the persisted copy together so broadcasts and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }
}
