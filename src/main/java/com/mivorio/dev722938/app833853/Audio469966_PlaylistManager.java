/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. A load goes through loadPlaylist, which opens a
 * Playlist.PlaylistLoader, checks its timestamp against a maximum age and hands the result to
 * AudioService. An expand rebuilds the current playlist with tracks taken from string-array
 * resources named in the intent. A save writes the current playlist to a file. The static
 * currentPlaylist passes the playlist between these steps, and each phase is stored both in a
 * field and in private shared preferences, where loadStatus reads it back.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469966_PlaylistManager extends IntentService
{
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while the
     * worker thread is using it; savePlaylist also reuses this field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent in onStartCommand, and it stays true for the life of this
     * service instance.
     */
    private volatile boolean        cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so it outlives the service instance, which lets a later expand or save request see
     * the playlist stored by an earlier load.
     */
    private static Playlist         currentPlaylist;
    /**
     * Kept in step with the stored preference by setStatus; broadcastError and the not-loaded
     * broadcast read it directly.
     */
    private volatile PlaylistStatus status;

    public Audio469966_PlaylistManager()
    {
        super("Audio469966_PlaylistManager");
        // The name passed to super names the IntentService worker thread.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio469966_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so any component with a context
     * can call them, even when no service instance is alive; they see whatever phase was stored
     * last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when the max age is above zero; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context cx, String f)
    {
        final Intent t = new Intent("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.action.LOAD", null, cx, Audio469966_PlaylistManager.class);
        t.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", f);
        t.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return t;
    }

    /**
     * The field is set before the value is stored, and broadcastError reads the field, so callers
     * set the status before they broadcast.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS, status);
    }

    static final private String STATUS = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it turns the stored name()
     * written by saveStatus back into the enum with valueOf.
     */
    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        PlaylistStatus t = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS))
        {
            t = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return t;
    }

    /**
     * The STATUS extra tells receivers which failure or cancellation happened; the filename and id
     * extras are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while saving, because savePlaylist has put its writer in the
        // loader field; otherwise a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String f = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is missing; createLoadIntent
                // sends 0.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist p = null;
                // A null or empty filename stops at once with ERROR_LOADING, and the error
                // broadcast carries no filename and no id.
                if ((f != null) && !"".equals(f))
                {
                    p = loadPlaylist(f, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(f, null);
                    return;
                }
                // Cancellation is checked after loading returns, so it replaces whatever status
                // loadPlaylist set; a builder left cancelled by an earlier expand in this instance
                // also counts.
                if (cancelled || (((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(f, null);
                }
                else if (p != null)
                {
                    if (p != null)
                    {
                        final Intent t = new Intent();
                        t.setAction("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        t.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist gets the new one.
                        Audio469966_PlaylistManager.setCurrentPlaylist(p);
                        t.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", f);
                        t.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(t);
                    }
                }
                else
                {
                    // A null playlist without cancellation means NOT_FOUND, STALE or
                    // ERROR_LOADING, and the status extra tells which.
                    final Intent t = new Intent();
                    t.setAction("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    t.addCategory(Intent.CATEGORY_DEFAULT);
                    t.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS", status.name());
                    t.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", f);
                    broadcastManager.sendBroadcast(t);
                }
                return;
            }
            if ("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.action.EXPAND".equals(action))
            {
                // Status becomes EXPANDING before any check, so isExpanding reports true for the
                // whole request, failures included.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String i = null;
                if (playlist != null)
                {
                    i = playlist.id;
                    Playlist expanded = null;
                    // Each of these extras is a string-array resource id that is passed to
                    // getStringArray below.
                    int fi = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", 0);
                    int ti = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int di = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int ttti = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String f = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
                    // Example: with a null filename, !"".equals(null) is true, so when the flag is
                    // set, savePlaylist gets a null name and reports ERROR_SAVING.
                    boolean shouldSaveExpanded = !"".equals(f)
                            && intent.getBooleanExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This check happens before any resources are read, so a cancel that arrives
                    // first costs no building work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The builder takes the source playlist's id and name, so the expanded
                            // playlist keeps the original id.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(fi);
                                String[] titles = resources.getStringArray(ti);
                                String[] descriptions = resources.getStringArray(di);
                                String[] trackTypes = resources.getStringArray(ttti);
                                // carry the playlist's own properties over to the expanded copy
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.build = playlist.build;
                                expander.version = playlist.version;
                                expander.ownerName = playlist.ownerName;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while addTracks or build
                    // runs; its result is then dropped.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, i);
                        return;
                    }
                    if (expanded != null)
                    {
                        // AudioService learns of the expanded playlist before the broadcast goes
                        // out; an optional save afterwards moves the status on to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            final Intent t = new Intent();
                            t.setAction("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            t.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio469966_PlaylistManager.setCurrentPlaylist(expanded);
                            t.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(t);
                        }
                        if (shouldSaveExpanded)
                        {
                            savePlaylist(expanded, f);
                        }
                        return;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, i);
                        return;
                    }
                }
                // Reached only when there was no current playlist, so i is still null and the
                // error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, i);
                return;
            }
            else if ("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.action.SAVE".equals(action))
            {
                // With no current playlist, savePlaylist sends the status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String f = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, f);
                return;
            }
            else if ("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.action.CANCEL".equals(action))
            {
                // The cancel work was already done in onStartCommand, before this intent was
                // queued.
                return; // do nothing, action is used to cancel the service
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // takes effect while the worker is still busy with an earlier request.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.action.CANCEL".equals(action))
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
                // stopSelf leads to onDestroy, which cancels again any loader or builder that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: with a max age of one day (86,400,000 ms) and a timestamp 25 hours old, age is
     * 90,000,000, so the status becomes STALE and null is returned; a timestamp in the future
     * gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so time spent opening the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A loader that is cancelled but not failed takes neither branch, so p stays null
                // and the status stays LOADING until onHandleIntent reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return p;
                    }
                    p = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end at the
     * ERROR_SAVING status and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String f)
    {
        if ((playlist != null) && (f != null) && !"".equals(f))
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in loader means onDestroy can tell, through the SAVING status,
            // not to cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, f);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(f);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(f, null);
    }

    private void broadcastSaved(String f)
    {
        final Intent t = new Intent();
        t.setAction("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager.broadcast.PLAYLIST_SAVED");
        t.addCategory(Intent.CATEGORY_DEFAULT);
        t.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", f);
        broadcastManager.sendBroadcast(t);
    }

    /**
     * Writes to the same preferences file that loadStatus reads; commit writes at once, so other
     * components see the new status as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev722938.app833853.Audio469966.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
