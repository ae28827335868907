/*
 * Runs the playlist screen. It lists an audio playlist, drives a bound AudioService for playback
 * and an AudioCacheService for cached copies, and lets the user set a track as ringtone,
 * notification or alarm sound, share it, or view its details. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by a playlist manager service that
 * answers by local broadcast; PlaylistManagerReceiver then swaps it in and syncs it with
 * AudioService. Controls follow the service through polling in updateControls and progressRunnable
 * and through AudioServiceReceiver broadcasts, which also start TrackLoadTask to reconcile cache
 * records with files. Bindings and receivers are made in onStart and released in onStop, and track
 * details pass through two managed dialogs whose text fields survive recreation in the saved
 * bundle.
 */
package com.mivorio.dev722938.app833853;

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
 * The activity is its own click listener for the transport buttons and the adapter's track-click
 * and context-menu listener, so every user action arrives through onClick, onTrackClick,
 * onCreateTrackMenu, onContextItemSelected or the options-menu callbacks.
 */
public class Audio469942 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Managed dialog ids. DLG_GET_TRACK_INFO is the indeterminate progress dialog shown while a
     * loader fetches details; DLG_TRACK_INFO shows the gathered details. onCreateDialog builds
     * each one and onPrepareDialog refills or restarts it every time showDialog is called.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending sound
     * action only when this code comes back. Runtime permission requests use the codes 1 to 3
     * instead, which arrive through onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean sDefaultEnabled = true;

    /**
     * Vertical scroll offset of the details dialog. onSaveInstanceState reads it from the live
     * scroll view, onCreate restores it, and a post in onPrepareDialog reapplies it; showTrackInfo
     * and refreshTrackInfoView reset it to 0 so a new lookup opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the details dialog, each saved and restored under its own bundle key. In
     * onPrepareDialog a null or empty value hides that section's heading, divider and text; the
     * title alone falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a lookup is under way. It is parcelled
     * under "GettingTrackInfo" on save, and when onCreate finds it restored, the playlist load
     * uses a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Running detail loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo and dismissWaitDialog null it once the lookup has answered.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI for which an HTML stream lookup is not started again: hasNewHtml returns false for it,
     * and onPrepareDialog then shows empty stream info straight away. It is saved and restored
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog should show; cleared by its OK button and by cancel. It gates
     * the refill in onPrepareDialog and the scroll capture in onSaveInstanceState, and a restored
     * true value also forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Index handed to AppTitles.getTitle for the fallback share text; onCreate fills it once from
     * AppTitles.getTitleIndex while it is still -1.
     */
    int contextItemId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Most recent cache reconciliation task; AudioServiceReceiver starts a new one on every
     * STATE_CHANGED broadcast and onStop cancels the one held here.
     */
    private TrackLoadTask trackLoadTask;

    /**
     * Service instance taken from the binder in onServiceConnected; null before connection and
     * after onDestroy, so the methods below check it before use.
     */
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; updateControls, playTrack
     * and onStart read it to decide whether a bind is still needed.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call that has been made but not yet answered, so onStart does not bind a
     * second time; it is set before each bind and cleared in onStop when a completed binding is
     * released.
     */
    private boolean bindPending = false;

    /**
     * A sound action waiting on a permission: the type is 1 ringtone, 2 notification or 3 alarm,
     * matching the context-menu groups, and the item is the track position; -1 in both means
     * nothing pending. The type doubles as the runtime-permission request code, which is how
     * onRequestPermissionsResult knows which sound to set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    private View trackInfoView;
    private Toast toast = null;
    /**
     * Accent and tint start at a fixed default and are replaced in applyThemeColors. The accent
     * colours the transport buttons, title and times and the active shuffle and repeat indicators;
     * the tint colours those indicators when their mode is off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last toolbar colour from onToolbarSwatchReady, also painted as the music controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Created together with the activity, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the main thread, where the managed dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, and kept null
     * when the menu drops that action.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh that began before refreshItem existed, so onCreateOptionsMenu can start
     * the animation late; it is saved as "StartProgressWhenActionReady" so a refresh in progress
     * keeps its animation across recreation.
     */
    private boolean refreshAnimating;
    private boolean activityRetained;

    /**
     * The activity's playlist. onServiceConnected may swap in the service's own instance and
     * PlaylistManagerReceiver the manager's; the adapter, menus, playTrack and the share text all
     * read this field.
     */
    private Playlist playlist;
    private boolean alarmEnabled = true;
    /**
     * A request to play track 0 once both the playlist and the service exist; onServiceConnected
     * and refreshPlaylistAdapter consume it, and onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, played once the playlist and
     * service are both present and then reset to -1; it takes precedence over autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved so
     * it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Switches gating the notification, ringtone and share entries of the context menu and the
     * share action of the options menu; the ringtone entry also needs telephony.
     */
    private boolean notificationEnabled = true;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads from the saved file, whether onStop saves, and whether onRestart
     * re-reads the manager's status.
     */
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text put in the title view, kept even when no view exists. Several checks compare it
     * with the no_track string to decide whether to overwrite the title, and it is saved so the
     * title survives recreation.
     */
    private String statusText;
    /**
     * Visibility the blink runnable applies to the current-time view on its next tick; it flips
     * after each tick.
     */
    private boolean blinkVisible = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Local-broadcast receivers, created and registered in onStart only while null and
     * unregistered then nulled in onStop, so each is registered at most once per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Blinks the current time while playback is paused.
    private BlinkController statusTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up the tick does nothing and the flag is not
            // flipped, so blinking begins visible once the view exists.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reads the position, moves the bar
     * and label, and reposts itself only if the service still reports playing, so the loop ends by
     * itself on pause or stop and updateControls restarts it. A position of -1 goes to the bar
     * unchanged while the label reads 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost is scheduled on the bar view, so the loop stops once the service
                    // reports it is no longer playing.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(Audio469942.this.progressRunnable, 1000L);
                }
            }
        }
    };

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AsyncLoader cacheLoader;

    /**
     * Callbacks for the AudioService binding. On connection the activity either adopts the
     * service's playlist or installs its own, and then runs any queued auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updateControls runs before the playlist handshake below, so it compares the service
            // with the activity's playlist as it stands at this moment.
            updateControls();
            // A service already paused on this playlist restarts the blinking time, giving the
            // same display a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (statusTimer != null)
                    statusTimer.start();
            }
            // Three outcomes: the service holds a non-empty playlist that isSamePlaylist as ours,
            // so the activity adopts the service's instance and the adapter shows it; it holds a
            // different non-empty playlist, which is left alone; or it holds none or an empty one,
            // so ours is installed. In the first and last case playlistIndex is reset to 0 and
            // auto-play is turned off.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Queued auto-play is consumed here or in refreshPlaylistAdapter, whichever first
                // finds both playlist and service. Here it plays unconditionally, an explicit
                // index wins over autoPlayPending, and both flags are cleared after use.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn after the handshake, from the stored modes or, failing
            // those, the playlist's or service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the AudioCacheService binding, used by TrackLoadTask, the download and delete
     * menu actions and cachedFileExists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, and then this screen's own cache file is
            // passed to mergeAndDeleteFile with that selection in place.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio469942_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheLoader is dropped together with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469942_activity_title);
    }

    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Second step of setting a sound. With storage permission already granted it calls
     * setAsRingtone at once; otherwise it records the request and either explains through a dialog
     * first or asks the system directly, using type as the request code so
     * onRequestPermissionsResult can finish. The pending fields are cleared once the action runs
     * or the user declines.
     */
    private void checkStoragePermissionAndSet(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionItem = track;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // A non-zero result means not granted, since PERMISSION_GRANTED is 0.
        if (permissionCheck != 0) {
            // When the platform says a rationale should be shown, the dialog's OK asks again with
            // pendingPermissionType as request code; Cancel, any other button and dismissal all
            // drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                android.content.DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio469942.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types outside 1 to 3 set nothing here but still clear the pending fields.
            switch (type) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Builds share text from a track. The title is followed by a bracketed list of the non-empty
     * artist, album and year joined by ", ", then the URI for remote tracks. Example: title
     * "Song", artist "A", no album, year "1999" and remote URI u give "Song (A, 1999) u". A track
     * without a title yields its URI alone, a null track an empty name, and every result is
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String trackName = "";
        if (track != null) {
            String title = track.title;
            final boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket appears only when at least one of artist, album or year is present;
                // each later part is added with a comma, so album and year alone read "(Album,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += (", " + album);
                        if (hasYear)
                            title += (", " + year);
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += (", " + year);
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                // Only remote tracks get their URI appended, separated by a space.
                boolean isShareable = track.isRemote();
                if (isShareable) {
                    if (title.length() > 0)
                        title += " ";
                    title += track.uri;
                }
                trackName = title;
            } else {
                // no title
                String uri = track.uri;
                // Without a title a non-empty URI becomes the whole name; otherwise the name stays
                // empty.
                if (uri != null && uri.length() > 0)
                    trackName = track.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it to "Audio469942_playlist.json". A fresh automatic playlist with the current shuffle
     * and repeat modes goes into the manager's static slot before the intent starts. The reply is
     * a PLAYLIST_EXPANDED or ERROR broadcast; the refresh animation starts at once and stops on
     * PLAYLIST_EXPANDED or an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469942_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio469942/playlist_7";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        // The builder is handed over through a static setter rather than the intent, so it is in
        // place before startService runs.
        Audio469942_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469942_track_files);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469942_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469942_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469942_track_types);
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469942_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position and playback snapshot
     * live separately in the activity's getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode. Because getSavedRepeatMode returns OFF when nothing is stored, the
     * playlist, service and OFF fallbacks are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text names no RepeatMode.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same lookup order as getRepeatMode: stored value first, falling back to the playlist, the
     * service and finally SEQUENTIAL only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * A missing TelephonyManager counts as capable; only a device reporting PHONE_TYPE_NONE lacks
     * telephony, which removes the ringtone menu entry and makes setAsRingtone refuse the ringtone
     * type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no such runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Tests playlist identity only, not playback state: true when the service's playlist
     * isSamePlaylist as the activity's. Control updates, seeking, next and previous, and every
     * AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null service or a null or empty name gives false; otherwise the file at the path the cache
     * service reports for that name must exist on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping the
     * playlist into it, then restores the saved scroll position. When both playlist and service
     * exist, queued auto-play runs, but only if it would not interrupt anything, as the condition
     * below spells out.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity serves as context, click listener and menu listener for the new
            // adapter, with one row layout for every track.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469942);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        // The list position is restored after every refresh, so a reload lands on the row saved by
        // saveListPosition rather than at the top.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameAs = playlist.isSamePlaylist(servicePlaylist);
                // Precedence makes this isStopped() || (isPaused() && !sameAs): a stopped service
                // always gives way, a paused one only when it holds another playlist, and a
                // playing one never does.
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when the condition above kept playback from starting.
                autoPlayTrackIndex = -1;
            } else {
                // With nothing queued the method returns here, leaving autoPlayPending as it was.
                if (!autoPlayPending)
                    return;
                Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameAs = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row stored under "listIndex" by saveListPosition, or to row 0 when nothing is
     * stored; without a layout manager nothing moves.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            final int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Writes the current playlist to "Audio469942_playlist.json" through the manager service,
     * which answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.action.SAVE", null, this, Audio469942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469942_playlist.json");
        // The playlist goes into the manager's static slot before startService, so the service
        // finds it when it handles SAVE.
        Audio469942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION becoming 0, plus the playlist's
     * playback state name and current index in the activity's own preferences. Nothing is written
     * without a layout manager, and commit writes synchronously before returning.
     */
    private void saveListPosition() {
        int firstTrackIndex = 0;
        if (layoutManager != null) {
            firstTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstTrackIndex == RecyclerView.NO_POSITION) {
                firstTrackIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstTrackIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }


    /**
     * Both buttons share one click listener, which tells them apart by the which value; back or a
     * touch outside reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores it under
     * REPEAT_MODE so getRepeatMode returns it from then on; non-empty text is toasted, and menu
     * callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Last step of setting a sound. It checks, in order, mounted external storage, a playlist, a
     * valid item and a non-live type; a ringtone additionally needs telephony, while notification
     * and alarm sounds do not. On success SetRingtoneService receives the item, the playlist
     * folder and the type, and each failure shows its own long toast.
     */
    private void setAsRingtone(final int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                final AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The work is handed to SetRingtoneService, whose RINGTONE_SET and ERROR
                        // broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use; with no such view in the layout the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    /**
     * statusText is updated even when no view exists, so later comparisons with no_track see the
     * requested text. playTrack and onStop null trackTitleView, and the next call finds it again.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the shuffle mode on both playlists, redraws the indicator and stores the mode under
     * PLAYLIST_MODE; non-empty text is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the activity's playlist immediately; turning it off
            // only changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when there is no activity
            // playlist or the service's one does not match it, so a matching playlist is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.matches(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Starts a track from this playlist: moves the playlist's index, installs the playlist in the
     * service with playlistIndex 0 and auto-play off, and sends the service's play action with
     * TRACK_INDEX set. If the service is not yet bound the same intent is used to bind it,
     * otherwise the controls are redrawn at once.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item comes from the adapter, so without an adapter or a service nothing plays even
        // though the playlist's index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateControls replace the title with
            // the service's now-playing text.
            trackTitleView = null;

            // If we haven't yet bound to the audio service then bind now.
            if (!serviceBound) {
                bindPending = true;
                // The play intent doubles as the bind intent; bindPending stops onStart from
                // binding again before the connection arrives.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Finishes a detail lookup: clears the loader and pending track, then on the handler removes
     * the progress dialog, fills the dialog fields and shows DLG_TRACK_INFO. Stream information,
     * when present, adds the song title and listener and bitrate lines.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
        trackInfoLoader = null;
        pendingTrack = null;
        // The dialog work is posted rather than done inline, so it runs on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GET_TRACK_INFO);
                    String newTrackInfoTrackInfoShoutcast;
                    // ShoutcastInfo.empty() is compared with != , a reference test; only info that
                    // is not that object adds stream lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, a blank line
                        // and the song; for example "Radio" and "Tune" give "Radio", an empty
                        // line, then "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines: online or offline status from online != 0, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the system line separator.
                        newTrackInfoTrackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        newTrackInfoTrackInfoShoutcast = "";
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = newTrackInfoTrackInfoShoutcast;
                    // Artist, album and year are cleared, so those sections stay hidden for every
                    // lookup handled here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // The scroll offset is reset so the new details open at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; onPrepareDialog uses it to
     * decide whether a live stream gets an HTML lookup.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Clears the pending track info lookup (the role classes call it once the lookup has answered). */
    void dismissWaitDialog() {
        trackInfoLoader = null;
        pendingTrack = null;
    }

    /** The track info dialog opens scrolled to the top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * First step when the app may not write system settings: records the request and offers to
     * open the system write-settings screen for this package. On return onActivityResult checks
     * again and continues with checkStoragePermissionAndSet; declining or cancelling drops the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionItem = track;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The screen is opened for result under REQUEST_WRITE_SETTINGS_PERMISSION
                        // so onActivityResult can pick the flow up again.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * One Toast is created once and reused, so each new message replaces the text of the same
     * toast instead of making a new one; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Stops the pause blink and leaves the time visible; used when playback is preparing, playing
     * or stopped and when the controls reset.
     */
    private void showStatusText() {
        if (statusTimer != null && currentTimeView != null) {
            statusTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the seek bar, times, title and play or pause buttons from the service. Everything is
     * live only while the service holds this playlist; otherwise the controls reset to 0:00 and
     * no_track. The bar is looked up on each call because onStop drops it.
     */
    private void updateControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // The bar's maximum is the track duration, so progress and seek positions share the
            // service's units.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, nothing has been
                    // recorded yet, or it reads no_track, so an existing title or error message
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String time;
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    position = audioService.getDuration();
                    time = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(time);
                    // Starts the one-second poll; progressRunnable keeps it going while the
                    // service plays.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressRunnable, 1000);
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on every call. Only user drags seek, and only while the
                // service holds this playlist; the time label follows the drag whenever a service
                // is present.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when asked to and the service holds this
     * playlist, play otherwise. Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean hidePlay) {
        hidePlay = hidePlay && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (hidePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hidePlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

        }
    }


    /**
     * Colours the controls. A toolbarColor of -1 means none was picked, so the accent comes from
     * the toolbar theme's text colour; any other value becomes the accent directly. The tint is
     * then derived from the accent.
     */
    private void applyThemeColors(int toolbarColor) {
        int themeResId;
        // If the theme attribute resolves to 0, the previous accent is kept unchanged.
        if (toolbarColor == -1) {
            // Color has not been provided by toolbar colour picking, so we calculate it.
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }
        // The tint starts as the accent and becomes the theme's secondary text colour derived from
        // it when the theme attribute exists.
        tintColor = accentColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        // Play, pause, previous, next, title and both times take the accent; shuffle and repeat
        // take the tint here, and their update methods recolour them by mode afterwards.
        ImageView csiv = (ImageView) findViewById(R.id.play);
        if (csiv != null) {
            csiv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        csiv = (ImageView) findViewById(R.id.pause);
        if (csiv != null) {
            csiv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView csTextView;
        csTextView = (TextView) findViewById(R.id.track_title);
        if (csTextView != null) {
            csTextView.setTextColor(accentColor);
        }
        csTextView = (TextView) findViewById(R.id.time_current);
        if (csTextView != null) {
            csTextView.setTextColor(accentColor);
        }
        csiv = (ImageView) findViewById(R.id.prev);
        if (csiv != null) {
            csiv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        csiv = (ImageView) findViewById(R.id.next);
        if (csiv != null) {
            csiv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        csiv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (csiv != null) {
            csiv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        csiv = (ImageView) findViewById(R.id.indicator_repeat);
        if (csiv != null) {
            csiv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        csTextView = (TextView) findViewById(R.id.time_total);
        if (csTextView != null) {
            csTextView.setTextColor(accentColor);
        }
    }

    /**
     * Installs a newly loaded playlist in the service while keeping the service's current track.
     * The playback state is copied across whenever the service had a playlist, and the service's
     * playlistIndex is reset to 0. A null service or playlist does nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist loadingPlaylist = audioService.getPlaylist();
            if (loadingPlaylist != null) {
                // Index carry-over runs only when the service's playlist does not match the
                // activity's yet isSamePlaylist as the new one; a service playlist with another
                // identity returns early and is left untouched.
                if (!loadingPlaylist.matches(playlist)) {
                    if (!loadingPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = loadingPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Example: the service plays item X recorded at index 3, but X now sits
                    // at index 5 of the new list; indexOf, or failing that indexOfUri, yields 5
                    // and the new list's current index becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(loadingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem oldCurrentTrack = audioService.getCurrentItem();
                        if (oldCurrentTrack != null) {
                            currentIndex = newPlaylist.indexOf(oldCurrentTrack);
                            if (currentIndex == -1) {
                                // Not found by comparing items. Try comparing URI.
                                currentIndex = newPlaylist.indexOfUri(oldCurrentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Runs whenever the service had a playlist, matching or not.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * accent; OFF and any other mode show the plain icon in the tint. A layout without the
     * indicator skips the update.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;

        switch (mode) {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * SHUFFLE only recolours the indicator in the accent and keeps whatever drawable it has;
     * SEQUENTIAL and any other mode set the shuffle icon in the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch ((mode)) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the allowed age.
     * onCreate passes 0 while details are shown or pending and one day otherwise, and onRestart
     * passes one day. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.action.LOAD", null, this, Audio469942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469942_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and
     * with the service's playback state, then redraws the list if any record changed. owner must
     * be set before execute, as AudioServiceReceiver does.
     */
    final class TrackLoadTask extends AsyncTask {
        Audio469942 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean updated = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (currentPlaylist != null && owner.cacheService != null) {
                boolean networkAvailable = NetworkUtils.isConnected();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, currentTrack is AudioItem.empty(),
                    // so areSame finds no current track in this list.
                    AudioItem currentTrack = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = AudioItem.areSame(track, currentTrack);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem info = owner.cacheService.getItem(uri);
                                // A pinned item stays complete only with its file present;
                                // otherwise it is marked incomplete.
                                if (info.complete) {
                                    if (!owner.cachedFileExists(info.fileName)) {
                                        owner.cacheService.setItemComplete(uri, false);
                                        updated = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet marked complete becomes complete
                                    // when its file exists and drops to NONE when it does not;
                                    // both count as an update.
                                    if (owner.cachedFileExists(info.fileName)) {
                                        owner.cacheService.setItemComplete(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // cacheState is read from the info fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = info.state;
                                // A QUEUED track starts downloading when the network is connected,
                                // provided it is downloadable and not live; a PLAYING or STREAMING
                                // record for any track other than the service's current one
                                // becomes STOPPED.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        owner.cacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    // Mark tracks that are no longer playing as stopped.
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state continue
                            // skips the record update.
                            if (isSamePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, with the same rules as
                    // above.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem info = owner.cacheService.getItem(uri);
                                // A complete record whose file exists needs no change and is
                                // skipped; one whose file is gone is marked incomplete.
                                if (info.complete) {
                                    if (owner.cachedFileExists(info.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemComplete(uri, false);
                                } else {
                                    // Incomplete records in any state other than DOWNLOADED are
                                    // left alone.
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.cachedFileExists(info.fileName)) {
                                        owner.cacheService.setItemComplete(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean from doInBackground; a cancelled task or a missing
            // list view leaves the list alone.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * With the menu item present the refresh action view is expanded and refreshAnimating cleared;
     * before the menu exists only refreshAnimating is set, so onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    /**
     * Collapses the refresh action view when present and always clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static MivorioActivity.ParentChecker sHelper = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other position starts
     * that track.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * details) and its item id is the track position, which onContextItemSelected reads back.
     * Invalid positions get no entries; a null item gets a generic header and no details entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Only the write-settings return is handled. The system screen's result code is not used;
     * canWriteSettings is asked again, and if writing is now allowed with a request still pending
     * the flow continues to the storage check, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            // Next and previous go to the service only while it holds this playlist; otherwise the
            // activity's playlist moves its own index and the list is redrawn, and without a
            // playlist an error toast shows.
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Pause and stop are sent whenever a service exists, whichever playlist it holds.
            case R.id.pause: {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return;
            }
            // Play always installs the activity's playlist in the service and plays its current
            // index, or 0 without a playlist, replacing whatever the service held.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return;
            }
            // Shuffle toggles SEQUENTIAL to SHUFFLE and any other value back to SEQUENTIAL,
            // storing and toasting the new mode.
            case R.id.indicator_shuffle:
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing and
            // toasting each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            default:
        }
    }

    /**
     * The item id carries the track position and the group id the action; an id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Sound actions check the write-settings right first, then storage permission, then
            // call setAsRingtone; the type number travels in pendingPermissionType through each
            // dialog and result.
            case 1:
                if (ringtoneEnabled) {
                    boolean writePermission = canWriteSettings();
                    if (writePermission)
                        checkStoragePermissionAndSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    boolean writePermission = canWriteSettings();
                    if (writePermission)
                        checkStoragePermissionAndSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    boolean writePermission = canWriteSettings();
                    if (writePermission)
                        checkStoragePermissionAndSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;
            // Shares describeTrack's text through ACTION_SEND as plain text; a missing playlist or
            // item shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent sender = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String trackName = describeTrack(track);
                            // Falls back to the app title when the built text is empty.
                            if (trackName.length() == 0)
                                trackName = getString(R.string.listening_to, AppTitles.getTitle(this, contextItemId));
                            sender = new Intent(Intent.ACTION_SEND);
                            sender.setType("text/plain");
                            sender.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sender != null)
                        startActivity(sender);
                }
                return true;
            // Stores the track and opens the progress dialog; onPrepareDialog then starts the
            // matching loader.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(DLG_GET_TRACK_INFO);
                    }
                }
                return true;
            // Downloads a track and asks for it to play afterwards. The PLAY intent for
            // AudioService carries the position, player type, playlist id, manager prefs prefix
            // and title, plus a PendingIntent that reloads the saved playlist through the manager.
            // Live and non-downloadable tracks are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        // A fresh request code from IdGenerator makes each PendingIntent distinct,
                        // so one download's play request does not replace another's.
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null)
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", playlistCopy.id);
                        intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469942_PlaylistManager.getPrefsName() + ".");
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
                        }
                        Intent managerIntent = Audio469942_PlaylistManager.createLoadIntent(this, "Audio469942_playlist.json");
                        intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, PendingIntent.FLAG_IMMUTABLE));
                        // A bound cache service receives the PendingIntent directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries it to AudioCacheService.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only: a bound cache service is called directly, otherwise a DOWNLOAD intent
            // goes out with AUTOPLAY false; live and non-downloadable tracks are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }
                return true;
            // Both groups simply play the track at the position.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the service holds this playlist and the position is its current
            // index.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean similarTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playableTracks = similarTracks && playlist.isCurrentIndex(position);
                    if (playableTracks) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Stop follows the same rule as pause: same playlist and the position must be the
            // current index.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean matche = match && playlist.isCurrentIndex(position);
                    if (matche) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Resets a track's cached size to 0; when it is the current track of the service's
            // playlist the service also seeks to the start. The list is redrawn whenever something
            // was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayable = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isPlayable) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        isPlayable = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        isPlayable = true;
                    } else {
                        isPlayable = false;
                    }
                    if (isPlayable) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the cached copy through the bound service, or through a DELETE intent to
            // AudioCacheService when not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean needToShowTrackInfo = false;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469942_activity_title);
        // The music controls come from a stub; setInflatedId(NO_ID) keeps the id from the inflated
        // layout's root rather than assigning one.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // get control and set listener
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Every transport button routes its click to onClick; buttons missing from the layout are
        // skipped.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        // recyclerView is used without null checks in updateControls, playTrack and onClick, so
        // the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (contextItemId == -1) {
            contextItemId = AppTitles.getTitleIndex(this);
        }

        // Restores what onSaveInstanceState wrote under the same keys. A restored pendingTrack
        // means a lookup was interrupted, which sets needToShowTrackInfo and makes the playlist
        // load below use a max age of 0.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needToShowTrackInfo = this.pendingTrack != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is written back to the title view only when one was saved.
            if (statusText != null)
                setTrackTitleText(statusText);
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track index to play once the playlist and service are both ready;
            // -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, falling
        // back to expansion, while a plain one is built at once from the four resource arrays with
        // the stored modes and shown. With the manager busy nothing new starts; a fresh start only
        // recomputes the flags, and the refresh animation resumes if it is expanding.
        if (!Audio469942_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469942_track_types, R.array.Audio469942_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while details are showing or pending, otherwise one day.
                long maxAge = showingTrackInfo || needToShowTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio469942/playlist_7";
                builder = builder.fromResources(this, R.array.Audio469942_track_files, R.array.Audio469942_track_titles, R.array.Audio469942_track_descriptions, R.array.Audio469942_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469942_track_types, R.array.Audio469942_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio469942_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 selects theme-derived colours until onToolbarSwatchReady supplies the toolbar's own.
        applyThemeColors(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its sections and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DLG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running loader, clears the pending
                // track and removes the dialog so the next request builds a new one; with no
                // loader running nothing more happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon when enabled, and removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Set class field and initialise refresh icon in options menu.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed is started now that refreshItem is set.
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any detail loader and drops the pending track and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The goto_current_track action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshPlaylistAdapter restores the
            // same row when the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items act only with a playlist, and set the mode without a toast; without a
            // playlist they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text unless it reads no_track, plus the
            // URI of a remote current item. Without a service track it uses describeTrack on the
            // playlist's current item, and the app title when everything else is empty.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, contextItemId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback snapshot every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        activityRetained = false;
    }

    /**
     * Refills or restarts a managed dialog each time it is shown. For the details dialog it copies
     * the trackInfo fields into the view; for the progress dialog it starts the loader that fits
     * the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog createdDialog) {
        super.onPrepareDialog(id, createdDialog);
        if (id == DLG_TRACK_INFO) {
            // Each optional section (artist, album, year, stream info, description) shows its
            // heading, divider and text only when its string is non-empty; the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              scrollView.scrollTo(0, trackInfoScrollY);
                                          }
                                      }
                            );
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DLG_GET_TRACK_INFO) {
            // The loader is started here rather than in onCreateDialog, so every showing of the
            // reused progress dialog begins a new lookup.
            AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams get an HTML lookup unless their URI equals lastBadHtml, in which
                // case the dialog goes straight to empty stream info.
                if (track.type.isLive()) {
                    if (hasNewHtml(track.uri)) {
                        pendingTrack = track;
                        HtmlInfoCallback onStreamInfoReadyListener = new HtmlInfoCallback(this, track);
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(onStreamInfoReadyListener);
                        trackInfoLoader = htmlInfoTask;
                        String[] params = new String[1];
                        params[0] = track.uri;
                        htmlInfoTask.execute(params);
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    InfoCallback onAudioInfoReadyListener = new InfoCallback(this, track);
                    // Asset tracks are opened through the asset manager, with the playlist folder
                    // prefixed when set: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onAudioInfoReadyListener);
                        trackInfoLoader = assetInfoTask;
                        try {
                            String uri;
                            AssetFileDescriptor descriptor;
                            String path;
                            uri = track.uri;
                            path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            descriptor = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // On failure the lookup is cleared and a TrackInfoFallback for the
                            // track is posted to the handler.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrack = null;
                            if (handler != null)
                                handler.post(new TrackInfoFallback(this, track));
                        }
                    } else {
                        // All other tracks are read by StreamInfoTask from their URI.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(onAudioInfoReadyListener);
                        trackInfoLoader = streamInfoTask;
                        String[] params = new String[1];
                        params[0] = track.uri;
                        streamInfoTask.execute(params);
                    }
                }
            } else if (handler != null) {
                // With no pending track a PendingInfoCheck for this activity is posted instead.
                handler.post(new PendingInfoCheck(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes; any repeat value other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffle = shuffleMenu.getSubMenu();
            if (shuffle != null) {
                MenuItem shuffleItem = shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types passed as request codes by checkStoragePermissionAndSet; an
     * empty grant array or a denial sets nothing. The pending fields are cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For expandable playlists the manager's status is read again: an EXPANDED list is expanded
     * anew and a SAVED one reloaded with a one-day max age; any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio469942_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, under matching keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the details dialog shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Saved so a refresh still waiting for its menu item resumes its animation after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with its START action and AudioCacheService unless already bound or
     * pending, registers the three local receivers, then draws the controls from whatever state is
     * known; the connection callback refines them once the service arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            final String action = "com.mivorio.dev722938.app833853.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter;

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved only while the manager is neither saving nor expanding,
        // so a running job is not overlapped.
        if (playlistExpandable && !Audio469942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Undoes onStart: cancels reconciliation, unbinds both services, unregisters the receivers
        // and drops cached views, which later calls look up again.
        if (trackLoadTask != null) {
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }

        // The binding flags are reset only when a connection had been made.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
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

        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 leaves the controls' background unchanged. The action icon colour
     * becomes the accent, and -1 there makes applyThemeColors derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlView != null)
                musicControlView.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(actionIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reacts to AudioService broadcasts: state changes, position updates, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arriving while the service holds another playlist are ignored, so its
            // playback does not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the bar and time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws the whole control set, which also restarts the one-second
                    // poll.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusTimer != null)
                            statusTimer.start();
                        break;
                    // Stopped resets bar and time, shows play and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio469942.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // Each state change starts a fresh TrackLoadTask so cache records follow playback.
                trackLoadTask = new TrackLoadTask();
                trackLoadTask.owner = Audio469942.this;
                trackLoadTask.execute();
            } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the extra, default 0, moves the bar and label only when
                // the bar has been looked up.
                if (Audio469942.this.progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped any other text is
                // blanked unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if (!"com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist is swapped in, a
     * failed load triggers expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist before it is replaced: true
                // when the service exists and has no playlist or one that isSamePlaylist as the
                // old one.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                // The current modes are read before the swap and applied to the new playlist, so a
                // reload keeps the user's shuffle and repeat settings.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio469942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right after it is shown.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updateControls();

                    // A service paused on this playlist restarts the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (statusTimer != null)
                            statusTimer.start();
                    }
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, without saving or redrawing the controls; the
                // animation ends even when no playlist came back.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio469942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status acts, by ending the refresh animation; valueOf
                // throws if the status names no PlaylistStatus.
                String statusText = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
