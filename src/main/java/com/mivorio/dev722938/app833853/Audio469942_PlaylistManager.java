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

// A service to load, expand or save a playlist, in background.
public class Audio469942_PlaylistManager extends IntentService {
    // Intent actions and extras
    private static final String PACKAGE = "com.mivorio.dev722938.app833853.Audio469942";
    /**
     * Actions include PACKAGE but extras use a shorter prefix, so senders and receivers must use
     * these exact keys.
     */
    private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager." ;
    private static final String EXTRA_PREFIX = "com.mivorio.dev722938.app833853.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; 

    // Application preferences
    private static final String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469942.PlaylistManager";
    /**
     * The status is stored as its enum name. readStatus parses it with Enum.valueOf, so renaming a
     * PlaylistStatus constant makes an older stored value throw IllegalArgumentException.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    // Tracking playlist status
    private volatile PlaylistStatus status;
    
    // The playlist that is currently loaded
    private static Playlist currentPlaylist;
    
    // Set when a cancel request arrives
	private volatile boolean cancelled;

	// The loader for loading/saving playlists
    private volatile Playlist.PlaylistLoader loader;
    
    // The builder object for expanding playlists
    private volatile Playlist.PlaylistBuilder expander;

    // Sends local broadcasts about the playlist status
    private LocalBroadcastManager broadcastManager;

	/**
	 * The status starts as UNKNOWN in memory only. Nothing is stored until the first setStatus.
	 */
	public Audio469942_PlaylistManager() {
		super("Audio469942_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/** 
	 * Return an intent for loading a playlist from the given file. 
	 */
	static Intent createLoadIntent(Context context, String filename) { 
		Intent i = new Intent(ACTION_LOAD, null, context, Audio469942_PlaylistManager.class); 
		i.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 disables the age check. Without this extra, onHandleIntent defaults to one
		// day.
		i.putExtra(EXTRA_MAX_AGE, 0L); // no age limit
		return i;
	}
	
	// Load a Playlist from a file. When maxAge is positive, a file older than maxAge is treated as stale.
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
                // Taken before loading, so the time the load takes does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns null; a failed loader sets ERROR_LOADING, and on cancel the status stays
				// LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long age = now - loader.timestamp; 
				// Example: with maxAge 86400000 (24*60*60*1000) and a timestamp 25 hours old, age
				// is 90000000, so the file is STALE. A timestamp in the future (negative age) is
				// also stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) { 
					// Cached copy is too old.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here. currentPlaylist is only replaced later, in
				// broadcastLoaded.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    // The preferences file that readStatus and putStatus use.
    public static String getPrefsName() {
		return PREFS_NAME;
	}

	// Set the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the stored status, so callers can query it without the service running. Returns
	 * UNKNOWN when the key was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String text = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = Enum.valueOf(PlaylistStatus.class, text);
        }
        return result;
	}
	
	// Return whether the stored status says the playlist is expanding.
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Return whether the stored status says the playlist is loading or expanding.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Includes EXPANDING because an expand may save afterwards.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Return the currently loaded playlist, saved in a static 
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading/expanding that is in progress, but not saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}


	// Service control
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day (86400000 ms) applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel request is handled on the main thread in onStartCommand while
					// this runs on the worker thread. The volatile flags carry it across.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(playlist, filename);
						} else {
			    			// At this point status is STALE, NOT_FOUND or ERROR_LOADING.
			    			broadcastNotLoaded(status, filename);
						}
					} else {
						// Loading was cancelled
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static currentPlaylist. With none loaded, it
				// fails as ERROR_EXPANDING with no ids.
				Playlist base = currentPlaylist;
				if (base != null) {
					Resources res = null;
					Playlist playlist = null;
					String playlistId = base.id;
					// All four ids must be supplied. A missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Expanding was cancelled
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, base.id);
		    			return;
					} else {
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(base.id, base.playlistName);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								Playlist.PlaylistBuilder builder = expander;
								builder.basename = base.basename;
		                        builder.prefix = base.prefix;
		                        builder.suffix = base.suffix;
		                        builder.folder = base.folder;
		                        builder.ownerName = base.ownerName;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();	// may take a while and be cancelled along the way
							}
						}
					}
					// A cancel wins even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Expanding was cancelled
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
					} else if (playlist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(playlist);		// update the playlist in the Audio Service
						if (playlist != null) {
							broadcastExpanded(playlist);
						} 
						if (save) {
							// Runs on the same worker thread after the broadcast. The status moves
							// on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or an empty filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
    
    // Cancel a load or expand that is in progress.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
			String action = intent.getAction();
	        // Handled here because intents queued for onHandleIntent wait behind the running one.
	        // The cancelled flag is never cleared, so later loads and expands in this instance
	        // report as cancelled.
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            // Flag the loader and expander as cancelled.
	            if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (expander != null)
	            	expander.cancel();
	            stopSelf();
	        }
	    }
	    // The cancel intent is still queued and reaches onHandleIntent, which ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}


	// Save the playlist and broadcast successful saving
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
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
	}

    // Set the cached status when it changes
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because the broadcast methods read status from it.
        this.status = newStatus;
        putStatus(PREFS_KEY_STATUS, newStatus);
    }

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
            	// commit() writes synchronously, so readStatus sees the new value as soon as this
            	// returns.
            	editor.commit();
			}
        }
	}

	// Send a broadcast message that an operation failed or was cancelled.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, or the broadcast carries the previous status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	// Send a broadcast message that the playlist was not loaded. 
	private void broadcastNotLoaded(PlaylistStatus status, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	// Send a broadcast message that a full playlist was loaded. 
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = null;
			intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before broadcasting so receivers calling getCurrentPlaylist get this
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// Send a broadcast message that a full playlist was expanded. 
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = null;
			intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before broadcasting so receivers see the expanded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// Send a broadcast message that the playlist was saved. 
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
