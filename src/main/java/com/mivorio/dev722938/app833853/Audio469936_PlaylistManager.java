/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus twice:
 * in a volatile field used for broadcast extras, and in private SharedPreferences that the static
 * readStatus and isLoading-style helpers read from any component. A successful load or expand puts
 * its result in a static shared playlist. Expand and save work on that shared playlist, so they
 * need a prior load or a setSharedPlaylist call. A cancel intent is handled in onStartCommand on
 * the main thread, which raises flags that the worker code checks.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio469936_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets the action and broadcast names below be built by plain concatenation,
     * and PREFS_NAME strips it again.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev722938.app833853.Audio469936.PlaylistManager."; //$NON-NLS-1$

    static final String ACTION_EXPAND  = ACTION_PREFIX
                                               + "action.EXPAND"; //$NON-NLS-1$

    static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$

    static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$

    static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

    /**
     * Broadcast names sit under the action prefix, so a receiver can tell an outgoing result from
     * an incoming request by the "broadcast." segment.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; //$NON-NLS-1$

    static final String BROADCAST_ERROR  = BROADCAST_PREFIX + "ERROR";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
                                                          + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX
                                                             + "PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
                                                         + "PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
                                                              + "PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use their own prefix, not one derived from ACTION_PREFIX, so changing the action
     * prefix leaves extra names unchanged.
     */
    static final String EXTRA_PREFIX             = "com.mivorio.dev722938.app833853.PlaylistManager.extra."; //$NON-NLS-1$

    static final String EXTRA_FILENAME   = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
    
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
    
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
    
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    /**
     * Drops the last character, the dot, so the preferences file is named after the prefix itself.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, so it is volatile;
     * broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the current loader or saver, so onStartCommand and onDestroy can mark it cancelled
     * while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent in onStartCommand and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; replaced after each successful load or
     * expand and read by expand and save.
     */
    private static Playlist sharedPlaylist;

    /**
     * @return The prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Creates an intent that causes Android to create our service, loading the designated
     * playlist.
     * 
     * @param context The context for which the intent will be created.
     * @param filename The filename of the playlist to load.
     * @return An intent that can be used to trigger our service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Passes a max age of 0, which turns off the staleness check; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio469936_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Performs the actual loading of a playlist from the designated file.  Note that
     * this method does NOT broadcast the completion or result of the operation, or
     * handle any special cases, such as an attempt to cancel before the loading has
     * actually started.  Those jobs are handled by this class's
     * {@link #onHandleIntent(Intent)} method.
     *  
     * @param trackFileName The file that contains the playlist data to be loaded.
     * @param maxAgeMillis The maximum allowed age of the file in milliseconds.
     * If 0 or less is specified then the age is ignored.  
     * @return The loaded playlist, or <code>null</code> if the playlist could not be 
     * loaded, is too old, or if process of loading has been halted for any reason,
     * such as an attempt to cancel the loading process before it finishes.
     */
    private Playlist loadPlaylist(final String trackFileName, long maxAgeMillis) {
        // Returns null without setting a status if open reports cancelled. The status then stays
        // LOADING, as onHandleIntent set it. A failed open sets ERROR_LOADING.
        Playlist result = null;
        // A new loader is made for each load and kept in the field so that a cancel arriving
        // meanwhile can reach it.
        this.playlistIo = new Playlist.PlaylistLoader();
        if (this.playlistIo != null) {
            final PlaylistStatus newStatus;
            try {
                // The clock is read before open, and age is this time minus the file's timestamp.
                // With a max age of 86,400,000 and a timestamp 90,000,000 ms earlier, the age
                // exceeds the limit, so the result is STALE and null. A timestamp in the future
                // gives a negative age, which also counts as STALE.
                final long msecs = System.currentTimeMillis();
                this.playlistIo.open(this, trackFileName);
                if (!this.playlistIo.isCancelled() && !this.playlistIo.hasFailed()) {
                    final long age = msecs - this.playlistIo.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    // The playlist body is read only after the age check passes, and AudioService
                    // is told before onHandleIntent sends any broadcast.
                    result = this.playlistIo.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (this.playlistIo.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(newStatus);
        }
        return result;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Like the helpers below, this reads the persisted status, not the field, so it works without
     * a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus actual = readStatus(context);
        return actual == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
     * save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus actual = readStatus(context);
        return actual == PlaylistStatus.LOADING || actual == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus actual = readStatus(context);
        return actual == PlaylistStatus.SAVING || actual == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Creates the service, naming its worker thread.
     */
    public Audio469936_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio469936_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * The status extra is read from the field, so each caller sets the error status before calling
     * this.
     */
    private void broadcastError(final String trackFileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (trackFileName != null) {
            intent.putExtra(EXTRA_FILENAME, trackFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String trackFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, trackFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, so every broadcast in onHandleIntent can rely on
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the saver held in playlistIo is not marked cancelled, so an interrupted
        // save is not flagged as cancelled. A pending or running load is marked cancelled by
        // setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistIo != null) {
            if (this.playlistIo.isRunning() || this.playlistIo.isPending()) {
                this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms; it applies only when the intent
                // carries no max age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // A null or empty filename fails at once with ERROR_LOADING, and the file is never
                // opened.
                if (filename == null || "".equals(filename)) { //$NON-NLS-1$
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The load counts as cancelled if the service flag, the loader, or a leftover
                    // expander is cancelled. It then reports CANCELLED_LOADING even when a
                    // playlist was read.
                    if (!this.cancelled
                            && (this.playlistIo == null || !this.playlistIo.isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers can
                            // fetch it with getSharedPlaylist.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            // A null result without cancellation means the load was stale, not
                            // found, or failed; loadPlaylist has already stored the matching
                            // status.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status so receivers can tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so a later change to the static field does not affect
                // this expand.
                final Playlist existingPlaylist = sharedPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = existingPlaylist.id;
                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else if (existingPlaylist != null) {                    
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the existing id and name, takes over its
                            // metadata, then appends tracks from the four string arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(
                                    existingPlaylist.id, existingPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] fileNames = resources
                                        .getStringArray(filesResId);
                                final String[] titles= resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                this.playlistExpander.description = existingPlaylist.description;
                                this.playlistExpander.author = existingPlaylist.author;
                                this.playlistExpander.category = existingPlaylist.category;
                                this.playlistExpander.imageUrl = existingPlaylist.imageUrl;
                                playlist = this.playlistExpander
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel observed by the builder wins over a result built anyway, and the
                    // playlist id from before the expand is reported.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before the broadcast, and
                            // the shared playlist is replaced before receivers see it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs in the same intent, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                this.savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist currently holds; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String destFileName = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(sharedPlaylist, destFileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // This runs on the main thread when the intent arrives, before it is queued, so the flags
        // reach work already running on the worker thread. The CANCEL intent is still passed to
        // super and reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistIo != null) {
                this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step; every status change in the service goes
     * through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_KEY, status);
    }

    private void savePlaylist(final Playlist playlist,
            final String destFileName) {
        // A missing playlist or an empty or null destination fails before any file is touched.
        if (playlist == null || destFileName == null || "".equals(destFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destFileName, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // The saver replaces playlistIo, so a cancel or onDestroy during the save sees this
            // object and not the earlier loader.
            this.playlistIo = new Playlist.PlaylistLoader(playlist);
            if (this.playlistIo != null) {
                try {
                    this.playlistIo.save(this, destFileName);
                    // SAVED and the saved broadcast follow only when save returns without an
                    // IOException; an IOException gives ERROR_SAVING and an error broadcast.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(destFileName);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(destFileName, null);
                }
            }
        }
    }
}
