/*
 * Handles playlist load, expand and save requests one at a time on IntentService's worker thread,
 * choosing the work by action strings built from a fixed prefix. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so static helpers
 * such as getStatus and isLoadingOrExpanding can read progress from any context. Outcomes go out
 * through LocalBroadcastManager as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR broadcasts. A loaded or expanded playlist becomes the static
 * currentPlaylist that later EXPAND and SAVE requests work on. A CANCEL intent is caught in
 * onStartCommand on the main thread, which marks the running loader or builder cancelled.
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

public class Audio469932_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and it is set
	 * after a load or expansion or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for each request and read from the main thread by onStartCommand and onDestroy so
	 * they can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * No line here resets this flag, so after a CANCEL every later LOAD or EXPAND handled by this
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio469932_PlaylistManager() {
		super("Audio469932_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filePath) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio469932_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		// A max age of 0 means the file never counts as stale, unlike the one-day default used
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * @param path The path of the playlist file to load from.
	 * @param maxAge The maximum allowed age in milliseconds of the playlist file
	 * 			(0 means unlimited age - i.e. never stale)
	 * @return Playlist from the specified file or null if the file is stale or if an error occurred.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, path);
				// A cancelled open returns null without changing status; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day limit, a file stamped two hours ago is fresh; a
					// timestamp in the future gives a negative age and counts as stale unless
					// maxAge is 0 or less.
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						Playlist playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before returning, while the broadcast and
						// currentPlaylist update happen later in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * a stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Public prefix for every action; the preferences name is this prefix without its trailing
	 * dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.";
	}

	/**
	 * Extras use a prefix separate from the actions.
	 */
	private static String getExtraPrefix() {
		return "com.mivorio.dev722938.app833853.PlaylistManager.extra.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio469932_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty path skips writing and goes straight to ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		boolean error = playlist == null || path == null || "".equals(path);
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(path);
			} catch (IOException ex) {
				ex.printStackTrace();
				error = true;
			}
		}
		// broadcastError copies the status field into its STATUS extra, so the status must be set
		// first.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * Updates the current status and stores it in the preferences.
	 *
	 * @param status The status to be stored.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraPrefix() + "FILENAME", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the stored status is updated before the worker thread moves
	 * on.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraPrefix() + "STATUS", this.status.name());
		if (filePath != null) {
			intent.putExtra(getExtraPrefix() + "FILENAME", filePath);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio469932_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the intent carries no max age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				if (path != null && !"".equals(path)) {
					Playlist playlist = loadPlaylist(path, maxAge);
					// Cancellation is checked after loading, through the CANCEL flag, the loader,
					// or a builder still held from an earlier EXPAND.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								Audio469932_PlaylistManager.currentPlaylist = playlist;

								playlistLoadedIntent.putExtra(getExtraPrefix() + "FILENAME", path);
								playlistLoadedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							playlistNotLoadedIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
							playlistNotLoadedIntent.putExtra(getExtraPrefix() + "FILENAME", path);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						// Overwrites whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio469932_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expanded = null;
					// Each id defaults to 0, which is not a valid resource, so getStringArray
					// throws unless the intent carries all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a path that is not empty.
					boolean saveFlag = !"".equals(filePath) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that came before the builder exists is caught here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.rootFolderId);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Settings are copied from the current playlist before tracks are
								// added from the four parallel arrays.
								expander.name = playlist.name;
								expander.shuffleType = playlist.shuffleType;
								expander.repeatType = playlist.repeatType;
								expander.startPosition = playlist.startPosition;
								expander.ownerName = playlist.ownerName;

								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This local shadows the field and reflects only the builder's own
					// cancellation.
					boolean cancelled = expander != null && expander.isCancelled();

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio469932_PlaylistManager.currentPlaylist = expanded;

							playlistExpandedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveFlag) {
							savePlaylist(expanded, filePath);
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
				Playlist playlist = Audio469932_PlaylistManager.currentPlaylist;
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag a load or expansion that is busy on the worker
		// thread; the CANCEL intent still reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf without a start id stops the service regardless of queued intents, leading
			// to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static final String PLAYLIST_MANAGER_PREFS = getActionPrefix().substring(0, getActionPrefix().length() - 1);

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";


}
