/*
 * Shows a playlist of audio tracks, controls a bound player service and a bound cache service, and
 * keeps the screen in step with the broadcasts they send. onStart binds both services and
 * registers receivers for player, ringtone and playlist-manager broadcasts. onStop unbinds and
 * unregisters them, so the receivers only act while the screen is started. The playlist is either
 * built at once from resource arrays or, when those arrays mark it expandable, loaded or expanded
 * by a separate playlist manager service that replies by broadcast. Shuffle and repeat modes live
 * in shared preferences and are copied onto each new playlist and onto the service's playlist.
 * Context menu group ids pick per-track actions, and a background task reconciles cache records
 * with files on disk after each player state change.
 */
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio469962 extends MivorioActivity
     implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog and
	 * onPrepareDialog fills it or starts the lookup that feeds it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Actions of requests sent to the playlist manager service. Its replies come back as the
     * broadcast actions below, which must match the filter built in onStart exactly.
     */
    private static final String LOAD_INTENT_ACTION =
         "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.action.LOAD";

    private static final String SAVE_INTENT_ACTION =
         "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.action.SAVE";

    private static final String EXPAND_INTENT_ACTION =
         "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.action.EXPAND";

    /**
     * Broadcast actions the playlist manager sends back. PlaylistManagerReceiver switches on these
     * exact strings.
     */
    private static final String PLAYLIST_LOADED_ACTION =
         "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_ACTION =
         "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_ACTION =
         "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED_ACTION =
         "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR_ACTION =
         "com.mivorio.dev722938.app833853.Audio469962.PlaylistManager.broadcast.ERROR";

    /**
     * The extras carry resource ids of string arrays, not the arrays themselves, so the manager
     * reads the track files, titles, descriptions and types from resources on its own side.
     */
    private static final String EXTRA_FILES_RES_ID =
         "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
         "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
         "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
         "com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
         "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Local broadcasts from the player service, handled by AudioServiceReceiver once the filter in
     * onStart admits them.
     */
    private static final String AUDIO_STATE_CHANGED_ACTION =
         "com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED";

    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION =
         "com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED";

    private static final String AUDIO_POSITION_CHANGED_ACTION =
         "com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED";

    private static final String AUDIO_TRACK_CHANGED_ACTION =
         "com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED";

    private static final String AUDIO_ERROR_ACTION =
         "com.mivorio.dev722938.app833853.broadcast.ERROR";

    /**
     * Action of the intent used to bind the player service in onStart.
     */
    private static final String AUDIO_START_ACTION =
         "com.mivorio.dev722938.app833853.audio.action.START";

    /**
     * Extra keys read from player broadcasts and written to play intents; EXTRA_STATE holds the
     * name of an AudioService.PlaybackState constant.
     */
    private static final String EXTRA_STATE =
         "com.mivorio.dev722938.app833853.extra.STATE";

    private static final String EXTRA_PLAYER_TYPE =
         "com.mivorio.dev722938.app833853.extra.PLAYER_TYPE";

    private static final String EXTRA_TRACK_INDEX =
         "com.mivorio.dev722938.app833853.extra.TRACK_INDEX";

    private static final String EXTRA_SEEK_POSITION =
         "com.mivorio.dev722938.app833853.extra.SEEK_POSITION";

    private static final String EXTRA_NOW_PLAYING_TEXT =
         "com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT";

    private static final String EXTRA_ERROR_MESSAGE =
         "com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE";

    /**
     * Broadcasts from the ringtone service; the receiver registered for them takes no action on
     * either.
     */
    private static final String RINGTONE_SET_ACTION =
         "com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET";

    private static final String RINGTONE_ERROR_ACTION =
         "com.mivorio.dev722938.app833853.SetRingtoneService.ERROR";

	private static boolean active = true;
	/**
	 * Static, so all instances of this screen share one checker.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker =
			new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from a string array resource, handed to the base activity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	int themeColor = -1;

	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * The status-bar color, not the toolbarColor parameter, is stored in the field and painted
	 * behind the music controls bar. -1 means no color and leaves that background alone, while the
	 * parameter goes to applyToolbarColor, where -1 means derive the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		if (statusBarColor != -1) {
			this.toolbarColor = statusBarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469962_activity_title);
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Receives player broadcasts and mirrors them in the title, time label, seek bar and play or
	 * pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this screen's are dropped, so another
			// screen's playback never overwrites this title or seek bar.
			if ( !isCurrentPlaylistPlaying() )
				return;

			if ( AUDIO_STATE_CHANGED_ACTION.equals( action ) ) {
				String stateStr = intent.getStringExtra( EXTRA_STATE );
				intent.getIntExtra( EXTRA_PLAYER_TYPE, 0 );
				// valueOf needs the extra to name a PlaybackState constant exactly; a missing or
				// unknown name throws instead of falling to the default branch.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateStr);
				switch ( state ) {
					// A new track is being prepared: the title comes from the service, the pause
					// button shows, any blinking stops and the position resets to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					// While paused the blinker toggles the current time label on and off; the
					// Playing, Preparing and Stopped branches call stopBlink to make it visible
					// again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						// onStop sets seekBar to null, so a broadcast after a restart but before
						// refreshPlaybackUi has to look the view up again.
						if ( seekBar == null ) {
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime( "0:00" );
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is cleared on stop unless it already shows the no-track text,
						// which stays in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Every state change redraws the rows and starts a fresh cache sync, because cache
				// states such as PLAYING or PAUSED follow the player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				cacheSyncTask = new CacheSyncTask();
				// The task reads all of its data through this field in doInBackground, so it has
				// to be set before execute.
				cacheSyncTask.activity = Audio469962.this;
				cacheSyncTask.execute();

			} else if ( AUDIO_POSITION_CHANGED_ACTION.equals( action ) ) {
				if (seekBar != null) {
					// The position is in the same unit as the seek bar maximum, which
					// refreshPlaybackUi sets from the service's duration.
					int pos = intent.getIntExtra( EXTRA_SEEK_POSITION, 0 );
					seekBar.setProgress(pos);
					setCurrentTime( TimeFormatter.format( pos ) );
				}
			} else if ( AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals( action ) ) {
				String status = intent.getStringExtra( EXTRA_NOW_PLAYING_TEXT );
				// An empty or missing text shows the no-track string. A non-empty text is swapped
				// for "" when the service is stopped and the title shows anything but the no-track
				// string, which matches the clearing done on Stopped.
				if ( status == null || status.length() == 0 )
					status = getString(R.string.no_track);
				else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					status = "";
				setTrackTitle(status);
			} else if ( AUDIO_ERROR_ACTION.equals( action ) ) {
				// A player error replaces the title; a broadcast without the message extra leaves
				// the title as it was.
				String errStr = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
				if (errStr != null)
					setTrackTitle(errStr);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do here
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (RINGTONE_SET_ACTION.equals(action)) {
			} else if (RINGTONE_ERROR_ACTION.equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of load, expand and save requests made to the playlist manager and
	 * installs the new playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (PLAYLIST_LOADED_ACTION.equals(action)) {
				// Worked out before playlist is replaced: true when the service has no playlist or
				// holds one matching the old list, so the new list should become the service's
				// too.
				boolean wasCurrent = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));

				// Reload the playlist but keep the repeat and shuffle modes
				// that are in use
                Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read before the swap so the new playlist carries the user's
				// current shuffle and repeat choice rather than whatever the loaded file held.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio469962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new list to the service while keeping the playing track selected,
					// then rebinds the adapter and redraws both indicators.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the freshly loaded list back to the playlist file through the
					// manager.
					savePlaylist();

					// syncServicePlaylist returns early when the service holds a playlist of
					// another id; this hands the list over anyway when the service had none or
					// held the old list.
					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}

					refreshPlaybackUi();

					// After a reload the paused state is shown again by restarting the blink.
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}

				}

			} else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
				// Asks the manager to build the list from the resource arrays when it could not
				// load one.
				expandPlaylist();

			} else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
				// Same steps as the loaded case, except nothing is saved here; the expand request
				// already asks the manager to save after expanding.
				boolean wasCurrent = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));

				// Reload the playlist but keep the repeat and shuffle modes
				// that are in use
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio469962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				// Ends the refresh spinner started by expandPlaylist, even when no new playlist
				// was delivered.
				stopRefreshAnimation();

			} else if (PLAYLIST_SAVED_ACTION.equals(action)) {

			} else if (ERROR_ACTION.equals(action)) {
				String status = intent.getStringExtra(EXTRA_STATUS);
				if (status != null) {
					// EXTRA_STATUS names a PlaylistStatus constant; only a failed expansion
					// affects the screen, by ending the spinner.
					PlaylistStatus operation = PlaylistStatus.valueOf(status);
					switch (operation) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds the share or "listening to" text for one item: the title with any album, year and
	 * artist in brackets, joined by commas and skipping empty parts. For example title "Song", no
	 * album, year "1999", artist "Band" gives "Song (1999, Band)". A remote item gets its uri
	 * appended after a space, and an item without a title is described by its uri alone.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String year = audioItem.year;
				String artist = audioItem.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				if ( hasAlbum || hasYear || hasArtist ) {
					title += " (";
					if ( hasAlbum ) {
						title += album;
						if ( hasYear )
							title += ", " + year;
						if ( hasArtist )
							title += ", " + artist;
					} else if ( hasYear ) {
						title += year;
						if ( hasArtist )
							title += ", " + artist;
					} else if ( hasArtist ) {
						title += artist;
					}
					title += ")";
				}
				text = title;
				if ( audioItem.isRemote() ) {
					if ( text.length() > 0 )
						text += " ";
					text += audioItem.uri;
				}
			} else {
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Ringtone type codes sent to SetRingtoneService; setTrackAs and onRequestPermissionsResult
	 * map request codes 1, 2 and 3 onto 1, 2 and 4.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 4;

	// Also used as the context menu group ids of the matching items
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, kept apart from the permission request
	 * codes 1 to 3.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * The action and playlist position waiting on a permission or settings answer; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Starts the ringtone service for one track once storage write permission is held. Without it,
	 * the pending fields are kept and a permission request (after an optional rationale dialog) is
	 * made with requestCode, so onRequestPermissionsResult can finish the job with the stored
	 * position.
	 */
	private void setTrackAs(int requestCode, int playlistIndex) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = playlistIndex;
		if (ContextCompat.checkSelfPermission(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                       // pendingRingtoneType is read when the button is pressed
                                       // and still holds requestCode, so the answer arrives under
                                       // the same code as in the direct request below.
                                       ActivityCompat.requestPermissions(Audio469962.this,
                                               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                               pendingRingtoneType);
                                       break;
                                   case DialogInterface.BUTTON_NEGATIVE:
                                   default:
                                       pendingRingtoneType = -1;
                                       pendingItemIndex = -1;
                                       break;
                               }
                           }
                       },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returning here keeps the pending fields, because onRequestPermissionsResult reads
            // pendingItemIndex.
            return;
        }

		// With permission already held the request code is mapped straight to a ringtone type,
		// e.g. REQUEST_PERMISSION_ALARM (3) becomes ALARM_SOUND (4).
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
                startRingtoneService(playlistIndex, RINGTONE);
                break;
			case REQUEST_PERMISSION_NOTIFICATION:
                startRingtoneService(playlistIndex, NOTIFICATION_SOUND);
                break;
			case REQUEST_PERMISSION_ALARM:
                startRingtoneService(playlistIndex, ALARM_SOUND);
                break;
			default:
				break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Accepts only the three ringtone type codes; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RINGTONE:
			return getString(R.string.ringtone);
		case NOTIFICATION_SOUND:
			return getString(R.string.notification_sound);
		case ALARM_SOUND:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Keys under which setShuffleMode and setRepeatMode store enum names; readSavedShuffleMode and
	 * readSavedRepeatMode turn them back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Asks the manager to rebuild the list from the resource arrays. An empty playlist with the
	 * same id, source and modes as the direct build in onCreate is installed as the manager's
	 * current playlist first, and the spinner started here runs until an EXPANDED or
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent(EXPAND_INTENT_ACTION,
				null, getApplicationContext(), Audio469962_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder( this );
		b.id = "Audio469962/playlist_20";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerName = getClass().getName();

		Audio469962_PlaylistManager.setCurrentPlaylist(b.build());
		startIntent.putExtra( EXTRA_FILES_RES_ID,
				R.array.Audio469962_track_files );
		startIntent.putExtra( EXTRA_TITLES_RES_ID,
				R.array.Audio469962_track_titles );
		startIntent.putExtra( EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio469962_track_descriptions );
		startIntent.putExtra( EXTRA_TRACK_TYPES_RES_ID,
				R.array.Audio469962_track_types );
		startIntent.putExtra(EXTRA_FILENAME, "Audio469962_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED branch of the
		// receiver does not call savePlaylist.
		startIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(startIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved playlist file, accepting it only when younger than
	 * maxAgeMillisecs; onCreate passes 0 when track info must be restored and 24 * 60 * 60 * 1000
	 * (one day) otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent startIntent = new Intent(LOAD_INTENT_ACTION,
				null, this, Audio469962_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, "Audio469962_playlist.json");
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		startService(startIntent);
	}

	/**
	 * The manager saves its current playlist, so this screen's list is installed there before the
	 * save request goes out.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent(SAVE_INTENT_ACTION,
				null, this, Audio469962_PlaylistManager.class);
		startIntent.putExtra( EXTRA_FILENAME, "Audio469962_playlist.json");
		Audio469962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	private ServiceConnection playerConnection = new ServiceConnection()	{

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service comes through a reference held by the binder; if that reference is
			// already cleared, audioService stays null and every following step checks for it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Shows a paused state that began before this screen connected by starting the blink.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist matching this list is adopted as this screen's
				// list, so selection and state follow the service. An empty or missing one is
				// replaced by this list, and a non-empty one of another list is left untouched.
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					// Take over the service's playlist
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// Make it the service's playlist
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A track index passed in the launching intent wins over autoPlayOnLoad; both are
				// consumed so a later reconnection does not play again.
				if (autoPlayTrack >= 0) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Hands the given playlist to the player service, keeping the track the
	 * service is on selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		// The service playlist is compared with the playlist field, not newPlaylist; the receiver
		// assigns playlist = newPlaylist before calling, so in those calls both are the same
		// object.
		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			if (!audioServicePlaylist.matches(playlist)) {
				// A service playlist of another id than the new one is left alone, and nothing is
				// handed over.
				if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is reused unchanged when it still points at the playing
				// item. Only otherwise is the item looked up in the new list, first as an item,
				// then by uri. If the service is on index 3 and that entry is still its current
				// item, index 3 is selected in the new list.
				int trackIndex = audioServicePlaylist.getCurrentIndex();
				if (trackIndex == -1 ||
						!AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
								audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1)
							trackIndex = newPlaylist.indexOfUri(currentItem.uri);
					} else {
						trackIndex = -1;
					}
				}
				// isValidIndex keeps -1 or an index past the end of the new list from being
				// selected.
				if (newPlaylist.isValidIndex(trackIndex))
					newPlaylist.setCurrentIndex(trackIndex);
			}
			// Copied whenever the service has a playlist, so the new list reports the same
			// playing, paused or stopped state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playlistIndex = 0;
	}

	private ServiceConnection cacheConnection = new ServiceConnection()	{

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Selects the shared cache file and merges this screen's own cache file into it.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache( "audio_cache.dat" );
			cacheService.mergeAndDeleteFile( "Audio469962_cache.dat" );
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Mirrors the text last written by setTrackTitle, even when the title view does not exist;
	 * saved across recreation and compared with the no-track string to decide whether to overwrite
	 * the title.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog, kept in fields so onSaveInstanceState
     * can carry them over recreation.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is running; it is saved with the instance state so a recreated
	 * screen knows a lookup was in progress.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A uri compared by hasNewBadHtml; a live track whose uri equals it skips the status-page
	 * download in onPrepareDialog and shows empty info.
	 */
	volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as built by the manager; it decides whether
     * to load on create, reload on restart and save on stop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnLoad;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null while the menu is not built or when the refresh item was removed; refreshAnimating then
     * records a spinner start still owed, which onCreateOptionsMenu performs.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;

	private AsyncLoader cacheTask;

    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
    private ImageButton pauseButton;

	private Toast toast = null;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindingInProgress = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Each tick flips the current time label between visible and invisible, giving a blinking time
	 * while paused.
	 */
	private BlinkController blinker =
			new BlinkController(new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread; task callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar and time label once a second while the service is playing. It stops
	 * rescheduling when playback stops or seekBar is null, which onStop arranges. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if ( audioService != null && seekBar != null ) {
				int pos = audioService.getPosition();
				if ( pos != -1 ) {
					seekBar.setProgress( pos );
					setCurrentTime( TimeFormatter.format( pos ) );
				} else {
					seekBar.setProgress( pos );
					setCurrentTime( "0:00" );
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra of the launching intent; -1 means none. It is
	 * consumed by onServiceConnected or refreshPlaylistView, whichever runs with a service and a
	 * playlist first.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share is pinned to the toolbar with its icon when shareInMenu is set, otherwise removed. The
	 * refresh item is kept only for expandable lists, and a spinner requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current mode; a repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks the "off" entry.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		boolean handled;
		switch ( item.getItemId() ) {
		// Always answers with a "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshPlaylistView can restore it once the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Repeat choices count as handled only when a playlist exists; otherwise the item goes on
		// to the base class.
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
		{
			// Share text falls back in order: the service's now-playing text plus uri for a remote
			// track, then the selected playlist item, then the app title.
			String tracks = "";
			if ( audioService != null && audioService.hasTrack() ) {
				String text = audioService.getNowPlayingText();
				if ( text != null && text.length() > 0 &&
						!text.equals(getString(R.string.no_track)))
					tracks = getString(R.string.listening_to, text);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (tracks.length() > 0)
						tracks += " ";
					tracks += audioItem.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				tracks = describeTrack(playlist.getCurrentItem());
			}
			if (tracks.length() == 0)
				tracks = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, tracks);
			startActivity(intent);
			handled = true;
			break;
		}
		// The shuffle entries change the mode but report unhandled, so the base class also
		// receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if ( audioService != null )
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled ||
				super.onOptionsItemSelected( item );
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request, and onCreateOptionsMenu or the saved state carries it forward.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * refreshAnimating is cleared in both cases so a later menu rebuild does not restart the
	 * spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469962_activity_title);

		// The controls layout is inflated from a ViewStub; with NO_ID the inflated view keeps the
		// id from its own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must contain the recycler; it is used without a null check here and in
		// several later methods.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the index is passed to AppTitles.getTitle for share text
		// fallbacks.
		if (themeColor == -1) {
			themeColor = AppTitles.getTitleIndex(this);
		}

		boolean needPlaylistAsset = false;
		// Restores the dialog fields, title text and menu flags. needPlaylistAsset records that a
		// track-info lookup was running, which forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needPlaylistAsset = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;

		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the playlist.
		boolean loading = Audio469962_PlaylistManager.isLoadingOrExpanding(this);

		if (!loading) {

			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio469962_track_types,
                            R.array.Audio469962_track_files);
			boolean loadNeeded =
					playlistExpandable;
			// Expandable lists come from the manager; the refresh menu item is needed only for
			// them.
			if (loadNeeded) {
				this.needRefreshAction = true;
				// If track info still has to be shown, load the playlist
				// immediately instead of accepting one up to a day old
				loadPlaylist(showingTrackInfo || needPlaylistAsset ? 0 : 24 * 60 * 60 * 1000);

			} else {
				// A non-expandable list is built at once from the four resource arrays, with the
				// stored shuffle and repeat modes.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.id = "Audio469962/playlist_20";
				b = b.fromResources(this,
                        R.array.Audio469962_track_files, R.array.Audio469962_track_titles,
                        R.array.Audio469962_track_descriptions, R.array.Audio469962_track_types);
				b.source = Playlist.PlaylistSource.AUTOMATIC;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
				b.ownerName = getClass().getName();
				this.playlist = b.build();
				refreshPlaylistView();
			}

		} else {
			// On a recreation these flags came from the saved state; on a fresh start during a
			// load they are worked out again.
			if (savedInstanceState == null) {
				this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio469962_track_types,
                                R.array.Audio469962_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			// Might need to show refresh animation if playlist is expanding
			if (Audio469962_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
                
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyToolbarColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindingInProgress stops a second bind while the first connection is still pending;
		// onStop clears both flags after unbinding.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent serviceIntent = new Intent(AUDIO_START_ACTION,
					null, this, AudioService.class);
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so onStart never registers a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter( AUDIO_STATE_CHANGED_ACTION );
			filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
			filter.addAction(AUDIO_POSITION_CHANGED_ACTION);
			filter.addAction(AUDIO_TRACK_CHANGED_ACTION);
			filter.addAction(AUDIO_ERROR_ACTION);
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
			filter.addAction(RINGTONE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// If the audio service exists the UI may need to be refreshed

		refreshPlaybackUi();
	}

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Sequential draws the plain shuffle icon in the secondary color. Shuffle keeps the current
	 * drawable and uses the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (iButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					iButton.setImageDrawable(drawable);
					color = secondaryColor;
					break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
				default:
					Drawable drawable2 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					iButton.setImageDrawable(drawable2);
					iButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
			}
			iButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles this screen's list when shuffle is switched on. The service's list is shuffled only
	 * when hasSameOrder reports a different order from this list, or when there is no UI list. The
	 * mode is then committed to preferences and the indicator redrawn.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean selectedTrackHasMoved = (playlist != null) ?
						!audioServicePlaylist.hasSameOrder(playlist) : true;
				if (selectedTrackHasMoved)
					audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Off shows the plain icon in the secondary color, one-track the repeat-one icon and
	 * all-tracks the plain icon, both in the primary color; the theme colorPrimary filter set for
	 * all-tracks is replaced at the end by primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					Drawable drawable =
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					color = secondaryColor;
					break;
				case ONE_TRACK:
					drawable =
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					color = primaryColor;
					break;
				case ALL_TRACKS:
					drawable =
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					drawable =
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on this list, redraws the indicator and commits the mode
	 * name to preferences so getRepeatMode returns it from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reuses one Toast and only updates its text, so quick repeated taps replace the message
	 * rather than stacking toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * One click listener serves both buttons; its which argument tells positive from negative.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

    /**
     * A color of -1 takes the primary color from the toolbar theme's text color; when the theme
     * attribute is missing, primaryColor keeps its previous value. The secondary color is derived
     * from the primary, then both tint the controls.
     */
    private void applyToolbarColor( int color ) {

        if ( color == -1 ) {
            int baseAttr = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (baseAttr != 0) {
                Context baseColor = ThemeUtils.getThemedContext(
                        this, baseAttr);
                primaryColor =
                        ThemeUtils.getTextColor(baseColor);
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int baseAttr = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (baseAttr != 0) {
            Context baseColor = ThemeUtils.getThemedContext(this, baseAttr);
            secondaryColor =
                    ThemeUtils.getSecondaryTextColor(baseColor, primaryColor);
        }

        ImageView play = (ImageView)
                findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)
                findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)
                findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView)
                findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        ImageView prev = (ImageView)
                findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)
                findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)
                findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

	private void setTrackTitle(String text) {
		statusText = text;
		// The view is looked up once and cached; playTrack and onStop set the cache to null so the
		// next call finds it again.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null ) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	private void updatePlayPauseButtons(boolean playing) {
		// The play button shows whenever the service is busy with another playlist, so this screen
		// never shows pause for someone else's playback.
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * True whenever the service's playlist matches this one, whether playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list scroll position is saved on every pause and restored by refreshPlaylistView.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_SETTINGS:
				// The settings screen's result code is not used; the decision rests on
				// canWriteSettings after returning, then setTrackAs resumes the stored action.
				if (canWriteSettings()) {
					if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
						setTrackAs(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Grants resume the stored action with the stored position; a denial does nothing. The
		// pending fields are cleared afterwards in every case, including codes passed to the base
		// class.
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, NOTIFICATION_SOUND);
				}
				break;
			case REQUEST_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	private boolean canWriteSettings() {
		// From API 23 changing ringtones needs the special write-settings access; earlier versions
		// need no extra grant.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Records the action, then a confirm dialog leads to the system write-settings screen for this
	 * package; onActivityResult picks up from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = playlistIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
											startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
										default:
											pendingRingtoneType = -1;
											pendingItemIndex = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
								}
							});

	}

	@Override
	public void onDestroy() {
        // Cancels a running info lookup so it does not post a dialog for a destroyed screen.
        if (trackInfoTask != null) {
		    trackInfoTask.cancel(true);
    		trackInfoTask = null;
        }
        trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists refresh on restart: after an expansion the list is expanded again,
		// after a save it is reloaded if less than a day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio469962_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the list unless the manager is already saving or expanding, to avoid a second
		// write to the same file.
		if (playlistExpandable &&
				!Audio469962_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Forces the views to be looked up again after restart; a null seekBar also stops
		// progressUpdater from rescheduling.
		trackTitleView = null;
        seekBar = null;

		stopRefreshAnimation();
	}

	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and then only handed the new playlist, so rows and scroll
		// state survive reloads.
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio469962));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay starts only when the service is stopped, or paused on another playlist, so it
		// never interrupts playback of this list. autoPlayTrack is consumed even when nothing
		// plays. Without a service both flags wait for onServiceConnected.
		if (playlist != null && audioService != null) {
			if ( autoPlayTrack >= 0 ) {
				boolean audioPlaylistIsCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						((audioService.isPaused()) && !audioPlaylistIsCurrent)) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				boolean audioPlaylistIsCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						((audioService.isPaused()) && !audioPlaylistIsCurrent)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the position is valid, the track
	 * is not a live stream and, for ringtones, that the device has a phone. Each failure shows a
	 * long toast (duration 1 is Toast.LENGTH_LONG); otherwise the item, playlist folder and type
	 * go to SetRingtoneService.
	 */
	private void startRingtoneService(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)), 1).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position))
				audioItem = playlist.getItem(position);

			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)), 1).show();
					return;
				}
				if (!hasPhoneService() && (ringtoneType == RINGTONE)) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, 1).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Managed dialogs are built once per id until removeDialog is called; the info dialog's fields
	 * are filled in onPrepareDialog on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes the dialog, so the next
			// request builds a fresh one and a fresh task.
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each info row (heading, divider line and text) is hidden when its field is empty; a
			// missing title shows the no-title text instead.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
											trackInfoTitle :
											getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                                                          R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the scroll view has not been laid out yet; scrolling
                            // now would have no effect on the restored offset.
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, Audio469962.this.trackInfoScrollY); 
                                } 
                            }); 
                        }
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {

			// Showing the progress dialog is what starts the lookup: live streams fetch a status
			// page, assets are read through an asset file descriptor, and other items go to a
			// stream info task. A missing item posts the failure handler.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// A live uri equal to lastBadHtml skips the download and shows empty status
					// info.
					if (hasNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						HtmlInfoTask.DownloadListener callback = new Audio469962StatusPageListener(this, audioItem);
						HtmlInfoTask task = new HtmlInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}

				} else {
					trackInfoItem = audioItem;
					final TrackInfoCallback callback = new Audio469962TrackInfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask task =
								new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String path = audioItem.uri;
							// The playlist might have a subfolder where the tracks are located
							String playlistSubfolder = (playlist != null) ? playlist.folder : null;
							if (playlistSubfolder != null &&
									!"".equals(playlistSubfolder)) {
								path = playlistSubfolder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio469962TrackInfoFallback(this, audioItem));
							}
						}
					} else {
						StreamInfoTask task =
								new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio469962TrackInfoFailure(this));
				}
			}
		}
	}

	/**
	 * Called when a live stream lookup ends; the pending lookup is cleared at once, then the
	 * dialog work is posted to handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String shoutcastText = "";
					// Status info is present unless it is the very object returned by
					// ShoutcastInfo.empty(). A non-empty song title is appended to the track title
					// after a blank line, and the status, listeners, peak, maximum and bitrate
					// lines fill the shoutcast row.
					if (shoutcastInfo != null && (shoutcastInfo != ShoutcastInfo.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title +
									lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						shoutcastText =
								getString(shoutcastInfo.online != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners,
													shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year rows are cleared for live streams so onPrepareDialog
					// hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.uri);
				}
			} ) ;
		}
	}

	/**
	 * True for any non-null path that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null path counts as new.
	 */
	private boolean hasNewBadHtml(String path) {
		return path != null && !path.equals(lastBadHtml);
	}

	/** Clears the pending track info lookup (the role classes call it once the lookup has answered). */
	void dismissStatusBarNotification() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The track info dialog opens scrolled to the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Needs the cache service bound and a non-empty name; the file path itself comes from the
	 * cache service.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getItemPath(fileName)).exists();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
	            View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Play hands this list to the service and asks it to play the list's current
				// index, or 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.playlistIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = (playlist != null) ?
						playlist.getCurrentIndex() : 0;
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService( intent );
			}
			break;
		case R.id.stop:
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService( intent );
			}
			break;
		case R.id.prev:
			// When the service is on this list it moves to the previous track itself; otherwise
			// only the local selection moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying())  {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio469962.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isCurrentPlaylistPlaying())  {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio469962.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
		{
			// The shuffle button toggles between sequential and shuffle, showing a toast for the
			// new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else  {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
		case R.id.indicator_repeat:
		{
			// The repeat button cycles off, then one track, then all tracks, then off again.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items use the playlist position as item id and the action as group id, as
		// onCreateTrackMenu adds them; an item id of -1 goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Storing the item and showing the progress dialog starts the lookup in
					// onPrepareDialog.
					trackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		// Ringtone, notification and alarm items proceed straight to setTrackAs when settings may
		// be written, otherwise they ask for write-settings access first.
		case REQUEST_PERMISSION_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setTrackAs(REQUEST_PERMISSION_RINGTONE, position);
					break;
				}
				requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
			}
			break;
		case REQUEST_PERMISSION_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setTrackAs(REQUEST_PERMISSION_NOTIFICATION, position);
					break;
				}
				requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
			}
			break;
		case REQUEST_PERMISSION_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setTrackAs(REQUEST_PERMISSION_ALARM, position);
					break;
				}
				requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
			}
			break;
		case 4:
			// Share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = describeTrack(audioItem);
						// This branch runs only if describeTrack returned an empty text, in which
						// case the app title is used.
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 11:
			// Download and play when ready
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					// Each pending intent gets a new request code from IdGenerator so it does not
					// reuse a pending intent created earlier for another track. The play intent
					// carries the playlist id, manager prefix and a pending intent that reloads
					// the playlist file.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, position);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX",
							Audio469962_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
					}
					Intent loadIntent = Audio469962_PlaylistManager.createLoadIntent(this,
							"Audio469962_playlist.json");
					playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
					if (playPendingIntent != null) {
						// A bound cache service receives the play intent directly; otherwise a
						// DOWNLOAD intent carries it with AUTOPLAY set.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the item is the current track of the service's playlist
			// and that playlist is this one.
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playlistIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playlistIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Back to the start of the track
			if (audioService != null && playlist != null) {
				// Rewinds the current track of this list to 0 and resets the cached size of the
				// item; for other tracks only the cached size is reset, which needs the cache
				// service.
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Delete from the cache
			if (playlist != null) {
				// Deletion goes through a DELETE intent when the cache service is not bound.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		// Negative positions from the adapter are ignored.
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track, then plays it through the service with this list. The item is taken from
	 * the adapter, and a position the adapter cannot supply stops here after the selection has
	 * already moved. Nothing plays when no service reference exists.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(position);
		if (audioItem == null)
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			trackTitleView = null;

			// Binding with the play intent reconnects a service that was unbound; otherwise the
			// controls are refreshed at once.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {
				// Manually call this after explicitly playing a track
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Controls are live only when the service is on this list: the seek bar spans the duration,
	 * the title is replaced only when missing or showing no-track, and the progress updater starts
	 * when playing. Otherwise everything resets to 0:00 and no-track.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( audioService != null && isCurrentPlaylistPlaying() ) {
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() ) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null ||
							(statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTimeText = "0:00";
					int pos = audioService.getPosition();
					if ( pos != -1 ) {
						seekBar.setProgress(pos);
						currentTimeText = TimeFormatter.format( pos );
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTimeText);
					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ?
							TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress,
							boolean fromUser ) {
						// Only user drags seek; progress set by code also triggers this listener
						// and must not seek back into the track.
						if (fromUser && audioService != null) {
							if ( isCurrentPlaylistPlaying() )
								audioService.seekTo( progress );
							// Update the time whether or not it's playing
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}
				} );
				// Play and pause visibility follow the service's playing state here, rather than
				// the broadcast that may have triggered the refresh.
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Does nothing until the time view has been found; visibility is restored because a stopped
	 * blink can leave the label invisible.
	 */
	private void stopBlink() {
		if (blinker == null)
			return;
		if (currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and the player
	 * state on a background thread, reading the screen's fields through activity. It returns true
	 * when any record changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio469962 activity;

		@Override
		protected Object doInBackground( Object[] params ) {
			boolean changed = false;

			if ( activity.playlist != null && activity.cacheService != null ) {

				// The network check is made once per run; QUEUED items start downloading only when
				// connected.
				boolean downloadAllowed = NetworkUtils.isConnected();

				if ( activity.audioService != null ) {
					boolean uiAndServiceTracksSame = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, the empty item stands in for the
					// current one and the selectedTrack checks below stay unused because
					// uiAndServiceTracksSame is false.
					AudioItem currentAudioItem =
							uiAndServiceTracksSame ?
									activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for ( int i = 0; i < size && !isCancelled(); ++i ) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String itemId = audioItem.uri;
						boolean selectedTrack = AudioItem.areSame(audioItem, currentAudioItem);

						if (activity.cacheService.hasItem(itemId)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemId);
							// A partial item is marked incomplete unless its cached file exists.
							if (cacheItem.complete) {
								// A partial item whose file is missing is marked incomplete
								if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemComplete(itemId, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check if the track is still available in the cache
								if (activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemComplete(itemId, true);
								} else {
									activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;

							if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
									activity.cacheService.download(audioItem.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING) ||
									(status == CacheItem.CacheState.STREAMING)) {
								// Is the state incorrectly set?
								if (!uiAndServiceTracksSame || !selectedTrack) {
									activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped service changes nothing here.
						if (uiAndServiceTracksSame && selectedTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service nothing is playing or paused

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String itemId = audioItem.uri;
						if (activity.cacheService.hasItem(itemId)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemId);
							if (cacheItem.complete) {
								if (activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemComplete(itemId, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemComplete(itemId, true);
								} else {
									activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The rows are redrawn only for a run that changed something, was not cancelled and
			// still has its list view.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed &&
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu,
			int position) {
		// Item ids are the playlist position and group ids select the action; the ringtone entry
		// is offered only on devices with phone service.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(REQUEST_PERMISSION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(REQUEST_PERMISSION_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(REQUEST_PERMISSION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
	 * reports false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(
						TELEPHONY_SERVICE);
		return !(telephonyManager != null &&
				telephonyManager.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * A named preferences file for shuffle and repeat modes, separate from the activity-private
	 * file that getPreferences uses for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.mivorio.dev722938.app833853.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * The stored preference wins; since readSavedShuffleMode returns SEQUENTIAL when the key is
	 * absent, the playlist and service fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored text is not a constant name; only setShuffleMode writes
		// this key, using mode.name().
		return prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
						Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Scrolls to the stored first visible row, defaulting to 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
            // -1 (an empty list or no row fully visible) is stored as 0. The playback state name
            // and current index are stored alongside but not read in this class.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

			SharedPreferences prefs =
					getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout as onCreate once the base class signals a
        // delayed ad load.
        super.onDelayedAdLoad();

		LinearLayout contentAdLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
    }

	@Override
	protected void onUserLeaveHint() {

	}
}
