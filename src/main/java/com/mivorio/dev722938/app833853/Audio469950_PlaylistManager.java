/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static read helpers can query progress
 * from any ContextWrapper even while the service is stopped. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which expand and save then work on. So a save or expand with no
 * prior successful load or setCurrentPlaylist reports an error. Cancel intents are acted on in
 * onStartCommand on the main thread, ahead of the queue, by flagging the running loader or
 * builder.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev722938.app833853.Playlist.PlaylistBuilder;
import com.mivorio.dev722938.app833853.Playlist.PlaylistLoader;
import com.mivorio.dev722938.app833853.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469950_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.";

	private static final String STORAGE_NAME = "com.mivorio.dev722938.app833853.Audio469950.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";

	private static final String STATUS = "STATUS";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Set by a cancel intent and never cleared, so once it is set, every later load and expand
	 * handled by this same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last loader created for either a load or a save; onStartCommand and onDestroy mark
	 * it CANCELLED from the main thread, hence volatile.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist survives between intents and service instances; it is replaced only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the builder of the running expand, kept in a field so a cancel arriving in
	 * onStartCommand can call cancel() on it while the worker thread is building.
	 */
	private volatile PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	public Audio469950_PlaylistManager() {
		super("Audio469950_PlaylistManager");
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attaches the current status name so receivers can tell which stage failed or was cancelled;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorResult = new Intent();
		errorResult.setAction(BROADCAST_ERROR);
		errorResult.addCategory(Intent.CATEGORY_DEFAULT);
		errorResult.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorResult.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorResult);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one day) when the extra is
				// absent; createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				// A missing or empty name fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// The load counts as cancelled if the flag is set, if the loader is still running
				// after open (loadPlaylist then returned null with the status left at LOADING), or
				// if a builder from an earlier expand was cancelled.
				if (cancelled || loader != null && loader.isRunning()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						mIntent.putExtra(EXTRA_FILENAME, filename);
						mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(mIntent);
					}
				} else {
					// Reached when loadPlaylist returned null without cancellation; the status it
					// set, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why.
					Intent errorResult = new Intent();
					errorResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorResult.addCategory(Intent.CATEGORY_DEFAULT);
					errorResult.putExtra(EXTRA_STATUS, status.name());
					errorResult.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorResult);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p;
				// Expanding works on this local snapshot of the static playlist, so a later
				// setCurrentPlaylist does not change this run.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String plid = playlist.id;
				Resources r;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs the boolean extra. An empty filename disables it,
				// while a missing one still enables it, and savePlaylist then reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					p = null;
					return;
				} else if (playlist != null
						&& (r = getResources()) != null
						&& (expander = new PlaylistBuilder(playlist.id,
								playlist.name)) != null) {
					String[] files = r.getStringArray(filesResId);
					String[] titles = r.getStringArray(titlesResId);
					String[] descrs = r.getStringArray(descrsResId);
					String[] types = r.getStringArray(typesResId);
					// The builder is seeded with the current playlist's lists, then addTracks
					// takes the four resource arrays, and build returns the resulting playlist.
					expander.files = playlist.files;
					expander.titles = playlist.titles;
					expander.descriptions = playlist.descriptions;
					expander.trackTypes = playlist.trackTypes;
					p = expander.addTracks(files, titles, descrs, types)
							.build();
				} else {
					p = null;
				}
				// Checked after building because a cancel from onStartCommand may have reached the
				// builder during addTracks or build; the expanded result is then dropped and
				// currentPlaylist keeps the old one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);
					return;
				}
				// On success AudioService is told first, then currentPlaylist is replaced and the
				// expanded broadcast sent, and only after that does the optional save run on the
				// new playlist.
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						mIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(mIntent);
					}
					if (save) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; savePlaylist handles a null playlist or
				// filename.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Nothing - already handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a new PlaylistLoader kept in the loader field, so onDestroy can
	 * see it. The status ends as SAVED with a saved broadcast, or as ERROR_SAVING with an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while the worker thread is still busy with an earlier load or expand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, cancel included, is still handed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			long lTime = System.currentTimeMillis();
			loader.open(this, filename);
			// If the loader is still running after open, this returns null and the status stays
			// LOADING, which onHandleIntent reports as cancelled; only an explicit failure sets
			// ERROR_LOADING.
			if (loader.isRunning()||loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = lTime - loader.timestamp;
			// The check is skipped when maxAge is 0 or negative. With the one-day default, a file
			// stamped at 1,000 ms and read at 90,000,000 ms has age 89,999,000 > 86,400,000, so it
			// is STALE; a timestamp later than now gives a negative age and is also STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist pl = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(pl);
			return pl;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Every status change goes through here so the field and the persisted copy read by readStatus
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatusValue(STATUS, status);
	}

	private void storeStatusValue(final String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(STORAGE_NAME,
				MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putString(name, status.name());
		// commit writes synchronously on the worker thread, so the status is stored before the
		// next step or broadcast.
		editor.commit();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, returning UNKNOWN when none was stored; a stored string that is
	 * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				STORAGE_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			result = PlaylistStatus
					.valueOf(preferences.getString(STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled; otherwise a running or
		// pending loader is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they report what the last step recorded even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio469950_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
