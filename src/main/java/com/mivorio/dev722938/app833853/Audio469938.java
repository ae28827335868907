/*
 * Shows one playlist of audio tracks and controls playback through a bound playback service and a
 * bound cache service. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by a playlist manager service. The manager's broadcasts
 * then replace currentPlaylist, redraw the list and pass the list to the playback service.
 * Commands go to the services as intents, and the controls are refreshed from service state in
 * updatePlaybackUi and from the service's local broadcasts. onStart binds both services and
 * registers the receivers, and onStop undoes both. Shuffle and repeat modes are kept in shared
 * preferences, and those stored values win over the playlist's or service's own modes.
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

public class Audio469938 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Sentinel -1, used for "no track index", "no colour supplied" in applyThemeColors, "no
     * position" from the service, and for context-menu items that carry no track.
     */
    private static final int NO_VALUE = -1;
    /**
     * Context-menu group IDs; each menu item's ID is the track index. The ringtone, notification
     * and alarm groups also serve as runtime-permission request codes, which
     * onRequestPermissionsResult matches.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PLAY_CACHED_STREAM = 11;
    private static final int MENU_GROUP_CACHE_STREAM = 12;
    private static final int MENU_GROUP_CANCEL_STREAM = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_STREAM = 19;
    /**
     * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog. TRACK_INFO_PROGRESS_DIALOG
     * starts the lookup and TRACK_INFO_DIALOG shows its result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86400000), passed to the playlist manager as
     * the maximum age of the saved playlist file.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Name of the file the playlist manager loads from and saves to. The load, save, expand and
     * cached-play intents all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio469938_playlist.json";

    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Track whose info is being fetched. It is saved in instance state, and a non-null value after
     * recreation marks the progress dialog as open, which makes onCreate ask for a playlist load
     * with maximum age 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewBadHtml. When a live track's URI equals it, the HTML status lookup is
     * skipped and empty stream info is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is showing. Both dialog buttons clear it, and it is saved
     * so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the playlist manager (load or expand) rather than straight
     * from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Index passed to AppTitles for the fallback share text; it is filled in onCreate when still
     * NO_VALUE.
     */
    int currentTrackIndex = NO_VALUE;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * Pending ringtone-style request: this field holds the menu group and pendingPermissionType
     * holds the track index. Both return to -1 whenever the flow ends, is declined or is
     * cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved with instance state and reapplied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    private Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache entries with files and playback state. A new one
     * starts on each service state change, and onStop cancels it.
     */
    private Audio469938.CacheSyncTask syncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AsyncLoader cacheInfo;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single reused toast, so a quick series of mode changes replaces the message instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound is set by the connection callback. bindRequested stops onStart from binding
     * again while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean shareMenuAllowed = true;
    /**
     * Toggled on each blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Runs on each tick of the blink controller. It is started when this playlist is paused in the
     * service, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Handler created with the activity on the main thread. Lookup callbacks post dialog changes
     * through it so that they run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Static helper shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    private static boolean initialFlag = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is used once, by
     * refreshList or onServiceConnected, when both a playlist and the service exist, and then
     * reset to NO_VALUE.
     */
    private int autoPlayTrack = NO_VALUE;

    @Override
    public void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored, so playTrack only receives candidate
        // positions.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

@Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        Playlist playlist = this.currentPlaylist;
        // With no playlist or an invalid index the menu stays empty, so every item added below
        // carries a valid track index as its ID.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; the setter entries below are still
            // added with the generic header title.
            menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony. Notification and alarm sounds only depend on their
        // allow flags.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469938_activity_title);
    }

@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the app can now write settings, the stored
        // group and index resume the request at the storage-permission step; otherwise the pending
        // request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

@Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play hands the current playlist to the service, resets playlistIndex and asks it to play
        // the playlist's current index (0 when there is no playlist) with player type 0.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.currentPlaylist); this.audioService.playlistIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", (this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0));
            	intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                this.startService(intent);
	            getEventName();
	            getActivityTitleForAnalytics();
            }
            
        } else if (id == R.id.pause) {
	        if (this.audioService != null) {
		        Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		        this.startService(i);
	        }

        } else if (id == R.id.stop) {
	        if (this.audioService != null) {
		        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		        this.startService(i);
	        }

        } else if (id == R.id.prev) {
            // If the service is already playing this playlist, previous goes to the service;
            // otherwise only the local selection moves and the list is redrawn to show it.
            if (this.isPlayingQueue()) {
                Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(i);
            } else {
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            // Same split as previous: the service advances its queue, or the local playlist
            // advances with reason MANUAL and the list redraws.
            if (this.isPlayingQueue()) {
                Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(i);
            } else {
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode stores the new mode,
            // reshuffles as needed and shows the toast.
            Playlist.ShuffleMode mode = this.getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

@Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track index set in onCreateTrackMenu. NO_VALUE marks an item that is
        // not a track entry, so it goes to the superclass.
        int index = item.getItemId();
        if (index == NO_VALUE) return super.onContextItemSelected(item);
        int group = item.getGroupId();
        Intent intent;
        AudioItem ai;

        switch (group) {
            // Stores the track and shows the progress dialog; onPrepareDialog for that dialog then
            // starts the lookup for pendingTrackItem.
            case MENU_GROUP_INFO:
                if (this.currentPlaylist != null) {
                    AudioItem track = this.currentPlaylist.getItem(index);
                    if (track != null) {
                        this.pendingTrackItem = track;
                        this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // Setting a sound needs two grants. When settings are writable it goes straight to the
            // storage-permission step; otherwise it asks for write-settings first and
            // onActivityResult resumes with the stored group and index.
            case MENU_GROUP_RINGTONE:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(MENU_GROUP_RINGTONE, index);
                    } else {
                        this.requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                    } else {
                        this.requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(MENU_GROUP_ALARM_SOUND, index);
                    } else {
                        this.requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
                    }
                }
                break;

            // Sends plain text through ACTION_SEND built from the track's details. Missing
            // playlist or item shows an error toast and starts nothing.
            case MENU_GROUP_SHARE:
                intent = null;
                if (this.shareAllowed) {
                    if (this.currentPlaylist != null) {
                        ai = this.currentPlaylist.getItem(index);
                        if (ai != null) {
                            String shareMessage = describeTrack(ai);
                            // Fallback text names the app title from AppTitles instead of the
                            // track.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppTitles.getTitle(this, this.currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Caching applies only to remote tracks that are not live. Without a bound cache
            // service, the service is started with a DOWNLOAD intent and AUTOPLAY false; otherwise
            // download is called directly.
            case MENU_GROUP_CACHE_STREAM:
                if (this.currentPlaylist != null) {
                    ai = this.currentPlaylist.getItem(index);
                    if (ai != null && ai.isRemote() && !ai.type.isLive()) {
                        if (audioCacheService == null) {
                            String url = ai.uri;
                            intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", url);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
		                    audioCacheService.download(ai.uri);
	                    }
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise nothing happens.
            case MENU_GROUP_CANCEL_STREAM:
                if (this.currentPlaylist != null && this.audioCacheService != null) {
                    ai = this.currentPlaylist.getItem(index);
                    if (ai != null) {
                        this.audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            // Deleting a cached copy uses the bound service if present, otherwise a DELETE intent
            // that starts it.
            case MENU_GROUP_DELETE_STREAM:
                if (this.currentPlaylist != null) {
                    ai = this.currentPlaylist.getItem(index);
                        if (ai != null) {
	                        if (this.audioCacheService == null) {
	                            String url;
	                            url = ai.uri;
	                            intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", url);
	                            this.startService(intent);
                        	} else {
								audioCacheService.deleteCachedFile(ai.uri);
                        	}
                        }
                }
                break;

            // Downloads a remote non-live track and plays it afterwards. A play intent for
            // AudioService, carrying the index, playlist ID, manager prefix, optional title and a
            // reload-playlist PendingIntent, is wrapped in an immutable PendingIntent and handed
            // to the cache service.
            case MENU_GROUP_PLAY_CACHED_STREAM:
                if (this.currentPlaylist != null) {
                    ai = this.currentPlaylist.getItem(index);
                    if (ai != null && ai.isRemote() && !ai.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // reload intent and the play intent are not merged into one PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.currentPlaylist;
                        String uri = ai.uri;
                        String title = ai.title;
                        intent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                        if (playlist != null) intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469938_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
                        Intent loadIntent = Audio469938_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(uri, false, true, pendingIntent);
                            } else {
                                String url;
                                url = ai.uri;
                                intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
		                    getEventName();
		                    getActivityTitleForAnalytics();
	                    } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Both groups start the chosen index through playTrack.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_STREAM:
                this.playTrack(index);
	            getEventName();
	            getActivityTitleForAnalytics();
                break;
            
            // Pause acts only when the service is playing this playlist and the chosen row is its
            // current track; pause on any other row does nothing.
            case MENU_GROUP_PAUSE:
                if (this.audioService != null && this.currentPlaylist != null) {
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                        this.audioService.playlistIndex = 0;
    	                this.audioService.setAutoPlay(false);
                        Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (this.audioService != null && this.currentPlaylist != null) {
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                        this.audioService.playlistIndex = 0;
						this.audioService.setAutoPlay(false);
                        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                }
                break;

	        // On the current track, restart seeks the service to 0 and resets the cached size. On
	        // another row it only resets that URI's cached size when the cache service is bound.
	        case MENU_GROUP_RESTART:
	            if (this.audioService != null && this.currentPlaylist != null) {
	                if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
	                    this.audioService.playlistIndex = 0;
	                    this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
	                        this.audioCacheService.setItemSize(this.currentPlaylist.getUri(index), 0);
                        }
	                    RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
	                    if (adapter != null) adapter.notifyDataSetChanged();
	                } else if (this.audioCacheService != null) {
		                this.audioCacheService.setItemSize(this.currentPlaylist.getUri(index), 0);
		                RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
		                if (adapter != null) adapter.notifyDataSetChanged();
	                }
	            }
	            break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio469938_activity_title);

        // Inflates the music controls into the stub. Passing -1 (View.NO_ID) as the inflated ID
        // leaves the inflated root's own ID in place.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(NO_VALUE);
            View v = controlStub.inflate();
            if (v == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not yet cached; updatePlayPauseButtons uses the same lazy
        // lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) {
        	this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        this.trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        this.trackRecycler.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackRecycler.setLayoutManager(this.trackLayoutManager);

        if (currentTrackIndex == NO_VALUE) {
            currentTrackIndex = AppTitles.getTitleIndex(this);
        }

        boolean showingInProgressDialog = false;
        // Restores dialog, title and refresh state. A saved pendingTrackItem means the progress
        // dialog was open.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingInProgressDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restores the last title text shown above the controls.
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

	    // Reads the auto-play index from the launching intent; the notification flag is read but
	    // not stored.
	    Intent i = this.getIntent();
	    if (i != null) {
		    this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", NO_VALUE);
		    i.getBooleanExtra("fromNotification", false);
	    }
	    this.pendingRefresh = false;

        // If the manager is not already loading, an expandable playlist is loaded from file
        // (maximum age 0 while a track-info dialog is open, one day otherwise). A plain playlist
        // is built from the four resource arrays with the stored modes and shown at once.
        if (!Audio469938_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469938_track_types, R.array.Audio469938_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(this.showingTrackInfo || showingInProgressDialog ? 0 : ONE_DAY);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio469938/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio469938_track_files, R.array.Audio469938_track_titles, R.array.Audio469938_track_descriptions, R.array.Audio469938_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                this.currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, the flags are recomputed only on a fresh start
            // (recreation restored them), and the refresh animation restarts if expansion is
            // running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469938_track_types, R.array.Audio469938_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio469938_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

	    // Volume keys in this screen adjust the music stream.
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // NO_VALUE makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(NO_VALUE);
    }

@Override
    protected boolean isParentReachable() {
        // Reachability of the parent is checked through the shared static helper with the key
        // "material".
        return Audio469938.sharedHelper.isReachable(this, "material");
    }

@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/**
	 * Returns "audio_event"; the call sites ignore the result.
	 */
	private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
	}

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
	protected void setContentView() { this.setContentView(R.layout.audio_main); }

/**
 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it. Both OK and
 * cancel clear showingTrackInfo so it is not saved as showing.
 */
@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                this.trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog cancels a running lookup and removes the dialog, so
            // the next showDialog builds a fresh one.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;

        }

        return super.onCreateDialog(id);
    }

/**
 * Share is forced into the action bar or removed. Refresh is kept only for expandable playlists,
 * and an animation requested before the item existed starts now.
 */
@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (this.shareMenuAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the superclass variant with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

/**
 * Cancels any running lookup and drops service and pending-item references before the superclass
 * teardown.
 */
@Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String prompt;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // This entry only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position first so the list returns to it after the expanded
            // playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text prefers the service's now-playing text (unless it is empty or the "no
            // track" string) plus the URI for remote items. Otherwise it uses the current playlist
            // item through describeTrack, and finally the app title.
            case R.id.share:
                prompt = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        prompt = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (prompt.length() > 0) {
                            prompt += " ";
                        }
                        prompt += ai.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != NO_VALUE) {
                    prompt = describeTrack(this.currentPlaylist.getCurrentItem());
                }
                if (prompt.length() == 0) {
                    prompt = getString(R.string.listening_to, AppTitles.getTitle(this, this.currentTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, prompt);
                startActivity(intent);
                break;

            // Shuffle and repeat entries set the mode without a toast. The shuffle cases report
            // unhandled so the superclass also sees them; the repeat cases do so only when there
            // is no playlist.
            case R.id.shuffle_mode_off:
                prompt = null;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, prompt);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                prompt = null;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, prompt);
                handled = false;
                break;

            case R.id.repeat_mode_off:
            	if (this.currentPlaylist != null) {
		            prompt = null;
		            repeatMode = Playlist.RepeatMode.OFF;
		            setRepeatMode(repeatMode, prompt);
	            } else {
		            handled = false;
	            }
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
	                prompt = null;
	                repeatMode = Playlist.RepeatMode.ONE_TRACK;
	                setRepeatMode(repeatMode, prompt);
                } else {
	                handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
	                prompt = null;
	                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	                setRepeatMode(repeatMode, prompt);
                } else {
	                handled = false;
                }
                break;

            // Stop goes to the service only when bound.
            case R.id.stop:
            	if (this.audioService != null) {
	                Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	                this.startService(i);
            	}
                break;

            default:
                handled = false;
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

/**
 * Saves the scroll position each time the activity pauses. retainingInstance is cleared here after
 * onRetainCustomNonConfigurationInstance set it.
 */
@Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();

        this.retainingInstance = false;
    }

/**
 * Fills the track info dialog from the trackInfo fields, or for the progress dialog starts the
 * lookup that fills those fields.
 */
@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String temp;

                // The title row is always shown, with a placeholder string when no title is known.
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        temp = this.trackInfoTitle;
                    } else {
                        temp = this.getString(R.string.track_has_no_title);
                    }
                    tv.setText(temp);
                }

                // Artist, album, year, stream and description rows each show heading, divider and
                // text only when their value is non-empty, and all three views are hidden
                // otherwise.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
	                    // Scrolling is posted so it runs after the new description has been laid
	                    // out; an earlier scrollTo would be limited by the old content height.
	                    final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
	                        scroll.post(new Runnable() {
								@Override
								public void run() {
		                            scroll.scrollTo(0, trackInfoScrollY);
								}
                        	});
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Live streams fetch an HTML status page unless their URI equals lastBadHtml, in which
            // case empty stream info is shown at once. Assets are read through a file descriptor,
            // and other tracks are probed by URI.
            if (this.pendingTrackItem != null) {
                final AudioItem item = this.pendingTrackItem;
                if (item.type.isLive()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        HtmlInfoTask.DownloadListener htmlListener = new Audio469938StatusPageListener(this, item);
                        HtmlInfoTask htmlTask = new HtmlInfoTask(htmlListener);
                        this.infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        postTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio469938TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;
                        try {
                            // Asset paths are prefixed with the playlist folder when one is set,
                            // for example folder "music" and URI "a.mp3" give "music/a.mp3".
                            String trackPath = item.uri;
                            String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(trackPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                mainHandler.post(new Audio469938TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                mainHandler.post(new Audio469938TrackInfoFailure(this));
            }
        }
    }

/**
 * Checks the submenu entries that match the current shuffle and repeat modes each time the menu is
 * shown; a repeat mode outside the three cases leaves "off" selected.
 */
@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null) {
            SubMenu shuffleModeMenu = submenu.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleModeMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu repeatModeMenu = submenu.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = repeatModeMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * The request code is the menu group passed to requestPermissions and pendingPermissionType
	 * supplies the track index. Both pending fields are cleared after every result, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					int id = this.pendingPermissionType;
					this.setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					int id = this.pendingPermissionType;
					this.setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					int id = this.pendingPermissionType;
					this.setAsRingtone(id, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionType = -1;
	}

/**
 * For expandable playlists the manager's stored status decides: EXPANDED triggers a new expansion,
 * SAVED reloads the file with a one-day maximum age, and other states do nothing.
 */
@Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio469938_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(ONE_DAY);
            }
        }
    }

@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

@Override
    public void onResume() {
        super.onResume();
    }

@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        this.retainingInstance = true;

        Object result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

/**
 * Saves lookup, dialog, title and refresh state. The dialog scroll offset is read from the live
 * view only while the dialog is showing; otherwise the last stored value is not written.
 */
@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

/**
 * Binds the playback service once (bindRequested covers a bind still in flight) and the cache
 * service, registers the three local receivers if they are not already registered, and refreshes
 * the controls.
 */
@Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
	        Intent intent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound)
            this.bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

	    if (this.audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    this.audioServiceReceiver = new AudioServiceReceiver();
		    if (this.audioServiceReceiver != null)
			    this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
	    }

	    if (this.setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    this.setRingtoneReceiver = new SetRingtoneReceiver();
		    if (this.setRingtoneReceiver != null)
			    this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
	    }

	    if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        this.updatePlaybackUi();
    }

/**
 * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
 * unbinds both services and unregisters the receivers. The cached title and seek bar views are
 * dropped so they are looked up again.
 */
@Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio469938_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

	/**
	 * Applies the toolbar swatch: a real background colour tints the controls bar, and the
	 * foreground colour (or NO_VALUE) recolours the icons and text.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int foreColor) {
		if (backColor != NO_VALUE) {
			this.toolbarColor = backColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
        applyThemeColors(foreColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Stores the pending group and index, then asks for confirmation. OK opens the system
     * write-settings screen for this package, and cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int index) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionType = index;

        String rationale = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev722938.app833853");
                        intent.setData(uri);
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * Stores the pending request and checks storage permission. If missing, it shows a rationale
     * dialog or requests directly, using the group as the request code; if already granted, it
     * sets the sound at once and clears the pending state.
     */
    private void requestRingtonePermission(final int permissionRequest, int index) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio469938.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                this.showConfirmDialog(rationale, listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            switch (permissionRequest) {
                case MENU_GROUP_RINGTONE:
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
    	}
    }

	/**
	 * Asks the manager to load the playlist file; the result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.action.LOAD", null, this, Audio469938_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent starts the
	 * service, so the service finds it when it runs.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.action.SAVE", null, this, Audio469938_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio469938_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		this.startService(saveIntent);
	}

	/**
	 * Gives the manager an empty playlist with the fixed ID, source and current modes, plus the
	 * resource array IDs to expand from. SAVE_AFTER_EXPANDING asks it to save the result, and the
	 * refresh animation runs until the EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio469938_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio469938/playlist_4";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = this.getClass().getName();
		Audio469938_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469938_track_files);
		expandIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469938_track_titles);
		expandIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469938_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469938_track_types);
		expandIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);

		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then restores the scroll
	 * position. With both a playlist and a service, a pending auto-play track (or a pending
	 * refresh, which plays index 0) starts only if the service is stopped, or paused on a
	 * different playlist.
	 */
	private void refreshList() {
	    if (this.trackRecycler == null) return;
		if (this.trackRecycler.getAdapter() == null) {
            this.trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio469938));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.trackRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.currentPlaylist);
			}
		}
		this.restoreListPosition();
		if (this.currentPlaylist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isSamePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
					this.playTrack(this.autoPlayTrack);
				this.autoPlayTrack = NO_VALUE;
			} else if (this.pendingRefresh) {
				boolean isSamePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
					this.playTrack(0);
			} else {
				return;
			}
			this.pendingRefresh = false;
		}
	}

    /**
     * WRITE_SETTINGS is a special grant from API 23 (M); earlier versions need no check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh action view as the animation. Without the menu item yet, it records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or row 0 when none was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.trackLayoutManager != null) {
				this.trackLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * NO_POSITION (nothing fully visible) is stored as row 0. The playlist's playback state and
	 * current index are stored too, and commit writes synchronously.
	 */
	private void saveListPosition() {
		if (this.trackLayoutManager != null) {
			int listIndex = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.currentPlaylist != null) {
						editor.putString("playerState", this.currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; transport
	 * buttons, broadcasts and the seek bar depend on it.
	 */
	private boolean isPlayingQueue() {
		return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * activity must be assigned before execute, because every step reads the activity's playlist
	 * and services through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio469938 activity;

		CacheSyncTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the background pass changed some cache entry and the
			// task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed) {
				if (this.activity.trackRecycler != null) {
					RecyclerView.Adapter adapter = this.activity.trackRecycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] urls) {
			boolean changed = false;

			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			Playlist playlist = this.activity.currentPlaylist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean online = NetworkUtils.isConnected();
				if (this.activity.audioService != null) {
					boolean trackIsCurrent = false;
					boolean trackIsSamePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays a different playlist, an empty item is the comparison
					// target, so no row counts as current.
					AudioItem currentTrack = trackIsSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) break;
						AudioItem current = activity.currentPlaylist.getItem(i);
						if (current == null) continue;

						String url = current.uri;
						trackIsCurrent = AudioItem.areSame(current, currentTrack);

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem item = activity.audioCacheService.getItem(url);
							// A complete entry whose file is gone is marked incomplete, and a
							// DOWNLOADED entry becomes complete when its file exists or resets to
							// NONE when it does not.
							if (item.complete) {
								boolean fileExists = activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
								if (!fileExists) {
									activity.audioCacheService.setItemComplete(url, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
								if (fileExists) {
									activity.audioCacheService.setItemComplete(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = item.state;
							// While online, QUEUED remote non-live tracks start downloading.
							// PLAYING or STREAMING entries that are not the service's current
							// track are set to STOPPED.
							if (online && state == CacheItem.CacheState.QUEUED) {
								if (current.isRemote() && !current.type.isLive()) {
									activity.audioCacheService.download(current.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!trackIsSamePlaylist || !trackIsCurrent) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (trackIsSamePlaylist && trackIsCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service only file checks run. Complete entries with a
					// file present, and entries in states other than DOWNLOADED, are skipped
					// without counting as a change.
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) break;
						AudioItem current = activity.currentPlaylist.getItem(i);
						if (current == null) continue;
						String url = current.uri;

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem item = activity.audioCacheService.getItem(url);
							if (item.complete) {
								boolean fileExists = activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
								if (!fileExists) {
									activity.audioCacheService.setItemComplete(url, false);
								} else {
									continue;
								}
							} else if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
							else {
								boolean fileExists = activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
								if (fileExists) {
									activity.audioCacheService.setItemComplete(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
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
	 * Registered in onStart for the set and error actions and unregistered in onStop; onReceive
	 * only compares the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results by adopting its current playlist, syncing the
	 * service and redrawing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrent;
			String action = intent.getAction();

			if ("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service should receive the new
				// list only if it had none or held the same playlist.
				isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The loaded list gets the stored repeat and shuffle modes, is synced with the
				// service, shown and saved back to the manager.
				Playlist playlist = Audio469938_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeat;
					currentPlaylist.shuffleMode = shuffle;
					syncWithService(currentPlaylist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isCurrent) {
						audioService.setPlaylist(currentPlaylist); audioService.playlistIndex = 0;
					}
                    updatePlaybackUi();
                    // If the service was left paused on this playlist, blinking restarts so the
                    // paused position stands out.
                    if (audioService != null && isPlayingQueue() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
				}
            } else if ("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();

			} else if ("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Same adoption as PLAYLIST_LOADED without saving, since the expand request
    			// already asked the manager to save, followed by the end of the refresh animation.
    			isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
    			Playlist.RepeatMode repeat = getRepeatMode();
    			Playlist.ShuffleMode shuffle = getShuffleMode();
    			Playlist playlist = Audio469938_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncWithService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
	                    audioService.setPlaylist(currentPlaylist); audioService.playlistIndex = 0;
                    }
			    }
				stopRefreshAnimation();

			} else if ("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			    // do nothing special

			} else if ("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name read with valueOf; only ERROR_EXPANDING changes
				// anything, by ending the refresh animation.
				String code = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
				if (code != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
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
	 * Checks, in order: external storage mounted, a playlist, a valid index, a non-live track, and
	 * telephony for the ringtone type, showing a toast for each failure. Then SetRingtoneService
	 * gets the item, folder and sound type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isStorageMounted()) {
			Playlist playlist = this.currentPlaylist;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem track = null;
			if (playlist.isValidIndex(trackIndex)) {
				track = playlist.getItem(trackIndex);
			}
			if (track == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			} else if (track.type.isLive()) {
				String description = getRingtoneTypeName(ringtoneType);
				String error = getString(R.string.unable_to_set_live_stream, description);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				return;
			} else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			ringtoneIntent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", track);
			ringtoneIntent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			ringtoneIntent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			this.startService(ringtoneIntent);

		} else {
			String description = getRingtoneTypeName(ringtoneType);
			String error = getString(R.string.unable_to_set_no_external_storage, description);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label string. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
    	int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return this.getString(id);
	}

	/**
	 * Hands an updated playlist to the service. If the service plays a different playlist
	 * altogether it returns without touching the service; otherwise the service's current track
	 * index is carried over into the updated list.
	 */
	private void syncWithService(Playlist updated) {
		if (this.audioService != null && updated != null) {
			Playlist playing = this.audioService.getPlaylist();
			if (playing != null) {
				if (!playing.matches(this.currentPlaylist)) {
					if (!playing.isSamePlaylist(updated))
						return; // we're playing from a different playlist entirely
					int currentTrack = playing.getCurrentIndex();
					// The service's own index is trusted only if it still points at the service's
					// current item; otherwise that item is searched in the updated list by
					// identity and then by URI. For example, index 3 now holding another track and
					// the playing item found at 5 give setCurrentIndex(5).
					if (currentTrack == NO_VALUE || !AudioItem.areSame(playing.getItem(currentTrack), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							currentTrack = updated.indexOf(current);
							if (currentTrack == NO_VALUE)
								currentTrack = updated.indexOfUri(current.uri);
						} else {
							currentTrack = NO_VALUE;
						}
					}
					if (updated.isValidIndex(currentTrack)) {
						updated.setCurrentIndex(currentTrack);
					}
				}
				// The updated list takes the service's playback state so row indicators match what
				// is playing.
				updated.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(updated);
			this.audioService.playlistIndex = 0;
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0)
			return;
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(text);
			this.toast.show();
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, adding the URI for remote
	 * items, and wraps the result in the "listening to" string. For example, title "Song", album
	 * "A" and year "1999" give "Song (A, 1999)"; with no title only the URI is used.
	 */
	private String describeTrack(AudioItem item) {
		String shareMessage = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				shareMessage = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					shareMessage = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareMessage);
	}

	/**
	 * Keeps the text in statusText so it is saved with instance state and compared against the "no
	 * track" string.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

    /**
     * Both time labels are looked up lazily and cached; updates are skipped while the view is
     * missing.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
	        this.totalTimeView.setText(text);
        }
    }

	/**
	 * A colour of NO_VALUE takes the text colour from the toolbar theme. The secondary colour
	 * comes from the theme and defaults to the primary one. Transport buttons and text use
	 * primary, and the shuffle and repeat indicators use secondary.
	 */
	private void applyThemeColors(int parentTextColor) {
		if (parentTextColor == NO_VALUE) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				parentTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = parentTextColor;
			}
		} else {
            this.primaryColor = parentTextColor;
		}
        this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

	/**
	 * Starting colours, replaced by applyThemeColors.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(prompt).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create();
		dialog.show();
	}

    /**
     * The pause button shows only while playing and the service holds this playlist; otherwise the
     * play button shows.
     */
    private void updatePlayPauseButtons(boolean currentIsPlaying) {
        boolean showingPlay = !(currentIsPlaying && isPlayingQueue());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showingPlay ? View.VISIBLE : View.GONE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showingPlay ? View.GONE : View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Takes the service from the binder, refreshes the controls and blinks if paused on this
	 * playlist. It then adopts the service's playlist when it is the same one, or gives the
	 * service ours when the service has none.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

            if (audioService != null && isPlayingQueue() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

			if (currentPlaylist != null && audioService != null) {
				// sync current track with playing item
				Playlist playing = audioService.getPlaylist();
				if (playing != null && playing.size() != 0) {
					if (currentPlaylist.isSamePlaylist(playing)) {
						currentPlaylist = playing;
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
						if (adapter != null) adapter.setPlaylist(playing);
					}
				} else {
					// we have a playlist but the service doesn't - pass it to the service
					audioService.setPlaylist(currentPlaylist); audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play track (or pending refresh, which plays index 0) starts once
				// the service is connected, and both markers are cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = NO_VALUE;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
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
	 * Selects the shared cache file, then merges the older per-screen cache file into it and
	 * deletes the older file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");

			// merge and delete the old cache if present
			audioCacheService.mergeAndDeleteFile("Audio469938_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheInfo = null;
		}
	};

	/**
	 * The seek bar is looked up again each call. Without the service playing this playlist the
	 * controls reset to an idle state; otherwise the bar's range, position, times and title follow
	 * the service, and a one-second updater starts while playing.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingQueue()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached yet or the text is unset
				// or "no track", so an error message set from a broadcast stays visible.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					this.setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String timeDisplay;
				if (pos != NO_VALUE) {
					seekBar.setProgress(pos);
					timeDisplay = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					timeDisplay = "0:00";
				}
				setCurrentTime(timeDisplay);
				pos = audioService.getDuration();
				timeDisplay = "0:00";
				if (pos != NO_VALUE) {
					timeDisplay = TimeFormatter.format(pos);
				}
				setTotalTime(timeDisplay);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this playlist; the current-time label
					// follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingQueue()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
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
		}
	}

	/**
	 * Refreshes the seek bar and time once per second, rescheduling itself only while the service
	 * is playing, so it stops after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != NO_VALUE) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The stored preference wins. Because loadRepeatPref defaults to OFF when no value is stored,
	 * the playlist and service fallbacks run only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = loadRepeatPref();
		if (repeat == null) {
			if (this.currentPlaylist != null) {
				repeat = this.currentPlaylist.repeatMode;
            } else if (audioService != null) {
	            repeat = audioService.getRepeatMode();
            } else {
				repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
	}

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShufflePref();
        if (shuffle == null) {
            if (this.currentPlaylist != null) {
                shuffle = this.currentPlaylist.shuffleMode;
            } else if (audioService != null) {
	            shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

	/**
	 * Preferences file shared by the shuffle and repeat settings.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", 0);
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// valueOf on the stored name throws if the name is not a RepeatMode constant.
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeat;
	}

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Sets the playlist's current index, looks the track up through the adapter and stops if there
     * is no item or no service. Then it hands the playlist to the service and sends a play intent
     * for the index.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }

	    PlaylistAdapter adapter = (PlaylistAdapter) this.trackRecycler.getAdapter();
	    AudioItem track = adapter == null ? null : (AudioItem) adapter.getItem(index);
	    if (track == null) return;

	    if (this.audioService == null) return;
	    this.audioService.setPlaylist(this.currentPlaylist); this.audioService.playlistIndex = 0;
	    this.audioService.setAutoPlay(false);
	    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	    intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
	    this.startService(intent);
	    // Clearing the cached title view makes the next updatePlaybackUi replace the title with
	    // the now-playing text.
	    this.trackTitleView = null;

		// If not yet bound, binds with the play intent so onServiceConnected refreshes the
		// controls; otherwise it refreshes them now.
		if (!serviceBound) {
			this.bindRequested = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		} else {
			this.updatePlaybackUi();
		}
    }

	/**
	 * Turning shuffle on reshuffles the local list. The service's list is reshuffled only if its
	 * order differs from ours (or we have no list), so a service already sharing our order keeps
	 * it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.currentPlaylist.shuffle();
			}
		}

        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (serviceList != null) {
        	serviceList.shuffleMode = mode;
	        if (mode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null ? true : !serviceList.hasSameOrder(this.currentPlaylist))) {
				serviceList.shuffle();
	        }
        }

		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator and stores it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
        if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = mode;
	    }
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * SHUFFLE keeps the current icon tinted with the primary colour; any other mode resets the
	 * icon and tints it with the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			Drawable b;
			switch (mode) {
				case SEQUENTIAL:
					b = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(b);
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					b = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(b);
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and ONE_TRACK are tinted with the primary
	 * colour, and the later setColorFilter call is the one that stays in effect.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			Drawable b;
			switch (mode) {
				case OFF:
					b = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(b);
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					b = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					button.setImageDrawable(b);
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					b = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(b);
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					b = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(b);
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The blink is stopped only once the time label has been found, and the label is left visible.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null) {
        	if (this.currentTimeView != null) {
            	this.blinkTimer.stop();
            	this.currentTimeView.setVisibility(View.VISIBLE);
	        }
    	}
	}

	/**
	 * Every action is ignored unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingQueue()) return;
			if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name. Playing and Preparing show the pause
                // button, Paused starts blinking, and Stopped resets position and time and clears
                // the title.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
 						if (blinkTimer != null)
 		               		blinkTimer.start();
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}

                // After any state change the rows redraw and a fresh CacheSyncTask re-evaluates
                // the cache entries.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                syncTask = new CacheSyncTask();
                syncTask.activity = Audio469938.this;
                syncTask.execute();
			} else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". In the stopped state, a title already on screen is
				// replaced with an empty one.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
				// Service error messages replace the track title.
				String message = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Returns false for a null URL or one equal to lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/** Clears the pending track-info lookup. */
	void clearTrackInfoState() {
		this.infoTask = null;
		this.pendingTrackItem = null;
	}

	/** The track info dialog starts scrolled to the top. */
	void prepareTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup state at once, then on the main thread replaces the progress dialog with
	 * the info dialog scrolled to the top.
	 */
	void postTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.infoTask = null;
		this.pendingTrackItem = null;
		if (this.mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
	    String shoutcastText;

	    // Uses identity comparison with ShoutcastInfo.empty(). For example, title "Radio" with
	    // song "Tune" becomes "Radio", a blank line, then "Tune", and the stream text lists
	    // status, listener counts and bitrate on separate lines.
	    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
	        String separator = System.getProperty("line.separator");
	        this.trackInfoTitle = item.title;
	        if (shoutcastInfo.getSongTitle().length() > 0) {
	            this.trackInfoTitle += separator + separator + shoutcastInfo.getSongTitle();
	        }
	        shoutcastText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +  separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
	            + separator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
	            + separator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
	            + separator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
	    } else {
	        this.trackInfoTitle = item.title;
	        shoutcastText = "";
	    }
	    // Artist, album and year are cleared so onPrepareDialog hides those rows for streams.
	    this.trackInfoShoutcast = shoutcastText;
	    this.trackInfoArtist = "";
	    this.trackInfoAlbum = "";
	    this.trackInfoYear = "";
	    this.trackInfoDescription = item.description;
	}

	/**
	 * The tag title is used only when album or artist is present; otherwise the playlist title is
	 * kept. For example, tags with title "T" and artist "X" show "T" with artist "X", while empty
	 * tags keep the item's title. Empty or null values become "".
	 */
	void showTrackInfo(AudioItem item, TrackInfo audioFile) {
	    String album = audioFile.album;
	    String artist = audioFile.artist;
	    String description = item.description;

	    boolean showAlbum = album != null && album.length() > 0;
	    boolean showArtist = artist != null && artist.length() > 0;
	    this.trackInfoTitle = showAlbum || showArtist ? audioFile.title : item.title;
	    this.trackInfoArtist = showArtist ? artist : "";
	    this.trackInfoAlbum = showAlbum ? album : "";
	    this.trackInfoDescription = description != null ? description : "";
	    String year = audioFile.year;
	    this.trackInfoYear = year != null && year.length() > 0 ? year : "";
	    this.trackInfoShoutcast = "";
	}
}
