/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each result as a local broadcast. Progress is kept as a PlaylistStatus, both in a volatile field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is… helpers without binding. EXPAND builds from the static currentPlaylist and then replaces it.
 * That playlist must first be set by a successful LOAD or by setCurrentPlaylist, and SAVE writes
 * whatever it holds. CANCEL is handled in onStartCommand on the main thread: it sets flags that
 * the worker checks after each step.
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

public class Audio469945_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the value last written to preferences and is put into error and not-loaded
	 * broadcasts, so setStatus must run before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Static, so it is shared with callers through the package-level accessors and outlives any
	 * single service instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds whichever loader or saver ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL in onStartCommand; the worker reads it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_BASE = "com.mivorio.dev722938.app833853.Audio469945.PlaylistManager.";
	private static final String EXTRA_BASE = "com.mivorio.dev722938.app833853.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent, LOAD uses one day; zero or a negative value turns the age check
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * ACTION_BASE without its trailing dot, i.e.
	 * "com.mivorio.dev722938.app833853.Audio469945.PlaylistManager".
	 */
	public static final String SHARED_PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);

	/**
	 * Key whose value is a PlaylistStatus enum name, so renaming an enum constant makes previously
	 * stored values unreadable by valueOf.
	 */
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	public Audio469945_PlaylistManager()
	{
		super("Audio469945_PlaylistManager");
	}
	
	/**
	 * A max age of 0 skips the staleness test in loadPlaylist, so a saved copy loads whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistId)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio469945_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistId);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file, and leaves the reason in
	 * status for the caller's not-loaded broadcast. Example: with maxAgeMillis 86,400,000 and a
	 * file stamped 25 hours ago, age is 90,000,000, so the result is STALE. A timestamp in the
	 * future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				
				playlistFile.open(this, filename);

				if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled loader returns null without a status change, leaving LOADING for the
				// caller to replace with CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) return playlist;

				long age = now - playlistFile.timestamp;
				if (maxAgeMillis > 0)
				{
					if (age < 0 || age > maxAgeMillis)
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				
				playlist = playlistFile.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
		        // Runs inside loadPlaylist, so AudioService is told before the caller's
		        // cancellation check and before the LOADED broadcast.
		        AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the persisted value, so it works from any context, even when no service instance
	 * exists; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(SHARED_PREFS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	/**
	 * Lets other code supply the parent for EXPAND or the source for SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus
	 * ACTION_ERROR; success ends in SAVED plus ACTION_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
				
		if (playlist == null)
		{
			error = true;
		}
		else if (filename == null || filename.equals(""))
		{
			error = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile after setting SAVING means onDestroy sees this saver but
			// skips cancelling it.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);

				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every transition goes through here so the field and the preference never disagree; commit
	 * writes synchronously, so a reader sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(SHARED_PREFS_STATUS, status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
		
	}
	
	private void saveStatusPref(String propName, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(propName, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name lets receivers tell cancellation from the different error kinds, so callers
	 * set status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
		
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast uses this manager, so nothing may broadcast before onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled only when no save is in progress, while a pending or running builder
	 * is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// If already saving then let it continue
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isPending() || playlistFile.isRunning())
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService delivers intents here one at a time, in arrival order, on its worker
		// thread; a CANCEL reaching this point does nothing because onStartCommand already acted
		// on it.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Starts true so that a null or empty filename skips loading and falls through to
				// ERROR_LOADING.
				boolean error = true;
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals overrides what loadPlaylist stored and
					// reports CANCELLED_LOADING instead of a result.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						error = false;
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent responseIntent = new Intent();
								responseIntent.setAction(ACTION_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(responseIntent);
							}
						}
						else
						{
							// A null result that was not cancelled is reported with its status
							// (STALE, NOT_FOUND or ERROR_LOADING) rather than as an error.
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							responseIntent.putExtra(EXTRA_STATUS, status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else
					{
						// Cancelled
						error = false;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				if (error)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				boolean error = false;
				// Snapshot of the static parent; if it is null, nothing is built and
				// ERROR_EXPANDING is reported without a playlist id.
				Playlist parent = currentPlaylist;
				if (parent != null)
				{
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test, so saving may be requested and then fail
					// in savePlaylist with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel received before building stops here, returning before the shared
					// error handling below.
					if (cancelled)
					{
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, parent.id);
					    return;
					}
					else if (parent != null)
					{
						Resources resources = this.getResources();
					
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(parent.id, parent.name);
							if (expander != null)
							{
								// Each id must name a string array resource; the four arrays go to
								// addTracks together.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Populate metadata fields from parent
								expander.description = parent.description;
								expander.album = parent.album;
								expander.artist = parent.artist;
								expander.artworkUrl = parent.artworkUrl;
								expander.ownerName = parent.ownerName;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during the build wins over any playlist that was produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
					}
					else if (playlist != null)
					{
						// currentPlaylist is replaced below, so a later EXPAND builds from, and a
						// SAVE writes, the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, not the parent.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(responseIntent);
						}

						// Saving follows the EXPANDED broadcast, so status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						error = true;
					}				
				}
				else
				{
					error = true;
				}		
				
				if (error)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parent != null ? parent.id : null);
				}			
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static currentPlaylist; savePlaylist sets SAVING again and reports
				// ERROR_SAVING if no playlist has been set.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still running on the worker; the intent is still passed to super, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Set a flag and stop service
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
				{
					// Sets the loader's state field directly, which the worker later sees through
					// isCancelled.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}

				// Asks the service to stop, which leads to onDestroy cancelling any pending or
				// running builder.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
