/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static status helpers can read it
 * without a service instance. The playlist that was last loaded or expanded is kept in a static
 * field, which expand and save then read. Cancel requests are handled in onStartCommand on the
 * main thread. There they set a flag and cancel the running loader or builder before the queued
 * cancel intent reaches onHandleIntent, which ignores it.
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

public class Audio469957_PlaylistManager extends IntentService {


    /**
     * Package-visible and also returned by getPreferencesName, so other classes can open the same
     * preferences file that holds the status.
     */
    static final String PREFERENCES_NAME = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOADING = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance. It is written after a successful load or
     * expand and by setLoadedPlaylist, and read by expand, save and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onDestroy; sendErrorBroadcast copies its name into the error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created on the worker thread but cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by onStartCommand on a cancel request, then checked after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Audio469957_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio469957_PlaylistManager.class.getSimpleName());

    }

    /**
     * Builds a start intent for loading filename; with a max age of 0, loadPlaylist skips its age
     * check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469957_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set this to 0 to always reload file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null when loading was cancelled, failed, found
     * no file or found a file that was too old. In each null case the reason is left in status for
     * the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;



        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before opening, so the age is measured from the start of this
                // load.
                long currentTime = System.currentTimeMillis();

               playlistLoader.open(this, filename);
                // A cancelled or failed load without an exception sets a cancelled or error status
                // and returns null.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    //not successful or cancelled
                    setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // Loaded. Check date
                    long fileAgeMilliseconds = currentTime - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any file. With the default of 86,400,000 ms,
                    // a file stamped 3,600,000 ms ago is read as FRESH, while one 90,000,000 ms
                    // old is STALE. A timestamp in the future gives a negative age and also counts
                    // as STALE.
                    if ( (maxAgeMilliseconds <= 0) || ((fileAgeMilliseconds >= 0) && (fileAgeMilliseconds<=maxAgeMilliseconds))) {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the new playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return result;
    }

    /**
     * Returns the last status of the playlist, as persisted to shared preferences so other objects can read it
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been written yet; otherwise the enum name
        // stored by writeStatusPref is mapped back with valueOf.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            String statusName = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);

        }
        return result;

    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /**
     * Replaces the shared playlist that expand and save work on, without changing the status or
     * sending a broadcast.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio469957_PlaylistManager.loadedPlaylist = loadedPlaylist;

    }

    /**
     * Writes playlist to filename through a PlaylistLoader and reports SAVED with a saved
     * broadcast. A null playlist, a null or empty filename, or an IOException all end at
     * ERROR_SAVING and an error broadcast carrying the filename. The success path returns early,
     * so it never reaches those final lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);

    }

    /**
     * Every status change goes through here, so the field and the stored preference always hold
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(KEY_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns already sees
     * the new value.
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status name, so callers set the failure status first. The filename and
     * playlistId are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }




    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * These checks read the stored status rather than the field, so they work from any context
     * even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this local manager, so they reach only receivers registered
        // within the app's own process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut short, because the loader is left alone while status is
        // SAVING. Otherwise a running or pending load is marked cancelled, and a running or
        // pending expansion is always cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so isLoadingOrExpanding reports true while the file is
            // being read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 hours
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist nowLoadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Three cancel sources are checked in order: the flag set by onStartCommand,
                    // the loader's own state, and a builder left from an earlier expand in this
                    // service instance. Each ends with CANCELLED_LOADING and an error broadcast,
                    // even when a playlist was read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlistLoader != null && playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }

                    // The static field is set before the broadcast goes out, so receivers that
                    // call getLoadedPlaylist already see the new playlist.
                    if (nowLoadedPlaylist != null) {

                        if (nowLoadedPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = nowLoadedPlaylist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, nowLoadedPlaylist.id);
                            broadcastManager.sendBroadcast(successIntent);

                        }
                    } else {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, including
                        // when the loader failed without an exception.
                        successIntent.putExtra(EXTRA_STATUS, status.name());
                        successIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(successIntent);

                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING straight away.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                final Playlist currentPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The builder keeps the current playlist's id and title. The next
                            // lines copy its current track, repeat and shuffle modes and playback
                            // position, so that playback state carries over to the expanded
                            // playlist.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.currentTrack = currentPlaylist.currentTrack;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.playbackPosition = currentPlaylist.playbackPosition;
                                // The four string arrays from resources are passed together to
                                // addTracks, and build produces the new playlist.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

                            }

                        }
                    }
                    // Checked after building, so a cancel that arrives during addTracks or build
                    // throws away the result and reports CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before loadedPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);


                        if (expandedPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = expandedPlaylist;
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }


                        // The save runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }

                }
                else {

                    // With no loaded playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when savePlaylist then rejects a null playlist or filename
                // and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL_LOADING.equals(action)) {
                // Do nothing
                // see onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it for
     * the worker. A cancel can therefore reach a load or expansion already in progress instead of
     * waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {

                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();

                }
                // stopSelf leads to onDestroy, which repeats the loader and builder cancellation.
                // The cancel intent is still handed to super and is later ignored by
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
