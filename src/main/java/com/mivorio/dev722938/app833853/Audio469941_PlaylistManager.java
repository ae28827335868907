/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and storing a status name in shared preferences. ACTION_LOAD reads a file
 * through Playlist.PlaylistLoader, checking its age before reading tracks. ACTION_EXPAND builds a
 * new playlist from the static currentPlaylist plus string-array resources and can then save it,
 * and ACTION_SAVE writes currentPlaylist. Cancellation is caught in onStartCommand on the main
 * thread, which sets flags that the worker checks after loading or expanding. Because
 * currentPlaylist is static, expand and save depend on an earlier load, expand or
 * setCurrentPlaylist call.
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

public class Audio469941_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file; putStatusPreference and getStatus must use the same name so
	 * that readers see what the service wrote.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev722938.app833853.Audio469941.PlaylistManager"; 
	private final static String ACTION_PREFIX = "com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.";

	public static String getActionPrefix()
	{
		String s = ACTION_PREFIX;
		return s;
	}
	
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions hang off the action prefix, so for example BROADCAST_ERROR ends in
	 * "broadcast.ERROR".
	 */
	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";	
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extras use their own prefix rather than ACTION_PREFIX, so senders and receivers must go
	 * through these constants instead of rebuilding the keys.
	 */
	public final static String EXTRA_PREFIX = "com.mivorio.dev722938.app833853.PlaylistManager.extra.";
	
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        
	
    /**
     * Key under which setStatus stores the enum name of the latest status.
     */
    public final static String PREF_STATUS = "STATUS";
    
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel work running on the worker
	 * thread.
	 */
	volatile private Playlist.PlaylistLoader playlistLoader;
	volatile private Playlist.PlaylistBuilder playlistExpander;


	/**
	 * Static so it outlives a single intent and a single service instance; expand and save read
	 * it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Every broadcast goes through this manager, so the broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio469941_PlaylistManager()
	{
		// the parameter here is name given to the worker thread
		super("Audio469941_PlaylistManager");
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so a write in progress is not cut off. Otherwise
		// a pending or running loader is marked cancelled, and a pending or running expander is
		// cancelled either way.
		if((status != PlaylistStatus.SAVING) 
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}	

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
				// turns off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename,
						maxAgeMillis);
				
				// Checked after loadPlaylist returns because a cancel can arrive while the loader
				// runs. Cancellation wins even over a loaded playlist, which is then dropped
				// without becoming current.
				if(cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result here means stale, missing or unreadable, and the status extra
				// tells receivers which of STALE, NOT_FOUND or ERROR_LOADING applied.
				if(playlist == null)
				{
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}

				if(playlist != null)
				{

					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Replaced before the broadcast is sent, so a receiver calling
			        // getCurrentPlaylist sees the new playlist.
			        currentPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a setCurrentPlaylist call from elsewhere cannot
				// swap the source during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist targetPlaylist = null;
				if(sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalPlaylistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test (null is not equal to ""), but savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if(sourcePlaylist != null)
				{					
					final Resources res = getResources();
					if(res != null)
					{
						// The builder starts from the source id and title, and the following lines
						// copy the rest of the source metadata.
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
								sourcePlaylist.title); 
						if(playlistExpander != null)
						{
							final String[] fileNames = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackdTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.version = sourcePlaylist.version;
							
							// The four resource arrays go to addTracks together, and build yields
							// the expanded playlist.
							targetPlaylist = playlistExpander
									.addTracks(fileNames, titles, descriptions, trackdTypes)
									.build();
						}
					}
				}
				// A cancel from onStartCommand during the build is detected here and wins over any
				// built result.
				if((playlistExpander != null)
						&& (playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;					
				}
				if(targetPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// This receives the expanded playlist, targetPlaylist.
					AudioService.onPlaylistExpanded(targetPlaylist);
					
					if(targetPlaylist != null)
					{	
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = targetPlaylist;
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
					// to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
					{
						savePlaylist(targetPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				return;
			}	
			if(ACTION_SAVE.equals(action))
			{
				// Set before the save starts so that onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			// The real cancel work happens in onStartCommand; by the time the queued intent
			// reaches the worker, nothing is left to do.
			if(ACTION_CANCEL.equals(action))
			{
				return;
			}
		}
		
	}
	
	
	
	
	/**
	 * Wraps the playlist in a loader and writes it under the given name. A null playlist, a null
	 * or empty name, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that a cancel or onDestroy can reach it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while a worker job
	 * is still running. stopSelf ends the service, which also brings onDestroy's own cancellation
	 * into play, and the intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	

	
	/**
	 * Reads only the header first, so a stale file is rejected without reading its tracks. It
	 * returns null on cancellation, failure, staleness or an exception, and sets the matching
	 * status except on cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			Playlist playlist = null;
			try
			{
				// The clock is read before the file is opened, so the age does not include the
				// time spent on file I/O.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				if((playlistLoader != null) && (playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					if(playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				final long lastLoadedMillis = playlistLoader.timestamp;
				// With a maximum age of 86,400,000 ms (one day) and a timestamp 90,000,000 ms old,
				// the age exceeds the limit and the file is STALE. A timestamp in the future gives
				// a negative age, which is also treated as stale.
				final long age = currentTimeMillis - lastLoadedMillis;
				
				if((maxAgeMillis > 0)
					&& ((age < 0) || (age > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
					
					return playlist;
				}
				
				else
				{
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is handed the fresh playlist before the caller broadcasts the
					// load.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException e)
			{	
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			

			return playlist;
		}
		return null;
	}
	
	
	
	
	/**
	 * Lets other components read the status without binding to the service. It returns UNKNOWN
	 * when nothing is stored and otherwise maps the stored name back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
		
	
	/**
	 * Updates the field and the stored copy together. commit writes synchronously, so the static
	 * readers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPreference(PREF_STATUS, status);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Each of these checks re-reads the stored status, so it reflects the last setStatus from any
	 * instance of the service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String filename)
	{	
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	 static Intent createLoadIntent(Context ctx, String filename)
	 {
		 Intent intent =  new Intent(ctx, Audio469941_PlaylistManager.class);
	     intent.setAction(Audio469941_PlaylistManager.ACTION_LOAD);
	     intent.putExtra(EXTRA_FILENAME, filename);
	     // A maximum age of zero skips the staleness test, so a load intent built here reads the
	     // file whatever its age.
	     intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	     return intent;
	 }
	 

		private void putStatusPreference(String key, PlaylistStatus status)
		{
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putString(key, status.name());
					// commit is used rather than apply so the value is on disk before the matching
					// broadcast goes out.
					editor.commit();
				}
			}
		}

		

		/**
		 * The status extra comes from the current field, so callers set the error status first; a
		 * null filename or id is left out of the intent.
		 */
		private void broadcastError(String filename, String playlistId)
		{
			Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_ERROR);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        
	        if(filename != null)
	        {
	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        }
	        if(playlistId != null)
	        {
	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }
	        broadcastManager.sendBroadcast(broadcastIntent);
		}

}
