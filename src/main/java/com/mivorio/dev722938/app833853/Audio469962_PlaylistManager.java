/*
 * An IntentService that loads, expands and saves playlists one queued intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent action to loadPlaylist, the expand branch, or savePlaylist. Each step records a
 * PlaylistStatus through setStatus, both in a field and in shared preferences, so other components
 * can poll it with readStatus and the is-helpers. The static currentPlaylist is the source for
 * expand and save, and the loaded and expanded broadcasts replace it. Cancel intents are acted on
 * in onStartCommand on the main thread, which flags the running loader or builder and the
 * cancelled field that the worker checks after its long steps.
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

public class Audio469962_PlaylistManager extends IntentService
{
    /**
     * Preference key under which setStatus stores the name of the last PlaylistStatus; readStatus
     * looks it up in the PREFS_NAME file.
     */
    private static final String KEY_PLAYLIST_LAST_STATUS = "STATUS";

    /**
     * Also the base of getActionPrefix, and the start of every action string below.
     */
    private static final String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager";

    /**
     * Actions this service accepts; CANCEL is acted on in onStartCommand, and onHandleIntent does
     * nothing with it.
     */
    static final String action_EXPAND_PLAYLIST = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.action.EXPAND";
    private static final String action_LOAD_PLAYLIST  = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.action.LOAD";
    private static final String action_SAVE_PLAYLIST = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.action.SAVE";
    private static final String action_CANCEL_PLAYLIST = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent when work finishes; broadcastError uses its own action string
     * instead of one of these.
     */
    static final String action_PLAYLIST_LOADED = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String action_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String action_PLAYLIST_SAVED = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String action_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String KEY_PREFIX = "com.mivorio.dev722938.app833853.PlaylistManager.";

    static final String extra_FILENAME = KEY_PREFIX + "extra.FILENAME";
    private static final String extra_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String extra_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String extra_STATUS = KEY_PREFIX + "extra.STATUS";
    private static final String extra_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String extra_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    private static final String extra_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The builder and loader of the job in progress are volatile because onStartCommand and
     * onDestroy cancel them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the last status passed to setStatus; the not-loaded and error broadcasts copy its name
     * into extra_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a cancel intent and never set back to false in this class, so later intents
     * handled by the same instance also see it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which runs only when the value
     * is above 0; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(action_LOAD_PLAYLIST, null, context,
                Audio469962_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);

        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Static, so it outlives each service instance; it is replaced by setCurrentPlaylist and by
     * the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need only a context
     * and still report the last written status after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio469962_PlaylistManager()
    {
        super("Audio469962_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish its write: the loader is only cancelled when the status
        // is not SAVING. The builder is cancelled whenever it is pending or running.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job that
        // onHandleIntent is still running; the cancel intent itself is still passed to super and
        // queued.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (action_CANCEL_PLAYLIST.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (action_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_FILENAME);

                Playlist newPlaylist = null;

                /* Defaults to one day. */
                long maxAgeMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends at once with ERROR_LOADING and an error broadcast,
                // without calling loadPlaylist.
                if ((filename != null) && !"".equals(filename))
                {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                    
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel during the load wins over
                // whatever loadPlaylist set: the status becomes CANCELLED_LOADING even if a
                // playlist was read. A builder left cancelled by an earlier expand also counts.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // A null result covers the stale, not-found and error cases; the not-loaded
                // broadcast carries the status that loadPlaylist set, so receivers can tell STALE
                // from NOT_FOUND.
                if (newPlaylist != null)
                {
                    broadcastPlaylistLoaded(newPlaylist, filename);
                }
                else
                {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (action_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a later setCurrentPlaylist cannot change the source
                // while the expansion runs.
                final Playlist sourcePlaylist = currentPlaylist;

                Playlist newPlaylist = null;

                /* currentPlaylist should not be null if we are expanding a
                 * playlist.
                 */
                if (sourcePlaylist != null)
                {
                    final String playlistId = sourcePlaylist.id;

                    final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);

                    final String origFilename = intent.getStringExtra(extra_FILENAME);
                    // Saving after the expansion needs both the extra and a filename that is not
                    // the empty string; with a filename of "" it is false whatever the extra says.
                    final boolean writeThrough = !"".equals(origFilename)
                            && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // The expanded playlist keeps the source's id, title, author,
                                // description, artwork and link; only the tracks come from the
                                // four resource arrays.
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.artworkUrl = sourcePlaylist.artworkUrl;
                                expander.link = sourcePlaylist.link;

                                newPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reaches the builder during addTracks or build is reported as
                    // CANCELLED_EXPANDING, even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    }
                    
                    if (newPlaylist != null)
                    {
                        // The order is status, then AudioService, then the broadcast, which also
                        // replaces currentPlaylist, then the optional save. A write-through save
                        // moves the persisted status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        broadcastPlaylistExpanded(newPlaylist);

                        if (writeThrough)
                        {
                            savePlaylist(newPlaylist, origFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (action_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves currentPlaylist as it is at this moment; savePlaylist itself sets
                // ERROR_SAVING when the playlist or filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(extra_FILENAME));
            }
            else if (action_CANCEL_PLAYLIST.equals(action))
            {
                /* Handled in onStartCommand(). */
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, each leaving a different
     * status behind. On cancel the status stays LOADING, so the caller's cancel check can set
     * CANCELLED_LOADING. Only a successful read sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before open, so the age counts from the start of this load.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    /* Cancelled or failed: there is no playlist to return. */
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                    return null;
                }
                
                // With the one-day default (86,400,000 ms) and a file stamped two days ago, the
                // age is 172,800,000 ms, which is over the limit, so the result is STALE. A
                // timestamp in the future gives a negative age and is also STALE.
                long ageInMillisecs = now - loader.timestamp;

                if ((maxAgeMillisecs > 0)
                        && ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeMillisecs)))
                {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is a subclass of it;
                // otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist. onDestroy would now
            // target this loader, but it skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached when the playlist or filename is missing or the save throws; the filename,
        // possibly null, goes into the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then the preference. Because commit writes synchronously, a
     * readStatus called after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        writeStatusPref(KEY_PLAYLIST_LAST_STATUS, status);
    }
    
    /**
     * PREFS_NAME plus a dot is the shared start of every action and broadcast string that has the
     * Audio469962 segment.
     */
    public static String getActionPrefix()
    {
    	return PREFS_NAME + ".";
    }

    /**
     * Returns UNKNOWN when no status has ever been written; otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus psResult = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(KEY_PLAYLIST_LAST_STATUS))
        {
            psResult = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_LAST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return psResult;
    }

    private void writeStatusPref(final String key, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null)
            {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist gets the
     * playlist named by extra_PLAYLIST_ID.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent bcIntent = new Intent();
            bcIntent.setAction(action_PLAYLIST_LOADED);
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            bcIntent.putExtra(extra_FILENAME, filename);
            bcIntent.putExtra(extra_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(bcIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction(action_PLAYLIST_NOT_LOADED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bcIntent.putExtra(extra_STATUS, status.name());
        bcIntent.putExtra(extra_FILENAME, filename);

        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        if (expandedPlaylist != null)
        {
            Intent bcIntent = new Intent();
            bcIntent.setAction(action_PLAYLIST_EXPANDED);
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with loading, the expanded playlist becomes currentPlaylist before receivers are
            // told.
            setCurrentPlaylist(expandedPlaylist);

            bcIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(bcIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction(action_PLAYLIST_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        bcIntent.putExtra(extra_FILENAME, filename);

        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * extra_STATUS is always present; the filename and playlist id are added only when they are
     * non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bcIntent.putExtra(extra_STATUS, status.name());

        if (filename != null)
        {
            bcIntent.putExtra(extra_FILENAME, filename);
        }

        if (playlistId != null)
        {
            bcIntent.putExtra(extra_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bcIntent);
    }
}
