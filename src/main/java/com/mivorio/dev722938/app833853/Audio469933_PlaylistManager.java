/*
 * Loads a saved playlist, expands the current one from string-array resources, or saves it, one
 * queued intent at a time on the IntentService worker thread, and reports each outcome through
 * local broadcasts. Every status change goes to a volatile field and is also committed to
 * SharedPreferences, so the static queries such as getStatus and isLoadingOrExpanding can read it
 * from other components without a service instance. The working playlist sits in a static field
 * shared by all instances: EXPAND needs one from an earlier LOAD or setCurrentPlaylist, and SAVE
 * writes whatever it holds. CANCEL is handled on the main thread in onStartCommand, which flags
 * the loader or builder the worker may be using.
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

public class Audio469933_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcaster;
	/**
	 * Set to true on the main thread by onStartCommand and read on the worker thread, hence
	 * volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which the IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the
	 * builder the worker thread created.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the same value as the persisted STATUS preference, because setStatus writes both.
	 */
	private volatile PlaylistStatus status;

	public Audio469933_PlaylistManager()
	{
		super("Audio469933_PlaylistManager");
		// Only the in-memory copy starts at UNKNOWN; the preference keeps whatever status an
		// earlier run committed.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
	 * maxAge > 0; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.LOAD", null, context, Audio469933_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed to open or was cancelled, and leaves
	 * the reason in status. For example, with maxAge 86400000 and a file stamped two days earlier,
	 * playlistAge is 172800000 > maxAge, so the result is STALE and null. A timestamp in the
	 * future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so time spent opening the file does not count
				// toward the playlist's age.
				long timeNow = System.currentTimeMillis();
				loader.open(this, playlistFilename);

				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					long playlistAge = timeNow - loader.timestamp;
					if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge))
					{
						playlist = null; // it's too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent replaces currentPlaylist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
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

	/**
	 * Reads the last committed status. It returns UNKNOWN when the preferences hold no STATUS
	 * entry, and it uses enum valueOf, which throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager", 0);
		if (preferences != null && preferences.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.";
	}

	/**
	 * Lets other components supply the playlist that EXPAND and SAVE act on, without loading a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast that
	 * carries the filename when there is one. Otherwise the status moves SAVING, then SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename) == true)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * The status is committed before any broadcast that follows it, so a receiver that calls
	 * getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS",  status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Mode 0 is private mode; commit writes synchronously, which is acceptable here because the
	 * callers run on the worker thread.
	 */
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager", 0);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the status set just before this call, so receivers can tell which step
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus((ContextWrapper)wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only for LOADING or EXPANDING; every other status, including UNKNOWN, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		boolean result = false;
		if (status != PlaylistStatus.LOADING)
		{
			if (status == PlaylistStatus.EXPANDING)
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * True only for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);

		boolean result = false;
		if (status != PlaylistStatus.SAVING)
		{
			if (status == PlaylistStatus.EXPANDING)
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it being
		// non-null.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader still in use while status is SAVING is left running so the write can finish; a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
		// within one instance.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.LOAD".equals(action) == true)
			{
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the sender leaves out this extra.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename) == true)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if it produced a playlist. A builder left from an
					// earlier EXPAND in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent bcastIntentLoaded = new Intent();
							bcastIntentLoaded.setAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcastIntentLoaded.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is replaced only when a load succeeds and was not
							// cancelled.
							currentPlaylist = playlist;
							bcastIntentLoaded.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", playlistFilename);
							bcastIntentLoaded.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(bcastIntentLoaded);
						}
					}
					else
					{
						Intent bcastIntentNotLoaded = new Intent();
						bcastIntentNotLoaded.setAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntentNotLoaded.addCategory("android.intent.category.DEFAULT");
						// Here status holds STALE, NOT_FOUND or ERROR_LOADING, as left by
						// loadPlaylist.
						bcastIntentNotLoaded.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS", status.name());
						bcastIntentNotLoaded.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcaster.sendBroadcast(bcastIntentNotLoaded);
					}
				}
			}
			else if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.EXPAND".equals(action) == true)
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandPlaylist = Audio469933_PlaylistManager.currentPlaylist;
				if (expandPlaylist != null)
				{
					Playlist playlist = null;
					String playlistId = expandPlaylist.id;

					// All four resource-id extras are needed: they default to 0, and
					// getStringArray throws a NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilename = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so the flag alone enables the
					// save, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(playlistFilename) != true && intent.getBooleanExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
						return;
					}
					else
					{
						if (expandPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								//Expanding playlist
								expander = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.title);
								if (expander !=  null)
								{
									String[] fileNames, titles, descriptions, trackTypes;
									fileNames = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = expandPlaylist.description;
									expander.album = expandPlaylist.album;
									expander.artist = expandPlaylist.artist;
									expander.artwork = expandPlaylist.artwork;
									playlist = expander.addTracks(fileNames,  titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// onStartCommand may have cancelled the builder while build was running.
					if ((expander != null) && (expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and before PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent bcastIntentExpanded = new Intent();
							bcastIntentExpanded.setAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntentExpanded.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							bcastIntentExpanded.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(bcastIntentExpanded);
						}

						// The save runs after the expanded broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, playlistFilename);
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
					// No current playlist exists, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.SAVE".equals(action) == true)
			{
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME");
				// Saves whatever is current at this moment; if nothing is, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.CANCEL".equals(action) == true)
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while the worker may be busy in onHandleIntent, so it can flag
		// the loader and builder in use. The CANCEL intent is still passed to super and queued,
		// and onHandleIntent ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.CANCEL".equals(action) == true)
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
				// Stopping the service leads to onDestroy, which checks the loader and builder
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
