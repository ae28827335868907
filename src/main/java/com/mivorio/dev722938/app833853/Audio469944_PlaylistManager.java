/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, picking the job
 * from the intent's action and reporting each outcome as a local broadcast. Status changes go both
 * to a volatile field and to private shared preferences, so other components can poll readStatus
 * and the isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is kept in a
 * static cache, which EXPAND and SAVE read, so those need an earlier LOAD, EXPAND or
 * setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread, which sets a
 * flag and marks the current loader or builder cancelled; onHandleIntent checks these after its
 * long steps.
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

public class Audio469944_PlaylistManager extends IntentService {

	/**
	 * Intent actions and extras this service reads; senders must use the same strings.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions carrying the outcome; error and not-loaded messages also carry the
	 * status name under EXTRA_STATUS.
	 */
	private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";

	// Preferences file and key of the status
	private static final String STATUS_ACTION_PREFIX = "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Mirrors the last status written to preferences; broadcast methods read it, so setStatus must
	 * run before each broadcast that reports a status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Loader and builder of the current job, held in fields so onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it is shared by all instances and outlives the service; it is the input of EXPAND
	 * and SAVE.
	 */
	private static Playlist cachedPlaylist;

	public Audio469944_PlaylistManager() {
		super("Audio469944_PlaylistManager");
	}

	/**
	 * Puts a maximum age of 0, which turns the staleness check in loadPlaylist off, unlike the
	 * 24-hour default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio469944_PlaylistManager.ACTION_LOAD, null, context, Audio469944_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel or
	 * failure ERROR_LOADING is set; on cancel no status is set here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (store != null) {
			try {
				// Time is taken before open so the file's timestamp is compared with the moment
				// the load began.
				long now = System.currentTimeMillis();
				store.open(this, fileName);
				if (!store.isCancelled() && !store.hasFailed()) {

					// Ensure loaded playlist isn't older than maxAgeMillisecs
					long age = now - store.timestamp;
					// Applies only when maxAgeMillisecs is positive; a negative age means a
					// timestamp in the future and also counts as stale. With the default 86400000,
					// a file saved 90000000 ms ago is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file yields NOT_FOUND and null, with no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Shared prefix of the action strings above, ending in a dot so a suffix such as
	 * broadcast.ERROR can be appended.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev722938.app833853.Audio469944.PlaylistManager.";
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the file putStatus writes; a missing key gives UNKNOWN. valueOf throws
		// IllegalArgumentException if the stored text is not an enum constant name.
		SharedPreferences prefs = context.getSharedPreferences(Audio469944_PlaylistManager.STATUS_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		cachedPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or empty name gives ERROR_SAVING and an error broadcast without any write;
	 * success sets SAVED and broadcasts the file name.
	 */
	private void savePlaylist(Playlist playlistId, String fileName) {
		if (playlistId == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		store = new Playlist.PlaylistLoader(playlistId);
		if (store == null) {
			return;
		}

		try {
			store.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates field and preferences together; putStatus commits synchronously, so readStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastError(final String fileName, final String playlistId) {
		// Send broadcast intent with status
		Intent message = new Intent();
		message.setAction(BCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so the caller's preceding setStatus decides what receivers see.
		message.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			message.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(message);
	}

	private void broadcastSaved(final String fileName) {
		// Send broadcast intent
		Intent message = new Intent();
		message.setAction(BCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(message);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(STATUS_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks this worker thread until the value is written.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio469944_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio469944_PlaylistManager.readStatus(context);
		// EXPANDING counts as both loading and saving, so a running expansion makes isLoading and
		// isSaving true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio469944_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//---------------------------------------------------------------------------------------------
	// Lifecycle methods.
	//---------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; the broadcast methods use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On teardown a pending or running loader is marked cancelled unless status is SAVING, so a
	 * save is not marked cancelled; a pending or running builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running load
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel a running expansion
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Implemented here to capture and handle requests sent via Intents.
	 * @param intent the Intent describing the request
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) { // Load playlist from storage.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// puts 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours.

			// LOADING was written first, so an empty name moves status to ERROR_LOADING before the
			// error broadcast.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

			// Check if thread was cancelled.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Checked after the load and overrides any status loadPlaylist set, so a finished
				// load is discarded if CANCEL arrived meanwhile; a builder left cancelled from an
				// earlier EXPAND also leads here.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Send broadcast intent with new playlist
			if (playlist == null) {
				// A null result from STALE, NOT_FOUND or ERROR_LOADING carries that status, so
				// receivers can tell the cases apart.
				Intent message = new Intent();
				message.setAction(BCAST_PLAYLIST_NOT_LOADED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(EXTRA_STATUS, status.name());
				message.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(message);
			} else {
				// Temporarily cache the playlist.
				Audio469944_PlaylistManager.setCurrentPlaylist(playlist);

				// Success.
				Intent message = new Intent();
				message.setAction(BCAST_PLAYLIST_LOADED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(EXTRA_FILENAME, fileName);
				// Only the id is broadcast; receivers get the playlist itself from
				// getCurrentPlaylist.
				message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(message);
			}
		} else if (ACTION_EXPAND.equals(action)) { // Expand playlist.
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the cached playlist, so a LOAD or setCurrentPlaylist must come
			// first.
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;

			// Resource ids default to 0; getStringArray throws Resources.NotFoundException for an
			// id it cannot find, and nothing here catches it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A save follows only when requested and the name is not empty; a null name passes
			// this test and then reaches savePlaylist, which gives ERROR_SAVING.
			final boolean saveOnceExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					&& !"".equals(fileName);

			// Check if thread was cancelled.
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder copies id, title and metadata of the cached playlist, then
					// appends tracks from the four parallel resource arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						final String[] fileNames = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.link = playlist.link;
						expanded = expander.addTracks(fileNames, titles, descriptions,
								trackTypesArray)
										   .build();
					}
				}
			}

			// Check if thread was cancelled.
			if (expander != null && expander.isCancelled()) {
				// A cancel during the build overrides the result, which is dropped.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Send broadcast intent with new playlist
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					// The cache is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist gets the expanded playlist.
					Intent message = new Intent();
					message.setAction(BCAST_PLAYLIST_EXPANDED);
					message.addCategory(Intent.CATEGORY_DEFAULT);

					// Temporarily cache the playlist.
					Audio469944_PlaylistManager.setCurrentPlaylist(expanded);

					message.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcastManager.sendBroadcast(message);
				}
				// Maybe save (potentially) modified playlist
				if (saveOnceExpanded) {
					// Status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING, after
					// the expanded broadcast has gone out.
					savePlaylist(expanded, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) { // Save playlist to storage.
			// Saves the cached playlist; with no cache, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) { // Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so CANCEL
		// acts here instead of waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stop any ongoing work.
				cancelled = true;

				// Cancel the load
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel the expansion
				if (expander != null) {
					expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
