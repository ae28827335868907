/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is kept in a volatile
 * field and mirrored into shared preferences by setStatus. That lets the static helpers such as
 * isLoading read it from any context without a running instance. The loaded or expanded playlist
 * lives in a static field, which the loaded and expanded broadcasts replace just before sending.
 * CANCEL intents are acted on in onStartCommand on the main thread, so they can flag a request
 * still being handled; onHandleIntent then checks those flags before notifying.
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

public class Audio469947_PlaylistManager extends IntentService {

    /**
     * Actions carry the extra "Audio469947." segment but extra keys do not, so the two prefixes
     * are not interchangeable when building keys.
     */
    private static String actionPrefix = "com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.";
    private static String extraPrefix = "com.mivorio.dev722938.app833853.PlaylistManager.";
    /**
     * Static, so it is shared with the static accessors and outlives any single service instance
     * within the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it holds for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    public Audio469947_PlaylistManager() {
        super("Audio469947_PlaylistManager");
    }

    /**
     * Falls back to UNKNOWN when the key is absent; the stored text must be an enum constant name,
     * as persistStatus writes it, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, while isExpanding checks
     * EXPANDING alone.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age test, so a file with any timestamp is read.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(actionPrefix + "action.LOAD", null, ctx, Audio469947_PlaylistManager.class);
        i.putExtra(extraPrefix + "extra.FILENAME", filename);
        // Always force a reload
        i.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used to send the status broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The shared loader is not cancelled while status is SAVING, because savePlaylist reuses that
     * field for writing; the expander is cancelled in every state.
     */
    @Override
    public void onDestroy() {
        // Cancel any load/expand in progress, but let a save complete
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a request already
     * running; the intent is still passed on and arrives at onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((actionPrefix + "action.CANCEL").equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
                // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                // A null filename still produces an error broadcast, just without the FILENAME
                // extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null for stale, missing, failed or cancelled reads; the status it
                    // set travels in the NOT_LOADED broadcast.
                    final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // We may have been cancelled in the meantime, don't hold on to the result if so, and don't notify!
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            broadcastPlaylistLoaded(filename, result);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // This overrides the status loadPlaylist set, but
                        // AudioService.onPlaylistLoaded may already have received the result by
                        // then.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((actionPrefix + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist result = null;
                // Read once, so a SAVE or load finishing meanwhile cannot change which playlist is
                // expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filenameRes = intent.getIntExtra(extraPrefix + "extra.FILES_RES_ID", 0);
                    final int nameRes = intent.getIntExtra(extraPrefix + "extra.TITLES_RES_ID", 0);
                    final int descrRes = intent.getIntExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeRes = intent.getIntExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
                    // A null filename passes the empty test, so with the flag set savePlaylist
                    // later reports ERROR_SAVING; an empty filename never saves.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this request started ends it here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        // Do the expansion
                        if (oldPlaylist != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // The builder keeps the old id and title and copies the playback
                                // settings below, then appends tracks from four parallel string
                                // arrays.
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filenameRes);
                                    final String[] names = res.getStringArray(nameRes);
                                    final String[] descrs = res.getStringArray(descrRes);
                                    final String[] types = res.getStringArray(typeRes);
                                    final Playlist.PlaylistBuilder builder = expander;
                                    builder.shuffle = oldPlaylist.shuffle;
                                    builder.continuous = oldPlaylist.continuous;
                                    builder.repeat = oldPlaylist.repeat;
                                    builder.position = oldPlaylist.position;
                                    builder.ownerName = oldPlaylist.ownerName;
                                    result = builder.addTracks(files, names, descrs, types).build();
                                }
                            }
                        }
                    }
                    // We may have been cancelled in the meantime, don't hold on to the result if so, and don't notify!
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        // Order matters: status first, then the service callback, then the
                        // broadcast that replaces currentPlaylist, then the optional save that
                        // moves status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, before broadcastPlaylistExpanded
                        // replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(result);
                        broadcastPlaylistExpanded(playlistId, result);
                        if (savePlaylist) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistId is still null here, so the error broadcast carries only the
                    // status.
                    broadcastError(null, playlistId);
                }
            } else if ((actionPrefix + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
                // Saves whatever the static field holds; savePlaylist sets SAVING again and turns
                // a null playlist into ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((actionPrefix + "action.CANCEL").equals(action)) {
                // Nothing to do, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * currentPlaylist is assigned before sending, so receivers that call getCurrentPlaylist on the
     * broadcast see the new playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist result) {
        Intent msg = new Intent();
        msg.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(extraPrefix + "extra.FILENAME", filename);
        msg.putExtra(extraPrefix + "extra.PLAYLIST_ID", result.id);
        currentPlaylist = result;
        broadcaster.sendBroadcast(msg);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent msg = new Intent();
        msg.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name, such as STALE or NOT_FOUND, lets receivers tell why nothing was loaded.
        msg.putExtra(extraPrefix + "extra.STATUS", status.name());
        msg.putExtra(extraPrefix + "extra.FILENAME", filename);
        broadcaster.sendBroadcast(msg);
    }

    private void broadcastPlaylistExpanded(final String playlistId, final Playlist result) {
        Intent msg = new Intent();
        msg.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The id comes from the result, which the builder took from the old playlist.
        msg.putExtra(extraPrefix + "extra.PLAYLIST_ID", result.id);
        currentPlaylist = result;
        broadcaster.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent msg = new Intent();
        msg.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(extraPrefix + "extra.FILENAME", filename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Status is always included; filename and playlist id only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent msg = new Intent();
        msg.setAction(actionPrefix + "broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(extraPrefix + "extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra(extraPrefix + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(msg);
    }

    /**
     * The loader is stored in the field so onStartCommand and onDestroy can cancel it mid-read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so the read time does not add to the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Stale when the timestamp is in the future or too old: with the default
                    // limit, a file written 90,000,000 ms ago gives STALE and a null result. A
                    // cancelled, unfailed load leaves status at LOADING.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Write the playlist out to the given file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds broadcast extras; the preference feeds readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        // This preference name must match the one in readStatus. commit writes synchronously and
        // its boolean result is ignored.
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, status.name());
                prefsEd.commit();
            }
        }
    }
}
