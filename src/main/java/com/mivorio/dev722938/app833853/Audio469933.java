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
 * Acts as the click listener for every control button and as the row click and row context menu
 * listener for PlaylistAdapter, so all user input on the list and the controls arrives in the
 * methods of this class.
 */
public class Audio469933 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Context menu group ids. Each item added for a track uses one of these as its group id and
     * the track's playlist position as its item id, so onContextItemSelected switches on the group
     * and reads the target position back from getItemId().
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_CACHED = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Request codes for the storage permission prompt. setSoundWithPermission and
     * pendingPermissionRequest carry these same codes, and onRequestPermissionsResult maps each
     * one back to the matching RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Ids passed to the framework's managed dialog calls showDialog, onCreateDialog,
     * onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound assignment.
     */
    private final int INTENT_PERMISSION_ACTION = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Flags that enable the context and options menu actions.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls only the share item of the options menu; shareAllowed separately controls the
     * per-track share entry in the context menu.
     */
    private boolean shareMenuAllowed = true;

    /**
     * -1 means not yet set; onCreate fills it from AppTitles.getTitleIndex, and both share actions
     * pass it to AppTitles.getTitle for the fallback text when a track gives nothing to describe.
     */
    int accentColor = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * bindPending is set before bindService so that a second onStart, or a playTrack call made
     * before onServiceConnected, does not bind again; serviceBound turns true in
     * onServiceConnected, and onStop clears both after unbinding.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager: onStart registers only when the field is null, and onStop unregisters and
     * nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheService is set when cacheConnection connects and is used only after a null check;
     * cacheBound guards the bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One Toast is created on first use and then only has its text replaced, so repeated mode
     * changes reuse a single toast rather than creating one per message.
     */
    private Toast toast = null;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from lookup callbacks can touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Start values, replaced by applyThemeColors: colorActive tints play, pause, prev, next and
     * the title and time texts, while colorInactive tints the shuffle and repeat indicators when
     * their mode is off.
     */
    private int colorActive = -536870913;
    private int colorInactive = -536870913;
    private int toolbarSwatchColor;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * True when a refresh was started before the options menu existed; onCreateOptionsMenu then
     * expands the refresh item. It is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * only for a playlist that goes through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that is loaded, expanded and saved through
     * Audio469933_PlaylistManager rather than built in place; onStop and onRestart act only when
     * it is set.
     */
    private boolean playlistExpandable;

    /**
     * When true, refreshList and onServiceConnected start track 0 if the service is idle, then
     * clear it.
     */
    private boolean pendingRefresh;
    /**
     * Both are -1 when no sound assignment is waiting. They carry the chosen track position and
     * the PERMISSION_REQUEST_* code across the rationale dialog, the system permission prompt and
     * the write-settings screen, and each end of that chain resets them to -1.
     */
    private int pendingItemIndex = -1;
    private int pendingPermissionRequest = -1;

    /**
     * The options menu's refresh item, whose action view shows progress; null before the menu is
     * created or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    /**
     * Track to start on arrival, read from the launching intent's "AutoPlayTrack" extra; -1 means
     * none. It is consumed once, by refreshList or onServiceConnected, whichever first has both a
     * playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved with the
     * instance state and compared against the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Track info dialog state. These fields are saved in onSaveInstanceState and read back in
     * onCreate, so an open info dialog, or a lookup still running, survives recreation with the
     * same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info lookup; it is cancelled when the loading dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewTrackUrl to decide whether a live item's status page must be fetched
     * again; saved and restored with the instance state.
     */
    volatile String lastTrackUrl;
    private View trackInfoView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in the next onPause.
     */
    private boolean retainingConfig;

    private static boolean isFirstLaunch = true;

    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * "material" string.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds the text shared for a track: the title, then any of artist, album and year in
     * parentheses separated by commas, then the URI for remote items, all wrapped in the
     * listening_to string. Example: title "Song", artist "A", year "1999" and no album gives "Song
     * (A, 1999)"; the same item when remote gets a space and its URI appended. Without a title
     * only the URI is used, and a null item or one with neither title nor URI gives an empty
     * argument to listening_to.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is opened only when at least one detail exists, and details
                // always appear in the order artist, album, year, so a track with only an album
                // "B" and a year "2001" gets "Title (B, 2001)".
                String trackDetails = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackDetails += " (";

                    if (hasArtist) {
                        trackDetails += artist;
                        if (hasAlbum) {
                            trackDetails += ", " + album;
                        }
                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDetails += album;
                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDetails += year;
                    }

                    trackDetails += ")";
                }

                // trackDetails always holds at least the title at this point, so a remote item
                // always gets one space between the details and its URI.
                if (item.isRemote() && trackDetails.length() > 0) {
                    trackDetails += " ";
                }

                if (item.isRemote()) {
                    trackDetails += item.uri;
                }

                nowPlayingText = trackDetails;
            } else if (item.uri != null && item.uri.length() > 0) {
                // No title: the bare URI stands in, for local and remote items alike, so the URI
                // never appears twice.
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a track as a system sound once write access to system settings is known to be granted.
     * ringtoneType is a PERMISSION_REQUEST_* code, not a RingtoneManager type; it is stored with
     * the menu position before any prompt so the dialog callback and onRequestPermissionsResult
     * can finish the request, and it doubles as the permission request code. With storage
     * permission already granted, the code is mapped to its RingtoneManager type and setAsSound
     * runs at once.
     */
    private void setSoundWithPermission(final int ringtoneType, final int menuIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingItemIndex = menuIndex;

        // With permission to write to external storage, the sound can be set right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system wants an explanation shown first: OK requests the permission with
            // the stored code, while Cancel, any other button or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog, with the callback attempting to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio469933.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {
            // An unknown code sets nothing, but the pending state is still cleared below.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsSound(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; onCreate passes 0 while track info is showing or pending and
     * DateUtils.DAY_IN_MILLIS otherwise, and onRestart passes one day. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.LOAD", null,
                this, Audio469933_PlaylistManager.class);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469933_playlist.json");
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /** Clears the pending track-info lookup. */
    static void stopTrackInfoRequest(Audio469933 activity) {
        // Clearing both together means onSaveInstanceState stops saving a pending item, so a
        // recreated activity no longer treats the lookup as in progress.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /** The info dialog opens scrolled to the top. */
    static void updateTrackInfoView(Audio469933 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Displays the info dialog for item when a lookup ends. It clears the pending lookup at once,
     * then posts the dialog work to mainHandler so it runs on the main thread whatever thread
     * calls this. Inside, the loading dialog is removed, the fields read by onPrepareDialog are
     * filled, and showingTrackInfo is set before showDialog because onPrepareDialog fills the view
     * only while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Simply show the info in an alert dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_LOADING_TRACK_INFO);
                String shoutcastInfo = "";
                // Compared by reference with what ShoutcastInfo.empty() returns, so only a null
                // result or that value counts as having no station data; the title is then the
                // item title alone and the station section stays empty and hidden.
                if (info == null || info == ShoutcastInfo.empty()) {
                    // Couldn't get shoutcast info.
                    trackInfoTitle = item.title;
                } else {
                    String lineSep = System.getProperty("line.separator");

                    // With a song title the dialog title becomes the item title, a blank line,
                    // then the song title: item "Radio" and song "Tune" give "Radio", two line
                    // separators, "Tune". An empty song title leaves just "Radio".
                    String title = info.getSongTitle();
                    if (title.length() > 0) {
                        title = item.title + lineSep + lineSep + title;
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;

                    String status;
                    // Any non-zero online value is shown with the online status string.
                    if (info.online != 0) {
                        status = getString(R.string.metadata_status_online);
                    } else {
                        status = getString(R.string.metadata_status_offline);
                    }

                    shoutcastInfo = status + lineSep
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }

                // Artist, album and year are set empty so onPrepareDialog hides those sections;
                // only title, station text and description can show from this path. The scroll
                // offset resets to the top for the new content.
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewTrackUrl(item.uri);
            }
        });
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
     * the indicator, persists the mode and optionally shows a toast. Only SHUFFLE reorders tracks;
     * switching to SEQUENTIAL just changes the mode field on each playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean serviceNeedsShuffle = true;
                // When the service's playlist already has the same order as the freshly shuffled
                // activity playlist, shuffling it again would leave the service in a different
                // order from the list on screen, so the second shuffle is skipped.
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    // The client has these tracks in the same shuffled order
                    // as the service. No need for the service to shuffle again.
                    serviceNeedsShuffle = false;
                }
                if (serviceNeedsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, which getStoredShuffleMode reads first, so this saved value
        // wins over the playlist's and the service's own modes from now on. commit() writes
        // synchronously.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options-menu changes pass null and stay silent; button taps pass a message to show.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle indicator with colorActive when shuffling and colorInactive when
     * sequential. The SHUFFLE branch keeps the current drawable and changes only the tint; the
     * default branch sets its own tint and returns before the shared setColorFilter at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int pulsator = -1;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    pulsator = colorInactive;
                    break;

                case SHUFFLE:
                    pulsator = colorActive;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(pulsator, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Shows the repeat state: the repeat-one icon for ONE_TRACK and the plain repeat icon
     * otherwise, finished with colorActive for ONE_TRACK and ALL_TRACKS and colorInactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int pulsator = -1;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    pulsator = colorInactive;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    pulsator = colorActive;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    pulsator = colorActive;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(pulsator, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, so both follow
     * the choice even when they are different objects; then it updates the icon and persists the
     * mode under REPEAT_MODE, which getEffectiveRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shows an OK/Cancel dialog where one listener receives both buttons and tells them apart by
     * its which argument; back or touching outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      android.content.DialogInterface.OnClickListener listener,
                                      android.content.DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this activity's playlist, so playback of another screen's playlist still shows play here.
     * Both button views are looked up on first use and cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean playingCurrentPlaylist = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastTrackUrl; a null url always gives false.
     * It does not update lastTrackUrl.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null && !url.equals(lastTrackUrl));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for that name. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Validates a track and hands it to SetRingtoneService. The checks run in order, each failure
     * ending in a long toast: storage mounted, playlist present, itemIndex valid, item not live,
     * and for ringtones only, a phone. The service receives the item, the playlist's folder and
     * the RingtoneManager type; soundType must be one of the three RingtoneManager constants,
     * since getSoundTypeName throws for any other.
     */
    private void setAsSound(int itemIndex, int soundType) {
        // 1 - Ringer, 2 - Notification, 4 - Alarm.

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Stream audio can't be set as a ringtone, alarm or notification sound.
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only check for a phone when setting a ringtone.
        if (hasNoGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    /**
     * Ignores null or empty messages. The Toast is created once with empty text and reused for
     * every later message.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Reached from Build.VERSION_CODES.M on, when this app may not yet write system settings. In
     * the explanation dialog, OK opens the system write-settings screen for this package and
     * onActivityResult resumes the request, which may then still prompt for storage permission;
     * Cancel or dismissing drops it.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                                startActivityForResult(intent, INTENT_PERMISSION_ACTION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // Brings the service playlist's current track in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Installs newPlaylist in the service, carrying over the service's current track. When the
        // service's playlist does not match the activity's old one, the new list is used only if
        // it is the same playlist as the service's; otherwise the method returns and the service
        // keeps its own. The current index is reused when it still points at the service's current
        // item, else that item is looked up in newPlaylist by identity and then by URI, and
        // applied only if valid. Example: service plays URI U at index 3, newPlaylist has U at
        // index 5, so newPlaylist's current index becomes 5.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int trackIndex = servicePlaylist.getCurrentIndex();
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        trackIndex = newPlaylist.indexOf(currentTrackItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The new playlist takes over the service's playback state, also when the old
            // playlists matched and the index was left alone.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Also reached when the service had no playlist at all, which simply hands it newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.playlistIndex = 0;
    }

    /**
     * Finds the total-time view on first use and does nothing when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Derives colorActive and colorInactive and tints the controls. With -1, colorActive becomes
     * the text color of the toolbar theme, or keeps its previous value when there is no
     * toolbar_theme attribute; any other value is used as colorActive directly. colorInactive is
     * the toolbar theme's secondary text color computed from colorActive, or colorActive itself
     * when there is no such theme.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                colorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
                colorActive = colorPrimary;
            }
        } else {
            colorActive = colorPrimary;
        }

        colorInactive = colorActive;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            colorInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style), colorActive);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorActive);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorActive);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorActive);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts track trackIndex through the service. It sets the playlist's current index, fetches
     * the row item from the adapter and returns when that item or the service is missing.
     * Otherwise it gives the service this playlist with auto-play off and sends the play action
     * with TRACK_INDEX via startService, so the service keeps running independently of the
     * binding.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playlistIndex = 0;
        audioService.setAutoPlay(false);
        Intent startIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", trackIndex);

        startService(startIntent);

        // Dropping the cached title view makes the check in updateSeekBar see a null view and set
        // the title from the service's now-playing text.
        trackTitleView = null;
        // When not yet bound the same intent is also used to bind, and onServiceConnected runs
        // updateSeekBar once the connection is up.
        if (serviceBound) {
            updateSeekBar();
        } else {
            bindPending = true;
            bindService(startIntent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * soundType must be a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = -1;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still gets saved with
     * the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and save
     * it afterwards. An empty playlist with the fixed id, the effective shuffle and repeat modes
     * and this class's name is handed to the manager through its static setter, which must happen
     * before startService. The PLAYLIST_EXPANDED broadcast later adopts the result and hides the
     * progress shown at the end here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio469933_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio469933/playlist_1";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Playlist pl = playlistBuilder.build();
        Audio469933_PlaylistManager.setCurrentPlaylist(pl);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio469933_track_files);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio469933_track_titles);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio469933_track_descriptions);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio469933_track_types);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469933_playlist.json");
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, and restores the
     * saved scroll position. It may then start playback: an explicit autoPlayTrackIndex wins and
     * is consumed, otherwise only pendingRefresh starts track 0. In both cases playback starts
     * only when the service is stopped, or paused on a different playlist, so a playing service or
     * this playlist in pause is left alone. Example: autoPlayTrackIndex 2 with the service paused
     * on another screen's list starts track 2 and resets the index to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio469933));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Returning here without touching autoPlayTrackIndex or pendingRefresh leaves both for
        // onServiceConnected once the service arrives.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean playingCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrentPlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;

        } else {
            if (!pendingRefresh) {
                return;
            }

            boolean playingCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrentPlaylist)) {
                playTrack(0);
            }
        }

        // Reached after either branch, so consuming an auto-play index also clears any pending
        // refresh.
        pendingRefresh = false;
    }

    /**
     * Preference file holding the shuffle and repeat modes, separate from the activity-private
     * getPreferences file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved mode first, then the playlist's, then the service's, then OFF. getStoredRepeatMode
     * returns OFF when nothing is saved, so the later fallbacks are reached only if it returns
     * null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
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

    /**
     * Same order for shuffle: saved mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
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
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name, so
     * values written under REPEAT_MODE must stay enum names, as setRepeatMode writes them with
     * mode.name().
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        return (prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null);
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        return (prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null);
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, when no row is fully visible such as with an empty list, is saved as row 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        index = (index != RecyclerView.NO_POSITION ? index : 0);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", index);
        if (playlist != null) {
            // The playlist's playback state and current index are stored next to the scroll index
            // in the same preference file.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether playing, paused
     * or stopped; false when either one is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
    }

    /**
     * Before Build.VERSION_CODES.M this runtime permission does not exist, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * True only when the TelephonyManager exists and reports PHONE_TYPE_NONE; a missing service
     * gives false, so the ringtone entry is then still offered.
     */
    private boolean hasNoGsmPhone() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts as available; a read-only mount reports a different state and
     * gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        return mExternalStorageAvailable;
    }

    /**
     * Expands the refresh item's action view to show progress or, when the menu is not built yet,
     * sets startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            // The menu isn't ready yet; show the progress once it is.
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the progress view and cancels any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on each call. When the service holds this playlist and has a track,
     * max is the duration and progress the position, an unknown position (-1) shows "0:00", and
     * while playing progressUpdater is scheduled one second ahead. Otherwise the controls reset to
     * the no-track state and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service text replaces the title only when no title view is cached yet or the
                // title shows no_track, so an error message set by the receiver stays until then.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String time;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only changes made by the user's drag seek, and only while the service still
                    // holds this playlist; progress set from code also reaches this callback and
                    // is ignored.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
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
            updatePlayPauseVisibility(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseVisibility(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the activity's playlist to the JSON file through the playlist manager. The playlist
     * travels through the manager's static setter rather than the intent, so it must be set before
     * startService.
     */
    private void savePlaylistToService() {
        Intent i = new Intent("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.action.SAVE", null,
                this, Audio469933_PlaylistManager.class);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469933_playlist.json");
        Audio469933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Handles only the return from the write-settings screen and then always falls through to
     * super. If write access is now allowed and a request is pending, it resumes through
     * setSoundWithPermission, which can still ask for storage permission; if not, the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INTENT_PERMISSION_ACTION: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }

            // Fall through to super.onActivityResult()
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play gives the service this playlist and starts at its current
     * index, or 0 without a playlist. Prev and next go to the service only when it holds this
     * playlist; otherwise they move the playlist's current index locally and redraw the list
     * without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each starting from the effective mode.
     */
    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }

        int id = button.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;

                Intent startIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                startIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);

                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent startIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent startIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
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

                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Every item gets the track's position as item id, which
     * onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
     * entry also needs a phone, so devices without telephony never see it. An invalid position
     * leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && !hasNoGsmPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the track context menu. The sound entries check write access to system settings
     * first and storage permission second. Download entries call the cache service directly when
     * bound and otherwise start it with an intent. Pause, stop and restart act on the service only
     * when the chosen row is its current track. Every handled group returns true, even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // Items added without an id go to super.
        if (itemIndex == -1) {
            // The item does not belong to the audio list.
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Cache the item, then play it.
                        boolean autoDelete = false;
                        // Each PendingIntent gets its own request code. Two getService calls with
                        // the same code and an equal intent return the same PendingIntent, and
                        // without FLAG_UPDATE_CURRENT the first one's extras are kept, so a second download would
                        // play the wrong track.
                        int requestCode = IdGenerator.next();
                        // The track position, playlist id, manager prefix and title travel inside
                        // the play intent, which is wrapped as a PendingIntent and handed to the
                        // cache service with the download request.
                        Playlist pl = playlist;
                        String fromUri = audioItem.uri;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio469933_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", itemTitle);
                        }
                        // The playlist load intent is wrapped as a second PendingIntent, with its
                        // own request code, and sent inside the play intent.
                        Intent loadIntent = Audio469933_PlaylistManager.newLoadIntent(this, "Audio469933_playlist.json");
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // Bound: downloadFile gets the URI, autoDelete, true and the
                            // PendingIntent. Unbound: a DOWNLOAD intent carries the URI, AUTOPLAY
                            // true and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(fromUri, autoDelete, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", fromUri);
                                cacheIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        Intent cacheIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            // The cache service may not be running yet.
                            cacheIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY_CACHED:
            case MENU_GROUP_PLAY_STREAM:
                // Both entries take the same path through playTrack.
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    // playingNow needs both conditions: the service holds this playlist and the
                    // row is its current track; any other row is ignored.
                    boolean playingNow = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex));
                    if (playingNow) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
            }
            break;

            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playingNow = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex));
                    if (playingNow) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
            }
            break;

            case MENU_GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    // For the current track the service also seeks to 0; for any row the cache
                    // record's size is reset to 0 when the cache service is bound. updated marks
                    // that the list needs redrawing.
                    boolean updated = false;
                    boolean playingNow = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex));
                    if (playingNow) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        Intent cacheIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // The cache service may not be running yet.
                            cacheIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog so onPrepareDialog for the loading
                        // dialog can start the lookup for it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    // errorMsg stays -1 only when a share intent was built, so the toast below
                    // always gets a real string resource.
                    int errorMsg = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppTitles.getTitle(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errorMsg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsg = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the screen and decides how the playlist arrives. With no manager job running, an
     * expandable playlist is loaded through the manager and any other is built directly from the
     * resource arrays and shown at once. With a job running, the result arrives later as a
     * broadcast, handled after onStart registers the receiver, and progress is shown for an
     * expansion. Saved state restores the track info dialog, title text and refresh flags before
     * that decision.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469933_activity_title);

        // The music controls are inflated from a stub; NO_ID as inflated id keeps the id given in
        // the inflated layout. If inflation yields no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click handlers for the standard playback and repeat/shuffle buttons.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes never change the RecyclerView's own size, which lets it skip full layout
        // passes on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTitles.getTitleIndex(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was running; showingInfo then makes the load
            // below pass a max age of 0, even though the dialog itself was not yet showing.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        if (!Audio469933_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio469933_track_types,
                            R.array.Audio469933_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: while an info dialog is showing or pending maxMillis is 0; otherwise it
                // is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                long maxMillis = (showingTrackInfo || showingInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio469933/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio469933_track_files,
                        R.array.Audio469933_track_titles,
                        R.array.Audio469933_track_descriptions,
                        R.array.Audio469933_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();
                tracksBuilder.ownerName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio469933_track_types,
                                R.array.Audio469933_track_files);
                // Only on a fresh start; after recreation the restored flags are kept.
                needRefreshAction = playlistExpandable;
            }

            if (Audio469933_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may later supply a
        // real color.
        applyThemeColors(-1);
    }

    /**
     * Builds managed dialogs once per id; the framework reuses them until removeDialog and calls
     * onPrepareDialog before each show. The info view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its children. Both OK and cancel clear showingTrackInfo,
     * so a closed dialog is not restored after recreation.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        // Cancelling the loading dialog cancels the lookup and removes the dialog,
                        // so the next request builds a fresh one; with no task running, the dialog
                        // just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
	 * Inflates the options menu, pins the share item to the bar or removes it, and keeps or
	 * removes the refresh item. A refresh requested before the menu existed starts its progress
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled =
                super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup still running and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Shuffle items leave handled false, so super also sees them after the
     * mode is set; the repeat items do the same only when there is no playlist. Share prefers the
     * service's now-playing text plus a remote track's URI, then describeNowPlaying on the
     * playlist's current track, then the app title.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList restores it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.share: {
                String nowPlaying = "";
                Intent shareIntent = null;

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = describeNowPlaying(currentItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppTitles.getTitle(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                this.startActivity(shareIntent);
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
	}

	/**
	 * Saves the scroll position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
	}

    /**
     * Fills managed dialogs before each show. For track info, each section (artist, album, year,
     * station, description) is hidden together with its heading and line when its text is empty,
     * and the title falls back to track_has_no_title. For the loading dialog, it starts the lookup
     * that fits the pending item.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the dialog's layout, when the
                            // content height is known.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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

            case DIALOG_LOADING_TRACK_INFO:
                // Live items fetch their status page by URL, but only when the URL differs from
                // lastTrackUrl; otherwise the dialog opens at once with empty station info.
                // Non-live items read tags: assets through a file descriptor, all others through a
                // stream task on the URI.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewTrackUrl(item.uri)) {
                            pendingTrackInfoItem = item;

                            HtmlInfoTask.DownloadListener callback = new Audio469933StatusPageListener(this, item);

                            HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        break;
                    }

                    pendingTrackInfoItem = item;

                    TrackInfoCallback callback = new Audio469933TrackInfoListener(this, item);

                    // Asset files are read through a file descriptor, other files by URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset names are relative to the playlist's folder: "a.mp3" in folder
                            // "audio" opens "audio/a.mp3"; a null or empty folder uses the name as
                            // is.
                            String assetFolderName = (playlist != null ? playlist.folder : null);
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                filename = assetFolderName + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio469933TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                } else {
                    // With no pending item, Audio469933TrackInfoFailure is posted to the main
                    // thread.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio469933TrackInfoFailure(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus from the effective modes each time
     * the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                MenuItem radioButton =
                        shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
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
                MenuItem radioButton =
                        repeatSubMenu.findItem(id);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        boolean handled =
                super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Finishes a storage permission request using the stored pendingItemIndex. A denied or empty
     * result sets nothing. The pending state is cleared on every path, including request codes
     * this class does not own, which go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed by manager status:
     * EXPANDED expands again, SAVED loads the saved copy with one day as the max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Check again for loaded playlist data.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Audio469933_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is handing over state for a configuration change; onPause clears it.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the fields onCreate restores, under the same keys. The info dialog's scroll offset is
     * read from the live view and saved only while the dialog shows; otherwise no offset is saved
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action and the cache service, then registers the
     * three local receivers. updateSeekBar runs now with whatever service reference is held, and
     * again from onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // bindPending prevents a second bind while an earlier one is still waiting for
        // onServiceConnected.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev722938.app833853.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync task is cancelled so its onPostExecute skips the redraw, cached
     * view references are dropped so they are looked up again on return, and the progress action
     * is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist, unless a save or expand operation is in progress.
        if (playlistExpandable &&
                !Audio469933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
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
     * toolbarSwatchColor -1 means no swatch, leaving the controls bar's background alone. The
     * accentColor parameter shadows the field and goes to applyThemeColors, where -1 again means
     * theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * On connection it syncs the controls, starts blinking when paused on this playlist, then
     * reconciles playlists: an empty service gets this playlist, and a service holding the same
     * playlist lends its instance to the activity and adapter so both work on one object. A
     * waiting auto-play index or pending refresh then starts playback, and the shuffle and repeat
     * icons are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service instance if it holds the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrackIndex wins over pendingRefresh, and both are cleared once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the shared cache file and merges this screen's
     * own cache file into it. Disconnection clears cacheBound and playlistLoader but keeps the
     * audioCacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio469933_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Reacts to playback broadcasts only while the service holds this playlist. STATE_CHANGED
     * updates controls per state, redraws the list and starts a CacheSyncTask; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Not interested in Audio service events unless the current playlist is playing.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; Enum.valueOf throws for any other
                // text, and for null.
                AudioService.PlaybackState enumVal =
                        AudioService.PlaybackState.valueOf(state);

                switch (enumVal) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseVisibility(false);
                        stopTitleBlink();

                        // Stopping clears a real title but leaves the no_track text in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A new task is started for each state change; the field keeps only the latest
                // one, which onStop cancels.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio469933.this;
                cacheSyncTask.execute();
            } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updateSeekBar or the Stopped case has looked up the seek bar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Text arriving while the service is stopped and the
                // title is not no_track becomes "", so a stopped player keeps a cleared title.
                // Example: after Stopped sets "", a late text "Song" is also turned into "".
                String status = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title cleared once the player has stopped.
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Moves the seek bar and current time once per second. It reschedules itself only while the
     * service is playing, so pausing or stopping ends the chain until updateSeekBar starts it
     * again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Flashes the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // titleBlinkOn flips on each tick, so the time view alternates between visible and
            // invisible at the controller's pace.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    /**
     * Starts the blinker; stopTitleBlink ends it.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Needs currentTimeView; the time is forced visible so stopping between ticks never leaves it
     * hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AsyncLoader playlistLoader;

    /**
     * Applies playlist manager results. For LOADED and EXPANDED it first notes whether the service
     * holds no playlist or the same one, and reads the effective modes before the playlist is
     * replaced, since they can fall back to the old playlist's modes. The manager's playlist is
     * then adopted with those modes, synced into the service and shown. NOT_LOADED falls back to
     * expanding from resources, and ERROR with ERROR_EXPANDING only hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the audio service has no playlist or the same playlist as this activity.
                boolean playingCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Preserve display settings.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist serviceCompatiblePlaylist = Audio469933_PlaylistManager.getCurrentPlaylist();
                if (serviceCompatiblePlaylist != null) {
                    playlist = serviceCompatiblePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // A loaded playlist is written back at once; the expanded branch relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylistToService();

                    // Installs the playlist in the service when it held none or the same one
                    // before the swap, even if syncServicePlaylist returned early.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    // Shows the Pause button if the audio service is playing this playlist.
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the audio service has no playlist or the same playlist as this activity.
                boolean playingCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Preserve display settings.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist serviceCompatiblePlaylist = Audio469933_PlaylistManager.getCurrentPlaylist();
                if (serviceCompatiblePlaylist != null) {
                    playlist = serviceCompatiblePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev722938.app833853.Audio469933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String tmp = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if (tmp != null) {
                    // Enum.valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(tmp);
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that matches the playlist's cache records against files and the player. On a
     * worker thread it reads the activity's playlist and services, makes each record's complete
     * flag agree with whether its file exists, starts queued downloads when connected, and marks
     * the service's current track PLAYING, STREAMING or PAUSED while other tracks left in a
     * playing state become STOPPED. It returns true when any record changed, and onPostExecute
     * then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio469933 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean validateCachedFiles = false;
            // Without a playlist or a bound cache service nothing is checked and false comes back.
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return Boolean.valueOf(validateCachedFiles);
            }

            boolean cacheAvailable = NetworkUtils.isCacheAvailable();
            boolean downloadAllowed = NetworkUtils.isConnected();

            if (activity.audioService != null) {
                boolean currentPlaying = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                // When the service holds another playlist, rows are compared with
                // AudioItem.empty() so no row counts as current.
                AudioItem currentAudioItem = (currentPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String url = audioItem.uri;
                    boolean trackIsCurrent = AudioItem.areSame(audioItem, currentAudioItem);

                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // Example: a record marked complete whose file was deleted, or whose cache
                        // storage is unavailable, is marked incomplete and the list redrawn. A
                        // DOWNLOADED record that is not complete becomes complete if its file
                        // exists, or NONE if not.
                        if (cacheItem.complete) {
                            boolean fileExists = (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName));
                            if (!fileExists) {
                                activity.audioCacheService.setItemComplete(url, false);
                                validateCachedFiles = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName));
                            if (fileExists) {
                                activity.audioCacheService.setItemComplete(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            validateCachedFiles = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued downloads resume only with a connection, and only for
                        // downloadable, non-live items.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                activity.audioCacheService.download(audioItem.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) && !(currentPlaying && trackIsCurrent)) {
                            // Another track is playing now.
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            validateCachedFiles = true;
                        }
                    }

                    if (currentPlaying && trackIsCurrent) {
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setItemStatus(url,
                                    activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                            validateCachedFiles = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            validateCachedFiles = true;
                        }
                    }
                }
            } else {
                // Without the service only file presence is reconciled; play states are left as
                // stored.
                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String url = audioItem.uri;
                    if (!activity.audioCacheService.hasItem(url)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                    if (cacheItem.complete) {
                        if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                            continue;
                        }
                        activity.audioCacheService.setItemComplete(url, false);
                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                            activity.audioCacheService.setItemComplete(url, true);
                        } else {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                    }
                    validateCachedFiles = true;
                }
            }

            return Boolean.valueOf(validateCachedFiles);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultValue = (Boolean) result;
            // A cancelled task, as after onStop, skips the redraw; otherwise the list is redrawn
            // only when something changed.
            if (!isCancelled() && resultValue) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The most recently started sync task, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
}
