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
import android.content.res.Resources;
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
 * Acts as the click listener for every transport and indicator button. It is also passed three
 * times to the PlaylistAdapter built in refreshList, so row clicks arrive in onTrackClick and row
 * context menus are filled in onCreateTrackMenu.
 */
public class Audio469949 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * These three codes do two jobs. They are the request code of the WRITE_EXTERNAL_STORAGE
     * permission request, and in startRingtoneFlow and onRequestPermissionsResult they select the
     * RingtoneManager type (ringtone, notification or alarm) to apply once access is granted.
     */
    private static final int REQUEST_READ_PHONE_STATE_RINGTONE = 1;
    private static final int REQUEST_READ_PHONE_STATE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_READ_PHONE_STATE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Name of the SharedPreferences file that getPrefs opens for the shuffle and repeat modes;
     * list scroll data goes to the separate per-activity file from getPreferences instead.
     */
    private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.mivorio.dev722938.app833853.AudioActivity";

    /**
     * File name passed to the playlist manager for LOAD, SAVE and EXPAND and to createLoadIntent,
     * so every path reads and writes the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio469949_playlist.json";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys written by saveListScroll into the per-activity preferences; restoreListScroll reads
     * back only the list index, defaulting to 0.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";

    /**
     * Instance-state keys: the first stores refreshActive and the second needRefresh, as
     * onSaveInstanceState and onCreate show.
     */
    private static final String STATE_REFRESH_ACTION_VISIBLE = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_MENU_ITEM_VISIBLE = "NeedRefreshAction";

    /**
     * Keys under which onSaveInstanceState stores the track-info dialog state and onCreate reads
     * it back, so an open info dialog or a lookup in progress survives a configuration change.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_NOW_PLAYING_TEXT = "StatusText";

    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Read from the launching intent's extras in onCreate, not from the saved bundle; it carries
     * the index of a track to start automatically.
     */
    private static final String STATE_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * True when the playlist comes from Audio469949_PlaylistManager. It gates the save in onStop
     * and the reload in onRestart, and it is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. onCreate resets
     * it to false, and refreshList and onServiceConnected clear it after acting.
     */
    private boolean pendingAutoPlay;

    private static boolean firstLaunch = true;

    /**
     * Context-menu group ids. Each menu item's id is the playlist position of the pressed row, and
     * onContextItemSelected switches on the group to choose the action.
     */
    private static final int MENU_ITEM_CREATE_RINGTONE = 1;
    private static final int MENU_ITEM_CREATE_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_CREATE_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE_SONG = 4;

    private static final int MENU_ITEM_TRACK_INFO = 6;

    /**
     * Managed-dialog ids handled by onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO
     * is the progress dialog shown while metadata loads; DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private LocalBroadcastManager broadcastManager;

    /**
     * Remember a sound action across the permission dialogs: the code (1 to 3) picks the sound
     * type and the type field holds the track position. -1 in either means nothing is pending.
     * Every cancel, denial and completion path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences before any binding happens.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * -1 means unset. onCreate replaces it with AppTitles.getTitleIndex, and the value is passed
     * to AppTitles.getTitle to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Tints for the controls, recomputed by applyThemeColors from the toolbar theme or the toolbar
     * swatch. The shuffle and repeat indicators use activeColor when their mode is on and
     * inactiveColor otherwise.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected. bindPending is set when a bind is issued, so
     * onStart does not issue a second one before the connection arrives. onStop clears both after
     * unbinding, and cacheBound plays the same role for the cache service.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;

    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshActive
     * records a request to animate that item made before the menu existed, which
     * onCreateOptionsMenu then replays. Both are saved in the instance state.
     */
    private boolean needRefresh;
    private boolean refreshActive;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onSaveInstanceState
     * stores it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Feature switches, all on by default. They decide which context-menu entries are added and
     * whether the toolbar shows the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blinker applies to the current-time text on its next tick; it flips after
     * every tick.
     */
    private boolean blinkVisible = false;

    /**
     * View references looked up lazily on first use. titleView and seekBar are set back to null in
     * onStop, and titleView also in playTrackAt, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * audioService and audioCacheService come from the binders in the two connections. Each
     * receiver field is non-null exactly while that receiver is registered with broadcastManager.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AsyncLoader infoLoader;

    /**
     * The playlist shown in the list. onServiceConnected and syncPlaylist may make it the same
     * object the service holds, so index and mode changes made on one are then seen on the other.
     */
    private Playlist playlist;
    /**
     * Newest CacheSyncTask started by AudioServiceReceiver; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created with the activity, so posted runnables run on the main thread. showTrackInfo and
     * onPrepareDialog use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means no track to start. Once refreshList or onServiceConnected plays it, it is set back
     * to -1, so it starts only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text handed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private int toolbarColor;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * pendingTrackItem is the track whose info is being fetched; it is parcelled into the instance
     * state so the lookup restarts after recreation. metadataTask is the running fetch, cancelled
     * by the progress dialog's cancel and by onDestroy. lastBadHtml is the uri isNewHtml compares
     * with, declared volatile so a write from another thread is seen on the main thread.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    volatile String lastBadHtml;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState. The string fields below are the values it displays, and
     * trackInfoScrollY is the scroll offset to restore.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent type.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the share line for one track. It takes the title, adds whichever of artist, album and
     * year are non-empty in parentheses joined by ", ", then the uri for remote tracks. For title
     * "Song", artist "A", no album and year "1999" the argument is "Song (A, 1999)", and a remote
     * track adds " " and its uri. The result is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are joined, so no empty ", " separators appear; with only
                // album "B" the suffix is " (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String meta = " (";
                    if (hasArtist) {
                        meta += artist;
                        if (hasAlbum) {
                            meta += ", " + album;
                        }
                        if (hasYear) {
                            meta += ", " + year;
                        }
                    } else if (hasAlbum) {
                        meta += album;
                        if (hasYear) {
                            meta += ", " + year;
                        }
                    } else if (hasYear) {
                        meta += year;
                    }
                    trackTitle += meta + ")";
                }
                // A remote track gets its uri appended after a space, so the shared text points at
                // the stream.
                if (audioItem.isRemote()) {
                    String url = audioItem.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += url;
                }
            } else {
                // Without a title no metadata is used: the text is the uri alone, or empty when
                // the uri is null or empty too. A null item also leaves it empty.
                trackTitle = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Runs the storage half of the set-sound chain. It records the request, and if
     * WRITE_EXTERNAL_STORAGE is already granted it applies the sound at once and clears the
     * record. Otherwise it asks for the permission, first through a confirm dialog when the system
     * says a rationale should be shown. The answer comes back to onRequestPermissionsResult, which
     * reads the position from pendingRequestType.
     */
    private void startRingtoneFlow(int permissionRequestCode, int position) {
        pendingRequestCode = permissionRequestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio469949.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // showConfirmDialog gives both buttons this same listener, so
                                    // the negative button lands here and drops the pending
                                    // request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. Any other code does nothing, and
            // the pending record is cleared either way.
            switch (permissionRequestCode) {
                case REQUEST_READ_PHONE_STATE_RINGTONE:
                    setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_READ_PHONE_STATE_NOTIFICATION_SOUND:
                    setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_READ_PHONE_STATE_ALARM_SOUND:
                    setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 when restoring an open info dialog or a pending lookup
     * and one day otherwise; onRestart passes one day. The outcome arrives as a broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.action.LOAD", null, this, Audio469949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the result of a track-info lookup. The pending fields are cleared at once on the
     * calling thread, so a cancel or a later lookup does not see the finished task. The dialog
     * work is posted to the main-thread handler because the caller may run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // removeDialog both dismisses the progress dialog and discards it, so
                            // the next showDialog creates it afresh and onPrepareDialog starts a
                            // new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String shoutcastStr;
                            // ShoutcastInfo.empty() marks an empty result and is compared by
                            // identity.
                            if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                // With a song title, the track title and the song title are joined
                                // by two line separators: "Station" and "Live Show" give
                                // "Station", a blank line, then "Live Show".
                                String lineSep = System.getProperty("line.separator");
                                if (shoutcastInfo.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                StringBuilder formattedShoutcastInfo = new StringBuilder();
                                // Five lines follow: online or offline status (online is any
                                // non-zero value), current and unique listeners, peak listeners,
                                // maximum listeners and bitrate.
                                formattedShoutcastInfo.append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                                formattedShoutcastInfo.append(lineSep);
                                formattedShoutcastInfo.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                                formattedShoutcastInfo.append(lineSep);
                                formattedShoutcastInfo.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                                formattedShoutcastInfo.append(lineSep);
                                formattedShoutcastInfo.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                                formattedShoutcastInfo.append(lineSep);
                                formattedShoutcastInfo.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                                shoutcastStr = formattedShoutcastInfo.toString();
                            } else {
                                trackInfoTitle = item.title;
                                shoutcastStr = "";
                            }
                            // Artist, album and year are emptied because this path never has them,
                            // so onPrepareDialog hides those sections.
                            trackInfoShoutcast = shoutcastStr;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog calls onCreateDialog only the first time but
                            // onPrepareDialog every time, and onPrepareDialog copies these fields
                            // into the views.
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, then shows msg if it is non-empty. Choosing SHUFFLE reshuffles the local
     * playlist every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // local copy
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // model in service
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        // The service list is reshuffled only when hasSameOrder says its order differs from the
        // local one, or when there is no local playlist. A list that already follows the new local
        // order is not shuffled again.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                if (playlist != null) {
                    reshuffle = !serviceList.hasSameOrder(playlist);
                } else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }
        // refresh UI
        updateShuffleIndicator(mode);
        // save in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum constant's name and parsed back with valueOf in
                // loadShuffleMode, so renaming a constant makes an old stored value throw there.
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                prefsEditor.commit();
            }
        }
        // show toast if provided
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it activeColor. SEQUENTIAL and any other value
     * restore the plain shuffle icon tinted inactiveColor. Nothing happens if the layout lacks the
     * indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fan-out as setShuffleMode: the service, the local playlist, the indicator, preferences
     * and an optional toast. No reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // model in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // local copy
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // refresh UI
        updateRepeatIndicator(mode);
        // save in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        // show toast if provided
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Picks the icon and tint for a repeat mode. ONE_TRACK uses the repeat-one icon; ALL_TRACKS
     * and ONE_TRACK are tinted activeColor, while OFF and anything else get inactiveColor. The
     * SRC_IN filter set after the switch is the one left on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a message with OK and Cancel, both wired to one listener that must switch on the
     * button id. cancelListener covers back presses and outside taps, which press no button.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is created and reused, so quick repeated calls replace its text instead of
     * queueing several toasts. Null or empty messages are ignored.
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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is offered only when the service is playing and its playlist is this one, and
        // exactly one of the two buttons is visible afterwards. For example, while another
        // activity's playlist plays, the play button shows here.
        boolean showPause = playing && isPlayingThisPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Clears the pending track-info lookup (the role classes call it once their result is in). */
    void resetTrackInfoState() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** The freshly filled track-info dialog starts at the top. */
    void applyTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * A uri counts as new when it is non-null and differs from lastBadHtml; with lastBadHtml null,
     * every non-null uri is new. onPrepareDialog skips the HTML fetch for a live track whose uri
     * is not new.
     */
    private boolean isNewHtml(String newHtml) {
        boolean isNew = newHtml != null && ! newHtml.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
     * ignored.
     */
    @Override
    public void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Loads the specified track.
     *
     * @param position the position of the track in the playlist
     */
    private void playTrackAt(int position) {
        // The local index moves even when nothing can be played yet, so the list reflects the
        // choice. The item is taken from the adapter, and playback starts only when both the item
        // and the service exist.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // this list. The same two resets follow every hand-over in this activity.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next refreshPlaybackUi look the view up again and take
            // the service's now-playing text.
            titleView = null;
            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the UI; bindPending stops onStart from binding a second time.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Menu items carry the position as their id and the action as their group. Nothing is
        // added for an invalid position. The info entry appears only when an item exists, and the
        // ringtone entry only on devices with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(MENU_ITEM_CREATE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_CREATE_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_CREATE_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE_SONG, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 marks an item without a position and is left to the superclass. Actions
     * that build a service intent store it in intent, which is started after the switch. The
     * method returns true for every group handled here, even when its preconditions fail and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean recordEvent = false;
        Intent intent = null;
        AudioItem audioItem = null;

        switch (item.getGroupId()) {
            // Sound actions first need permission to write system settings. If it is missing, the
            // request goes through the settings screen, and onActivityResult resumes with
            // startRingtoneFlow.
            case MENU_ITEM_CREATE_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(REQUEST_READ_PHONE_STATE_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_READ_PHONE_STATE_RINGTONE, itemIndex);
                    }
                }
                break;
            case MENU_ITEM_CREATE_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(REQUEST_READ_PHONE_STATE_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_READ_PHONE_STATE_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;
            case MENU_ITEM_CREATE_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(REQUEST_READ_PHONE_STATE_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_READ_PHONE_STATE_ALARM_SOUND, itemIndex);
                    }
                }
                break;
            // Shares the track's text; if that comes out empty, the app title built from
            // accentColor is used instead.
            case MENU_ITEM_SHARE_SONG:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String appTitle = AppTitles.getTitle(this, accentColor);
                                shareText = getString(R.string.listening_to, appTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Only stores the item and shows the progress dialog; that dialog's onPrepareDialog
            // starts the actual lookup.
            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Only downloadable, non-live items qualify. The play intent for AudioService is
            // wrapped in an immutable PendingIntent and carries a second one that starts a LOAD of
            // this activity's playlist file. The wrapped play intent is handed to the cache
            // service together with the download request.
            case 11:
                // Download and play when the download is done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLive()) {
                            // A fresh request code from IdGenerator keeps the PendingIntents of
                            // different downloads apart; the system reuses one PendingIntent for
                            // intents that differ only in extras under the same request code.
                            int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String titleStr = selectedItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469949_PlaylistManager.getPrefix());
                            if (titleStr != null && ! titleStr.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", titleStr);
                            }
                            Intent loadIntent = Audio469949_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            PendingIntent downloadAfterDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (downloadAfterDownloadIntent != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request goes out as a DOWNLOAD intent with AUTOPLAY true
                                // and the PendingIntent as AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, false, true, downloadAfterDownloadIntent);
                                    recordEvent = true;
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", downloadAfterDownloadIntent);
                                    startService(downloadIntent);
                                    recordEvent = true;
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download for later and don't autoplay
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLive()) {
                            // Without a bound cache service the request becomes a DOWNLOAD intent
                            // with AUTOPLAY false, started after the switch.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track through playTrackAt and record the
            // event.
            case 14:
                // Play selected
                playTrackAt(itemIndex);
                recordEvent = true;
                break;
            case 15:
                playTrackAt(itemIndex);
                recordEvent = true;
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the pressed row is the current track of the
                    // playlist the service holds; for other rows no intent is built.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    // The current track is rewound in the player and its cached size set to 0. Any
                    // other track only has its cached size reset, which needs the cache service.
                    // The list is redrawn in either case so the row reflects the change.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        refreshAdapter = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Deferred start for the intents built by the pause, stop, download-later and delete
        // cases.
        if (intent != null) {
            startService(intent);
        }

        if (recordEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request and asks the user to grant write-settings access. OK opens the system
     * screen for this package, and its return comes to onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int menuIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingRequestType = menuIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The screen's result code is not used; canWriteSettings is checked again and, when it
            // returns true, the stored request continues into the storage permission step.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    startRingtoneFlow(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track position comes from pendingRequestType, recorded before the request. Any
        // answer, including a denial or an unrelated code passed to the superclass, clears the
        // pending record afterwards.
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_READ_PHONE_STATE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_READ_PHONE_STATE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live track, and
     * a phone radio when the type is a ringtone. Each failure shows its own toast and stops. On
     * success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneForType(int clickedItem, int type) {
        if (!isExternalStorageMounted()) {
            String unableToCreateRingtoneMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, unableToCreateRingtoneMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(clickedItem)) {
                item = playlist.getItem(clickedItem);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    String unableToCreateRingtoneMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, unableToCreateRingtoneMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int stringIndex;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringIndex = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringIndex = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringIndex = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types above are accepted; callers in this class
                // pass nothing else.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringIndex);
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on devices
        // without telephony, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needRefresh is true, and an animation requested
        // before the menu was built is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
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
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry. The repeat submenu
                // checks off, single or all from getRepeatMode.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                String trackTitle = "";
                // Sharing prefers the service's now-playing text, ignoring it when empty or equal
                // to no_track, and appends the uri for remote tracks. For text "Song" and remote
                // uri U, the result is the listening_to line followed by " U".
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        String appTitle = trackTitle;
                        trackTitle = getString(R.string.listening_to, appTitle);
                    } else {
                        trackTitle = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the local playlist's current item is
                    // described instead when an index is set. An empty result falls back to the
                    // app title.
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    String appTitle = AppTitles.getTitle(this, accentColor);
                    trackTitle = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                handled = true;
                // This option always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first because expanding replaces the playlist, and
                // refreshList restores the position afterwards.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are taken only when a playlist exists; otherwise handled stays
                // false and the superclass gets the item.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs every time a managed dialog is shown. For the progress dialog it starts the lookup that
     * fits the pending track; for the info dialog it copies the trackInfo fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live tracks go to an HtmlInfoTask on their uri. If the uri equals
                    // lastBadHtml, empty Shoutcast info is shown at once instead.
                    if (trackItem.type.isLive()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            HtmlInfoTask infoTask = new HtmlInfoTask(new TrackInfoDownloadListener49(this, trackItem));
                            metadataTask = infoTask;
                            infoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback trackInfoCallback = new TrackInfoLoadedCallback49(this, trackItem);
                        // Asset tracks are opened from the app's assets, prefixed by the playlist
                        // folder when there is one. Folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            metadataTask = assetInfoTask;
                            try {
                                String name = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fullName = folder == null || "".equals(folder) ? name : folder + "/" + name;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and an
                                // empty info dialog is posted for the track instead.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new EmptyTrackInfoRunnable(this, trackItem));
                                }
                            }
                        } else {
                            // Any other track's uri goes to a StreamInfoTask, whose callback
                            // reports back to this activity.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so an error runnable is
                    // posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, Shoutcast, description) shows its heading,
                // divider and text only when its field is non-empty. An empty title is replaced
                // with track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request builds it again. With no task running,
                        // nothing happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing the dialog either way clears showingTrackInfo, so a
                                    // recreated activity does not reopen it.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not touch a destroyed activity.
        // The service reference is dropped here, while the binding itself was released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListScroll can return to it after
        // the next refreshList.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded, and the manager's stored status chooses how.
        // EXPANDED re-expands from resources, SAVED starts a load with a one-day maximum age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio469949_PlaylistManager.readStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only if a lookup is in progress. Its presence on restore makes
        // onCreate load the playlist with max age 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the bundle
        // lacks it and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY; // this is saved for onPrepareDialog
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_ACTION_VISIBLE, refreshActive);
        outState.putBoolean(STATE_REFRESH_MENU_ITEM_VISIBLE, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_NOW_PLAYING_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START intent unless a binding exists or is already in progress;
        // the connection callback finishes the setup.
        if (!serviceBound && ! bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already registered. onStop unregisters and
        // nulls all three, which keeps the pairs balanced.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so the controls show the idle state until
        // onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio469949_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Everything onStart set up is undone here, so a later onStart rebinds and re-registers
        // cleanly. Clearing titleView and seekBar forces fresh lookups, and a null seekBar ends
        // the progressUpdater chain.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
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
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls from a ViewStub, wires the buttons and the list, restores saved dialog
     * and menu state, then obtains the playlist; playback binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469949_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTitles.getTitleIndex(this);
        }

        boolean autoPlay = false;

        // Restores the info-dialog fields and flags. A pending lookup item sets autoPlay, which
        // later forces a playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                autoPlay = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_NOW_PLAYING_TEXT);
            // The saved title is shown straight away so the controls are not blank until the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActive = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_VISIBLE);
            needRefresh = savedInstanceState.getBoolean(STATE_REFRESH_MENU_ITEM_VISIBLE);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(STATE_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingAutoPlay = false;

        // When no load is in progress, an expandable playlist is loaded through the manager, and a
        // plain one is built from the four resource arrays with the saved modes. While a load is
        // already running, the flags are recomputed only on a fresh start, the spinner resumes if
        // the manager is expanding, and the result arrives by broadcast.
        if (!Audio469949_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469949_track_types, R.array.Audio469949_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(showingTrackInfo || autoPlay ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so both ways of building the list give one
                // playlist identity.
                builder.id = "Audio469949/playlist_12";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio469949_track_files, R.array.Audio469949_track_titles, R.array.Audio469949_track_descriptions, R.array.Audio469949_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio469949_track_types, R.array.Audio469949_track_files);
            }
            if (Audio469949_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume slider tracks music streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the colors from the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469949_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        String parentType = "material";
        return themeChecker.isReachable(this, parentType);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // A background of -1 leaves the controls' background unchanged; the accent is applied
        // either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Applies the active and inactive toolbar colors to the music controls
    private void applyThemeColors(int accentColor) {
        // With -1, the active color is the toolbar theme's text color; when the theme attribute is
        // missing, it keeps its previous value. The inactive color is the theme's secondary text
        // color derived from the active one, or equals it when the theme is missing. Shuffle and
        // repeat start tinted inactive here, and updateShuffleIndicator and updateRepeatIndicator
        // retint them by mode.
        if (accentColor == -1) {
            int toolbarAppThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarAppThemeResId != 0) {
                Context backgroundThemeResId = ThemeUtils.getThemedContext(this, toolbarAppThemeResId);
                activeColor = ThemeUtils.getTextColor(backgroundThemeResId);
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        int toolbarAppThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarAppThemeResId != 0) {
            Context backgroundId = ThemeUtils.getThemedContext(this, toolbarAppThemeResId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(backgroundId, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private boolean isPlayingThisPlaylist() {
        // The controls act on the service only when its playlist is this activity's playlist;
        // another playlist playing counts as not playing here.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the value is still saved and
        // compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to expand the playlist from the four resource array ids and save it
     * afterwards. A playlist built with only the id, source, modes and owner is set in the
     * manager's static holder before the service starts. The reply is PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469949_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio469949/playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio469949_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469949_track_files);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469949_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469949_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469949_track_types);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reloads the tracks list display, using the current playlist data.
     */
    private void refreshList() {
        // Creates the adapter once, passing this activity for row clicks and menus, and later only
        // swaps its playlist. After restoring the scroll it starts an auto-play; an explicit
        // autoPlayTrack wins over pendingAutoPlay and is consumed.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469949));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||. With the service paused on this same
                // list there is no auto-play, so the user's paused track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            // pendingAutoPlay is cleared only when both the playlist and the service exist;
            // otherwise it waits for onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode falls back to SEQUENTIAL when nothing is stored, so the playlist,
        // service and default fallbacks below run only when getPrefs returns null. getRepeatMode
        // works the same way with OFF.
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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant.
            String value = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    /**
     * Restores the index of the top list position using SharedPreferences.
     */
    private void restoreListScroll() {
        // Uses the activity's own preferences file, separate from getPrefs; a missing key gives
        // position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Use index zero if the preference is not found
        if (prefs != null) {
            int listPosition = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Saves the index of the top list position in SharedPreferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // Save index of top item and player info
                    prefsEditor.putInt(PREFS_LIST_INDEX, listPosition);
                    // The playback state (by enum name) and the current index are stored alongside
                    // the list position.
                    if (playlist != null) {
                        prefsEditor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item, the request is only remembered in refreshActive, which
        // onCreateOptionsMenu replays once the item exists.
        if (refreshMenuItem != null) {
            refreshActive = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActive = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up afresh on each call because onStop nulls the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full state is shown only while the service holds this playlist. Otherwise everything
            // resets to the idle look: a disabled bar, 0:00 times, the no_track title, steady time
            // text and a redrawn list.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    String timeStr;
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when titleView was cleared, or when the
                    // current text is null or no_track, so a title set from other broadcasts is
                    // not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 is shown as 0:00. While the service plays,
                    // progressUpdater is scheduled to tick every second.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeStr = TimeFormatter.format(seekPosition);
                    } else {
                        timeStr = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        timeStr = TimeFormatter.format(seekPosition);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still holds this
                        // playlist; progress set from code does not loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showBlinkingTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showBlinkingTime() {
        // Stop blinking and leave the current time visible
        if (blinker != null) {
            // Acts only once currentTimeView has been looked up.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.action.SAVE", null, this, Audio469949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is set in the manager's static holder before SAVE starts, so the service
        // saves this exact object.
        Audio469949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts the current index, or 0
                // without a playlist. It needs the service to be connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio469949.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio469949.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio469949.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With this playlist in the service, previous and next go to the player; otherwise
                // only the local cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio469949.this, audioService.getClass());
                    startService(intent);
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
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio469949.this, audioService.getClass());
                    startService(intent);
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
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
        }
    }

    /**
     * Binds the connection to the AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Finishes setup once the player is bound. It refreshes the controls, starts blinking if
        // this playlist is paused, reconciles the two playlists, runs any pending auto-play and
        // redraws both indicators.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to Audio service, cast the IBinder and get Audio service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                boolean isPlaying = isPlayingThisPlaylist();
                if (isPlaying && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service holds the same non-empty playlist, its instance is adopted so
                // both share state. If it holds nothing or an empty list, it receives ours. A
                // different non-empty playlist is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes precedence over pendingAutoPlay, and both are cleared after
                // starting.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // After binding, selectCache is called with "audio_cache.dat", then mergeAndDeleteFile
        // with this activity's own cache file name.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio469949_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's playlist,
         * reapply the saved modes, sync it with the service and redraw. LOADED also saves it back
         * and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED falls back to
         * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service with the
                // previous local playlist. A service with no playlist counts as this one, and a
                // missing service counts as not.
                boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio469949_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already refers to the new list here, so syncPlaylist compares the
                    // service list with that new list.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        boolean isPlaying = isPlayingThisPlaylist();
                        if (isPlaying && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio469949_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833853.Audio469949.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for a status name this enum does not contain.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

        /**
         * Moves the service onto the new list while keeping its position. If the service list
         * already matches, only the playback state is copied. If it is a different playlist, the
         * method returns and the service keeps it. Otherwise the service's current item is located
         * in the new list.
         */
        private void syncPlaylist(Playlist currentPlaylist) {
            if (audioService != null && currentPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    if (! serviceList.matches(playlist)) {
                        if (!serviceList.isSamePlaylist(currentPlaylist)) {
                            return;
                        }
                        int currentIndex;
                        currentIndex = serviceList.getCurrentIndex();
                        // The service's index is trusted only if it still points at the item being
                        // played; otherwise the item is searched for in the new list by equality,
                        // then by uri. A track at index 3 in the old list and 5 in the new one
                        // gives 5.
                        if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                            currentIndex = -1;
                            AudioItem audio = audioService.getCurrentItem();
                            if (audio != null) {
                                currentIndex = currentPlaylist.indexOf(audio);
                                if (currentIndex == -1) {
                                    currentIndex = currentPlaylist.indexOfUri(audio.uri);
                                }
                            }
                        }
                        // An index of -1 or out of range leaves the new list's current index as it
                        // was.
                        if (currentPlaylist.isValidIndex(currentIndex)) {
                            currentPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    currentPlaylist.playbackState = audioService.getPlaybackState();
                }
                // Also reached when the service had no list, which then receives the new one.
                audioService.setPlaylist(currentPlaylist);
                audioService.playlistIndex = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED
         * updates the buttons, time and title per state, then starts a CacheSyncTask and redraws
         * the list. The other actions update the position or the title text, or show an error in
         * the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (! isThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showBlinkingTime();
                        break;
                    // Pausing starts the time blinking; Preparing, Playing and Stopped call
                    // showBlinkingTime to stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showBlinkingTime();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player (CacheSyncTask).
                cacheTask = new CacheSyncTask();
                // The activity is set before execute because doInBackground reads all its state
                // through this field. Only the newest task is kept, and that is the one onStop
                // cancels.
                cacheTask.activity = Audio469949.this;
                cacheTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title is not already no_track, matching the Stopped branch.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = Audio469949.this.getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                if (errorStr != null) {
                    setTrackTitle(errorStr);
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Updates the bar and time from the service and re-posts itself every 1000 ms while the
        // service plays. It stops when playback stops, the service is gone, or onStop has nulled
        // seekBar. A position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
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
            }
        }
    };

    // Toggles the current time between visible and invisible while blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Does nothing until currentTimeView has been looked up. The blinker is started when the
        // player pauses and stopped through showBlinkingTime.
        @Override
        public void run() {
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
     * Reconciles cache entries on a worker thread and redraws the list afterwards if anything
     * changed. It reads the activity's playlist and services through the activity field, which
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio469949 activity;

        /**
         * A cancelled task never redraws, so a task cancelled in onStop leaves the views alone.
         */
        @Override
        protected final void onPostExecute(Object objValue) {
            boolean changed = ((Boolean)objValue).booleanValue();
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Brings the cache states of the playlist items in line with the cached files and the player.
         */
        @Override
        protected final Object doInBackground(Object[] unusedParams) {
            // Returns true when any entry was changed. Without a playlist or a bound cache
            // service, nothing is done and false is returned.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not available, fileExists is always false, so complete entries
                // are marked incomplete and downloaded ones reset to NONE.
                boolean cacheMp3s = NetworkUtils.isCacheAvailable();
                boolean wifiAvailable = NetworkUtils.isWifi();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When this playlist is not the service's, every row is compared with
                        // AudioItem.empty() instead of the service's current item.
                        playingItem = AudioItem.empty();
                    }
                    // isCancelled is checked on every step, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < activity.playlist.size() && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean itemIsCurrent = AudioItem.areSame(item, playingItem);
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                // A complete entry whose file is gone is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean fileExists = cacheMp3s && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (! fileExists) {
                                        activity.audioCacheService.setItemComplete(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes complete if its file exists,
                                    // otherwise NONE, and always counts as a change.
                                    boolean fileExists = cacheMp3s && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemComplete(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only on Wi-Fi, and only when
                                // downloadable and not live. Rows marked playing or streaming that
                                // are not the current track become STOPPED.
                                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLive()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An item marked as playing that is not the current item is marked as stopped
                                    if (! isPlaying || ! itemIsCurrent) {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING from the service, or
                            // PAUSED. Each of these counts as a change, so the list redraws on
                            // every state broadcast while this playlist plays.
                            if (isPlaying) {
                                if (itemIsCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run, since no row can be current.
                    for (int i = 0; i < activity.playlist.size() && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.complete) {
                                    boolean fileExists = cacheMp3s && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (! fileExists) {
                                        activity.audioCacheService.setItemComplete(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheMp3s && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemComplete(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

}
