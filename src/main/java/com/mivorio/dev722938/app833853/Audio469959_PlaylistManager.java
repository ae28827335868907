/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE. A loaded or expanded playlist is kept in the static sharedPlaylist, and EXPAND
 * and SAVE read it from there, so a LOAD or a setSharedPlaylist call must come first. Every status
 * change goes through setStatus, which writes both the field and a SharedPreferences entry, so the
 * static getStatus helpers can read progress from any component. A CANCEL intent is handled in
 * onStartCommand so it can interrupt work already running.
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

public class Audio469959_PlaylistManager extends IntentService {
	static final String ACTIONPREFIX = "com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.";
	static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTIONPREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS = "STATUS"; // not really an extra, but close enough to one
	static final String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469959.PlaylistManager";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, and the main thread may flag it as cancelled while
	 * the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created by each expansion; cancel requests and onDestroy call cancel on it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled; // Set once a cancel request has been received.
	private LocalBroadcastManager broadcaster; // Local broadcast manager to minimize broadcasts going outside our app.
	/**
	 * Static so it outlives each service instance, since an IntentService is torn down once its
	 * queue is empty. It is written just before the loaded and expanded broadcasts go out, so
	 * receivers can fetch it with getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio469959_PlaylistManager() {
		super("Audio469959_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service. Passing 0 here matters because an intent without
	 * the extra gets a default of one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio469959_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not flagged as
		// cancelled. The expander is cancelled in every state if it is still running or pending.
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
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander even while onHandleIntent is busy. The CANCEL intent is still
		// passed to super and queued, but no branch of onHandleIntent matches it.
		if (intent != null) {
			String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;    	
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // ask loader to abort
    			}
    			if (expander != null) {
    				expander.cancel(); // ask expander to abort
    			}
		    	stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of DateUtils.DAY_IN_MILLIS applies only when the extra is missing.
            	// createLoadIntent always sends 0, which turns the check off.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        	// A null name leaves the filename extra off the error broadcast; an empty name is
	        	// sent as is.
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null); // Let client know we had an error
	        		return;
	        	}
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	/* If the playlist was loaded and not cancelled, broadcast it. Otherwise tell the client 
            	* it wasn't loaded.
            	*/ 
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                	if (playlist != null) {
                		broadcastPlaylistLoaded(filename, playlist);
                	} else {
                		// A null playlist with no cancellation means loadPlaylist has already set
                		// STALE, NOT_FOUND or ERROR_LOADING, and that status travels in
                		// EXTRA_STATUS.
                		Intent broadCastIntent = new Intent();
                    	broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadCastIntent.putExtra(EXTRA_STATUS, status.name()); 
                    	broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcaster.sendBroadcast(broadCastIntent);
                	}
                } else {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null); // Let client know we had an error
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	/* The Intent carries the resource IDs of the arrays to expand the playlist from.
            	 */
            	Playlist expandedPlaylist = null;
            	// Expansion works on whatever a previous LOAD or setSharedPlaylist left here; with
            	// nothing there it fails at once.
            	final Playlist playlist = sharedPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null); // Let client know we had an error
            		return;
            	}
            	String playlistId = playlist.id;
            	// All four resource IDs must be supplied. A missing extra becomes 0, which
            	// getStringArray cannot resolve.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Only an empty name blocks saving. A null name with the flag set still reaches
            	// savePlaylist, which then reports ERROR_SAVING after the expanded broadcast.
            	boolean saveAfterExpanding = !"".equals(filename) &&
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlist.id); // Let client know we had an error
	            	return;
            	} else {
            		expandedPlaylist = expandPlaylist(playlist, filesResId,
            			titlesResId, descResId, typesResId);
            	}
    			// The expander may have been cancelled from the main thread during expandPlaylist,
    			// even if it returned a playlist. That result is then dropped.
    			if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId); // Let client know we had an error
    			} else if (expandedPlaylist != null) {
            		// Status is set before broadcasting so receivers calling getStatus already see
            		// EXPANDED. AudioService and the broadcast both get the expanded playlist.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            	broadcastPlaylistExpanded(expandedPlaylist); // Let client know playlist is ready
            		if (saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId); // Let client know we had an error
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves the current shared playlist. If it is null, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = sharedPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
        }
    }

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance, even after
	 * the service has been destroyed.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Load a Playlist from the given filename. Returns null if it could not be loaded or is stale.
	 * 
	 * @param filename Filename to load the playlist from.
	 * @param maxAge Maximum age in milliseconds; 0 or less disables the check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader currentLoader = loader;
		Playlist playlist = null;
		if (currentLoader == null) {
			return playlist;
		}
		PlaylistStatus errorStatus;
		try {
			// The time is taken before open, so age is measured from the start of the read.
			// Example: timestamp 1000, now 5000, maxAge 3000 gives age 4000 > 3000, so the result
			// is STALE and null. A timestamp in the future gives a negative age and is also
			// treated as stale.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// If the loader was cancelled during open, the playlist stays null and the status
			// stays LOADING. onHandleIntent then detects the cancellation itself.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return playlist;
	}
	
	/** Save a Playlist to the given filename, and broadcast the result.
	 * 
	 * @param filename Filename to save the playlist under.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
    	// SAVING is set only after validation, so a bad request goes straight from the caller's
    	// status to ERROR_SAVING.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null); // Let client know we had an error
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loader field, replacing any loader from an earlier load. onDestroy
		// relies on the SAVING status to leave this one alone.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
        	broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null); // Let client know we had an error
		}
	}
	
	/** Expand a Playlist into a Playlist of Tracks.
	 * @param playlist Playlist to expand
	 * @param filesResId Resource ID of String array of track urls
	 * @param titlesResId Resource ID of String array of track titles
	 * @param descResId Resource ID of String array of track descriptions
	 * @param typesResId Resource ID of String array of track types
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId, 
			final int titlesResId, final int descResId, final int typesResId) {
		Playlist newPlaylist = null;
		// The new playlist keeps the source's id and title and copies its artwork, description,
		// author and category. Its tracks come from the four string arrays. It returns null when
		// no Resources are available.
		Resources resources = getResources();
		if (resources != null) {
			this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descResId);
				String[] types = resources.getStringArray(typesResId);
				
				expander.artworkUrl = playlist.artworkUrl;
				expander.description = playlist.description;
				expander.author = playlist.author;
				expander.category = playlist.category;
				
				newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
			}
		}
		return newPlaylist;
	}

	/**
	 * Always set the status before broadcasting. broadcastError and the not-loaded broadcast send
	 * status.name(), and receivers may call getStatus as soon as they are notified.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS, status);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
    	Intent broadCastIntent = new Intent();
    	broadCastIntent.setAction(BROADCAST_ERROR);
    	broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status carried here is whatever was last set, so it tells receivers which kind of
    	// failure occurred.
    	broadCastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadCastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(broadCastIntent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
    	if (playlist != null) {
    		Intent broadCastIntent = new Intent();
        	broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// The playlist itself travels through the static field, not the intent; the broadcast
        	// carries only the filename and id.
        	Audio469959_PlaylistManager.sharedPlaylist = playlist;
        	broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        	broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcaster.sendBroadcast(broadCastIntent);
    	}
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
    	if (playlist != null) {
    		Intent broadCastIntent = new Intent();
        	broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Replacing the shared playlist means a later SAVE or EXPAND acts on the expanded
        	// version.
        	Audio469959_PlaylistManager.sharedPlaylist = playlist;
        	broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcaster.sendBroadcast(broadCastIntent);
    	}
	}
	
	private void broadcastPlaylistSaved(String filename) {
    	Intent broadCastIntent = new Intent();
    	broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadCastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(broadCastIntent);
	}
	
	/** Save a status message to a SharedPreference with given key. */
	private void saveStatusPref(String key, PlaylistStatus value) {
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode that getStatus reads.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings == null)
			return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
        	return;
        editor.putString(key, value.name());
        // commit writes synchronously before returning, so the status is stored before any
        // following broadcast; its boolean result is ignored.
        editor.commit();
    }
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts expansion as loading as well, so callers waiting for a playable playlist treat both
	 * states alike.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf needs the stored string to be an
	 * enum name, which holds because saveStatusPref writes only value.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
	        if (settings.contains(STATUS)) {
	        	status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	        }
		}
		return status;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Lets a caller supply the playlist that EXPAND or SAVE will use without running a LOAD first.
	 */
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio469959_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}
	
}
