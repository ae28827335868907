/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist and checks
 * its age, EXPAND rebuilds the loaded playlist with tracks from four string-array resources, and
 * SAVE writes the current playlist to a file. The three steps share the static currentPlaylist, so
 * EXPAND and SAVE act on whatever the last successful LOAD or EXPAND, or setCurrentPlaylist, left
 * there. Each step records its progress through setStatus, which keeps both a volatile field and a
 * SharedPreferences copy that the static readStatus helpers query, and then reports the outcome as
 * a local broadcast. CANCEL is intercepted in onStartCommand on the main thread, so it can stop
 * the loader or builder while the worker thread is still busy.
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

/**
 * Intents are handled one at a time on a single worker thread, where loader and expander are
 * created. onStartCommand and onDestroy run on the main thread and reach them through volatile
 * fields.
 */
public class Audio469948_PlaylistManager extends IntentService
{
    /**
     * Action to load the playlist
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action to expand the playlist files/titles
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Action to save the playlist
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Action to cancel the loader
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Filename parameter
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";

    /**
     * MaxAgeMillisecs parameter
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * filesResId parameter
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";

    /**
     * titlesResId parameter
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * descriptionsResId parameter
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * trackTypesResId parameter
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * saveAfterExpanding parameter
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status of this IntentService
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";

    /**
     * Playlist ID parameter
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Playlist loaded broadcast action
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Playlist not loaded broadcast action
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Playlist saved broadcast action
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Playlist expanded broadcast action
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Assorted error broadcast action
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Name of the SharedPreferences file holding the status
     */
    private static final String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469948.PlaylistManager";

    /**
     * Key of the stored status
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile status of this IntentService
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the LOAD step, which savePlaylist replaces with one that writes.
     * onDestroy reads it to decide whether to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the last EXPAND step and keeps it after the step ends, so a later LOAD
     * in this instance also reports cancellation if this builder was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every LOAD or EXPAND handled later by this
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Broadcast manager for sending status update broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The currently loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Gets the prefix for the constants defined in this class
     */
    public static String getActionPrefix()
    {
        // Built by concatenation when the class initializes. Every ACTION_ and BROADCAST_ constant
        // starts with it, so senders and receivers must use this same prefix to match.
        return "" + "com." + "mivorio" + "." + "dev" + "722938" + "." + "app" + "833853"
            + ".Audio469948.PlaylistManager.";
    }

    public Audio469948_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio469948_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay within this app's process, and receivers must register with the same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so cancellation reaches the
            // worker thread's loader or builder at once instead of waiting behind the running job.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Saving also uses the loader field, so while the status is SAVING the loader is left
        // alone to let the write finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Status is written first, so readStatus shows LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day (1000 × 60 × 60 × 24 = 86,400,000 ms). createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                // A null filename leaves no filename extra in the error broadcast, since
                // broadcastError skips null. An empty one is sent as is.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // if cancelled, report the cancellation
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    // Also reached when the builder of an earlier EXPAND in this instance was
                    // cancelled, not only this load's loader.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // Reached with the status that loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, which receivers read from EXTRA_STATUS.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
                else if (playlist != null)
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // save reference to playlist for subsequent expansion steps
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole step works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist originalPlaylist = currentPlaylist;

                // EXPAND needs a prior successful LOAD or setCurrentPlaylist. Without one, the
                // error broadcast carries neither a filename nor an id.
                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                final String origPlaylistId = originalPlaylist.id;

                // Each id must be supplied. An absent extra yields 0, which is not a valid
                // resource id, so getStringArray below throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // still runs and reports ERROR_SAVING. An empty filename skips saving without any
                // broadcast.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder starts from the original playlist's id and title.
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);

                            // add various properties from the original unexpanded playlist
                            expander.shortDescription = originalPlaylist.shortDescription;
                            expander.stationUrl = originalPlaylist.stationUrl;
                            expander.longDescription = originalPlaylist.longDescription;
                            expander.logoUrl = originalPlaylist.logoUrl;
                            expander.ownerName = originalPlaylist.ownerName;

                            // The arrays are passed in the order files, titles, descriptions,
                            // track types. Cancellation during this call is checked below through
                            // expander.isCancelled.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // if cancelled, report the cancellation
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
                else if (newPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
                else
                {
                    // Status is set before the service callback and the broadcast, so receivers
                    // that call readStatus see EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);

                    // the service releases what it held for this playlist's id
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null)
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // save reference to fully-expanded playlist
                        currentPlaylist = newPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving afterwards overwrites EXPANDED with SAVED or ERROR_SAVING and sends
                    // its own broadcast.
                    if (save)
                        savePlaylist(newPlaylist, filename);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds, which is the expanded playlist if
                // EXPAND succeeded. A null playlist here ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handle actual playlist loading
     *
     * @param filename        Filename of local playlist
     * @param maxAgeMillisecs Maximum age of playlist file in milliseconds
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the time spent reading the file does not count toward its
                // age.
                final long now = System.currentTimeMillis();

                // read playlist file
                loader.open(this, filename);

                // check if loader cancelled for some reason
                if (loader.isCancelled())
                    return playlist;

                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: with maxAgeMillisecs 86,400,000, a file stamped 90,000,000 ms ago is
                // STALE. A timestamp later than now gives a negative age, which is also STALE, and
                // maxAgeMillisecs 0 skips the check.
                final long age = now - loader.timestamp;

                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // if successful, create playlist
                playlist = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // prepare playlist at the service level
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returns null on cancellation, failure, staleness or any caught exception, leaving the
        // reason in status.
        return playlist;
    }

    /**
     * Any path that does not reach a successful save falls through to the ERROR_SAVING broadcast:
     * a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loading loader with one wrapping the playlist. While the status is
            // SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    ok = true;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Set the current status
     *
     * @param status The new status as a member of the PlaylistStatus enum
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the EXTRA_STATUS of broadcasts from this instance. The stored copy lets
        // other components read the status through readStatus.
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Write the given status to the shared preferences
     *
     * @param key    The name of the key under which to write the value
     * @param status The value to write
     */
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after the following
                // broadcast already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error occurred in this service
     */
    private void broadcastError(String filename, String stationId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell error kinds apart by this status name, so setStatus must run before each
        // call.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        // Sent under the playlist id key. Expansion errors pass the original playlist's id; the
        // other callers pass null.
        if (stationId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, stationId);

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        // The field is static, so the playlist outlives each service instance, which stops once
        // its queue is empty, and stays visible to other classes in the package.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Read the status of this IntentService from the shared preferences
     *
     * @param context Context to obtain SharedPreferences from
     * @return The last known status of this IntentService
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get application settings
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            // read the stored status if available
            if (settings.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING is reported by both isLoading and isSaving, so a caller checking either one
        // also waits for expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469948_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so an old file is still loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

}
