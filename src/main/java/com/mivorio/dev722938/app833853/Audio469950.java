/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView and plays them through a
 * bound AudioService, driving it with start-service intents carrying a track index. The playlist
 * is either built directly from resource arrays or loaded and expanded by
 * Audio469950_PlaylistManager, which hands lists over through its static current-playlist slot and
 * reports back through local broadcasts. onStart binds the player and cache services and registers
 * three broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so all
 * service-dependent code has to cope with a null audioService. Shuffle and repeat modes are kept
 * in SharedPreferences. Track details appear through a progress dialog whose preparation starts a
 * background lookup, which then posts the finished info dialog.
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

/**
 * Handles clicks on the player controls, row clicks and row context menus from PlaylistAdapter. It
 * acts as a client of the audio service: the service owns playback, and this class keeps its own
 * Playlist reference in step with the service's.
 */
public class Audio469950 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the pending ringtone action.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * The three REQ_PERMISSION codes serve as runtime-permission request codes and also select the
     * RingtoneManager type, both in setAudioWithPermission and in onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSION_RINGTONE = 1;
    private static final int REQ_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQ_PERMISSION_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog and onCreateDialog. They belong to a separate numbering space from
     * the request codes, so sharing the value 2 with a request code does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Id assigned to every playlist this screen builds, both the resource-built list and the empty
     * one sent for expansion.
     */
    private static final String _PLAYLIST_KEY = "Audio469950/playlist_13";
    /**
     * Name of the saved playlist file, passed to the playlist manager for LOAD, SAVE and EXPAND
     * alike.
     */
    private static final String _PLAYLIST_FILENAME = "Audio469950_playlist.json";
    /**
     * Source tag copied into every Playlist this screen builds.
     */
    private static final Playlist.PlaylistSource _PLAYLIST_SOURCE = Playlist.PlaylistSource.AUTOMATIC;
    /**
     * Per-screen cache file that the cache service merges into its selected cache each time it
     * connects.
     */
    private static final String _CACHE_FILENAME = "Audio469950_cache.dat";
    /**
     * Preference key for the shuffle mode, stored as the enum name in the getPrefs file.
     */
    private static final String _PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Preference key for the repeat mode, stored as the enum name in the getPrefs file.
     */
    private static final String _REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Key for the current track index. saveListScroll writes it to the activity's own
     * getPreferences file, not the getPrefs file.
     */
    private static final String _CURRENT_TRACK_KEY = "currentTrack";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean isFirstRun = true;
    /**
     * Static checker shared by every instance of this screen; isParentReachable asks it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created while the activity is constructed. It is used to move track-info results and error
     * dialogs onto the thread that owns the views.
     */
    private final Handler handler = new Handler();
    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time text falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * -1 means not yet chosen. onCreate replaces it with AppTitles.getTitleIndex, and the share
     * actions pass it to AppTitles.getTitle.
     */
    int themeColor = -1;
    /**
     * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
     * it, it survives recreation through the saved bundle, and onPrepareDialog fills the dialog
     * only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Background colour of the controls bar, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;
    // Text shown in the track title view
    private String statusText;
    // Audio playback service; set when playerConnection connects.
    private AudioService audioService;
    // Listener that receives broadcast messages from 'audioService'.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's callback and onStop or a disconnect; onStart binds again
     * only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    // Listener that receives broadcast messages from SetRingtoneService.
    private SetRingtoneReceiver setRingtoneReceiver;
    // Listener that receives broadcast messages from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Sends and receives local broadcasts
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache sync task. Each player state-change broadcast starts a new one, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Ringtone action waiting on a permission prompt or the write-settings screen; -1 means none.
     * Every branch that finishes or abandons the action resets both this and pendingRingtoneIndex
     * to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track the pending ringtone action applies to; -1 means none.
     */
    private int pendingRingtoneIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * True once playerConnection has delivered the service; onServiceDisconnected and onStop reset
     * it.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the player service has been issued. It stops onStart and playTrack from
     * binding a second time before the connection arrives, and onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * The four menu flags decide both which context-menu entries onCreateTrackMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item in the action bar; otherwise it removes
     * the item.
     */
    private boolean shareInActionBar = true;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, the next service connection or playlist refresh starts track 0 if the service is
     * idle. Those paths clear it so it fires once.
     */
    private boolean refreshPending;
    /**
     * The refresh item whose action view is expanded to show progress during playlist expansion.
     * It is null until the menu is created, and null again when the menu drops the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress should be shown while refreshMenuItem does not exist yet;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set for expandable playlists and
     * survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track resources. It chooses between loading or
     * expanding through the playlist manager and building the list directly, and it gates saving
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The activity's current playlist. It may be swapped for the service's own instance when both
     * are the same playlist, or for the manager's list after a load or expansion.
     */
    private Playlist playlist;
    private AsyncLoader playlistSource;
    /**
     * Phase of the blinking time display. Each tick applies it and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track whose details are being looked up. A non-null value means a lookup is pending; it is
     * saved under GettingTrackInfo so a recreated activity reopens the progress dialog and runs
     * the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * These strings fill the rows of the track info dialog, and an empty or null value hides that
     * row. All of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of the service
     * connection or refreshPlaylistList acts on it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll offset of the info dialog's description. It is captured on save and
     * reapplied after the dialog's layout pass.
     */
    int trackInfoScrollY;
    /**
     * Running track-info lookup. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI to decide whether to fetch its server page again; restored
     * under the LastBad7Html key. Being volatile, a write to it is seen on other threads.
     */
    volatile String lastErrorHtml;
    // Monitors connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on each (re)connection: it stores the service, redraws the controls, restarts the
        // paused blink, reconciles the two playlists, runs any pending autoplay and finally
        // redraws both mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get a reference to the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // Update play/pause buttons etc to match service state
            if (audioService != null) {
                // Only a paused service that is on this screen's playlist gets the blinking time;
                // a service paused on another playlist leaves the time steady.
                if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours, without autoplay. A
                // non-empty one is adopted only when it is the same playlist, so that the
                // activity, the adapter and the service share one instance. A different non-empty
                // playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has an empty playlist; tell it what playlist to use.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist; // Use the service's playlist
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist); // Update adapter with service's playlist
                        }
                    }
                }
                // An explicit autoplay request wins over a pending refresh. Both flags are cleared
                // after use so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    // We've been asked to auto-play a particular track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Both indicators read the saved preference first, so they reflect the stored modes
            // rather than the service's.
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get a reference to the AudioCacheService instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(_CACHE_FILENAME);
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            playlistSource = null;
        }
    };
    // Toggles the current time view on and off while paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Lower-cases the literal, so the result is audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats a track as its title followed by the non-empty metadata in parentheses. For example,
     * title Song with artist A and album B gives Song (A, B), and with only an album B it gives
     * Song (B). Remote items also get their URI appended after a space. An item with no title
     * falls back to its bare URI, and a null item gives an empty string. The result is always
     * wrapped in the listening_to resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;
                if (artistSet || albumSet || yearSet) {
                    title += " (";
                    if (artistSet) {
                        title += artist;
                        if (albumSet) {
                            title += ", " + album;
                        }
                        if (yearSet) {
                            title += ", " + year;
                        }
                    } else if (albumSet) {
                        title += album;
                        if (yearSet) {
                            title += ", " + year;
                        }
                    } else if (yearSet) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                // Only titled remote items get the URI appended; untitled items already show the
                // URI alone.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }


        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Continues a ringtone, notification or alarm action once storage write access is available.
     * With the permission already granted, it dispatches at once through setAsRingtoneOrSound and
     * clears the pending state. Otherwise it asks, first showing an explanation when the system
     * recommends one. The answer then arrives in onRequestPermissionsResult under the same request
     * code, with pendingRingtoneIndex holding the position.
     */
    private void setAudioWithPermission(int requestCode, int ringtoneIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = ringtoneIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field here because the
                                        // dialog outlives this call; the field still holds the
                                        // value stored on entry.
                                        ActivityCompat.requestPermissions(
                                                Audio469950.this,
                                                new String[]{permission},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
            } else {
                // Ask for the permission directly
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // Have permission already / no need to ask
            switch (requestCode) {
                case REQ_PERMISSION_RINGTONE:
                    setAsRingtoneOrSound(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_PERMISSION_ALARM_SOUND:
                    setAsRingtoneOrSound(ringtoneIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * in milliseconds it may have. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver reacts to either one, falling
     * back to expansion for the latter.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.action.LOAD", null,
                this, Audio469950_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME",
                _PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Clears the pending track-info lookup (the role classes call it once their result is in). */
    void NothingCallable() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The freshly filled track-info dialog starts at the top. */
    void NothingOverridable() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called off the UI thread by the lookup's callback. It clears the pending lookup at
     * once, then posts the dialog work to the handler so the fields and dialogs are touched on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (Audio469950.this.handler != null) {
            Audio469950.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one and onPrepareDialog runs for it again.
                    removeDialog(DIALOG_PROGRESS);
                    String infoSummary;
                    String nl = System.getProperty("line.separator");
                    // This is an identity comparison, so only the shared empty instance counts as
                    // no server data. For a stream with a current song, the title becomes the
                    // station title, two line separators and the song title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? (item.title + nl + nl + info.getSongTitle()) : item.title;
                        StringBuilder infoBuilder = new StringBuilder();
                        infoBuilder.append(getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        infoBuilder.append(nl);
                        infoBuilder.append(
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners));
                        infoBuilder.append(nl);
                        infoBuilder.append(
                                getString(R.string.metadata_peak_listeners, info.peakListeners));
                        infoBuilder.append(nl);
                        infoBuilder.append(
                                getString(R.string.metadata_max_listeners, info.maxListeners));
                        infoBuilder.append(nl);
                        infoBuilder.append(
                                getString(R.string.metadata_bitrate, info.bitrate));
                        infoSummary = infoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        infoSummary = "";
                    }
                    // Stream lookups never supply artist, album or year, so those rows are blanked
                    // and onPrepareDialog hides them.
                    trackInfoShoutcast = infoSummary;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    /**
     * Applies the new shuffle mode to our playlist and to the service's playlist, stores it under
     * the shuffle preference key and shows the optional message. An empty or null message stays
     * silent, which is how the menu variants call it.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode newOrder, String message) {

        if (playlist != null) {
            playlist.shuffleMode = newOrder;
            if (newOrder == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }


        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newOrder;
                if (newOrder == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when hasSameOrder reports a different
                    // order from ours, or when we have no playlist, so a shared list that was just
                    // shuffled above is not shuffled twice.
                    boolean differentContent = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                    if (differentContent) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }


        updateShuffleIndicator(newOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(_PLAYLIST_MODE_KEY, newOrder.name());
                // commit writes synchronously, so a following getPlaybackOrder reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }


    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the muted tint. SHUFFLE keeps the icon
     * and switches to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode orderMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorFilter;

            switch (orderMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = tintColor;
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = tintColor;
                    break;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the muted tint. ONE_TRACK swaps in the repeat-one icon
     * and ALL_TRACKS uses the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = tintColor;
                    break;
            }
            // This filter is applied last, so it is the one that stays on the indicator.
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and our playlist, redraws the indicator and stores the
     * mode under the repeat preference key. A message is shown only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }


        if (playlist != null) {
            playlist.repeatMode = newMode;
        }


        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(_REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }


    }

    /**
     * The same click listener serves both buttons, so it has to branch on the button id it
     * receives. Back or outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play or pause is shown. Pause appears only when the caller reports playing
     * and the service is on this screen's playlist; the buttons are looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        // Playback of some other playlist shows the play button, because pressing it would switch
        // the service to ours.
        boolean isPlayingCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI or for one equal to the stored value. For example, with
     * lastErrorHtml null any non-null URI returns true.
     */
    private boolean isDifferentFromLastError(String newErrorHtml) {
        return  newErrorHtml != null && !newErrorHtml.equals(lastErrorHtml);
    }

    /**
     * Explains the need, then opens the system screen that grants write-settings access for this
     * package. The pending code and position stay stored so onActivityResult can continue with
     * setAudioWithPermission; declining or cancelling clears them.
     */
    private void requestWriteSettingsAndSet( int requestCode, int ringtoneIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = ringtoneIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are dropped. The Toast is created once with empty text and then
     * reused through setText.
     */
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
     * A colour of -1 means derive the accent from the text colour of the toolbar theme; if that
     * theme is missing, accentColor keeps its previous value. The tint is the theme's secondary
     * text colour computed from the accent. Playback buttons, title and times get the accent, and
     * the two mode indicators get the tint.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }
        // Falls back to the accent when the toolbar theme is missing.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Only returns from the write-settings screen are handled here. If access was granted and both
     * pending values are set, the flow resumes with the storage permission step; otherwise the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingRingtoneIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. It
     * checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has phone hardware. Each
     * failed check shows its own long toast.
     */
    private void setAsRingtoneOrSound(int playlistPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistPosition)) {
                    item = playlist.getItem(playlistPosition);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Start the ringtone service
                            Intent IntentRingtoneService = new Intent(this, SetRingtoneService.class);
                            IntentRingtoneService.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", item);
                            IntentRingtoneService.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            IntentRingtoneService.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(IntentRingtoneService);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks the view up on first use and caches it. onStop does not clear this cache, unlike the
     * title view and seek bar.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position the current index, hands our whole playlist to the service without autoplay,
     * and starts the service with the track index. The position must address an item the adapter
     * can return, and the service must be connected; otherwise nothing reaches the service.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                // Tell service what playlist to start on
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Tell the AudioService to play the item at the selected position
                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", position);

                // Start the service playing the selected track.
                startService(playIntent);

                // Dropping the cached title view makes updatePlayerUi replace the title with the
                // service's now-playing text, because its check treats a null view as stale.
                trackTitleView = null;
                if (serviceBound) {
                    updatePlayerUi();
                } else {
                    // Binding with the same play intent means the connection callback will redraw
                    // the controls once the service arrives.
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so it can be saved and restored and compared
     * against no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes each entry as group = action and item id = playlist position, which
     * onContextItemSelected decodes. Group 6 is track info and groups 1 to 4 are ringtone,
     * notification sound, alarm sound and share. Nothing is added for an invalid position, and the
     * ringtone entry appears only on devices with phone hardware.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469950_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the parent class names from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = (getResources()).getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Publishes an empty playlist that carries the id, source, current modes and owner through the
     * manager's static slot. It then starts the EXPAND action with the resource array ids and asks
     * for the result to be saved afterwards. The progress action is shown until the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
     */
    private void expandPlaylist() {
        // Start expanding the playlist
        Intent intent = new Intent(
                "com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio469950_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = _PLAYLIST_KEY;
        builder.source = _PLAYLIST_SOURCE;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        final Playlist currentPlaylist = builder.build();
        // The manager reads this static slot, so it has to be filled before startService below.
        Audio469950_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469950_track_files);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469950_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469950_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469950_track_types);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", _PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or swaps the current playlist into the existing one, then
     * restores the saved scroll position. If the service is connected it also runs a pending
     * autoplay or refresh. With no service yet, those requests stay pending for the connection
     * callback.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter == null) {
            // Create the playlist adapter and listen for track list clicks
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio469950));
        } else {
            PlaylistAdapter validatedAdapter = (PlaylistAdapter) currentAdapter;
            if (validatedAdapter != null) {
                validatedAdapter.setPlaylist(playlist); // Update the adapter with the latest playlist
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay request is consumed even when the service was busy and nothing was
                // played.
                autoPlayTrack = -1;
            } else {
                if (refreshPending) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            refreshPending = false;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service list that already matches ours skips the index search and only copies
                // the playback state.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The service is on another track; look it up in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try matching the uri.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes. It is separate from the
     * activity's getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because the saved lookup defaults to OFF when the key is absent, the playlist, service and
     * OFF fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same chain as getRepeatMode. The saved lookup defaults to SEQUENTIAL, so the other fallbacks
     * apply only without a preferences object.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = loadSavedPlaybackOrder();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            return Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadSavedPlaybackOrder() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playbackOrderName = prefs.getString(_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            return Playlist.ShuffleMode.valueOf(playbackOrderName);
        } else {
            return null;
        }
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListScroll, or row 0 when nothing
     * was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when no row is fully visible, together
     * with the playlist's playback state and current index. Without a layout manager nothing is
     * written.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt(_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and its playlist is the same playlist as ours, whether or
     * not anything is actually playing. Callers combine it with isPlaying or the state when they
     * need more.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no separate write-settings grant exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE blocks
        // ringtone actions.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it only
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any remembered request. onStop calls it, so a
     * recreated menu does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call, because onStop drops it. With no service or a
     * foreign playlist it resets everything to the idle no_track state. Otherwise it sets the
     * range to the duration, shows position and times, starts the once-a-second updater while
     * playing, and installs a listener that seeks on user drags.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle branch also redraws the list so no row keeps showing a playing state.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Get total duration of track
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when the view was dropped, nothing was stored, or
                    // it still shows no_track, so error or status text set by broadcasts survives
                    // a redraw.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Set the Now Playing text widget to the current track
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
                    setTotalTimeText(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress updates come with fromUser false and are ignored.
                        // Drags seek only while the service is on this playlist, but the time text
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes our playlist through the manager's static slot before starting the SAVE action,
     * which then writes it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.action.SAVE", null,
                Audio469950.this, Audio469950_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME",
                _PLAYLIST_FILENAME);
        Audio469950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time visible. Before the time view has been looked up, nothing
     * happens, not even stopping the timer.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play hands our playlist to the service and plays its current index, or index 0 without a
     * playlist. Pause and stop forward to the service. Previous and next forward to the service
     * only while it is on this playlist; otherwise they move our playlist's current index locally
     * and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(final View targetView) {
        if (targetView != null) {
            final int viewId = targetView.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    final Intent intPlayIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intPlayIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", trackIndex);
                    intPlayIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                    startService(intPlayIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Decodes entries built as group = action and item id = playlist position. Group 6 opens track
     * info through the progress dialog. Groups 1 to 3 set sounds, passing through the
     * write-settings grant when it is missing and then the storage permission. Group 4 shares the
     * row's text, and groups 11 to 19 control playback and caching. An id of -1 or an unknown
     * group goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int itemGroup = item.getGroupId();
            if (itemGroup != 6) {
                switch (itemGroup) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Write-settings access is needed before the storage permission step;
                            // without it the system screen is opened first and the flow resumes in
                            // onActivityResult.
                            if (canWriteSettings()) {
                                setAudioWithPermission(
                                        REQ_PERMISSION_RINGTONE, itemId);
                            } else {
                                requestWriteSettingsAndSet(
                                        REQ_PERMISSION_RINGTONE, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(
                                        REQ_PERMISSION_NOTIFICATION_SOUND, itemId);
                            } else {
                                requestWriteSettingsAndSet(
                                        REQ_PERMISSION_NOTIFICATION_SOUND, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(
                                        REQ_PERMISSION_ALARM_SOUND, itemId);
                            } else {
                                requestWriteSettingsAndSet(
                                        REQ_PERMISSION_ALARM_SOUND, itemId);
                            }
                        }
                        break;
                    case 4: {
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                final AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String nowPlayingText = buildNowPlayingText(selectedItem);
                                    // buildNowPlayingText always wraps its text in listening_to,
                                    // so this fallback to the app title applies only when that
                                    // resource itself yields an empty string.
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    default:
                        switch (itemGroup) {
                            case 14:
                            case 15:
                                // Play the selected track
                                playTrack(itemId);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            case 16: {
                                // Pause
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.playlistIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                                break;
                            }
                            case 17: {
                                // Stop
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.playlistIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                    startService(stopIntent);
                                }
                                break;
                            }
                            // For the service's current track, this seeks to the start and zeroes
                            // the cached size. For any other row, only the cached size is zeroed,
                            // which needs the cache service. The list is redrawn when either
                            // happened.
                            case 18: {
                                // Rewind
                                if (audioService != null && playlist != null) {
                                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId);
                                    if (playing) {
                                        audioService.playlistIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                                        }
                                        playing = true;
                                    } else {
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                                            playing = true;
                                        } else {
                                            playing = false;
                                        }
                                    }
                                    if (playing) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            // Builds a PendingIntent that starts AudioService playing this row
                            // after the download completes. It carries the playlist id, the
                            // manager's action prefix, the title and a second PendingIntent that
                            // reloads the playlist file, so playback can start with the activity
                            // gone. Both PendingIntents get fresh request codes from IdGenerator.
                            // Without a bound cache service, a DOWNLOAD intent carries the same
                            // data instead. Live streams and non-downloadable items are skipped.
                            case 11: {
                                // Download the item and play it afterwards.
                                if (playlist != null) {
                                    final AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null
                                            && selectedItem.isDownloadable()
                                            && !selectedItem.type.isLive()) {
                                        PendingIntent afterDownloadIntent = null;
                                        int requestCode = IdGenerator.next();
                                        Playlist pl = playlist;
                                        String selectedItemTitle = selectedItem.title;
                                        Intent playIntent = new Intent(
                                                "com.mivorio.dev722938.app833853.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                                        if (pl != null) {
                                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", pl.id);
                                        }
                                        playIntent.putExtra(
                                                "com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio469950_PlaylistManager.getActionPrefix());
                                        if (selectedItemTitle != null
                                                && !selectedItemTitle.isEmpty()) {
                                            playIntent.putExtra(
                                                    "com.mivorio.dev722938.app833853.extra.TITLE",
                                                    selectedItemTitle);
                                        }
                                        Intent playlistLoadIntent =
                                                Audio469950_PlaylistManager.createLoadIntent(
                                                        this, _PLAYLIST_FILENAME);
                                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                                        // Without an update flag an existing PendingIntent with this code stays
                                        // unchanged. The fresh code above makes that case
                                        // unlikely.
                                        afterDownloadIntent = PendingIntent.getService(
                                                this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                        if (afterDownloadIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadFile(selectedItem.uri, false, true, afterDownloadIntent);
                                            } else {
                                                Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", selectedItem.uri);
                                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                                                startService(intent);
                                            }
                                            getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(
                                                    this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                                break;
                            }
                            // Downloads without autoplay, directly through the bound cache service
                            // or by starting it with a DOWNLOAD intent when it is unbound.
                            case 12: {
                                // Download the item without playing it.
                                if (playlist != null) {
                                    final AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null
                                            && selectedItem.isDownloadable()
                                            && !selectedItem.type.isLive()) {
                                        Intent intent = null;
                                        if (audioCacheService == null) {
                                            intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", selectedItem.uri);
                                            intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                                        } else {
                                            audioCacheService.download(selectedItem.uri);
                                        }
                                        if (intent != null) {
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            }
                            // Cancelling works only while the cache service is bound; otherwise
                            // the entry does nothing.
                            case 13: {
                                if (playlist != null && audioCacheService != null) {
                                    final AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        audioCacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                                break;
                            }
                            // Deletes the cached file, directly or through a DELETE intent when
                            // the cache service is unbound.
                            case 19: {
                                // Remove the item from the cache.
                                if (playlist != null) {
                                    final AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        Intent intent = null;
                                        if (audioCacheService == null) {
                                            intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", selectedItem.uri);
                                        } else {
                                            audioCacheService.deleteCachedFile(selectedItem.uri);
                                        }
                                        if (intent != null) {
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else {
                // Storing the item before showDialog matters: onPrepareDialog reads
                // pendingTrackItem to start the lookup.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires click listeners and the list, restores saved state and reads
     * the autoplay extra. It then obtains a playlist in one of three ways: build it from
     * resources, ask the manager to load it, or wait for a load or expansion already running.
     * Finally it sets the volume stream, loads the content ad, records the rotation and applies
     * the derived theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469950_activity_title);
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 the inflated layout keeps its own id, which
            // onToolbarSwatchReady later finds as R.id.music_controls.
            stubView.setInflatedId(-1);
            if (stubView.inflate() == null) {
                stubView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppTitles.getTitleIndex(this);
        }
        boolean showingInfo = false;
        if(savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys read here must match the ones onSaveInstanceState writes.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as showing info, which forces the playlist load below to use
            // a maximum age of 0.
            if (pendingTrackItem != null) {
                showingInfo = true;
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
        }
        Intent parentIntent = getIntent();
        if (parentIntent != null) {
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
            parentIntent.getBooleanExtra("fromNotification", false);
        }

        // The saved value is not restored; a refresh is never pending right after creation.
        refreshPending = false;
        // While the manager is already loading or expanding, no second request is sent; the list
        // arrives through PlaylistManagerReceiver.
        if (!Audio469950_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio469950_track_types, R.array.Audio469950_track_files);
            if (playlistExpandable) {
                // Load the saved playlist if it isn't stale
                needRefreshAction = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, dropping to 0
                // when the info dialog was showing or a lookup was pending.
                loadPlaylistIfStale(showingTrackInfo || showingInfo ? 0L : 24 * 60 * 60 * 1000);
            } else {
                // Use the built-in list of items as the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = _PLAYLIST_KEY;
                builder = builder.fromResources(
                        this, R.array.Audio469950_track_files, R.array.Audio469950_track_titles,
                        R.array.Audio469950_track_descriptions, R.array.Audio469950_track_types);
                builder.source = _PLAYLIST_SOURCE;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistList();
            }
        } else {
            // The playlist is being loaded or expanded.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation the saved values
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio469950_track_types, R.array.Audio469950_track_files);
            }
            if (Audio469950_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is inflated once and cached in trackInfoView, where onPrepareDialog
     * fills it before each showing. Cancelling the progress dialog cancels a running lookup and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio469950.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int buttonId) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(Audio469950.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    /**
     * Keeps the refresh item only for expandable playlists and replays a progress request that
     * arrived before the menu existed. The share item is placed in the action bar or removed,
     * according to shareInActionBar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu,
                false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position, then starts a new expansion. Share prefers the service's
     * now-playing text plus the URI for remote items, then our playlist's current item, then the
     * app title. The repeat entries count as handled only with a playlist present. The shuffle
     * entries apply the mode but still report the superclass's result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                // Pick up new additions to the playlist
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                handled = true;
                String nowPlayingText = "";
                // This uses the service whenever it has a track, even if that track belongs to
                // another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null,
                                    Audio469950.this, audioService.getClass()));
                }
                break;
            }
            default: {
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current index even if the process ends before
        // onStop.
        saveListScroll();
        retainedForConfig = false;
    }

    /**
     * For the progress dialog, this starts the lookup that matches the pending item. Live streams
     * fetch the server page unless the URI equals the stored one, in which case empty info is
     * shown at once. Assets are read from folder/uri in the APK, and other items are read as
     * streams. With no item, an error task is posted. For the info dialog, it fills each section
     * and hides every heading, divider and text whose value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS: {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isDifferentFromLastError(item.uri)) {
                            pendingTrackItem = item;
                            TrackLoadListener loadListener = new TrackLoadListener(Audio469950.this, item);
                            HtmlInfoTask shoutcastTask = new HtmlInfoTask(loadListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoLoadedCallback50(Audio469950.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An empty folder means the asset sits at the root, so the URI is
                                // used unchanged. For example, folder music with URI a.mp3 opens
                                // music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    Runnable showTrackDialogTask = new ShowTrackDialogTask(this, item);
                                    handler.post(showTrackDialogTask);
                                }
                            }
                        } else {
                            StreamInfoTask audioTask = new StreamInfoTask(callback);
                            trackInfoTask = audioTask;
                            audioTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is deferred until after layout; before that the scroll
                                // view has no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Marks the checked entries of the shuffle and repeat submenus from the saved modes each time
     * the menu opens. Unknown repeat values fall back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu items for the current modes
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode order = getPlaybackOrder();
                final int menuItemId = order == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem orderItem = shuffleSubMenu.findItem(menuItemId);
                if (orderItem != null) {
                    orderItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Only the first result is checked, since each request asks for one permission. The stored
     * position is used because the callback does not carry it. The pending state is cleared
     * afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_PERMISSION_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_PERMISSION_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * For expandable playlists, restarting refreshes the list from the manager's last status: an
     * expanded list is expanded again, and a saved one is reloaded if it is at most one day
     * (86,400,000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio469950_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate restores. The description's scroll offset is read from the live
     * view while the info dialog is shown, otherwise the previous value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View descScroller = trackInfoView.findViewById(R.id.scrollview);
            if (descScroller != null) {
                trackInfoScrollY = descScroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless a bind is active or pending, and binds
     * the cache service. It registers the three local receivers, each only if its field is null;
     * onStop unregisters them and nulls the fields, so they come back on the next start. The final
     * redraw shows the idle state until the connection callback fills in real values.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register broadcast message receivers if not already registered
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services, unregisters and nulls the receivers, and drops
     * the cached title view and seek bar so they are looked up again after restart. Broadcasts and
     * service updates are therefore received only between onStart and onStop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio469950_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A primary colour of -1 leaves the controls background unchanged, but the accent colour is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int color) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Drops every broadcast unless the service is on this screen's playlist, which also covers a
     * null service. STATE_CHANGED updates the controls for each state, starts a cache sync and
     * redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title, and ERROR shows the message as the title; TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                // Player state has changed
                final String stateName = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped in onStop and not looked up again
                        // yet, so it is fetched here before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // When stopped, any real track title is cleared, while the no_track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows' cache states follow the player (CacheSyncTask).
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio469950.this;
                cacheSyncTask.execute();
                // Refresh the list through data change notification
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                // Player position has changed
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't override status messages while stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, keep the current shuffle and repeat
     * modes, sync the service, rebuild the list and redraw the indicators. LOADED additionally
     * saves the list and redraws the controls. EXPANDED hides the progress action, as does an
     * ERROR broadcast with the ERROR_EXPANDING status. NOT_LOADED falls back to building the list
     * by expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It holds when the
                // service is connected and has no playlist or the same one, and only then is the
                // service switched to the new list below.
                boolean playlistsMatch = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the swap so the new list inherits them; the saved
                // preferences take priority through getRepeatMode and getPlaybackOrder.
                final Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode originalPlaybackOrder = getPlaybackOrder();
                final Playlist newPlaylist = Audio469950_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Keep the current repeat and shuffle modes
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalPlaybackOrder;
                    syncServicePlaylist(playlist);
                    // Update the list with the new playlist
                    refreshPlaylistList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            // A paused service needs the blink restarted, because updatePlayerUi
                            // above does not start it.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from the built-in track list instead
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode originalPlaybackOrder = getPlaybackOrder();
                final Playlist newPlaylist = Audio469950_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Keep the current repeat and shuffle modes
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalPlaybackOrder;
                    syncServicePlaylist(playlist);
                    // Update the list with the new playlist
                    refreshPlaylistList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the list is saved
            } else if ("com.mivorio.dev722938.app833853.Audio469950.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Syncs the cache state of the playlist items with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads the owner's playlist and services from the
         * worker thread.
         */
        Audio469950 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Queued downloads start only on Wi-Fi.
                boolean canDownload = NetworkUtils.isWifi();
                AudioCacheService cacheService = owner.audioCacheService;
                if (owner.audioService != null) {
                    // Match the cache state with the service's playlist state
                    boolean playlistsMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem currentItem = playlistsMatch
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean itemIsCurrentTrack = AudioItem.areSame(item, currentItem);
                            if (cacheService.hasItem(uri)) {
                                // Sync the item's cache status to the file status on disk
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A complete item is downgraded when it has no file name or when
                                // its file is missing from disk.
                                if (cacheItem.complete) {
                                    if (cacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        cacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        cacheService.setItemComplete(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                if (canDownload
                                        && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (itemStatus == CacheItem.CacheState.PLAYING
                                        || itemStatus == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing while another track is current
                                    // gets reset, so only the active track shows a playing state.
                                    if (!playlistsMatch || !itemIsCurrentTrack) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Keep the current item's state in sync with the service.
                            if (playlistsMatch && itemIsCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    final CacheItem.CacheState status = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setItemStatus(uri, status);
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                // Sync the item's cache status to the file status on disk
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (cacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        cacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        cacheService.setItemComplete(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changedResult) {
            final boolean updated = (Boolean) changedResult;
            if (!isCancelled()) {
                if (updated && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
