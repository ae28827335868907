/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker thread.
 * It reports progress both as a status enum, which is mirrored into shared preferences, and as
 * local broadcasts. onHandleIntent dispatches on the intent action: loading goes through
 * loadPlaylist, expanding builds a playlist from four resource string arrays, and saving goes
 * through savePlaylist. The playlist from the last load or expand is kept in a static field, which
 * later EXPAND or SAVE requests and other code read. Cancellation arrives on the main thread
 * through onStartCommand, which flags the current loader or builder; the worker checks those flags
 * after each step.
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

public class Audio469964_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread through setStatus and read on the main thread in onDestroy,
	 * hence volatile; it stays UNKNOWN until the first request.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Both fields are replaced for each request, and the cancel path on the main thread acts on
	 * whichever instance is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a CANCEL intent and never cleared here, so every later request handled by this
	 * instance sees it as true.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the last loaded or expanded playlist outlives this service instance, which stops
	 * once its queue is empty.
	 */
	private static Playlist loadedPlaylist;

	public Audio469964_PlaylistManager() {
		super("Audio469964_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches the running
	 * loader or builder while an earlier request is still on the worker thread. The intent is
	 * still handed to the superclass, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is writing the file, so it is left to finish rather than being
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent has no action to dispatch, so nothing is done.
		if (intent == null) return;

    	String action = intent.getAction();
		if ("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String playlistPath = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
			// The age limit defaults to one day when the extra is absent. createLoadIntent sends
			// 0, which loadPlaylist treats as no limit.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// The error broadcast carries the filename extra only when the path is non-null, so an
			// empty string is passed through while null is omitted.
			if (playlistPath == null || "".equals(playlistPath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistPath, null);
				return;
			}

			Playlist playlist = loadPlaylist(playlistPath, maxAgeMillis);

			// Cancellation is checked whether or not a playlist came back, so a cancel during the
			// load discards the result without storing it.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistPath, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast goes out, so receivers can fetch
					// it through getLoadedPlaylist by the time they react.
					setLoadedPlaylist(playlist);
					// Note: intent does not contain parsed playlist
					loadedIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", playlistPath);
					loadedIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {
				// The status extra tells receivers why no playlist came back, for example STALE
				// for a file older than the age limit or NOT_FOUND for a missing file.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", playlistPath);

				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
    	else if ("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// One playlist is loaded at a time
			playlist = getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist expandedPlaylist = null;

			String playlistId = playlist.id;

    		// Each id names a string array, and the four arrays are passed together to addTracks
    		// as track URLs, titles, descriptions and types.
    		int filesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", 0);
    		int titlesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", 0);
    		int descriptionsResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		int trackTypesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		// If new path specified save playlist to that path
    		String newPlaylistPath = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
    		// Saving after expansion needs both the flag and a path other than the empty string. A
    		// null path is rejected later inside savePlaylist with ERROR_SAVING.
    		boolean saveAfterExpanding = !"".equals(newPlaylistPath) &&
				intent.getBooleanExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder starts from the loaded playlist's id and directory and copies
					// its metadata; build() then yields the expanded playlist, with the resource
					// tracks appended.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.directory);
					if (expander != null) {
						String[] addURLs = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(trackTypesResId);
						expander.title = playlist.title;
						expander.description = playlist.description;
						expander.path = playlist.path;
						expander.dataSource = playlist.dataSource;
						expander.ownerName = playlist.ownerName;
						expandedPlaylist = expander.addTracks(addURLs, titles, descriptions, types).build();
					}
				}
			}


			// This check comes after building because a CANCEL on the main thread calls
			// expander.cancel() while addTracks or build is running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; the static field and the PLAYLIST_EXPANDED broadcast
				// follow.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// If no error then broadcast PLAYLIST_EXPANDED
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expandedPlaylist);
					// Note: intent does not contain parsed playlist
					expandedIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before the
				// status moves on to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, newPlaylistPath);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
    	else if ("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// One playlist is loaded at a time
			Playlist playlist = getLoadedPlaylist();

			// If new path specified save playlist to that path
			String newPlaylistPath = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
			// This saves whichever playlist was last loaded or expanded. With no stored playlist,
			// or a missing or empty path, savePlaylist reports ERROR_SAVING.
			savePlaylist(playlist, newPlaylistPath);
		}
		else if ("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.action.CANCEL".equals(action)) {
			// Not required in onHandleIntent, see onStartCommand above
		}
	}

	/**
	 * Returns a playlist only when the file opened without being cancelled or failing and its age
	 * is within the limit; every other outcome returns null, with the status saying why. With a
	 * one-day limit of 86,400,000 ms and a timestamp two hours old, the age is 7,200,000 ms, so
	 * the result is FRESH. A timestamp in the future gives a negative age and STALE, unless the
	 * limit is 0 or less.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before opening, so the time spent opening does not count toward
			// the playlist's age.
			long now = System.currentTimeMillis();
			loader.open(this, path);
			// A cancelled open leaves status as LOADING and a failed one sets ERROR_LOADING; both
			// return null.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else {
				long ageMillis = now - loader.timestamp;

				// A non-positive max age accepts a playlist of any age
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String path) {
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The save reuses the loader field, so onDestroy sees it during the save and, because the
		// status is SAVING, does not cancel it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, path);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(path);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * Every change is persisted right away so components outside the service can read it through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit() writes synchronously, which blocks only the worker thread here.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra reads the current field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS", status.name());
		if (path != null) intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", path);
		if (playlistId != null) intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.action.LOAD", null,
				context, Audio469964_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", path);
		// A max age of 0 makes the load accept a playlist file of any age.
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		// Every action and broadcast name in this class begins with this prefix, so receivers can
		// match them by prefix.
		return "com.mivorio.dev722938.app833853.Audio469964.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev722938.app833853.Audio469964.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(value);
    	}
    	return status;
    }

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even after
	 * the service has stopped; a final state such as FRESH or SAVED makes them false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
