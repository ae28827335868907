/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping a single static in-memory playlist that successful loads and expansions replace. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static getStatus, isLoading, isExpanding and isSaving queries can read progress from any
 * context. Outcomes go out through LocalBroadcastManager with filename, playlist id or status
 * extras. Cancel intents skip the queue in onStartCommand and flag the active loader and expander,
 * which the running handler checks when its step returns. Expansion needs a playlist already in
 * memory and can chain into a save.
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

/**
 * A self-stopping IntentService helper class for loading, expanding and saving playlists on a background thread.
 * Status information is recorded in shared preferences and also broadcast by Intent.
 */
public class Audio469965_PlaylistManager extends IntentService {

    // Intent actions
    private static final String ACTION_LOAD = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.action.EXPAND";
    /**
     * CANCEL is acted on in onStartCommand as soon as it arrives; when the queued copy later
     * reaches onHandleIntent it does nothing.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.action.SAVE";

	// Intent extras
    static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less disables the age check in loadPlaylist; when the extra is absent
     * onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras name string-array resources that are read and passed together to
     * addTracks; a missing extra yields 0, which getStringArray rejects with
     * Resources.NotFoundException.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the expand intent's filename is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";

    // Intent broadcast actions
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation; the status extra
     * explains why, e.g. STALE or NOT_FOUND.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Used for bad input, cancellation and I/O failures alike; the status extra is what tells them
     * apart.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.broadcast.ERROR";

    // Shared preferences holding the service status
    private static final String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager";

    // Playlist currently in memory
    private static Playlist currentPlaylist;

    /**
     * Per-instance copy of the last status written; the preferences copy outlives the instance and
     * is what the static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by load and save: loadPlaylist and savePlaylist each replace it, so cancellation
	 * always targets the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
    /**
     * Set during expansion so onStartCommand and onDestroy can cancel a build in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

	/** Prefix shared by this service's actions and broadcasts */
	public static String getKeyPrefix()
	{
		// Matches the start of every ACTION_ and BROADCAST_ string and of PREFS_NAME; the EXTRA_
		// keys use a different prefix.
		return "com.mivorio.dev722938.app833853.Audio469965.PlaylistManager.";
	}

	/** Constructor */
	public Audio469965_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio469965_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so only receivers registered in the
        // same process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Create an intent but don't launch.
	 * @return the new intent
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		// Explicit intent aimed at this service; the max age of 0 means the saved playlist loads
		// no matter how old its timestamp is.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio469965_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Return the current playlist or null if none
	 * @return the current playlist or null if none
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by all callers and service instances; it stays null until a
		// load, an expansion or setCurrentPlaylist assigns it.
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio469965_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * Return true if the service is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the service is loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper c) {
        // EXPANDING counts as loading here and also as saving in isSaving, since an expansion may
        // end with a save.
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the service is saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return the service status
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that saveStatus writes, so the answer reflects
        // the latest committed status even across instances.
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                String s = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    @Override
    public void onDestroy() {

        // Do not cancel saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename so observers see LOADING for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Load
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Blocks the worker thread until the file is read or loading fails; status is
                // updated inside.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three cancellation signals wins, even if a playlist was read; the
                // expander check can only be set by an earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {

                        // Success
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio469965_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static reference is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new playlist; status stays FRESH
                            // as set by loadPlaylist.
                            currentPlaylist = playlist;  // Set new reference
                            i.putExtra(Audio469965_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audio469965_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {

                        // Failure
                        Intent i = new Intent();
                        i.setAction(Audio469965_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist recorded, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(Audio469965_PlaylistManager.EXTRA_STATUS, status.name());
                        i.putExtra(Audio469965_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand
                Playlist result = null;
                Playlist playlist = getCurrentPlaylist();
                String currPlaylistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    currPlaylistId = playlist.id;
                    int fileResId, titleResId, descriptionResId, typeResId;
                    fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches a cancel that arrived before this request started building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Reusing the current id and title lets receivers match the expanded
                            // playlist to the one they already show.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);  // keep same ID as current playlist
                            if (expander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] trackTypes = res.getStringArray(typeResId);

                                // Copies the playlist-level metadata so the expanded playlist
                                // keeps it; only tracks come from the resources.
                                expander.album = playlist.album;
                                expander.coverArt = playlist.coverArt;
                                expander.artist = playlist.artist;
                                expander.description = playlist.description;
                                expander.ownerName = playlist.ownerName;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy during addTracks or build is
                    // reported as CANCELLED_EXPANDING instead of success.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistId);
                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Success
                if (result != null) {
                    // Status and AudioService are updated before the broadcast, so a receiver
                    // checking getStatus already sees EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent i = new Intent();
                        i.setAction(Audio469965_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;  // Set new reference
                        i.putExtra(Audio469965_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // The save runs on the same worker thread after the EXPANDED broadcast, moving
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {

                    // Failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With status SAVING, onDestroy leaves the loader alone, so a stop or cancel does
                // not cut off this write.
                setStatus(PlaylistStatus.SAVING);

                // Save
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is in memory, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel requests are handled immediately instead of being queued
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be mid-request; the handler reads
                // this flag and the loader and expander states after each step.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id ends the service; IntentService's onDestroy then
                // quits its looper, so queued requests not yet started are dropped.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from the specified file
     * @param filename the filename to load
     * @param maxAgeMillis maximum age of the loaded playlist, or 0 for no limit
     * @return the playlist or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader per load, stored in the field so cancel and onDestroy can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Load and update status
                long timeMillis = System.currentTimeMillis();
                loader.open(this, filename);

                // Skip if loading was cancelled or failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a playlist saved 2 days ago with maxAgeMillis of one day gives age
                    // 2 days, which exceeds the limit and marks it STALE.
                    long age = timeMillis - loader.timestamp;

                    // A negative age means the saved timestamp is later than now; with a limit
                    // set, that is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // FRESH is recorded only after readPlaylist returns, and AudioService is
                        // told before the handler broadcasts.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Save a playlist to the specified filename.  If successful, send a broadcast. */
    private void savePlaylist(Playlist playlist, String filename) {

        // Save
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to save; storing it in the field replaces any loader left
        // from an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is recorded before the broadcast so receivers see it in getStatus.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Broadcast "saved" notification */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(Audio469965_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio469965_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /** Broadcast error notification */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is taken from the field at send time, so callers set the error or
        // cancel status before calling.
        Intent i = new Intent();
        i.setAction(Audio469965_PlaylistManager.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when known, so receivers must treat both as
        // optional.
        i.putExtra(Audio469965_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(Audio469965_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Audio469965_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Updates the field and the preferences together; the field feeds broadcasts and onDestroy,
     * the preferences feed the static queries.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATUS, s);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, s.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                e.commit();
            }
        }
    }

    /**
     * Key of the single status entry inside the PREFS_NAME preferences file.
     */
    private static final String STATUS = "STATUS";
}
