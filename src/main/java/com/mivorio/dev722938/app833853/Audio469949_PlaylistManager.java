/*
 * Loads a playlist from a named file, expands the in-memory current playlist with tracks taken
 * from string-array resources, and saves it back, reporting each outcome through local broadcasts.
 * onHandleIntent handles one queued intent at a time on the worker thread and dispatches to
 * loadPlaylist, the expand branch or savePlaylist. Status changes go through setStatus, which also
 * writes the status to shared preferences so that static helpers such as isLoading can query it
 * from other components. The static currentPlaylist is what EXPAND and SAVE work on, and it is
 * replaced after a successful load or expansion. A CANCEL intent is acted on in onStartCommand, on
 * the main thread, where it flags the loader or builder in use.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev722938.app833853.Playlist.PlaylistBuilder;
import com.mivorio.dev722938.app833853.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469949_PlaylistManager extends IntentService {

    // Actions and extras the service handles
    private static final String ACTION_LOAD = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.action.CANCEL";
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds. A value of 0 turns the age check in loadPlaylist off,
     * and an intent without this extra gets 24 hours in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Receiver actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.ERROR";

    /**
     * Shared-preferences file that holds the status under the key "STATUS"; saveStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager";

    /**
     * Static, so it outlives a single service instance and can be read or set by callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent. Nothing in this class clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; error and NOT_LOADED broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio469949_PlaylistManager() {
        super("Audio469949_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service that accepts the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469949_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The extra must be a long, because getLongExtra ignores an int extra and would fall back
        // to the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. On cancel the status is
     * left unchanged, so it stays LOADING; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String assetName, long maxAgeMilliseconds) {
        Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before open, so the age is measured against the time the load started.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, assetName);
                // If error or cancelled just return
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return result;
                // If playlist is too old return NULL and leave status as STALE
                long playlistAge = now - playlistLoader.timestamp;
                if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // On success AudioService is notified before onHandleIntent stores the
                    // playlist as currentPlaylist and broadcasts it.
                    result = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Reads only the preferences file, so any context can check the service's state without
     * binding to it. Returns UNKNOWN when no status has been stored. valueOf throws if the stored
     * name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ names but not the EXTRA_ names, which lack
     * the Audio469949 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name produces ERROR_SAVING and an error broadcast without
     * writing anything. Otherwise the status moves SAVING to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String assetName) {
        if (playlist == null || assetName == null || "".equals(assetName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(assetName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Create internal loader to write playlist
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, assetName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(assetName);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(assetName, null);
            }
        }
    }

    /**
     * Keeps the field and the stored value in step, so broadcastError (which reads the field) and
     * readStatus (which reads preferences) report the same state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // updated before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name so receivers can tell which failure happened. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. For example, a stored EXPANDING
     * makes isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Skips cancelling the loader while a save is in progress; a pending or running builder is
     * cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is validated, so isLoading reports true for the whole
                // load attempt.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. This default applies only when the extra is
                // absent; createLoadIntent sends 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000l);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load and takes precedence over its result, so
                // a playlist read just before a cancel is dropped and reported as
                // CANCELLED_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // If loading or expanding was cancelled we just leave now...
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Notify listeners that the playlist was loaded
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success; after a failed load the
                        // previous playlist stays in place.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The NOT_LOADED broadcast is sent for every null result that was not
                    // cancelled.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the playlist held at this moment; when there is none, the result
                // is ERROR_EXPANDING with no id in the broadcast.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // cannot resolve it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename passes this test; savePlaylist
                    // then rejects it with ERROR_SAVING after the expansion has succeeded.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            (intent
                                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        // Get expanded playlist
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id and title, and below its
                            // description, image URL, author and link, so only the track list
                            // comes from the resources.
                            playlistExpander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.link = oldPlaylist.link;
                                playlist = playlistExpander.
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If expanding was cancelled...
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Notify listeners of the expanded playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String assetName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, assetName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
     * reaches the job in progress instead of waiting behind it, and the CANCEL intent itself is
     * still queued and then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (action != null)
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // loadPlaylist sees this state through isCancelled after open returns, and
                    // onHandleIntent then reports CANCELLED_LOADING.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        return super.onStartCommand(intent, flags, startId);
    }
}
