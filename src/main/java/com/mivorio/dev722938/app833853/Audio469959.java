package com.mivorio.dev722938.app833853;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and receives row taps and
 * context-menu creation from PlaylistAdapter; the single onClick dispatches on the clicked view's
 * id.
 */
public class Audio469959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
	// TrackMenu
	private static final int TRACK_MENU_RINGTONE = 1;
	/**
	 * Track-menu group ids; onCreateTrackMenu puts the action in the group id and the playlist
	 * index in the item id, and the ringtone, notification and alarm values are also reused as
	 * runtime-permission request codes, so they must stay distinct from each other and from other
	 * request codes.
	 */
	private static final int TRACK_MENU_NOTIFICATION = 2;
	private static final int TRACK_MENU_ALARM = 3;
	private static final int TRACK_MENU_SHARE = 4;
	private static final int TRACK_MENU_TRACK_INFO = 6;

	// Cache and playback actions of a track
	private static final int ACTION_MENU_DOWNLOAD = 11;
	/**
	 * Cache and playback action group ids handled by onContextItemSelected; they share the
	 * group-id space with the track-menu values above, so no value may appear in both sets.
	 */
	private static final int ACTION_MENU_LATER = 12;
	private static final int ACTION_MENU_CANCEL = 13;
	private static final int ACTION_MENU_PLAY = 14;
	private static final int ACTION_MENU_PLAY_FILTERED = 15;
	private static final int ACTION_MENU_PAUSE = 16;
	private static final int ACTION_MENU_STOP = 17;
	private static final int ACTION_MENU_RESET = 18;
	private static final int ACTION_MENU_DELETE = 19;

    /**
     * Managed dialog ids passed to showDialog and resolved in onCreateDialog and onPrepareDialog.
     */
    protected static final int ITEM_INFO_DIALOG = 2;
    protected static final int GETTING_ITEM_INFO_DIALOG = 3;
	private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * getEventKey lowercases this prefix and appends a suffix, giving "audio_event".
     */
    private static final String EVENT_KEY_PREFIX = "Audio";

    /**
     * The playlist on screen; it may be swapped for the service's own instance on bind, or for the
     * manager's shared playlist after a load or expand broadcast, so never cache a reference to it
     * elsewhere.
     */
    private Playlist playlist;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set true when a configuration-change instance is retained and back to false in onPause.
     */
    private boolean resuming;
    /**
     * When true, track 0 starts once the service connects or the list is refreshed; both paths
     * clear it after acting.
     */
    private boolean isPlaySelected;
    /**
     * True while the track-info dialog is open; saved in the instance state and also makes
     * onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resources need expansion by the playlist manager rather than a direct
     * build; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

	private int toolbarColor;
	/**
	 * Placeholder tint values; applyToolbarColors replaces both in onCreate before any indicator
	 * is drawn.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
    /**
     * serviceBound is set on connection and serviceBinding when a bind is issued; onStart checks
     * both so a bind still in flight is not issued twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	/**
	 * These gates decide which context-menu entries and which share action exist; nothing in this
	 * class assigns them after initialisation.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Index into AppTitles used for the fallback share text; resolved once in onCreate while still
     * -1.
     */
    int listeningIndex = -1;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * consumed at most once by either the service connection or refreshPlaylistView.
	 */
	private int autoPlayTrackIndex = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;
	private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady remembers a spinner request made before the options menu existed;
	 * needRefreshAction decides whether the refresh item stays in the menu. Both are kept in the
	 * instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private CacheSyncTask cacheTask;

    private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

	/**
	 * The pending sound-setting request between asynchronous permission steps: the track-menu type
	 * and the playlist index, both -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound; the menu type itself is used as the request code so onRequestPermissionsResult can
     * tell which sound type to set. When the permission is already held the sound is set at once
     * and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {

        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog goes first and the
            // request is only made from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field recorded at the top of the method as the request
                                // code, which holds the same value as type unless another request
                                // replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio469959.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing clears the pending request so a later
								// permission or settings result cannot replay it.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
				showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
         } else {
			// Maps the menu type to the RingtoneManager sound type; any other type sets nothing
			// but still clears the pending state.
			switch (type) {
				case TRACK_MENU_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case TRACK_MENU_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case TRACK_MENU_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
        }
    }

	/**
	 * Flipped on every blinker tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkOn = false;
	private AsyncLoader cacheSession;
	/**
	 * Constructed with the activity, so it posts to the main thread; background info callbacks use
	 * it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Texts shown by the track-info dialog; showTrackInfo fills them, onPrepareDialog reads them
	 * and the instance state keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured on save and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private String statusText;

	/**
	 * The item whose info lookup is running or about to run; saved as a parcelable so a recreated
	 * activity restarts the lookup.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Live items whose uri equals this value skip the HTML lookup and show an empty ShoutcastInfo
	 * instead; volatile so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Tick action for the paused-state blink of the current time; started on Paused, and
	 * stopTimeBlink both stops it and forces the view visible so it cannot stay hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

	private int lastRotation = -1;

	/**
	 * Reconciles cache records with files on disk and with live playback state for every playlist
	 * item on a background thread, then redraws the list if any record changed. The activity field
	 * must be set before execute; the loop checks isCancelled so onStop can abort it midway.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio469959 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;

			// Set cache status for all playlist items
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With caching unavailable every complete record looks missing, so each complete
				// item loses its complete flag on this pass.
				boolean allowCaching = NetworkUtils.isCacheAvailable();
				boolean canAutoDownload = NetworkUtils.isConnected();
				if (activity.audioService != null) {
					// Only when the service runs this same playlist can a row be the playing one;
					// otherwise the empty item matches nothing and no row gets a playback status.
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playItem;
					CacheItem item;
					boolean fileExists;
					if (playlistActive) {
						playItem = activity.audioService.getCurrentItem();
					} else {
						playItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isPlaying = AudioItem.areSame(audioItem, playItem);
							CacheItem.CacheState cacheState;
							if (activity.audioCacheService.hasItem(url)) {
								item = activity.audioCacheService.getItem(url);
								if (item.complete) {
									// A record flagged complete is only kept complete while a
									// non-empty file name resolves to an existing file under the
									// cache path.
									fileExists = allowCaching && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemComplete(url, false);
										cacheChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record without the complete flag is settled
									// here: an existing file makes it complete, a missing file
									// resets it to NONE; either way the list must be redrawn.
									fileExists = allowCaching && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setItemComplete(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								cacheState = item.state;
								// Queued items start downloading only while connected and only if
								// downloadable and not live; a row still marked PLAYING or
								// STREAMING that is not the service's current item is set to
								// STOPPED.
								if (canAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistActive || !isPlaying)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current row's status mirrors the service: playing from a stream
							// gives STREAMING, playing otherwise PLAYING, paused PAUSED. In any
							// other service state the record is left untouched. For example, if
							// row 2 is current and streaming while row 0 still says PLAYING, row 2
							// becomes STREAMING and row 0 STOPPED.
							if (playlistActive && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									cacheState = null;
								}
								if (cacheState != null) {
									activity.audioCacheService.setItemStatus(url, cacheState);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only file existence is reconciled; no playback status
					// is written.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							CacheItem item;
							boolean fileExists;
							if (activity.audioCacheService.hasItem(url)) {
								item = activity.audioCacheService.getItem(url);
								if (item.complete) {
									fileExists = allowCaching && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemComplete(url, false);
										cacheChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = allowCaching && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setItemComplete(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Autoboxed to Boolean because the raw AsyncTask returns Object; onPostExecute casts
			// it back.
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			// A cancelled task skips the redraw even when records changed during the loop.
			if (!isCancelled()) {
				if (cacheChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Handles player broadcasts only while the service is running this activity's playlist;
     * playback of another playlist is ignored so it cannot drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // Enum.valueOf requires the extra to hold the exact name of a PlaybackState
                // constant; a missing or unknown name throws.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(extra);
                switch (playerState) {
                    // Preparing shows the pause button and the new title and resets progress to
                    // zero before the track length is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls the seek bar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared on stop unless it already shows the no-track text,
                        // which stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
						// updateSeekBar reads duration and position and restarts the
						// once-per-second progress loop.
						updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows and starts a fresh cache sync so the row
				// statuses follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio469959.this;
				cacheTask.execute();
			} else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // updateSeekBar sets from the service's duration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text falls back to the no-track text; while the service is stopped and
                // the title is not the no-track text the title is blanked instead, matching the
                // Stopped handling above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title alone.
                String error = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Takes over the playlist the manager published through its static shared slot and keeps the
	 * service in step with it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingCurrentPlaylist;
			if ("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the bound service has no
				// playlist or is on the one being replaced, so a service following this screen
				// moves to the new instance. A null service gives false.
				isPlayingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read from preferences before the swap so the loaded playlist takes the
				// user's current shuffle and repeat choice rather than its stored one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio469959_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Callers assign the field first, so playlist and newPlaylist are the same
					// object here; the current index and playback state are carried over before
					// the list is drawn.
					syncServicePlaylists(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded case saves here; the expand path asks the manager to save
					// after expanding.
					savePlaylist();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) { blinker.start(); }
					}
				}
			} else if ("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved file falls back to a full expansion from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isPlayingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio469959_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylists(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				// The spinner is hidden even if the manager published no playlist.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs handling, to stop the refresh spinner; other
				// statuses are ignored.
				String status = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Takes over the state of the service's playlist into the given playlist and hands it to the service
	private void syncServicePlaylists(Playlist newPlaylist) {
		// Nothing happens without a bound service. If the service's playlist differs from the
		// current one and is not the same playlist as newPlaylist, the service keeps its own list.
		// Otherwise the index is taken from the service's playlist when it still points at the
		// service's current item, else looked up in newPlaylist by item and then by uri; for
		// example, a current item at index 3 in the old order and at 5 in the new list gives 5. An
		// index not valid in newPlaylist is not applied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it had a playlist, so rows can
				// show play or pause correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

    /**
     * On connection the controls are refreshed first, then the playlists are reconciled: an empty
     * service gets this playlist, a service already on the same playlist lends its instance to the
     * activity so both share one index and state, and a service on another playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service is taken from the binder's reference; if get returns null every
            // following step that needs the service is skipped.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) { blinker.start(); }
            }
            // Update service playlist and index and autoplay as necessary
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service is already operating on this playlist - reinitialize playlist to reflect current state
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
					// The adapter can still be missing when the playlist is loaded asynchronously
					// and refreshPlaylistView has not run yet.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
                    }
                }
				// A launch-intent track takes precedence over a play selection; both are consumed
				// here so refreshPlaylistView will not start them a second time.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					isPlaySelected = false;
				} else if (isPlaySelected) {
                    playTrackAt(0);
                    isPlaySelected = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs on every bind, so the cache selection and merge calls repeat after each onStart rebind.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio469959_cache.dat");
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
			// cacheSession is dropped when the cache service goes away.
			cacheSession = null;
		}
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469959_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row: the group id names the action and the item id
	 * carries the playlist index. Track info is offered only for a non-null item and ringtone only
	 * on devices with a phone radio.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(TRACK_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(TRACK_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundEnabled) {
			menu.add(TRACK_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(TRACK_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(TRACK_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds the share line as title plus a bracketed list of the non-empty artist, album and
	 * year, then the uri for remote items. For example, title "Song", artist "A", no album, year
	 * "1999", remote uri "u" gives "Song (A, 1999) u". With no title the uri alone is used, and
	 * the result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String fullName = title + " (";
					if (hasArtist) {
						fullName += artist;
						if (hasAlbum) {
							fullName += ", " + album;
						}
						if (hasYear) {
							fullName += ", " + year;
						}
					} else if (hasAlbum) {
						fullName += album;
						if (hasYear) {
							fullName += ", " + year;
						}
					} else if (hasYear) {
						fullName += year;
					}
					fullName += ")";
					title = fullName;
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				description = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set in onCreateTrackMenu; -1 means the item did not
		// come from that menu and goes to super.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case TRACK_MENU_RINGTONE:
					if (ringtoneEnabled) {
						// The write-settings grant is checked first; when it is missing the
						// settings screen is requested and onActivityResult continues into the
						// storage-permission step.
						if (canWriteSettings()) {
							setRingtoneWithPermission(TRACK_MENU_RINGTONE, index);
						} else {
                            requestWriteSettingsPermission(TRACK_MENU_RINGTONE, index);
						}
					}
					break;
				case TRACK_MENU_NOTIFICATION:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(TRACK_MENU_NOTIFICATION, index);
						} else {
                            requestWriteSettingsPermission(TRACK_MENU_NOTIFICATION, index);
						}
					}
					break;
				case TRACK_MENU_ALARM:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(TRACK_MENU_ALARM, index);
						} else {
                            requestWriteSettingsPermission(TRACK_MENU_ALARM, index);
						}
					}
					break;
				case TRACK_MENU_SHARE:
					// Shares plain text through the system chooser; with no playlist or no item a
					// toast appears and nothing is started.
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String description = describeNowPlaying(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppTitles.getTitle(this, listeningIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case TRACK_MENU_TRACK_INFO:
					// Only records the item and shows the progress dialog; the lookup itself
					// starts in onPrepareDialog, which runs whenever that dialog is shown.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(GETTING_ITEM_INFO_DIALOG);
						}
					}
					break;
				case ACTION_MENU_DOWNLOAD:
					if (playlist != null) {
						// Downloads the track and plays it once done: a play intent for
						// AudioService, carrying the track index, playlist id, manager prefix and
						// title, is wrapped in a PendingIntent and handed to the cache service. A
						// second PendingIntent for the manager's load intent rides along as an
						// extra.
						final AudioItem clickedItem = playlist.getItem(index);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLive()) {
							// Each PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT,
							// getService returns an existing PendingIntent when the request code
							// and intent match, and extras are ignored in that match. A fixed code
							// would resend an earlier track index.
							int playPendingIntentId = IdGenerator.next();
							// Shadows the field with the same object for the intent-building code
							// below.
							Playlist playlist = this.playlist;
							String title = clickedItem.title;
							Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469959_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
							}
							Intent pmIntent = Audio469959_PlaylistManager.createLoadIntent(this, "Audio469959_playlist.json");
							PendingIntent pmPendingIntent = PendingIntent.getService(this, IdGenerator.next(), pmIntent, PendingIntent.FLAG_IMMUTABLE);
							playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT", pmPendingIntent);
							PendingIntent playPendingIntent = PendingIntent.getService(this, playPendingIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (playPendingIntent != null) {
								// With the cache service bound the call is direct; otherwise the
								// service is started with an intent carrying the same uri and
								// autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(clickedItem.uri, false, true, playPendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", clickedItem.uri);
									intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case ACTION_MENU_LATER:
					if (playlist != null) {
						// Queues a download without autoplay, using the same bound-or-start choice
						// as the download action.
						final AudioItem clickedItem = playlist.getItem(index);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLive()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(clickedItem.uri);
							}
						}
					}
					break;
				case ACTION_MENU_CANCEL:
					if (playlist != null && audioCacheService != null) {
						final AudioItem clickedItem = playlist.getItem(index);
						if (clickedItem != null) {
							audioCacheService.cancelDownload(clickedItem.uri);
						}
					}
					break;
				case ACTION_MENU_PLAY:
				case ACTION_MENU_PLAY_FILTERED:
					playTrackAt(index);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case ACTION_MENU_PAUSE:
					// Pause and stop only act on the row that is the current track of the playlist
					// the service is running.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case ACTION_MENU_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case ACTION_MENU_RESET:
					// Resetting the current track also seeks it to zero; for any other row only
					// the cached size is reset, which needs the bound cache service.
					if (audioService != null && playlist != null) {
						boolean needUpdate = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playlistIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(index), 0);
							}
							needUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							needUpdate = true;
						}
						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case ACTION_MENU_DELETE:
					if (playlist != null) {
						final AudioItem clickedItem = playlist.getItem(index);
						if (clickedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(clickedItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", clickedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups fall through to super; every known group reports the event as
					// handled.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and a
	 * phone radio for ringtones. Each failure shows a toast and stops. The work is then handed to
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int playlistIndex, int soundType) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(playlistIndex)) {
			audioItem = playlist.getItem(playlistIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Only the three sound types used by setAsSound are accepted; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so the check always
	 * passes there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

    /**
     * Asks for write-settings access through the system settings screen rather than a runtime
     * prompt; OK launches that screen with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri has to name this app's package so the settings screen shows
						// its own toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	private boolean hasTelephony() {
		// Defaults to true when no telephony manager is available, so ringtone entries stay
		// offered.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen re-checks the grant rather than trusting the result
		// code; a granted request continues into the storage step, which may prompt again.
		if (requestCode == 50) {
			if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the track-menu type chosen earlier; an empty result array, as from
		// an interrupted request, counts as denied.
		switch (requestCode) {
			case TRACK_MENU_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case TRACK_MENU_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case TRACK_MENU_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after any result, including codes passed on to super.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

    /**
     * Sets up the view tree, then restores saved state, then picks how to obtain the playlist.
     * Services are not bound here; that happens in onStart, so the service field is still null
     * during this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469959_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflaterd = stub.inflate();
            if (inflaterd == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setOnClickListener(this);
        }
        ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Rows do not change the list's size, so the RecyclerView can skip remeasuring itself on
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Initialize application title
		if (listeningIndex == -1) {
			listeningIndex = AppTitles.getTitleIndex(Audio469959.this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// An open info dialog or a lookup in flight counts as restoring track info, which
			// changes the playlist's max age below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Consumed later by the service connection or refreshPlaylistView.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        isPlaySelected = false;
		// If the manager is already loading, its result will arrive by broadcast and only the
		// flags are set here; otherwise an expandable playlist is loaded from the saved file and a
		// plain one is built right away from resource arrays.
		if (!Audio469959_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio469959_track_types, R.array.Audio469959_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load a fresh playlist, unless it is restoring or showing track info
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id string as in expandPlaylist.
				builder.id = "Audio469959/playlist_18";
				Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this, R.array.Audio469959_track_files, R.array.Audio469959_track_titles, R.array.Audio469959_track_descriptions, R.array.Audio469959_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation the expandable and refresh flags already came from the bundle, so they
			// are only computed for a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio469959_track_types, R.array.Audio469959_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio469959_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so theme colors are used until onToolbarSwatchReady
		// supplies one.
		applyToolbarColors(-1);

    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	/**
	 * Separate from getPreferences, which stores the list scroll position and last playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key falls back to SEQUENTIAL, so null is only returned when no preferences
			// object is available; an unknown stored name makes valueOf throw.
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}

	/**
	 * Preferences win; the playlist, then the service, then SEQUENTIAL are fallbacks for a null
	 * from preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and preferences in that
	 * order; commit writes synchronously, and the toast is skipped for a null or empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local list and reshuffles the service's list only when
	 * hasSameOrder says it does not already match the local one. Turning it off only changes the
	 * mode fields, not the current order.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void restoreListPosition() {
		// Defaults to the top of the list when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
        if (layoutManager != null) {
			// With no row fully visible the position is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state and current track are stored next to the scroll
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	private static String getEventKey() {
		return EVENT_KEY_PREFIX.toLowerCase() + "_event";
	}

	@Override
    public void onClick(View view) {
		if (view == null) {
			return;
		}
        int id = view.getId();
        // Play always hands this screen's playlist to the service and starts at the local current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                startService(playIntent);
				getEventKey();
				getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
            // While the service runs this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
                playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, each with a confirming toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the toolbar; when disabled it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed is shown now that the refresh item can be
		// found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle options set handled to false, so super also sees them after the mode
		// changes.
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String description = "";
				// Share text comes from the service's now-playing text plus the remote uri when
				// the service has a track, else from the local current item, else from the app
				// title.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description = description + " ";
						}
						description = description + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeNowPlaying(playlist.getCurrentItem());
				}
				String text = description.length() == 0
						? getString(R.string.listening_to, AppTitles.getTitle(this, listeningIndex)) : description;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Managed dialogs: the info dialog inflates trackInfoView and keeps it in a field for
	 * onPrepareDialog and onSaveInstanceState; closing it in either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == ITEM_INFO_DIALOG) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			dialog = alertDialog;
		} else if (id == GETTING_ITEM_INFO_DIALOG) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						// Cancelling the progress dialog cancels the lookup; removing the dialog
						// makes the next showDialog build a fresh one, which in turn starts a new
						// lookup.
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(GETTING_ITEM_INFO_DIALOG);
					}
				}
			});
			dialog = progress;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == ITEM_INFO_DIALOG) {
			// Each section (artist, album, year, stream data, description) has its heading,
			// divider and text shown only when its text is non-empty; a missing title shows a
			// placeholder.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackTitle = trackInfoTitle;
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.track_has_no_title);
					}
					titleText.setText(trackTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView statusScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (statusScroller != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling earlier would be clamped to the old content height.
							statusScroller.post(new Runnable() {
								@Override
								public void run() {
									statusScroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_ITEM_INFO_DIALOG) {
			// Chooses the lookup for the pending item: live items use the HTML task unless the uri
			// equals lastBadHtml, which shows empty stream data at once; other items use the asset
			// task or the stream task. Each started task is kept in infoTask so cancel and
			// onDestroy can stop it.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						AudioItemListener59 target = new AudioItemListener59(this, audioItem);
						HtmlInfoTask task = new HtmlInfoTask(target);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoCallback target = new AudioInfoCallback59(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(target);
						infoTask = task;
						try {
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes asset names, so folder "audio" and uri
							// "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// A failed asset open clears the pending lookup and posts the
							// follow-up step through the main-thread handler.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new AudioInfoRunnable(this, audioItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(target);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item the error step is posted rather than run inside dialog
				// preparation.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Clears the lookup state and posts the dialog switch to the main thread, so task callbacks
	 * may call it from any thread. Stream data is only formatted when info is not the empty
	 * instance (compared by identity); a non-empty song title is appended to the title after two
	 * line breaks. Artist, album and year are blanked and the scroll resets to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_ITEM_INFO_DIALOG);
					String trackTitle = item.title;
					String trackShoutcast = "";
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						String shoutcastDescription = info.getSongTitle();
						if (shoutcastDescription.length() > 0) {
							trackTitle = item.title + separator + separator + info.getSongTitle();
						}
						trackShoutcast =
								getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoTitle = trackTitle;
					trackInfoShoutcast = trackShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(ITEM_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Clears the pending track-info lookup.
	void endProgressUpdate() {
		infoTask = null;
		pendingItem = null;
	}

	// The track-info dialog opens scrolled to the top.
	void loadTrackInfoImage() {
		trackInfoScrollY = 0;
	}

	/**
	 * A null uri never counts as new.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
    public void onDestroy () {
        // Cancels a running lookup so its callback does not reach a destroyed activity; the
        // services were already unbound in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
		audioService = null;
        super.onDestroy();
    }

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means the swatch had no color, so the control bar keeps its background and only the
		// text colors are applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	private void applyToolbarColors(int textColor) {
		// With no text color the theme's toolbar text color is used; if the theme attribute is
		// missing activeColor keeps its earlier value. The inactive tint is the theme's secondary
		// text color, or equal to the active one without a theme.
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

    @Override
    public void onPause(){
        super.onPause();
		// The scroll position is saved on every pause so refreshPlaylistView can restore it.
		saveListPosition();
		resuming = false;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeOptionItem = shuffleModeSubMenu.findItem(itemId);
                if (shuffleModeOptionItem != null) {
                    shuffleModeOptionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
					case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeOptionItem = repeatModeSubMenu.findItem(itemId);
                if (repeatModeOptionItem != null) {
                    repeatModeOptionItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change.
        resuming = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; each receiver is only created
     * when null, and onStop unregisters and nulls it, so start and stop stay balanced. The final
     * updateSeekBar draws the idle or playing state with whatever service reference is held now.
     */
    @Override
    public void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null, this,  AudioService.class);
            startIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Register local receiver for audio service messages
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

		if (playlistManagerReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
			}
		}

		updateSeekBar();

    }

    @Override
    public void onStop () {
        super.onStop ();

        if (playlistExpandable) {
			// The playlist is saved only while the manager is not already saving or expanding.
			if (!Audio469959_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The running cache sync is cancelled before the cache service is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // These view references are dropped so the next access looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			// After a restart an expanded result is expanded again and a saved one is reloaded,
			// accepting a file up to a day old.
			PlaylistStatus playlistManagerStatus = Audio469959_PlaylistManager.getStatus(this);
			if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistManagerStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Re-finds the seek bar every call. While the service runs this playlist it sets the maximum
	 * from the duration, shows position and total time, attaches the drag listener and starts the
	 * progress loop if playing. Otherwise the controls are reset to an idle, disabled state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is only replaced when the view is unknown or shows the no-track
					// text, so an error or other status text stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-per-second loop that progressUpdater keeps rescheduling
						// while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the seek goes to the service only while it runs
						// this playlist, but the time text follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

    /**
     * Updates the seek bar and current time once per second and reschedules itself only while the
     * service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void setCurrentTimeText(String text) {
		// The view is looked up once and cached; onStop does not clear this cache.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
        }
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText keeps the text even when the view is missing, so it is saved and compared in
		// the receivers.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Publishes a fresh playlist with this screen's id and current modes through the manager's
	 * shared slot, then asks the manager to expand the resource arrays into it and save it to the
	 * JSON file. The spinner stays until an EXPANDED or ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469959_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio469959/playlist_18";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audio469959_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469959_track_files);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469959_track_titles);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469959_track_descriptions);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469959_track_types);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469959_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved file if it is no older than maxAge milliseconds; the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.action.LOAD", null, this, Audio469959_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469959_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469959.PlaylistManager.action.SAVE", null, this, Audio469959_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469959_playlist.json");
		// The manager reads the playlist to save from the shared slot, so it is set before the
		// service is started.
		Audio469959_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll position and then handles a
	 * pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469959));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Manage list position
		restoreListPosition();

		// Auto Play
		if (playlist != null && audioService != null) {
			// Because && binds tighter than ||, playback starts when the service is stopped, or
			// when it is paused on another playlist; if it is playing anything, or paused on this
			// playlist, the request is dropped. The launch index is cleared either way.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!isPlaySelected) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			isPlaySelected = false;
		}
	}

	/**
	 * Sets the local current index, checks the row through the adapter, hands the playlist to the
	 * service and starts its play action with the index. Without a bound service, binding with the
	 * same intent lets the connection callback refresh the controls.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = null;
		if (adapter != null) {
			clickedItem = (AudioItem) adapter.getItem(index);
		}
		if (clickedItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playlistIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Dropping the view reference makes updateSeekBar look it up again and rewrite the
			// title for the new track.
			trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void showRefreshSpinner() {
		// Before the menu exists the request is only remembered, and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A single toast is reused, so quick repeated toggles replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the inactive tint, SHUFFLE keeps the current icon in
	 * the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, tinted
	 * inactive and active respectively.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing this screen's playlist; in every other case play shows, so
		// exactly one of the two buttons is visible.
		boolean isPlayingItem = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingItem) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingItem) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopTimeBlink() {
		// Stops only when the time view is known, and forces it visible so a blink cannot leave it
		// hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

}
