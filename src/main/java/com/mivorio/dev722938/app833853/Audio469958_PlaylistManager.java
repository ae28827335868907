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
 * <p>Helper class for managing playlist operations in a background thread. Operations are started by
 * sending intents to the class according to the following pattern:
 * <ul>
 *   <li><b>Load Playlist</b> - describe the operation with an intent. For example:<pre><code>
 *        Intent intent = new Intent(getApplicationContext(), Audio469958_PlaylistManager.class);
 *        intent.setAction(Audio469958_PlaylistManager.ACTION_LOAD);
 *        intent.putExtra(Audio469958_PlaylistManager.EXTRA_FILENAME, fileName);
 *        startService(intent);
 *      </code></pre></li>
 *   <li><b>Expand Playlist</b> - describe the operation with an intent. For example:<pre><code>
 *         Intent intent = new Intent(getApplicationContext(), Audio469958_PlaylistManager.class);
 *         intent.setAction(Audio469958_PlaylistManager.ACTION_EXPAND);
 *         intent.putExtra(Audio469958_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles);
 *         intent.putExtra(Audio469958_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions);
 *         intent.putExtra(Audio469958_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
 *         intent.putExtra(Audio469958_PlaylistManager.EXTRA_FILES_RES_ID, R.array.file_names);
 *         intent.putExtra(Audio469958_PlaylistManager.EXTRA_FILENAME, fileName);
 *         intent.putExtra(Audio469958_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, Boolean.TRUE);
 *         startService(intent);
 *       </code></pre></li>
 *   <li><b>Save Playlist</b> - describe the operation with an intent. For example:<pre><code>
 *         intent = new Intent(getApplicationContext(), Audio469958_PlaylistManager.class);
 *         intent.setAction(Audio469958_PlaylistManager.ACTION_SAVE);
 *         intent.putExtra(Audio469958_PlaylistManager.EXTRA_FILENAME, fileName);
 *         startService(intent);
 *       </code></pre></li>
 *   <li><b>Cancel Current Operation</b> - describe the operation with an action. For example:<pre><code>
 *         Intent intent = new Intent(getApplicationContext(), Audio469958_PlaylistManager.class);
 *         intent.setAction(Audio469958_PlaylistManager.ACTION_CANCEL);
 *         startService(intent);
 *       </code></pre></li>
 * </ul></p>
 */
public class Audio469958_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ constant is built from this prefix, and getActionPrefix exposes it so other
	 * code can match actions by prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833853.Audio469958.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev722938.app833853.Audio469958.PlaylistManager.broadcast.";
	/**
	 * The status is stored in this preferences file so that readStatus and the static is* helpers
	 * can read it without a running service instance.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev722938.app833853.Audio469958.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * The name of the broadcast action sent when a playlist has been loaded.
	 * A PLAYLIST_LOADED broadcast contains the filename and the id of the loaded playlist.
	 * Use the {@link Audio469958_PlaylistManager#EXTRA_FILENAME} extra to access the filename and
	 * the {@link Audio469958_PlaylistManager#EXTRA_PLAYLIST_ID} extra to get the playlist id.
	 */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * The name of the broadcast action sent after an attempt to load a playlist fails. Use the {@link Audio469958_PlaylistManager#EXTRA_STATUS} extra
	 * to obtain the reason for the failure e.g. NOT_FOUND. Use the {@link Audio469958_PlaylistManager#EXTRA_FILENAME} extra
	 * to obtain the name of the file.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * The name of the broadcast action sent when a playlist has been expanded.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * The name of the broadcast action sent after a playlist has been saved.
	 * PLAYLIST_SAVED broadcasts contain a filename. Use the {@link Audio469958_PlaylistManager#EXTRA_FILENAME} extra to
	 * access it.
	 */
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * The name of the broadcast action sent when an error such as loading failure occurs.
	 * ERROR broadcasts contain a status value. Use the {@link Audio469958_PlaylistManager#EXTRA_STATUS} extra to
	 * access it.
	 * They may also contain a filename or a playlist id. Use the {@link Audio469958_PlaylistManager#EXTRA_FILENAME}
	 * or {@link Audio469958_PlaylistManager#EXTRA_PLAYLIST_ID} extras.
	 */
	public static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The prefix for extra keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev722938.app833853.PlaylistManager.extra.";
	/**
	 * The name of the extra containing the filename being operated on.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The name of the extra containing the ID of the playlist being operated on.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * The name of the extra containing the maximum age of a playlist
	 * that needs loading.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * The name of the extra containing the reason for a playlist related error.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The name of the extra containing the resource id of the file names to use during playlist expansion.
	 * This extra is present in EXPAND intents.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * The name of the extra containing the resource id of the item titles to use during playlist expansion.
	 * This extra is present in EXPAND intents.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * The name of the extra containing the resource id of the item descriptions to use during playlist expansion.
	 * This extra is present in EXPAND intents.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * The name of the extra containing the resource id of the item track types to use during playlist expansion.
	 * This extra is present in EXPAND intents.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * The name of the extra containing the SAVE_AFTER_EXPANDING flag.
	 * This extra is present in EXPAND intents.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Used to send the local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The name of the action intent that can be passed to an IntentService
	 * to cause it to load a playlist. The name of the file must be included as
	 * an intent extra. Use the {@link Audio469958_PlaylistManager#EXTRA_FILENAME} extra to
	 * set it.
	 * The maximum age of a playlist that is allowed to be loaded, can also be passed in an
	 * extra. If omitted a value of one day will be assumed. Use {@link Audio469958_PlaylistManager#EXTRA_MAX_AGE_MILLISECS}
	 * to set it.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * The name of the action intent that can be passed to an IntentService
	 * to cause it to expand an already loaded playlist. The
	 * following extras should also be set: {@link Audio469958_PlaylistManager#EXTRA_TITLES_RES_ID},
	 * {@link Audio469958_PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID}, {@link Audio469958_PlaylistManager#EXTRA_FILES_RES_ID},
	 * {@link Audio469958_PlaylistManager#EXTRA_TRACK_TYPES_RES_ID}.
	 * EXPAND requires a playlist to be loaded.
	 * The EXPAND action will not save the expanded playlist to disk. To overcome this
	 * limitation set the {@link Audio469958_PlaylistManager#EXTRA_SAVE_AFTER_EXPANDING} flag so
	 * that PlaylistManager saves the expanded playlist when the expansion process is completed.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * The name of the action used to save a playlist. An IntentService receiving
	 * this action must ensure that a currently loaded playlist gets saved to disk.
	 * The filename should be set using {@link Audio469958_PlaylistManager#EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * The name of the action used to cancel the current operation. When an
	 * IntentService receives this action it should stop the current operation
	 * immediately.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * This is static so the list outlives each short-lived service instance. It is replaced only
	 * after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Reference to an object that does the actual job of loading the playlist
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Reference to an object that does the actual job of expanding the playlist
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy
	 * run on the main thread. These fields are volatile because both threads read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is only ever set to true, so once a CANCEL arrives it stays set for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio469958_PlaylistManager() {
		super("Audio469958_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so this intent loads a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio469958_PlaylistManager.ACTION_LOAD, null, context, Audio469958_PlaylistManager.class);
		intent.putExtra(Audio469958_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio469958_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, stale data, a missing file or an IO error. On
	 * cancellation the status is left as it was, which is LOADING when called from
	 * onHandleIntent.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist list = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before open(), so time spent opening the file does not count
				// toward the age.
				long now = System.currentTimeMillis();

				loader.open(this, fileName);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
            	}

				// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age is 90,000,000 and the playlist is discarded as STALE.
				long age = now - loader.timestamp;

				// Discard the playlist if maxAge is > 0 and the age is either
				// less than 0 or greater than maxAge
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				list = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before currentPlaylist is replaced and before the LOADED
				// broadcast goes out.
				AudioService.onPlaylistLoaded(list);
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return list;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio469958_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(Audio469958_PlaylistManager.PREFS_STATUS_KEY))) {
			String statusName = prefs.getString(Audio469958_PlaylistManager.PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Get the prefix for action constants.
	 * @return The prefix used to build all action names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * A null list, or a null or empty filename, writes nothing and reports ERROR_SAVING. A
	 * successful save returns early, and an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if ((list != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy sees the saving loader and leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(list);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// If we haven't returned yet, the save must have failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, then the preferences. commit() writes synchronously, so a
	 * receiver calling readStatus after any later broadcast sees this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFS_STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio469958_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio469958_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The reason is taken from the status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio469958_PlaylistManager.ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio469958_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(Audio469958_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(Audio469958_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading, so callers waiting for a load also wait through an
		// expansion.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving, because an expansion may save the result afterwards.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast helpers use this manager, and they only run after onCreate has set it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any ongoing operations. The loader is left alone while
		// the status is SAVING.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the current status is.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so readStatus reports a load
				// as soon as it is picked up.
				setStatus(PlaylistStatus.LOADING);

				Playlist list = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// With a missing or empty filename nothing is loaded, and ERROR_LOADING is
				// broadcast with whatever filename was given.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				list = loadPlaylist(filename, maxAge);

				// Don't broadcast results while the task is being cancelled.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (list != null) {
					// Send a broadcast intent announcing that a playlist has been loaded
					if (list != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio469958_PlaylistManager.ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before sending, so a receiver calling
						// getCurrentPlaylist gets the new list.
						currentPlaylist = list;
						broadcastIntent.putExtra(Audio469958_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio469958_PlaylistManager.EXTRA_PLAYLIST_ID, list.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio469958_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The reason is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
					// was cancelled without throwing.
					broadcastIntent.putExtra(Audio469958_PlaylistManager.EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(Audio469958_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist temp = null;
				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the source partway through the expansion. Without a loaded playlist the result
				// is ERROR_EXPANDING with no id.
				Playlist source = currentPlaylist;
				String sourceId = null;
				String filename = null;
				boolean save = false;

				if (source != null) {
					sourceId = source.id;

					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;

					// Absent extras default to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// saves, and savePlaylist then reports ERROR_SAVING.
					save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Skip the expansion if a cancellation has been requested.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources res = getResources();

						if (!(source == null) && !(res == null)) {
							expander = new Playlist.PlaylistBuilder(source.id, source.label);

							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder builder = expander;
								// The builder receives only the id and label, so the other fields
								// are copied here to keep them on the expanded list.
								builder.name = source.name;
								builder.description = source.description;
								builder.activity = source.activity;
								builder.source = source.source;
								builder.ownerName = source.ownerName;
								temp = builder.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The expansion may have been cancelled while it was running.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				} else {
					if (temp != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, and it is called before
						// currentPlaylist switches to the expanded one.
						AudioService.onPlaylistExpanded(temp);

						// Broadcast the news
						if (temp != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio469958_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = temp;
							broadcastIntent.putExtra(Audio469958_PlaylistManager.EXTRA_PLAYLIST_ID, temp.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save the expanded playlist if the save flag was set.
						if (save) {
							// Saving runs after the EXPANDED broadcast, so a save failure is
							// reported separately as ERROR_SAVING and does not undo the expansion.
							savePlaylist(temp, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// This saves whatever currentPlaylist holds at this moment. If it is null, the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, before it is queued behind the running operation.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// A LOAD or EXPAND that checks this flag afterwards reports itself as cancelled.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() without a start id stops the service even if intents are still queued.
			// onDestroy then cancels whatever is running.
			stopSelf();
		}

		// The CANCEL intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
