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

public class Audio469957
extends MivorioActivity
implements
View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.TrackMenuListener
{
	/**
	 * Dialog id for the filled-in track info dialog; showTrackInfo opens it once the lookup
	 * started under DIALOG_TRACK_INFO_PROGRESS has produced text.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog id for the spinner shown while track metadata is fetched; onPrepareDialog starts the
	 * lookup each time this dialog is shown, so showDialog with this id is what triggers the work.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Receives the AudioService playback broadcasts registered in onStart and mirrors them into
	 * the seek bar, time labels, title and play/pause buttons.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every action, including position updates and errors, is dropped unless the service
			// is playing this screen's playlist; isPlayingThisPlaylist is also false while
			// audioService is null, so broadcasts arriving before the connection completes are
			// ignored.
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
				intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant, since
				// Enum.valueOf throws on a null or unknown name.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Preparing:
						// Preparing shows the new title and the pause button at once, ends any
						// paused-state blinking and resets the position to zero before the first
						// POSITION_CHANGED arrives.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
						
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast after a restart
						// looks the view up again before resetting it.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A real track title is blanked on stop while the no_track text, if
						// showing, is left in place; for example a statusText holding a song name
						// becomes an empty title.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
						
					case Playing:
						// updatePlayerUi re-reads duration and position from the service and,
						// while playing, schedules the once-per-second progressRunnable polling.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						// Pausing makes the current-time label blink; Preparing, Stopped and
						// Playing end it through stopBlink.
						if (blinkController != null) blinkController.start();
						break;
						
					default:
						break;
				}
				
				// Rows show playback and cache state, so any state change redraws them and starts
				// a fresh CacheSyncTask; the task is kept in cacheTask so onStop can cancel it,
				// and its activity field must be set before execute.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio469957.this;
				cacheTask.execute();
			}
			else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// updatePlayerUi takes from the service's getDuration, and TimeFormatter turns
					// it into the label text.
					int position = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track string; a non-empty text
				// while the service is stopped blanks an existing real title instead, matching the
				// Stopped handling above.
				if (status == null || status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					status = "";
				}
				setTrackTitle(status);
			}
			else if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title unchanged.
				if (status != null)
				{
					setTrackTitle(status);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio469957_PlaylistManager; the playlist itself is not carried in the intent but read from
	 * the manager's static getLoadedPlaylist slot.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service is free to take the new playlist if it has none or already plays this one
				boolean samePlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
				{
					samePlaylist = false;
				}
				
				// The modes are read before playlist is replaced; getRepeatMode and getShuffleMode
				// prefer the stored preferences and fall back to the old playlist, so the loaded
				// list takes the user's current modes rather than the ones it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist =
					Audio469957_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist runs before refreshList so the current index it copies
					// onto the new list from the service's playing track is in place when the
					// adapter receives the list and when refreshList decides on auto-play.
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A successful load is written straight back through a SAVE request; the
					// expanded path below skips this because expandPlaylist already asks the
					// manager to save after expanding.
					savePlaylist();
					if (samePlaylist)
					{
						// samePlaylist is only true with a non-null audioService, so this call
						// cannot dereference null.
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updatePlayerUi();
					
					// A service already paused on this list keeps the time label blinking after
					// the swap.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null) blinkController.start();
					}
				}
			}
			else if ("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be used, so the list is rebuilt from the resource arrays by
				// expanding.
				expandPlaylist();
			}
			else if ("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as PLAYLIST_LOADED without the save, followed by stopProgress to end
				// the refresh spinner that expandPlaylist started.
				boolean samePlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
				{
					samePlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist =
					Audio469957_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				stopProgress();
			}
			else if (!"com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						// Only an expansion failure ends the refresh spinner; other statuses leave
						// the UI as it is.
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that reconciles AudioCacheService records for every playlist row with the
	 * cache files on disk and with the service's current track, returning a Boolean that says
	 * whether any record changed. The activity field must be set before execute, since
	 * doInBackground reads the playlist and both services through it.
	 */
	final class CacheSyncTask
	extends AsyncTask<Object, Void, Object>
	{
		Audio469957 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// Both returns in doInBackground yield a boxed boolean, so the cast and unboxing hold.
			boolean changed = (Boolean) result;
			// A cancelled task, such as one cancelled by onStop, or a pass that changed nothing
			// skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected Object doInBackground(Object... arg0)
		{
			boolean changed = false;
			
			// Without a playlist or a bound cache service there is nothing to reconcile and the
			// task reports no change.
			if (activity.playlist == null ||
					activity.audioCacheService == null)
			{
				if (activity.playlist != null) 
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
				
				return changed;
			}
			
			// Cache availability and connectivity are sampled once per pass, so a change partway
			// through the loop is only seen on the next pass.
			boolean cacheAvailable = NetworkUtils.isCacheAvailable();
			boolean downloadAllowed = NetworkUtils.isConnected();
			
			if (activity.audioService != null)
			{
				// When the service plays a different playlist the comparison item is
				// AudioItem.empty(), so rows are matched against that rather than another screen's
				// track.
				boolean playingThisPlaylist =
					activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				
				AudioItem playingItem = playingThisPlaylist ?
					activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int count = activity.playlist.size();
				// The loop checks isCancelled on each row so the cancel(true) from onStop ends a
				// long pass early.
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						boolean isPlayingItem = AudioItem.areSame(item, playingItem);
						
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem =
								activity.audioCacheService.getItem(uri);
							// A record marked complete whose file is gone, or whose cache is
							// unavailable, is demoted to incomplete; a DOWNLOADED but incomplete
							// record is promoted to complete when its file exists and otherwise
							// reset to NONE, and that case always counts as a change.
							if (cacheItem.complete) 
							{
								if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemComplete(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemComplete(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// QUEUED rows start downloading only while connected and only for
							// downloadable, non-live items; a row still marked PLAYING or
							// STREAMING that is not the service's current track of this playlist
							// is reset to STOPPED.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !isPlayingItem))
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's status mirrors the service even if it had no cache
						// record before: STREAMING or PLAYING while playing, PAUSED while paused.
						// Either case marks a change, so every pass made while playing or paused
						// redraws the list.
						if (playingThisPlaylist && isPlayingItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// With no audio service only the file reconciliation runs; queued downloads and
				// playing states wait for a pass with the service bound.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem =
								activity.audioCacheService.getItem(uri);
							// The continue statements skip records that need no fix, so changed
							// becomes true only when a record was demoted, promoted or reset.
							if (cacheItem.complete)
							{
								if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemComplete(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemComplete(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			
			return changed;
		}
	}
	
	/**
	 * Builds the share text for a track: the title followed by album, artist and year in
	 * parentheses, comma-separated, using only the non-empty fields. For example title Song with
	 * artist B and year 1999 gives Song (B, 1999), and with no extra fields just Song. A remote
	 * item gets its URI appended after a space, and an untitled item uses its URI alone. The text
	 * is always passed through the listening_to format string, including when the item is null.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlaying += title;
					nowPlaying += " (";
					if (haveAlbum)
					{
						nowPlaying += album;
						if (haveArtist)
						{
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if (haveYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (haveArtist)
					{
						nowPlaying += artist;
						if (haveYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (haveYear)
					{
						nowPlaying += year;
					}
					
					nowPlaying += ")";
				}
				else
				{
					nowPlaying += title;
				}
				
				// The URI is appended only on the titled path; the untitled path already uses the
				// URI as the whole text.
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				title = item.uri;
				if (title != null && title.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		
		return nowPlaying;
	}
	
	/**
	 * who is 1, 2 or 3 for ringtone, notification or alarm and doubles as the permission request
	 * code; which is the track index. Both are kept in the pending fields because the permission
	 * result and the dialog callbacks arrive later. Without storage permission the method shows a
	 * rationale dialog or requests directly and returns, and onRequestPermissionsResult continues
	 * the work; with permission it sets the sound at once.
	 */
	private void requestRingtoneAccess(final int who, final int which)
	{
		pendingPermissionCode = who;
		pendingPermissionRequest = which;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message =
					getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okCancel =
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK starts the system permission request with the stored code; any other
						// button abandons the request by resetting both pending fields to -1.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio469957.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingPermissionRequest = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener onCancel =
					new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionRequest = -1;
					}
					};
				showConfirmDialog(message, okCancel, onCancel);
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						who);
			}
			return;
		}
		
		// who values other than 1, 2 or 3 set nothing but still clear the pending fields.
		switch (who)
		{
			case 1:
				setRingtone(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(which, RingtoneManager.TYPE_ALARM);
				break;
		}
		
		pendingPermissionCode = -1;
		pendingPermissionRequest = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * its age limit; onCreate passes 0 when a restored info dialog needs a fresh list. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
	 */
	private void refreshPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.action.LOAD");
		intent.setClass(this, Audio469957_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME",
				"Audio469957_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}
	
	@Override
	public void onTrackClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) return;
		
		playTrack(position);
		
		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Fills the long-press menu for one row: each entry's item id is the row index and its group
	 * id selects the action that onContextItemSelected runs. The info entry needs a non-null item,
	 * the ringtone entry also needs telephony, and nothing is added for an invalid index or a
	 * missing playlist.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int selectedItem)
	{
		if (playlist != null && playlist.isValidIndex(selectedItem))
		{
			AudioItem item = playlist.getItem(selectedItem);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedItem, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, selectedItem, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, selectedItem, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, selectedItem, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, selectedItem, 0,
						R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Inflates the options menu and removes the share and refresh entries when they are disabled.
	 * The refresh item is kept in refreshMenuItem so startProgress and stopProgress can expand and
	 * collapse its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater =
			(MenuInflater) getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) 
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now; for example onCreate during
			// an expansion calls startProgress with refreshMenuItem still null, leaving
			// progressRunning true, and this call then expands the item and sets progressRunning
			// to false.
			if (progressRunning)
			{
				startProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Runs an action from the track long-press menu. Unknown groups and an item id of -1 go to the
	 * superclass, and every handled group reports the item as consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index, the group id the chosen action
		int selectedItem = item.getItemId();
		if (selectedItem == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int group = item.getGroupId();
		Intent intent = null;
		switch (group)
		{
			// Shares the selected track's text as plain text through ACTION_SEND; a missing
			// playlist or row shows a toast instead and nothing is sent.
			case 4:
				
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(selectedItem);
						if (trackItem != null)
						{
							String nowPlaying =
								buildNowPlayingText(trackItem);
							if (nowPlaying.length() == 0)
							{
								nowPlaying =
									getString(R.string.listening_to,
											AppTitles.getTitle(this, appTitleIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
				            intent.setType("text/plain");
				            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).
									show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}
					
					if (intent != null) startActivity(intent);
				}
				
				break;
				
			case 1:	// Use as Ringtone
				
				// On Android M and later the app must also be allowed to write system settings;
				// without that the user is sent to the settings screen first and onActivityResult
				// resumes with the stored group and row.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestRingtoneAccess(1, selectedItem);
					else
						requestWriteSettingsAccess(1, selectedItem);
				}
				break;
				
			case 2:	// Use as Notification Sound
				
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestRingtoneAccess(2, selectedItem);
					else
						requestWriteSettingsAccess(2, selectedItem);
				}
				break;
				
			case 3:	// Use as Alarm Sound
				
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestRingtoneAccess(3, selectedItem);
					else
						requestWriteSettingsAccess(3, selectedItem);
				}
				break;
				
			case 6:	// Track Info
				
				// The item is parked in pendingItem and the progress dialog shown; onPrepareDialog
				// starts the lookup from pendingItem.
				if (playlist != null)
				{
					AudioItem trackInfoItem = playlist.getItem(selectedItem);
					if (trackInfoItem != null)
					{
						pendingItem = trackInfoItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
				
			case 11:	// Download and play
				
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(selectedItem);
					if (downloadItem != null && downloadItem.isDownloadable() &&
							!downloadItem.type.isLive())
					{
						// Fresh request codes keep each PendingIntent distinct; the system reuses
						// a PendingIntent whose intent compares equal and whose request code
						// matches, and extras do not count toward that equality, so a reused code
						// could carry an older track's extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = downloadItem.title;
						// The PLAY intent is wrapped for the cache service to fire once the
						// download finishes, carrying the track index, playlist id, manager
						// preference prefix, title and a nested PendingIntent that reloads the
						// playlist file.
						Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX",
								selectedItem);
						playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX",
								Audio469957_PlaylistManager.getPreferencesName() + ".");
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
						}
						Intent loadIntent = Audio469957_PlaylistManager.createLoadIntent(this,
								"Audio469957_playlist.json");
						playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent playPendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(downloadItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI",
										downloadItem.uri);
								downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							sendAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).
									show();
						}
					}
				}
				break;
				
			case 12:	// Download
				
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(selectedItem);
					if (downloadItem != null && downloadItem.isDownloadable() &&
							!downloadItem.type.isLive())
					{
						// Same bound-or-intent choice as above, but with auto-play off.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI",
									downloadItem.uri);
							downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.download(downloadItem.uri);
						}
					}
				}
				break;
				
			case 13:	// Cancel download
				
				// Cancelling needs a bound cache service; with none this choice does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem downloadItem = playlist.getItem(selectedItem);
					if (downloadItem != null)
					{
						audioCacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;
				
			case 14:
			case 15:	// Play
				
				playTrack(selectedItem);
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
				
			case 16:	// Pause
				
				// Pause and Stop act only on the row that is the current track of the playlist the
				// service is playing, sending the service's own action through startService.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedItem))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
				
			case 17:	// Stop
				
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedItem))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
				
			case 18:	// Rewind
				
				// Rewind seeks to the start when the row is the service's current track, and in
				// both cases sets the row's cache item size to 0 when the cache service is bound;
				// the list redraws only if one of these was done.
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selectedItem))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(selectedItem), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(selectedItem), 0);
						rewound = true;
					}
					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
				
			case 19:	// Delete download
				
				// Deleting uses the bound cache service, or a DELETE intent that starts it.
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(selectedItem);
					if (downloadItem != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI",
									downloadItem.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCachedFile(downloadItem.uri);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the track is not a live stream and, for the ringtone type, that the device has
	 * telephony; the first failing check shows a toast and stops. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int audioIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			String message =
				getString(R.string.unable_to_set_no_external_storage,
						ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null)
		{
			AudioItem ringtoneItem = null;
			if (playlist.isValidIndex(audioIndex))
			{
				ringtoneItem = playlist.getItem(audioIndex);
			}
			if (ringtoneItem != null)
			{
				if (ringtoneItem.type.isLive())
				{
					String message =
						getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).
							show();
					return;
				}
				
				Intent intent =
					new Intent(this,
							SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM",
						ringtoneItem);
				intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE",
						type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).
						show();
			}
		}
		else
		{
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).
					show();
		}
	}
	
	/**
	 * SHUFFLE keeps whatever drawable the button has and only switches to the accent tint;
	 * SEQUENTIAL and any other mode reset the shuffle drawable with the plain tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (button != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				
				button.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			
			default:
				
				button.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, persists it under
	 * PLAYLIST_MODE and shows message only if it is non-empty. The service's list is reshuffled
	 * only when hasSameOrder reports that its order differs from the local list's; with no local
	 * playlist it is left unshuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist currentPlaylist = null;
		if (audioService != null) currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean alreadyShuffled = (playlist != null) ?
					currentPlaylist.hasSameOrder(playlist) : true;
				if (!alreadyShuffled)
					currentPlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor =
				prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before
				// getShuffleMode next reads it.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) showToast(message);
	}
	
	/**
	 * OFF and unknown modes use the plain repeat icon with tintColor; ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both ending with accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)  findViewById(R.id.indicator_repeat);
		
		if (view != null)
		{
			switch (repeatMode)
			{
			case OFF:
				
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			
			case ALL_TRACKS:
				
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			
			default:
				
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			
		}
	}
	
	/**
	 * Sets the mode on the service and the local playlist, updates the icon and persists it under
	 * REPEAT_MODE; the toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor =
				prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) showToast(message);
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String ringtoneTypeName(int type)
	{
		int nameId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}
	
	/**
	 * Stores the pending action and row, then offers to open the system write-settings screen for
	 * this package with request code 50, which onActivityResult recognises. Declining or
	 * cancelling clears both pending fields.
	 */
	private void requestWriteSettingsAccess(final int who, final int which)
	{
		pendingPermissionCode = who;
		pendingPermissionRequest = which;
		
		String message =
			getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okCancel =
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingPermissionRequest = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener onCancel =
			new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingPermissionRequest = -1;
			}
			};
			showConfirmDialog(message, okCancel, onCancel);
	}
	
	/**
	 * Request codes 1 to 3 are the who values from requestRingtoneAccess, and the row comes from
	 * pendingPermissionRequest. An empty grantResults array, as when the request is interrupted,
	 * counts as a denial. The pending fields are cleared on every path, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:	// RINGTONE
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:	// NOTIFICATION
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:	// ALARM
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionCode = -1;
		pendingPermissionRequest = -1;
	}
	
	private void setCurrentTimeText(String time)
	{
		// The label is looked up once and kept; onStop clears only trackTitleView and seekBar.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused so quick mode toggles replace its text instead of queuing
			// several messages.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Pause shows only when playing is true and the service is playing this playlist; otherwise
	 * play shows, so exactly one of the two is visible when both views are found.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets accentColor and tintColor and applies them to the controls. When defaultColor equals
	 * 0xffffffff, the value onCreate passes, the accent comes from the toolbar theme's text colour
	 * and keeps its previous value when no toolbar theme is set; any other value is used directly.
	 * The tint starts as the accent and becomes the theme's secondary text colour when a theme
	 * exists; shuffle and repeat use the tint, the rest the accent.
	 */
	private void applyThemeColors(int defaultColor)
	{
		if (defaultColor == 0xffffffff)
		{
			int themeId =
				ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor =
					ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			accentColor = defaultColor;
		}
		
		tintColor = accentColor;
		int themeId =
			ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			tintColor =
				ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
						accentColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(accentColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(accentColor);
	}
	
	/**
	 * statusText records the title even when the view is missing, because the Stopped handling,
	 * updatePlayerUi and onSaveInstanceState all read it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Handles the overflow menu. Repeat changes need a loaded playlist, and refresh saves the
	 * scroll position before rebuilding the list by expanding. Share prefers the service's
	 * now-playing text plus the stream URI for a remote item, then the local playlist's current
	 * item, then the app title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				setShuffleMode(
						(item.getItemId() ==  R.id.shuffle_mode_on) ?
								Playlist.ShuffleMode.SHUFFLE :
								Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;
				
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
					switch (item.getItemId())
					{
						case R.id.repeat_mode_off:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
					}
					
					setRepeatMode(repeatMode, null);
					
					handled = true;
				}
				break;
				
			case R.id.refresh:
				
				saveListPosition();
				expandPlaylist();
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.stop:
				
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				handled = true;
				break;
				
			case R.id.goto_current_track:
				
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).
						show();
				handled = true;
				break;
				
			case R.id.share:
				
				String nowPlaying = "";
				if (audioService != null &&
						audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					// A no_track text counts as no title, so the share text can end up holding
					// only the stream URI.
					if (trackTitle != null &&
							trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to,
								trackTitle);
					}
					AudioItem streamLocation =
						audioService.getCurrentItem();
					if (streamLocation != null &&
							streamLocation.isRemote())
					{
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += streamLocation.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying =
						buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0)
				{
					nowPlaying =
						getString(R.string.listening_to,
								AppTitles.getTitle(this, appTitleIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	            startActivity(intent);
				
				handled = true;
				break;
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Checks the submenu entries that match the current modes; any shuffle mode other than
	 * SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				int modeId =
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				item = subMenu.findItem(modeId);
				if (item != null) item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				}
				
				item = subMenu.findItem(modeId);
				if (item != null) item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private boolean canWriteSettings()
	{
		// Before Android M writing system settings needs no runtime grant, so this reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsAccess. If
	 * permission is now granted and an action is pending, the flow continues with the storage
	 * check; otherwise the pending fields are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingPermissionRequest != -1)
				{
					requestRingtoneAccess(pendingPermissionCode, pendingPermissionRequest);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingPermissionRequest = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds the name audio_event by lowercasing Audio and appending _event.
	 */
	private static String sendAnalyticsEvent()
	{
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		eventName = eventName + "_event";
		return eventName;
	}
	
	/**
	 * removeDialog drops the managed progress dialog, so the next showDialog with that id builds
	 * it again through onCreateDialog.
	 */
	private class ClearRunnable implements Runnable
	{
		public Audio469957 activity = null;
		
		public ClearRunnable(Audio469957 activity)
		{
			this.activity = activity;
		}
		
		public void run()
		{
			activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		}
	}
	
	/**
	 * Removes the progress dialog in the same way as ClearRunnable.
	 */
	private class ErrorRunnable implements Runnable
	{
		public Audio469957 	activity = null;
		public AudioItem 	item = null;
		
		public ErrorRunnable(Audio469957 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		public void run()
		{
			activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		}
	}
	
	/**
	 * Handles the control bar. Play hands this playlist to the service and asks it to play the
	 * playlist's current index, or 0 with no playlist. Previous and next go to the service when it
	 * is playing this playlist and otherwise only move the local selection and redraw. Shuffle
	 * toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		
		switch (view.getId())
		{
			case R.id.play:
				
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					Intent intent =
						new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
					intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE",
							0);
					startService(intent);
					
					sendAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				
				break;
			
			case R.id.pause:
				
				if (audioService != null)
				{
					startService(
							new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass()));
				}
				
				break;
			
			case R.id.stop:
				
				if (audioService != null)
					startService(
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass()));
				
				break;
			
			case R.id.prev:
				
				if (isPlayingThisPlaylist())
				{
					startService(
							new Intent(audioService.getPreviousAction(), null,
									this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).
							show();
				}
				
				break;
			
			case R.id.next:
				
				if (isPlayingThisPlaylist())
				{
					startService(
							new Intent(audioService.getNextAction(), null,
									this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).
							show();
				}

				break;
			
			case R.id.indicator_shuffle:
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				
				break;
			
			case R.id.indicator_repeat:
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;				
				}
				
				break;
				
			default:
				break;
		}
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return appState.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio469957_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Saves the info dialog's contents, its scroll offset, the pending lookup item and the
	 * progress and refresh flags; onCreate reads them back, as onRestoreInstanceState adds
	 * nothing. The scroll offset is only re-read while the info dialog is showing, otherwise the
	 * last value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		
	}
	
	/**
	 * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; OK or cancel
	 * clears showingTrackInfo. Cancelling the progress dialog cancels the running lookup with
	 * interruption and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog)
	{
		Dialog dlg = null;
		switch (dialog)
		{
		case DIALOG_TRACK_INFO:
	    {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView =
				inflater.inflate(R.layout.audio_track_info, null);
			dlg =
				new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new
					DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).
				setOnCancelListener(new
					DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).
				create();
	    }
		break;
		
		case DIALOG_TRACK_INFO_PROGRESS:
		{
			ProgressDialog pdlg = new ProgressDialog(this);
			dlg = pdlg;
			pdlg.setMessage(getString(R.string.getting_track_info));
		    pdlg.setIndeterminate(true);
		    pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// With no running task the cancel leaves pendingItem and the managed dialog as
					// they are.
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
		    });
		}
			break;
		
		default:
			dlg = super.onCreateDialog(dialog);
			break;
		}
		
		return dlg;
	}
	
	/**
	 * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
	 * fields and hides a section's heading, divider and text when its value is empty; the title
	 * alone falls back to track_has_no_title. For the progress dialog this is where the metadata
	 * lookup starts.
	 */
	@Override
	protected void onPrepareDialog(int dialog, Dialog dlg)
	{
		super.onPrepareDialog(dialog, dlg);
		
		switch (dialog)
		{
			
		case DIALOG_TRACK_INFO:
	    {
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				
				View headingView =
					trackInfoView.findViewById(R.id.artist_heading);
				View lineView =
					trackInfoView.findViewById(R.id.artist_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView =
					trackInfoView.findViewById(R.id.album_heading);
				lineView =
					trackInfoView.findViewById(R.id.album_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView =
					trackInfoView.findViewById(R.id.year_heading);
				lineView =
					trackInfoView.findViewById(R.id.year_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView =
					trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView =
					trackInfoView.findViewById(R.id.description_heading);
				lineView =
					trackInfoView.findViewById(R.id.description_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so the saved offset is applied after the new text
						// has been laid out.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		break;
			
		case DIALOG_TRACK_INFO_PROGRESS:
		{
			AudioItem item = pendingItem;
			if (item != null)
			{
				// Live items read a status page through HtmlInfoTask unless the URI equals
				// lastBadHtml, in which case the dialog opens at once with ShoutcastInfo.empty()
				// and nothing is fetched.
				if (item.type.isLive())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						HtmlInfoTask htmlTask = new HtmlInfoTask(
								new Audio469957StatusPageListener(this, item));
						metadataTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					return;
				}
				
				pendingItem = item;
				TrackInfoCallback callback = new Audio469957TrackInfoListener(this, item);
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					metadataTask = assetTask;
					try
					{
						// Asset paths are relative to the playlist folder; for folder music and
						// URI a.mp3 the asset opened is music/a.mp3, and an empty or missing
						// folder leaves the URI as is.
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null &&
								!"".equals(folder))
						{
							fileName = folder
								+ "/"
								+ fileName;
						}
						AssetFileDescriptor assetFileDes = null;
						assetFileDes = getAssets().openFd(fileName);
						assetTask.execute(new AssetFileDescriptor[]{assetFileDes});
					}
					catch (IOException ex)
					{
						// An asset that cannot be opened clears the lookup state and posts
						// Audio469957TrackInfoFallback for the item.
						ex.printStackTrace();
						
						metadataTask = null;
						pendingItem = null;
						
						if (uiHandler != null)
						{
							uiHandler.post(new Audio469957TrackInfoFallback(this, item));
						}
					}
				}
				else
				{
					// Other items are probed by URI on a background StreamInfoTask.
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					metadataTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				}
			}
			else
			{
				// Showing the progress dialog with no pending item posts the failure runnable.
				if (uiHandler != null)
				{
					uiHandler.post(new Audio469957TrackInfoFailure(this));
				}
			}
		}
			break;
			
		default:
			
			break;
		}
	}
	
	/**
	 * Cancels any running metadata lookup with interruption and drops the service reference before
	 * the superclass teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * The toolbar colour is copied to the control bar unless it equals 0xffffffff; the text colour
	 * is always passed to applyThemeColors, which treats that same value as a request to use the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != 0xffffffff)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Builds the screen and chooses how to get the playlist. Saved state restores the info-dialog
	 * text, status title and spinner flags. If the manager service is already loading or
	 * expanding, nothing new is requested and its broadcast delivers the list; a non-expandable
	 * list is built at once from the resource arrays; an expandable one is requested from the
	 * saved file with a one-day limit, 1000 × 60 × 60 × 24 = 86,400,000 ms, or 0 when a track info
	 * dialog was restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager =
			LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio469957_activity_title);
		
		ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
		if (stubView != null)
		{
			stubView.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stubView.setInflatedId(View.NO_ID);
			if (stubView.inflate() == null)
				stubView.setVisibility(View.GONE);
		}
		
	    if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
	    if (playButton != null)
	    {
			playButton.setOnClickListener(this);
	    }
	    
	    if (pauseButton == null)
	    {
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null)
	    {
	    	pauseButton.setOnClickListener(this);
	    }
	    
	    View button = findViewById(R.id.prev);
	    if (button != null)
	    {
	    	button.setOnClickListener(this);
	    }
	    
	    button = findViewById(R.id.next);
	    if (button != null)
	    {
	    	button.setOnClickListener(this);
	    }
	    
	    button = findViewById(R.id.indicator_shuffle);
	    if (button != null)
	    {
	    	button.setOnClickListener(this);
	    }
	    
	    button = findViewById(R.id.indicator_repeat);
	    if (button != null)
	    {
	    	button.setOnClickListener(this);
	    }
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appTitleIndex == -1)
			appTitleIndex = AppTitles.getTitleIndex(this);
		
		// This local shadows the field and is also set when a lookup was pending, so either case
		// makes the load skip the saved copy.
		boolean showingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			this.showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) showingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			
			progressRunning =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack names the row to play once the service is ready; -1 means none.
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		if (Audio469957_PlaylistManager.isLoadingOrExpanding(this))
		{
			// A fresh start during loading still decides whether the refresh action is needed; a
			// restored start already has that from saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = 
					Playlist.isExpandable(this,
							R.array.Audio469957_track_types,
							R.array.Audio469957_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio469957_PlaylistManager.isExpanding(this))
			{
				startProgress();
			}
		}
		else
		{
			playlistExpandable = 
				Playlist.isExpandable(this,
						R.array.Audio469957_track_types,
						R.array.Audio469957_track_files);
			if (!playlistExpandable)
			{
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.id = "Audio469957/playlist_16";
				builder = builder.fromResources(this,
						R.array.Audio469957_track_files,
						R.array.Audio469957_track_titles,
						R.array.Audio469957_track_descriptions,
						R.array.Audio469957_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
			else
			{
				needRefreshAction = true;
				// A restored track info dialog asks for a fresh playlist
				boolean	ignoreCache = this.showingTrackInfo || showingTrackInfo;
				long maxAge = 1000 * 60 * 60 * 24;
				if (ignoreCache) maxAge = 0;
				refreshPlaylist(maxAge);
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
	    {
	    	lastRotation = display.getRotation();
	    }
	    
	    applyThemeColors(0xffffffff);
	}
	
	/**
	 * Binds the audio service once per started period, using bindRequested to avoid a second
	 * request before onServiceConnected runs, binds the cache service, and registers the three
	 * local receivers. Each receiver field is non-null only while registered, which pairs these
	 * registrations with the unregistrations in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!audioBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		
		// Until the audio service connects this shows the no-track state.
		updatePlayerUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services and unregisters the receivers. trackTitleView and seekBar
	 * are cleared so they are looked up again after a restart, and the refresh spinner is
	 * collapsed.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio469957_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopProgress();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is stored on every pause so restoreListPosition can bring it back
		// when refreshList next runs.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// After a restart an EXPANDED status starts another expansion and a SAVED status reloads
		// the file with the one-day limit; other statuses need no action here.
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status = 
				Audio469957_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 1000 * 60 * 60 * 24;
				refreshPlaylist(maxAge);
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
	    // Marks a configuration-change restart; onPause clears the flag again.
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Seeds the manager's static loaded-playlist slot with a playlist built from only this
	 * screen's id, source, modes and owner, then sends EXPAND with the resource array ids and the
	 * file name, asking the manager to save once done. The spinner started here stops on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.action.EXPAND");
		intent.setClass(context, Audio469957_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio469957/playlist_16";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audio469957_PlaylistManager.setLoadedPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio469957_track_files);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio469957_track_titles);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio469957_track_descriptions);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio469957_track_types);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME",
				"Audio469957_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		
		startProgress();
	}
	
	/**
	 * Attaches the adapter on first use and afterwards swaps the playlist into it, then restores
	 * the scroll position. With a playlist and a service, a requested AutoPlayTrack row is played
	 * when the service is stopped, or paused on a different playlist, and the request is dropped
	 * either way; otherwise autoPlayPending plays row 0 under the same conditions.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio469957));
		}
		else
		{
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsEqual = 
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistsEqual)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending) return;
				boolean playlistsEqual = 
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						audioService.isPaused() && !playlistsEqual)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Selects the row first so it is highlighted even when nothing plays. Playback starts only
	 * when the adapter has an item at the index and a service reference exists; trackTitleView is
	 * cleared so updatePlayerUi takes the title from the service. When the connection is not
	 * bound, the same intent rebinds and the UI update waits for onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null &&
				audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!audioBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}
	
	// Hands the playlist to the service, keeping the track that is playing selected
	private void syncServicePlaylist(Playlist target)
	{
		if (audioService != null && target != null)
		{
			Playlist source = audioService.getPlaylist();
			if (source != null)
			{
				// When the service's list matches the field playlist no index work is needed.
				// Otherwise a list with a different identity makes the method return without
				// handing anything over, so the service keeps playing its own list.
				if (!source.matches(playlist))
				{
					if (!source.isSamePlaylist(target))
					{
						return;
					}
					// The service list's current index is trusted only if its item is the
					// service's current item; otherwise the target is searched by item and then by
					// URI. For example, if the service's list points at index 3 but its current
					// item sits at index 5 in target, target's index becomes 5.
					int playingIndex = source.getCurrentIndex();
					if (playingIndex == -1 ||
							!AudioItem.areSame(source.getItem(playingIndex),
									audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							playingIndex = target.indexOf(item);
							if (playingIndex == -1)
								playingIndex = target.indexOfUri(item.uri);
						}
						else
						{
							playingIndex = -1;
						}
					}
					// An index not found (-1) or out of range leaves target's own current index.
					if (target.isValidIndex(playingIndex))
					{
						target.setCurrentIndex(playingIndex);
					}
				}
				// The playback state is copied whenever the service had a list; then the target is
				// handed over and the service's playlistIndex reset to 0.
				target.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(target);
			audioService.playlistIndex = 0;
		}
	}
	
	/**
	 * False for a null or empty name or an unbound cache service; otherwise checks the file at the
	 * cache service's path for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getItemPath(fileName)).exists();
	}
	
	/**
	 * Modes live in this named preferences file, while the list position uses the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return
			getSharedPreferences(
					"com.mivorio.dev722938.app833853.AudioActivity",
					Context.MODE_PRIVATE);
	}
	
	/**
	 * A stored value that is not a RepeatMode name makes valueOf throw; with nothing stored the
	 * default is OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode =
				Playlist.RepeatMode.valueOf(
						prefs.getString("REPEAT_MODE",
								Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	/**
	 * Same as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode =
				Playlist.ShuffleMode.valueOf(
						prefs.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	
	/**
	 * The stored preference wins; the playlist, the service and SEQUENTIAL are consulted in turn
	 * only when loading returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		
		if (repeatMode == null)
		{
			if (playlist != null) 
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or row 0 if none was
	 * saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int visiblePosition =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as for an empty or not yet laid-out list, is stored as 0; the
			// playlist's playback state name and current index are written alongside.
			if (visiblePosition == RecyclerView.NO_POSITION)
				visiblePosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", visiblePosition);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only with a bound service whose list isSamePlaylist reports as this screen's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * When the refresh item is not available yet, progressRunning records the request so
	 * onCreateOptionsMenu can start the spinner; with the item present it expands at once and the
	 * flag is cleared.
	 */
	private void startProgress()
	{
		boolean	progressWasNull = refreshMenuItem == null;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressRunning = progressWasNull;
	}
	
	private void stopProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}
	
	/**
	 * Refreshes the controls from the service. If the service is not playing this playlist
	 * everything resets to zero and no_track and the rows redraw. Otherwise the seek bar maximum
	 * is the duration, a position or duration of -1 shows 0:00, and while playing progressRunnable
	 * is scheduled after 1000 ms. The seek listener seeks only for user drags while this playlist
	 * plays.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (!(audioService != null && isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
				return;
			}
			
			seekBar.setEnabled(true);
			
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the label only when the view was just reset or
				// shows nothing or no_track, so an error message or blank stays visible.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int fileLength = audioService.getDuration();
				if (fileLength != -1)
				{
					setTotalTimeText(TimeFormatter.format(fileLength));
				}
				else
				{
					setTotalTimeText("0:00");
				}
				
				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			    {
			        if (fromUser && audioService != null)
			        {
			        	if (isPlayingThisPlaylist())
			        		audioService.seekTo(progress);
			        	setCurrentTimeText(TimeFormatter.format(progress));
			        }
			    }
				@Override
			    public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
			    public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The intent carries only the file name; the playlist goes through the manager's static slot,
	 * which is set here before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833853.Audio469957.PlaylistManager.action.SAVE");
		intent.setClass(this, Audio469957_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME",
				"Audio469957_playlist.json");
		Audio469957_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/** Clears the pending track-info lookup. */
	void stopTrackInfoTask()
	{
		metadataTask = null;
		pendingItem = null;
	}
	
	/** The info dialog opens scrolled to the top. */
	void refreshTrackInfoView()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * Clears the lookup fields at once and posts all dialog work to uiHandler. With non-empty info
	 * the title gets the current song on a new paragraph and the status section lists online
	 * state, listeners, peak, maximum and bitrate, one per line; otherwise only the item title is
	 * used. Artist, album and year are blanked so those sections hide, and the scroll resets to
	 * the top.
	 */
	void showTrackInfo(final AudioItem item, 
			final ShoutcastInfo info)
	{
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					
					String suffix = "";
					
					if (info != null && info != ShoutcastInfo.empty())
					{
						suffix = System.getProperty("line.separator");
						// For example title Radio with song X gives Radio, two line separators,
						// then X; an empty song title leaves just Radio.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title
								+ suffix + suffix + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast =
							getString((info.online != 0) ? R.string.metadata_status_online :
								R.string.metadata_status_offline) +
							suffix +
							getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners) +
							suffix +
							getString(R.string.metadata_peak_listeners,
									info.peakListeners) +
							suffix +
							getString(R.string.metadata_max_listeners,
									info.maxListeners) +
							suffix +
							getString(R.string.metadata_bitrate,
									info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Text for the track info dialog, written by showTrackInfo and saved across recreation; an
	 * empty or null field hides its section.
	 */
	String			trackInfoTitle;
	String 			trackInfoAlbum;
	String 			trackInfoArtist;
	String 			trackInfoYear;
	String 			trackInfoShoutcast;
	String 			trackInfoDescription;
	int				trackInfoScrollY;
	
	private boolean 		needRefreshAction;
	/**
	 * Compared against a live item's URI by isNewBadHtml to decide whether the status page is
	 * fetched.
	 */
	volatile String			lastBadHtml;
	/**
	 * The item whose metadata lookup is pending; onPrepareDialog reads it and showTrackInfo and
	 * stopTrackInfoTask clear it.
	 */
	AudioItem 	pendingItem;
	TrackInfoTask		metadataTask;
	boolean		showingTrackInfo;
	private AsyncLoader					serviceHandle;
	
	private Toast							toast = null;
	private ImageButton						playButton;
	private ImageButton						pauseButton;
	private TextView						trackTitleView;
	private TextView						currentTimeView;
	private TextView						totalTimeView;
	/**
	 * Defaults used until applyThemeColors sets the colours from the theme or the toolbar swatch.
	 */
	private int 							accentColor = 0xdfffffff;
	private int 							tintColor = 0xdfffffff;
	protected LinearLayoutManager 			layoutManager;
	protected RecyclerView 					recyclerView;
	private Playlist						playlist;
	private AudioService 					audioService;
	private AudioCacheService 				audioCacheService;
	private boolean 						audioBound = false;
	private boolean 						bindRequested = false;
	private LocalBroadcastManager			broadcastManager;
	private AudioServiceReceiver 			audioServiceReceiver;
	private SetRingtoneReceiver 			ringtoneReceiver;
	private PlaylistManagerReceiver 		playlistReceiver;
	private CacheSyncTask 					cacheTask;
	/**
	 * -1 means the title index has not been looked up yet; onCreate fills it from AppTitles.
	 */
	int 						appTitleIndex = -1;
	private boolean 						autoPlayPending;
	private int 							autoPlayTrack = -1;
	private SeekBar 						seekBar;
	/**
	 * -1 in either field means no ringtone action is waiting for a permission.
	 */
	private int 							pendingPermissionCode = -1;
	private int 							pendingPermissionRequest = -1;
	
	/**
	 * Each tick toggles the current-time label between visible and invisible; stopBlink stops it
	 * and leaves the label visible.
	 */
	private BlinkController blinkController = new BlinkController(
	        new Runnable()
	        {
	        	@Override
	        	public void run()
	        	{
	        		if (currentTimeView != null)
	        		{
		        		currentTimeView.setVisibility(
		        				blinkVisible ? View.VISIBLE : View.INVISIBLE);
		        		blinkVisible = !blinkVisible;
	        		}
	        	}
	        });
	/**
	 * Polls the service position into the seek bar and label, rescheduling itself every 1000 ms
	 * while the service is playing and stopping after the first tick that finds it paused or
	 * stopped.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	private boolean			progressRunning;
	private boolean			playlistExpandable;
	private boolean			retainingInstance;
	private PlayerType 				playerType = PlayerType.STREAM;
	
	private int toolbarColor;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private static MivorioActivity.ParentChecker appState = new MivorioActivity.ParentChecker();
	private MenuItem refreshMenuItem;
	private boolean blinkVisible = false;
	private String statusText;
	private View trackInfoView;
	private static boolean keepScreenOn = true;
	private int lastRotation = -1;
	
	/**
	 * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on devices without a
	 * phone radio, counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				 (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return
			telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private void stopBlink()
	{
		// Nothing happens until setCurrentTimeText has looked up currentTimeView.
		if (blinkController != null && 
				currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * On connect the screen takes the service reference, refreshes the controls and resumes
	 * blinking if paused on this list. A service holding a non-empty copy of this playlist
	 * supplies the list object for the field and the adapter; a service with no list or an empty
	 * one receives this one; a service playing another list keeps it. Pending auto-play runs
	 * afterwards.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			updatePlayerUi();
			
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null) blinkController.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null &&
						audioServicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};
	
	/**
	 * Selects the shared audio_cache.dat cache file, then merges the Audio469957_cache.dat file
	 * into it through mergeAndDeleteFile.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
		    audioCacheService.mergeAndDeleteFile("Audio469957_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceHandle = null;
		}
	};
	private boolean cacheBound;
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant; back
	 * presses and outside touches reach the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).
			setPositiveButton(android.R.string.ok, handler).
			setNegativeButton(android.R.string.cancel, handler).
			setOnCancelListener(cancel).
			create().
			show();
	}
}
