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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * and reporting the outcome using a
 * {@link android.support.v4.content.LocalBroadcastManager}
 */
public class Audio469951_PlaylistManager extends IntentService {
	/**
	 * The preferences file name is this prefix without its trailing dot, so changing the prefix
	 * moves the stored status to a new file and readStatus falls back to UNKNOWN.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833853.Audio469951.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev722938.app833853.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	// The processing actions
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// The outcome actions
	protected static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// The data fields
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";	
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // We save a copy of the current playlist here so that it can be grabbed asynchronously
    private static Playlist currentPlaylist;
	
    // Status variable
    private volatile PlaylistStatus status;
    
    // The loader and expander
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // Flag to signal if the load/expand operation has been cancelled
    private volatile boolean cancelled;
    
	// The local broadcast manager object 
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a new Playlist Manager object
	 */	
	public Audio469951_PlaylistManager() {
		// The name is handed to IntentService for its worker thread.
		super("Audio469951_PlaylistManager");
        // This field is per instance; the status that outlives the instance is the copy kept in
        // preferences by setStatus.
        status = PlaylistStatus.UNKNOWN;
	}

    /**
     * Builds an {@link Intent} to generate an action to load the playlist from the specified
     * filename
     *
     * @param context
     *            A context within the application's process
     * @param filename
     *            The filename to load   
     *            
     * @return The built {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469951_PlaylistManager.class);
        // Set up the filename
        intent.putExtra(EXTRA_FILENAME, filename); 
        // Set up the default 0 max age here
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }	
    
	/**
	 * Specialises the onCreate method to store the broadcast manager
	 */
	@Override 
	public void onCreate() {
		super.onCreate();
		
		// Store the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Specialises onDestroy to tidy up on any loader and expander work
	 */
	@Override
	public void onDestroy() {
		// Shut down the IO loaders
		if(status != PlaylistStatus.SAVING) {
			// A loader doing a save is left running so the file is not left half written; only
			// load work is cancelled here.
			if(loader != null) {
	        if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
			}
		}

		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}	
		}	
		
