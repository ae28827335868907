/*
 * Shows one audio playlist with transport controls, a seek bar, shuffle and repeat toggles and
 * per-track context actions. Playback is driven by sending action intents to a bound AudioService,
 * while cache state lives in a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by the
 * Audio469932_PlaylistManager service, whose answers arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * reverses that, so service fields can be null and are checked before use. Shuffle and repeat
 * choices persist in shared preferences and are copied onto both the activity's playlist and the
 * service's, while audio state broadcasts update the controls and launch CacheSyncTask to
 * reconcile cache entries.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * track-menu listener; refreshTrackList passes it as the first three PlaylistAdapter constructor
 * arguments.
 */
public class Audio469932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached, passing "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppTitles.getTitleIndex, and both share
     * paths use it to pick the app title when no track text is available.
     */
    int themeIndex = -1;
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the playlist and the service are available;
     * onCreate sets it false and each auto-play path clears it again after use.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Raised by onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;
    /**
     * Pending ringtone request: the group is 1 for ringtone, 2 for notification sound and 3 for
     * alarm, and it doubles as the runtime-permission request code; the index is the playlist row.
     * Both are -1 when nothing is pending and are reset together after each outcome.
     */
    private int pendingPermissionGroup = -1;
    private int pendingTrackIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh action should be expanded but the menu item does not exist yet;
     * onCreateOptionsMenu checks it and expands the item then. It survives recreation through the
     * saved-state bundle.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists and
     * is saved across recreation.
     */
    private boolean refreshNeeded;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints replaced by applyThemeColors. The primary tint colors play, pause, previous, next, the
     * title and both times, and marks an active shuffle or repeat indicator; the secondary tint
     * marks an inactive indicator.
     */
    private int primaryIconColor = 0xDFFFFFFF, secondaryIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is raised before bindService so a second onStart or playTrackAt does not bind
     * again before onServiceConnected sets serviceBound; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track info dialog state. These fields are filled by fillShoutcastTrackInfo or by the info
     * listeners, read by onPrepareDialog, and written to and restored from the saved-state bundle
     * so the dialog can be rebuilt after recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and infoTask the running lookup; both
     * are cleared together once results are shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of a stream whose status-page lookup is to be skipped; onPrepareDialog tests it through
     * isNotLastBad. volatile makes writes visible across threads.
     */
    volatile String lastBadUrl;
    /**
     * Each flag gates one context menu entry in onCreateTrackMenu and the matching action in
     * onContextItemSelected; optionsShareAllowed controls the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it, such as
     * the track info result, fallback and failure, run on the main thread where dialogs may be
     * shown.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Row to play once the service and playlist are ready, read from the launching intent's
     * "AutoPlayTrack" extra; -1 means none, and the value goes back to -1 after it is used.
     */
    private int autoPlayTrack = -1;
    private static boolean firstRun = true;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AsyncLoader currentRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Receives the AudioService through its ServiceBinder; on connection it reconciles the
     * playlist the service holds with the one shown here and then repaints the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read through the binder's serviceRef; every later step still tests
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // refreshSeekBar runs before the playlist reconciliation, so the controls first
            // reflect whatever the service held at the moment of connection.
            refreshSeekBar();
            // A paused service that is still serving this list starts the blinking of the current
            // time, the same cue the Paused broadcast gives.
            if (audioService != null && isPlayingQueue() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list matching ours, and this activity
                // adopts the service's instance so both share one object; the service holds
                // nothing or an empty list, and ours is handed over; or it holds another non-empty
                // list, which is left alone. The first two reset playlistIndex to 0 and switch
                // auto-play off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play row takes precedence over needsPlaylistRefresh; either path
                // clears needsPlaylistRefresh so playback is started only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            //update shuffle and repeat
            updateShuffleIndicator(getShuffleMode());
            // Both getters read the stored preference first, so after reconnection the indicators
            // show the stored modes even if the service reports others.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio469932_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping currentRequest on disconnect keeps no request tied to the lost cache
            // service.
            currentRequest = null;
        }
    };
    //toggles the current time display while paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the visibility and the flag, so consecutive runs alternate hidden and
            // shown; nothing happens until currentTimeView has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    //updates the progress bar
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Repaints the seek bar and current time from the service position and reposts itself
            // after one second only while the service reports playing, so pausing or stopping ends
            // the loop; refreshSeekBar and the Playing broadcast start it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    //reschedule in 1 second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one track. With title "Song", artist "A" and year "1999" the text is
     * "Song (A, 1999)"; with only album "B" it is "Song (B)"; with only a year it is "Song
     * (1999)". A remote item gets a space and its uri appended. With no title the uri alone is
     * used. The text is passed through the listening_to string format, so an item with neither
     * title nor uri still yields that format with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for ringtone, notification and alarm requests once write-settings access is
     * present. It stores the pending group and row, then needs WRITE_EXTERNAL_STORAGE: without it,
     * it shows a rationale dialog or asks directly, using the group as request code so
     * onRequestPermissionsResult can finish the job with pendingTrackIndex. When the permission is
     * already granted it calls setAsRingtone at once and clears the pending pair.
     */
    private void startSaveWithPermission(int group, int index) {
        pendingPermissionGroup = group;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionGroup = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionGroup at
                                        // click time, which still holds the group stored above
                                        // unless something reset it in the meantime.
                                        ActivityCompat.requestPermissions(Audio469932.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionGroup);
                                        return;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }
        // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
        // group does nothing but still clears the pending pair.
        switch (group) {
            case 1:
                setAsRingtone(index, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, android.media.RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. onCreate passes one day, or 0 while track info is being restored, and
     * onRestart passes one day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.action.LOAD", null,
                this, Audio469932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469932_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. Info counts as present when it is neither
     * null nor the object ShoutcastInfo.empty() returns, compared by reference. In that case the
     * shoutcast block lists online status, current and unique listeners, peak, maximum and bitrate
     * on separate lines. Otherwise only the item title is used and the block is empty.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" with current song "Tune" gives "Radio", a blank line,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams,
        // while the item description is still shown.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Clears the pending track-info lookup. */
    void stopTrackInfoTask() {
        infoTask = null;
        pendingItem = null;
    }

    /** The info dialog opens scrolled to the top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with lookup results. It clears the lookup state at once and posts the dialog work to
     * the main-thread handler. The posted step removes progress dialog 3, fills the fields,
     * scrolls to the top and sets trackInfoShowing before showDialog(2), because onPrepareDialog
     * only fills the views while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any mode other than SHUFFLE, shows the shuffle icon in the secondary tint;
     * SHUFFLE keeps the current drawable and uses the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, repaints the indicator, saves the mode under
     * "PLAYLIST_MODE" with a synchronous commit, and toasts the message when it is non-empty;
     * options menu choices pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from the local list. When
            // the service holds the same Playlist object, as after onServiceConnected adopted it,
            // the local shuffle has already changed it, the orders match, and it is not shuffled
            // twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK shows the repeat-one icon
     * in the primary tint, and ALL_TRACKS shows the plain icon in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works like setShuffleMode for repeat: it updates the service, the local playlist and the
     * indicator, then stores the "REPEAT_MODE" preference that getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and holds this screen's playlist;
     * otherwise play shows. Once both views are found exactly one of them is visible, and each
     * view is looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingQueue();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null uri and for the uri recorded in lastBadUrl; any other uri passes.
     */
    private boolean isNotLastBad(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Used when Settings.System.canWrite is false. A positive click opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * through startSaveWithPermission once access is present; the negative button, any other
     * button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int group, int index) {
        pendingPermissionGroup = group;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Called from both playlist receivers after the field playlist has already been set to
     * newPlaylist, so the matches test below compares the service's list with the new one. A null
     * oldPlaylist skips straight to handing the new list over.
     */
    private void moveAudioIndex(Playlist newPlaylist) {
        //fix index if needed by moving the pointer to the playing track if possible
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service holds this playlist with other tracks or another order, its current
                // track is carried over to the new list. Lookup order: the service's current index if it
                // still points at the playing item, else the item itself, else its uri. Example:
                // in a reloaded list where the playing track moved from row 3 to row 5, the index
                // ends at 5.
                if (!oldPlaylist.matches(playlist)) {
                    // A service playlist with another id is left untouched, and the new list is
                    // not handed to the service.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    //try to restore the currently playing track
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // In both the matching and the carried-over case, the new list takes the service's
                // current playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up holding the new list whenever its old list was null, matched, or
            // shared the id; playlistIndex is reset to 0 as at the other hand-overs in this
            // activity.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * One Toast is created on first use and reused with new text for each message; null or empty
     * messages are ignored.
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
     * A color of -1 means the primary tint is derived from the toolbar theme's text color; when no
     * toolbar theme exists the previous primary stays. Because opaque white is also -1 as an int,
     * passing white takes the derive path. The secondary tint equals the primary unless the
     * toolbar theme supplies a secondary text color. onCreate calls this with -1 and
     * onToolbarSwatchReady with the swatch body color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row holding an
     * item, not a live stream, and for the ringtone type a phone-capable device; each failure
     * shows its own long toast. On success SetRingtoneService gets the item, the playlist folder
     * and the type, and reports through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhoneService treats a missing TelephonyManager as a phone, so only
                    // devices that report PHONE_TYPE_NONE are refused; notification and alarm
                    // types skip this check.
                    if (!hasPhoneService() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * As in setCurrentTime, the view is found once and cached; onStop clears titleView and seekBar
     * but not these two caches.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the row in the local playlist even when nothing else can happen. Playback starts
     * only when the adapter has an item at that row and the service is connected: the service gets
     * this playlist with auto-play off and a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next refreshSeekBar reload the title from
            // getNowPlayingText, since that method refreshes the title whenever titleView is null.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind and
            // onServiceConnected later calls refreshSeekBar; otherwise the controls are refreshed
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshSeekBar();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException. The callers in this activity pass only those three
     * constants.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != android.media.RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case android.media.RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case android.media.RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is stored even when the view cannot be found; it is saved across recreation and
     * compared with the no_track text in refreshSeekBar and in the audio receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds an expandable playlist from the resource arrays. An empty shell carrying the fixed
     * id, the current modes and this class name is registered as the manager's current playlist
     * before the EXPAND request. The refresh action then stays visible until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio469932_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio469932/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio469932_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio469932_track_files);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio469932_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio469932_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio469932_track_types);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469932_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager saves the expanded list itself, which is why
        // the EXPANDED receiver does not call savePlaylist while the LOADED one does.
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Installs the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll row. With both playlist and service present, a pending auto-play row or
     * needsPlaylistRefresh starts playback only if the service is stopped, or paused on another
     * list. Example: service paused on this same list with autoPlayTrack 4: nothing plays, yet
     * autoPlayTrack goes back to -1. Without a playlist or a service, the pending values stay for
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469932));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Evaluated as isStopped() || (isPaused() && !matches), because && binds tighter
                // than ||.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing to auto-play and no refresh pending, returning here leaves
                // needsPlaylistRefresh as it was.
                if (!needsPlaylistRefresh) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * Named preferences file, opened by name, unlike the getPreferences file used by
     * saveListPosition and restoreListPosition, which belongs to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF when the key is absent, so the playlist and service
     * fallbacks below are reached only when getAudioPreferences returns null. A stored name that
     * is not a RepeatMode constant makes valueOf throw. getShuffleMode works the same way, with
     * SEQUENTIAL as its default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the row saved by saveListPosition, 0 when none has been saved, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index, in this activity's private preferences; called
     * from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service's playlist
     * matches it. Most UI updates and broadcast handling check this, so playback started from
     * another playlist does not drive these controls.
     */
    private boolean isPlayingQueue() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no separate write-settings grant, so access counts as present.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If onCreateOptionsMenu has not created the refresh item yet, progressRunning records the
     * request and the menu expands the item when it is built.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            //show it once the menu item exists
            pending = true;
        }
        progressRunning = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The seek bar is looked up on each call because onStop clears it. While this screen's
     * playlist is the service queue, it enables the bar, sets max from the duration, updates the
     * title when it is missing or shows no_track, sets position and total time with "0:00" for -1,
     * starts the one-second progress loop if playing, and installs a seek listener. Otherwise it
     * disables and zeroes the controls, shows no_track, stops blinking and redraws the list.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act; the service seeks only while this playlist is its queue,
                // but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers this playlist as the manager's current one and asks it to save to the JSON file;
     * onStop calls this for expandable playlists when the manager is idle, and the LOADED receiver
     * calls it to resave.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.action.SAVE", null,
                this, Audio469932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469932_playlist.json");
        Audio469932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the time label visible, so it is not left hidden in the middle
     * of a blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative rows, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track row as its item id and the action as its group: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes both. Track info
     * appears only when the row holds an item, and ringtone also needs a phone-capable device.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. The result code is not consulted;
     * canWriteSettings is checked afresh, and when access is granted a pending request resumes at
     * the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingTrackIndex != -1) {
                    startSaveWithPermission(pendingPermissionGroup, pendingTrackIndex);
                }
            } else {
                //reset the pending values
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the current row, or at 0 without a
     * playlist. Pause and stop send their actions. Previous and next go to the service only when
     * this playlist is its queue; otherwise they just move the local selection and redraw. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // getCurrentIndex can be -1 when no row is selected; that value is passed through
                // unchanged.
                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingQueue()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                //change to the previous item
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingQueue()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                //change to the next item
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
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
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist row and the group is the action, as set in onCreateTrackMenu;
     * groups 11 to 19 are handled here as well. Each handled group returns true even when its
     * guards skip the action; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings access first; without it the request goes through
            // requestWriteSettingsPermission, which resumes later through onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        startSaveWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        startSaveWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        startSaveWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            // Sends the row's describeTrack text as a plain-text ACTION_SEND; a missing playlist
            // or item shows a toast and nothing is sent.
            case 4:
                if (!shareAllowed)
                    break;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(index);
                    if (shareItem != null) {
                        String shareText = describeTrack(shareItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts
            // the matching lookup task.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        // Every PendingIntent here gets a fresh request code from
                        // IdGenerator.next(). PendingIntent matching ignores extras, so with
                        // no FLAG_UPDATE_CURRENT a reused code could return an earlier PendingIntent that still
                        // carries an older track index or title.
                        int playRequestCode = IdGenerator.next();
                        Playlist targetPlaylist = playlist;
                        String itemTitle = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", targetPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469932_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", itemTitle);
                        // The playlist manager's load intent for the saved JSON file is wrapped in
                        // its own PendingIntent with a second fresh request code and carried
                        // inside the play intent.
                        Intent loadIntent = Audio469932_PlaylistManager.createLoadIntent(this, "Audio469932_playlist.json");
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // Both PendingIntents are immutable, so whoever fires them cannot change
                        // their extras.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            //this will start downloading if needed
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // same pending play intent starts the cache service.
                                audioCacheService.downloadFile(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 12 downloads without playing, for downloadable non-live items only, either
            // directly or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(downloadItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (group 16) and stop (group 17) act only when the service's queue is this
            // playlist and the row is its current one.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean pauseThis = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        pauseThis = true;
                    if (pauseThis) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean stopThis = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        stopThis = true;
                    if (stopThis) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Group 18 rewinds to 0 when the row is the current one in this playing queue, and in
            // both branches resets the cached item size to 0 if the cache service is bound; the
            // list is redrawn only when something was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateTrackView = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        updateTrackView = true;
                    } else {
                        //track is not playing, so just update the status in the queue
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            updateTrackView = true;
                        }
                    }
                    if (updateTrackView) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to that service.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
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
     * Sets up the controls and the list, restores dialog and menu state from the bundle, and reads
     * the auto-play row. It then obtains the playlist: from the manager when the manager is idle
     * and the playlist is expandable, from resource arrays otherwise. Service binding waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469932_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares instead of replacing it with one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        //wire up the event listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        //hook up the list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // trackList is used without a null check here and in several methods, so the layout must
        // contain R.id.recycler.
        trackList.setHasFixedSize(true);
        //use a linear layout manager to handle the list positioning
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = AppTitles.getTitleIndex(this);
        //restore the saved track info state
        boolean infoPending;
        // infoPending becomes true when the dialog was showing or a lookup was in flight; it
        // shortens the playlist max age to 0 below.
        if (savedInstanceState != null) {
            infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = infoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                infoPending = true;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoPending = false;
        }
        //check for a track to autoplay
        Intent intent = getIntent();
        // autoPlayTrack stays -1 without the extra; a launch with the extra set asks
        // refreshTrackList or onServiceConnected to start that row.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;
        //handle loading the playlist
        if (!Audio469932_PlaylistManager.isLoadingOrExpanding(this)) {
            // A new load or static build starts only when the manager is idle; otherwise a load or
            // expansion is already running and its broadcast will deliver the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469932_track_types, R.array.Audio469932_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                //load the saved file if less than a day old, or reload it when track info is being restored
                loadPlaylist(!trackInfoShowing && !infoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                //build the static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio469932/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio469932_track_files,
                        R.array.Audio469932_track_titles, R.array.Audio469932_track_descriptions,
                        R.array.Audio469932_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                //create the view adapter and set it on the list
                refreshTrackList();
            }
        } else {
            // After recreation the flags come from the bundle; on a fresh start they are
            // recomputed, and an expansion in progress shows the refresh action.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio469932_track_types, R.array.Audio469932_track_files);
            }
            if (Audio469932_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        //set the streaming control type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        /*
        Content layout ad
         */
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        /*
        Save display rotation
         */
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation keeps -1 when no display is available.
        if (display != null)
            displayRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads; dialog 2 is the info
     * view, kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read
     * its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the running task and calling removeDialog(3) makes the next
                        // showDialog(3) build a fresh progress dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies its own container
                // through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing with OK or by cancelling clears trackInfoShowing so the
                            // dialog is not restored after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar with its icon when allowed, and removed
     * otherwise. The refresh item is kept only when refreshNeeded, and a refresh requested before
     * the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareAllowed) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running info lookup and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices with a playlist, share, refresh, go-to-current-track and stop are marked
     * handled; shuffle choices are applied but leave handled false, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                //share the currently playing track
                String shareText = "";
                // Prefers the service's now-playing text when the service has a track, appending
                // the uri for remote items; the service's track is used whichever playlist it came
                // from. Without a service track, the local current item is described, and an empty
                // result falls back to listening_to with the app title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll row is saved before expanding so refreshTrackList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * configChanging is reset here, after the list position has been saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        // For dialog 2 while trackInfoShowing, the title falls back to track_has_no_title, and
        // each of artist, album, year, shoutcast and description is shown with its heading and
        // divider line only when its text is non-empty; otherwise all three of its views are
        // hidden.
        if (id == 2 && trackInfoShowing && trackInfoView != null) {
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View trackInfoHeading;
            View trackInfoLine;
            trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable so it takes effect after
                    // the dialog lays out its text; this happens only when a description is shown.
                    final ScrollView contentScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (contentScrollView != null) {
                        contentScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                contentScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (trackInfoHeading != null)
                    trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null)
                    trackInfoLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams fetch the status page with
            // HtmlInfoTask unless their uri is lastBadUrl, in which case empty info is shown at
            // once. Asset items read metadata from the asset file, and other items read it from
            // their uri. Without a pending item, a failure runnable is posted.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (isNotLastBad(audioItem.uri)) {
                        pendingItem = audioItem;
                        HtmlInfoTask htmlTask = new HtmlInfoTask(new Audio469932StatusPageListener(this, audioItem));
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    //the stream failed before, so skip the request
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoCallback listener = new Audio469932TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    //get local asset info
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fromUri = audioItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item uri. Example:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        String source = (assetFolder != null && !"".equals(assetFolder)) ?
                                assetFolder + "/" + fromUri :
                                fromUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audio469932TrackInfoFallback(this, audioItem));
                        return;
                    }
                }
                //get streaming track info
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                infoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null)
                handler.post(new Audio469932TrackInfoFailure(this));
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes so the menu opens
     * with the current choices; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null)
                    shuffleChoice.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(id);
                if (repeatChoice != null)
                    repeatChoice.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending groups from startSaveWithPermission; an empty
     * grantResults array means the request was cancelled, and nothing is set. Other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        //reset the pending values
        pendingPermissionGroup = -1;
        // The pending values are cleared after any result, including request codes this activity
        // did not issue.
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen re-expands when the manager reports
     * EXPANDED and reloads a file no older than a day when it reports SAVED; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio469932_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The framework calls this when the activity is recreated for a configuration change, so
     * configChanging marks that case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state, the refresh flags and the status text under the same keys
     * onCreate reads. The dialog's scroll offset is read from the live view only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View contentScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (contentScrollView != null) {
                trackInfoScrollY = contentScrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player preference, binds the audio service with a START action and PLAYER_TYPE 0
     * unless it is bound or binding, binds the cache service if unbound, and registers each of the
     * three local receivers once; onStop undoes all of this. refreshSeekBar runs last to repaint
     * the controls from whatever service reference is present.
     */
    @Override
    public void onStart() {
        super.onStart();
        //get the player preference
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        //register for broadcasts from the audio service
        if (audioReceiver == null) {
            // These broadcasts go through LocalBroadcastManager, so only broadcasts sent within
            // this app's process reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        //register for broadcasts from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        //register for broadcasts from the playlist manager service
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, and drops the cached title and
     * seek bar views so they are looked up again; hiding the refresh action also clears
     * progressRunning.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio469932_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        //disconnect from service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        //unregister from broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int titleBGColor, int bodyTextColor) {
        // -1 for the background means no swatch color; the controls then keep their background,
        // while text and icon tints still update.
        if (titleBGColor != -1) {
            toolbarColor = titleBGColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; onReceive reads
     * and compares the action without changing any state.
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
     * Handles playlist manager results. LOADED and EXPANDED both replace the playlist, keep the
     * modes in force, carry the playing row over, redraw and update the indicators; LOADED also
     * resaves and refreshes the seek bar and blink. NOT_LOADED starts an expansion, an ERROR with
     * status ERROR_EXPANDING hides the refresh action, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true only when the service is connected
                // and its playlist is null or matches the list about to be replaced, so the new
                // list goes to a service that was idle or already serving this screen.
                boolean partOfAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))); //check for no audioService, no playlist, or matching playlist
                //cache repeating and shuffling
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the playlist is replaced so the new list gets the modes
                // currently in force rather than whatever it was saved with.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio469932_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    //get the new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    moveAudioIndex(playlist);
                    refreshTrackList();
                    //update shuffle and repeat
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    //resave the playlist
                    savePlaylist();
                    if (partOfAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null && isPlayingQueue())
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //expand the playlist again
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, but with no resave, because the EXPAND request asked the
                // manager to save; the refresh action is hidden whether or not a new list arrived.
                boolean partOfAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))); //check for no audioService, no playlist, or matching playlist
                //cache repeating and shuffling
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio469932_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    moveAudioIndex(playlist);
                    refreshTrackList();
                    //update shuffle and repeat
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (partOfAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; a status name that is not a PlaylistStatus constant
                // makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent audioIntent) {
        }
    }

    /**
     * Each broadcast is ignored unless this playlist is the service queue. STATE_CHANGED updates
     * the title, buttons, seek bar and blink for the new state, redraws the list and starts a new
     * CacheSyncTask; POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //do not update state if not the active playlist
            if (!isPlayingQueue())
                return;
            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped finds the seek bar again if onStop cleared it, resets the time and
                    // buttons, and blanks the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        //clear the title if it is not the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // Each state change starts a fresh reconciliation on a background thread; onStop
                // cancels the one referenced last.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio469932.this;
                cacheSyncTask.execute();
            } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced by an empty title when
                // the service is stopped and the current title is neither null nor no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && !(statusText == null || statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with player state for each playlist row, off
     * the main thread, and reports whether anything changed so onPostExecute can redraw. activity
     * must be set before execute, since its fields are read directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio469932 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean internetConnected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the loop compares items with the item from
                    // AudioItem.empty() instead; isCurrentFile is only acted on together with
                    // isPlaying.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentFile = AudioItem.areSame(item, currentItem);
                            //check if item is in the cache
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                // A complete entry whose file name is null, empty or missing on
                                // disk becomes incomplete.
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // Pinned entries are marked incomplete when their file name is
                                // empty or when the file is missing.
                                if (cacheItem.complete) {
                                    //check if file exists
                                    if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //check if file exists
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        // A downloaded entry is confirmed complete only when its
                                        // file exists; otherwise it goes back to NONE. Either way
                                        // the row counts as changed.
                                        activity.audioCacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries are started only while connected, and only for
                                // downloadable, non-live items; PLAYING or STREAMING entries that
                                // are not the current track of this playing list are set to
                                // STOPPED.
                                if (internetConnected && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentFile)) {
                                    //the track is no longer playing, so mark it stopped
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlaying && isCurrentFile) {
                                //reflect the player state in the cache
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                } else
                                    continue;
                                // The current row takes STREAMING or PLAYING while the service
                                // plays and PAUSED while paused; in any other state the continue
                                // above skips marking a change.
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks run; no downloads
                    // start and no player states are written.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            //check if item is in the cache
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.complete) {
                                    //check if file exists
                                    if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //check if file exists
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Skipped when the task was cancelled, nothing changed, or trackList is gone.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