		super.onDestroy();
	}
	
	/**
	 * Loads the playlist (if required)
	 * 
	 * @param filename the filename to load (required if reading from file)
	 * @param maxAgeMillis the maximum age of the loaded file
	 * @return the playlist (or null if not found)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {		
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// The age is taken from the moment of the request. For example, with the one-day
				// limit of 86400000 ms and a file stamped two hours earlier, age is 7200000 ms and
				// the file counts as fresh.
				long now = System.currentTimeMillis();
				loader.open(Audio469951_PlaylistManager.this, filename);
				// If the loader was cancelled without throwing, no status is set and null is
				// returned, so the status stays at LOADING from the caller.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of zero or less accepts any age. A negative age, from a timestamp in
					// the future, is treated as stale unless there is no limit.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(Audio469951_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);						
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
		        e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	

	/**
	 * Reads the stored playlist status from the preferences
	 * @return the stored status, or UNKNOWN if none has been stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Start with the default
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read from the preferences
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				// Use the relevant status
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		// Return the status
		return status;	
	}	
	
    /**
     * Returns the action prefix
     * 
     * @return The action prefix for this class
     */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
    /**
     * Loads the specified playlist into the current playlist slot
     * 
     * @param playlist The playlist to make current
     */
	static void setCurrentPlaylist(Playlist playlist) {
		// This is static and shared by every instance and thread; the load and expand paths also
		// write it directly.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the specified file
	 * @param playlist the playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {				
		// A null playlist or a null or empty filename skips the save and reports ERROR_SAVING; the
		// error broadcast may then carry no filename.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field is what lets onDestroy recognise a save in
			// progress and leave it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(Audio469951_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// No problems, we can finish here
				return;					
			} catch (IOException e) {
		        e.printStackTrace();
			}			
		}
		// If we get here we've had a problem
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * Status goes to preferences as well as the field so the static checks can read it without a
	 * running instance. It persists until the next call, so it can still show an operation that
	 * never finished.
	 */
	private void setStatus(PlaylistStatus status) {
		// Store the value
		this.status = status;
		// Write to the preferences
		putStatus("STATUS", status);
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		// Broadcast an intent to indicate that the save has occurred
 		Intent intent = new Intent();
		// Set up the action and category
 		intent.setAction(BROADCAST_SAVED);
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra(EXTRA_FILENAME, filename);
 		broadcastManager.sendBroadcast(intent);
	}	
	
	private void putStatus(String key, PlaylistStatus value) {
		// Read from the preferences
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if(prefs != null) {
			// Write to the preferences
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit is synchronous, so the status is on disk before any broadcast that
				// follows it.
				editor.commit();
			}	
		}
	}	
	
	/**
	 * EXTRA_STATUS carries the current status, so callers must set the status before calling this.
	 * Null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
 		Intent broadcastIntent = new Intent();
 		// Set up the action and category
 		broadcastIntent.setAction(BROADCAST_ERROR);
 		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
 		// to tell what went wrong
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
 		broadcastManager.sendBroadcast(broadcastIntent);	
	}	

	/**
	 * Gets the current playlist
	 *  
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;			
	}	
	
	/**
	 * Called by the framework each time a client explicitly starts the service by calling
	 * {@link android.content.Context#startService}, providing the arguments it supplied and a unique
	 * integer token representing the start request. Do not call this method directly.
	 *
	 * @param intent The original {@link Intent} passed to {@link android.content.Context#startService}.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 *
	 * @return The return value indicates what semantics the system should use for the service's current
	 *         started state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy, so a cancel takes effect
		// at once instead of waiting in the queue.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;	
				
				// Tidy up on all threads etc
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}	
				stopSelf();
			}
			
		}
		// Cancel intents are still queued by the superclass; onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}	

	/**
	 * In an IntentService, onHandleIntent is run on a background thread.  As
	 * it processes each event, the intent is broadcast to any listeners.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // Only proceed if there's an intent
		if(intent != null) {
	        Playlist playlist;
			final String action = intent.getAction();
	        if(ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	        	// Now get the filename
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Get the maximum age of the data (if any), defaulting to one day
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// Load the playlist (or at least try to!)
        		if(filename != null && !"".equals(filename)) {            		
    		        playlist = loadPlaylist(filename, maxAgeMillis);
    		        // If we are still good to go then give the app a thumbs up
    	    		if(!cancelled && (loader == null || !loader.isCancelled())
    	    				&& (expander == null ||  !expander.isCancelled())) {
    	    			if(playlist != null) {
                			// Broadcast that we've got a playlist
                    		if(playlist != null) {
                 		        // Broadcast an intent to indicate that the load has occurred
                         		Intent broadcastIntent = new Intent();
                         		// Set up the action and category
                         		broadcastIntent.setAction(BROADCAST_LOADED);
                         		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                         		// Copy it to the service cache
        						currentPlaylist = playlist;                        		
                         		// Copy the necessary data
                         		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		        // provides the loaded playlist id
                         		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                         		// currentPlaylist is assigned before sending, so a receiver
                         		// calling getCurrentPlaylist gets this playlist.
                         		broadcastManager.sendBroadcast(broadcastIntent);                		
                    		}
    			    		return;    		        	
						}
	    		        else {  
		        	        // Broadcast an intent to indicate that the operation failed
		                	// We create a new intent not related to this one so don't set the contents
		        	        Intent broadcastIntent = new Intent();
		                	// Set up the action and category
		        	        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
		        	        // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
		        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	        // to tell what went wrong
		                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());	    		        			        		        
		                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                	// Broadcast the intent
		        	        broadcastManager.sendBroadcast(broadcastIntent);	    		        			
						}		    			
    	    		}
    	    		else {
    	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    		    		broadcastError(filename, null);
    	    		}
        		}    		        
        		else {
	    			// A missing or empty filename is reported as a load error without touching any
	    			// file.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
	        	}  	            
            }
	        else if(ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            boolean savePlaylist = false;
	            // First get the playlist
	            Playlist original = currentPlaylist;
		    	if(original != null) {
		    		String playlistId = original.id;
		    		// Get the array IDs
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		// Get the filename for the save
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes this test, so a save may still be requested.
		    		// savePlaylist then reports ERROR_SAVING.
		    		if(!"".equals(filename)) {    			
		    			savePlaylist =  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		}
		    		if(cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    		broadcastError(null, original.id);
	    	    		playlist = null;
	    	    		return;
		    		}
		    		else {
		            	// Now get the resources
		            	Resources resources = original != null ? Audio469951_PlaylistManager.this.getResources() : null; 
		                if(resources != null) {
			            	// The expander is published in the field so onStartCommand and
			            	// onDestroy can cancel it while build runs.
			            	expander = new Playlist.PlaylistBuilder(original.id, original.title);		                		
			                if(expander != null) {
				            	// Now process the files
				                String[] files = resources.getStringArray(filesResId);
			                    String[] titles = resources.getStringArray(titlesResId);
			                    String[] descriptions = resources.getStringArray(descriptionsResId);
			                    String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    // Copy the playlist settings to the expander
			                    expander.artist = original.artist;
			                    expander.coverArt = original.coverArt;
			                    expander.album = original.album;
			                    expander.genre = original.genre;
			                    expander.ownerName = original.ownerName;
			    		        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();	    		                    
		                    }
		                    else {
		                        // We get here in case of any of the known errors
		                        playlist = null;   		                	
		                    }
		              	} 
		                else {
	                        // We get here in case of any of the known errors
	                        playlist = null;
		                }
		    		}	  		              	
            		// Now handle cancellation
            		if(expander != null && expander.isCancelled()) {
            			// A cancel overrides the result even when build returned a playlist.
            			// Nothing is saved or stored.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the error and return
	                	broadcastError(null, playlistId);
	                	return;	        	                    		        					
            		}
            		// Handle the results of the expansion
            		if(playlist != null) {
            			// AudioService gets the expanded playlist, which also becomes
            			// current.
            			setStatus(PlaylistStatus.EXPANDED);
            			// Hand the expanded playlist to the audio service
            			AudioService.onPlaylistExpanded(playlist);
                    	// We've expanded a playlist
                		if(playlist != null) {
             		        // Broadcast an intent to indicate that the expansion has occurred
                     		Intent broadcastIntent = new Intent();
                     		// Set up the action and category
                     		broadcastIntent.setAction(BROADCAST_EXPANDED);
                     		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     		// Copy it to the service cache
    						currentPlaylist = playlist;                        		
                     		// Copy the necessary data
                     		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     		broadcastManager.sendBroadcast(broadcastIntent);
                            // Need to save it?
                            if(savePlaylist) {
                            	// The save runs after EXPANDED is broadcast, so receivers see
                            	// EXPANDED before the status moves to SAVING and then SAVED or
                            	// ERROR_SAVING.
                            	savePlaylist(playlist, filename);
                			}                		                			
                		}  	        		              	
                	}
                    else {  
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
					}		                		                	
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }    	
            }
            else if(ACTION_SAVE.equals(action)) {
            	// Now save the playlist
            	setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// This saves whatever playlist is current when the intent is handled, not when it
    			// was sent.
    			savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
            	// Do nothing here - handled by onStartCommand
            }            
		}
	}
	
}
