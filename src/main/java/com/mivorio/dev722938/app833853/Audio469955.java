/*
 * Runs an audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * Buttons, menus and the per-track context menu become service calls or start intents. The
 * services answer through local broadcasts, which the inner receivers turn into updates of the
 * controls, title and list. Audio469955_PlaylistManager loads, expands and saves the playlist,
 * exchanging the playlist object through its static current-playlist slot. Shuffle and repeat
 * modes live in shared preferences, and the multi-step sound-permission and track-info flows keep
 * their progress in fields and saved instance state.
 */
package com.mivorio.dev722938.app833853;

import android.annotation.TargetApi;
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

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track-click and
 * track-menu listener, so playback input arrives through onClick, onTrackClick, onCreateTrackMenu
 * and onContextItemSelected.
 */
public class Audio469955 extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener, View.OnClickListener {
    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * branch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Each of these three values serves both as the runtime-permission request code and as the
     * marker kept in pendingRequestCode, so onRequestPermissionsResult can tell whether the grant
     * was for a ringtone, notification or alarm sound.
     */
    private static final int PERMISSION_REQUEST_TYPE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_TYPE_ALARM = 3;
    /**
     * Context-menu group ids. Inside each group the menu item id is the track's playlist position,
     * which onContextItemSelected reads back with getItemId.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_DISABLE_CACHE = 13;
    private static final int GROUP_ID_STREAM = 14;
    private static final int GROUP_ID_INTERNAL_PLAYER = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE_FROM_CACHE = 19;
    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * getPreferences file that stores the list scroll position.
     */
    private static final String PREF_NAME = "com.mivorio.dev722938.app833853.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable is its only user here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Both fields hold -1 when no system-sound request is in progress. pendingRingtoneType
     * receives the track position taken from the context menu item id, and that value is later
     * passed to setSystemSound as its itemIndex.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;
    private Playlist playlist;
    /**
     * startProgressWhenReady remembers a refresh-spinner request made before the options menu
     * existed; needRefreshAction decides whether the refresh item stays in the menu at all. Both
     * are kept in the saved instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private Toast toast = null;
    private int toolbarColor;
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    private String statusText;
    /**
     * bound is set by the connection callback, while bindPending is set as soon as bindService is
     * called, so onStart does not issue a second bind while the first is still connecting.
     */
    private boolean bound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Runs when the AudioService binding completes. Here the screen's playlist and the service's
     * playlist are reconciled and any autoplay requested by the launching intent is carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the null
            // checks further down cover get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            bound = true;

            updatePlaybackUi();

            // If this screen's playlist sits paused in the service, the elapsed-time text starts
            // blinking to signal the pause.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that holds a different, non-empty playlist matches neither branch and
                // keeps its own list; only the autoplay step below can replace it, through
                // playTrackAt.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service hasn't been given a playlist yet.
                    // Go ahead and give it this one, but don't autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Considered to be the same, so use the service's version.
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    // And update the adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra. It is
                // reset to -1 after use so a reconnect does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after the swap because the effective modes may fall back to the
            // playlist or service values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        // Android calls this only when the service connection is lost unexpectedly; a normal
        // unbindService in onStop does not trigger it, so onStop resets bound itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
    private AudioService audioService;
    private int autoPlayTrackIndex = -1;
    /**
     * Binds the cache service so CacheSyncTask and the download and delete menu actions can call
     * it directly; when it is not bound, those actions fall back to start intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // selectCache runs before mergeAndDeleteFile, so the second call runs with the cache
            // named here already selected; both file names are fixed strings.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio469955_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRefresher = null;
        }
    };
    private AsyncLoader cacheRefresher;
    private int displayRotation = -1;
    AudioItem pendingTrackItem;
    private ImageButton playButton;
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    /**
     * Each run flips currentTimeView between visible and invisible, giving a blink while playback
     * is paused; stopTitleBlink stops it and leaves the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    /**
     * Polls the service position once a second and mirrors it into the seek bar and elapsed-time
     * text. It reschedules itself only while the service reports playing, so polling ends by
     * itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // A position of -1 means none is available, and the text then shows 0:00.
            int p = audioService.getPosition();

            if (p != -1) {
                seekBar.setProgress(p);
                setCurrentTimeText(TimeFormatter.format(p));
            } else {
                seekBar.setProgress(p);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Created on the thread that constructs the activity, so runnables posted by the lookup
     * callbacks run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Contents of the track-info dialog, kept in fields so onPrepareDialog can redraw them and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * The live-stream URI last recorded as bad; differsFromLastBad compares against it so the same
     * address is not looked up again. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    /**
     * Returns audio_event: the lowercased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track: the title with artist, album and year in parentheses,
     * plus the URI for remote items; an untitled track uses just its URI. Example: title Song,
     * artist Ann, no album, year 1999, remote URI u gives Song (Ann, 1999) u, which is then
     * inserted into the listening_to string. A null item yields listening_to with an empty
     * argument.
     */
    private String describeTrack(AudioItem trackItem) {
        String desc = "";
        if (trackItem != null) {
            String title = trackItem.title;

            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Missing parts leave no stray commas: album alone gives Song (Album), year alone
                // gives Song (1999), artist and album give Song (Ann, Album).
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += trackItem.uri;
                }

                desc = title;
            } else {
                String url = trackItem.uri;

                if (url != null && url.length() > 0) {
                    desc = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored; otherwise the track
     * starts through playTrackAt.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item is added with the row position as its id,
     * so onContextItemSelected knows which track it applies to. A missing playlist or invalid
     * position produces no items.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only when the row has an item; the sound and share entries
            // depend on the enable flags.
            menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is hidden on devices without telephony, the same test setSystemSound repeats
        // before starting the service.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469955_activity_title);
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
        String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
        return stringArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the write-settings screen. The result code is ignored and
     * the permission is read again with canWriteSettings; if it is now granted, the stored request
     * continues into the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // Still not granted: the pending request is abandoned by setting both markers back
                // to -1.
                pendingRequestCode = pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks from the transport buttons and the shuffle and repeat indicators by view
     * id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service first, so the play intent
                // starts this list's current index and not whatever the service held before.
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            // When this list is the one playing, previous is delegated to the service; otherwise
            // only the local cursor moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                // Notify the adapter that data has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same split as previous: a service action when this list is playing, otherwise a
            // local advance with reason MANUAL.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // Notify the adapter that data has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode and confirms with
            // a toast.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the new mode
            // and shows a toast.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the per-track context menu: the group id picks the action and the item id is the
     * track position. It returns true for handled groups and defers to the superclass for item id
     * -1 and for unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Each sound type first needs permission to write system settings. With it, the flow
            // goes straight to the storage-permission step; without it, the user is sent to the
            // settings screen and the request resumes in onActivityResult.
            case GROUP_ID_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSION_REQUEST_TYPE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_RINGTONE, itemId);
                    }
                }
                break;
            }
            case GROUP_ID_SET_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSION_REQUEST_TYPE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case GROUP_ID_SET_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSION_REQUEST_TYPE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_ALARM, itemId);
                    }
                }
                break;
            }
            case GROUP_ID_SHARE: {
                if (!shareContextEnabled) {
                    break;
                }

                Intent intent = null;

                // Shares the selected track's description as plain text; without a playlist or an
                // item a toast is shown and no intent is sent.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);

                    if (trackItem != null) {
                        String desc = describeTrack(trackItem);

                        // Falls back to the app title when the description came out empty.
                        if (desc.length() == 0) {
                            desc = getString(R.string.listening_to, AppTitles.getTitle(this, themeId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, desc);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case GROUP_ID_DOWNLOAD_AND_PLAY: {
                // Download-and-play builds a play intent for this track and wraps it in a
                // PendingIntent that is handed to the cache service with the download. Items that
                // are live or not downloadable are ignored.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469955_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
                        }

                        // The load intent for the saved JSON playlist travels inside the play
                        // intent as its own PendingIntent.
                        Intent loadIntent = Audio469955_PlaylistManager.createLoadIntent(this, "Audio469955_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0, an existing PendingIntent whose intent differs only in
                        // extras is returned unchanged. A shared code would therefore make a later
                        // download reuse an earlier track's play intent.
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (autoplayIntent != null) {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD start intent carries the same URI, autoplay flag and
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case GROUP_ID_DOWNLOAD: {
                // Plain download: the same choice between a direct call and a start intent, with
                // autoplay off and no PendingIntent.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            }
            case GROUP_ID_DISABLE_CACHE: {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);

                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Delete uses the bound cache service if present, otherwise a DELETE start intent
            // carrying the URI.
            case GROUP_ID_DELETE_FROM_CACHE: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);

                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", trackItem.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Stream and internal-player choices both start the track the same way, through
            // playTrackAt.
            case GROUP_ID_STREAM:
            case GROUP_ID_INTERNAL_PLAYER: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_ID_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);

                    if (trackItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                }
            }
            break;
            case GROUP_ID_PAUSE:
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service is playing; for any other row the choice does nothing.
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case GROUP_ID_STOP:
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case GROUP_ID_RESTART:
                if (audioService != null && this.playlist != null) {
                    // playing is true when the selected row is the current track of the service's
                    // list.
                    boolean playing = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    boolean changed = false;

                    // For the current track, playback jumps to 0 and the cached size is reset; for
                    // other rows only the cached size is reset, and only when the cache service is
                    // bound. The list is redrawn when either happened.
                    if (playing) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        // Notify the adapter that data has changed
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Sets up the controls, the list and the playlist. The control stub is inflated before the
     * buttons are looked up, and saved state is read before the playlist is loaded, because the
     * load age depends on whether a track-info dialog is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469955_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id unchanged.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a null check, here and in several later
        // methods, so the layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTitles.getTitleIndex(this);
        }

        boolean restoredState;

        // restoredState becomes true when a track-info dialog was showing or a lookup was still
        // pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoredState = true;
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
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredState = false;
        }

        // AutoPlayTrack -1 means no autoplay; any other index is used once the service connects or
        // the playlist view is refreshed.
        Intent intent = getIntent();

        if (intent != null) {
            // Did the user pass in the intent and say to autoplay a track?
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, the playlist is loaded or rebuilt here; when it is
        // already busy, its result arrives by broadcast and only the menu state is set up.
        if (!Audio469955_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469955_track_types, R.array.Audio469955_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info state was restored.
                loadPlaylist(showingTrackInfo || restoredState ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // A list that is not expandable is built synchronously from the resource arrays
                // with the fixed id, AUTOMATIC source, current modes and this class as owner, then
                // shown at once.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.id = "Audio469955/playlist_15";
                Playlist.PlaylistBuilder resourcesBuilder = b.fromResources(this, R.array.Audio469955_track_files, R.array.Audio469955_track_titles, R.array.Audio469955_track_descriptions, R.array.Audio469955_track_types);
                resourcesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourcesBuilder.shuffleMode = getEffectiveShuffleMode();
                resourcesBuilder.repeatMode = getEffectiveRepeatMode();
                resourcesBuilder.ownerName = getClass().getName();

                playlist = resourcesBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // needRefreshAction is recomputed only on a fresh start; after recreation the saved
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469955_track_types, R.array.Audio469955_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Audio469955_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its text colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs; their contents are filled in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not recorded
                        // as open when state is saved.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so a later request builds it again; with no task set, cancel leaves the fields
                // as they are.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and trims it: share is pinned to the action bar or removed, and
     * refresh is kept only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem copyItem = menu.findItem(R.id.share);
            if (copyItem != null) {
                copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (copyItem != null) {
                    copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    copyItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is kept for showRefreshMenuItem and hideRefreshMenuItem, and a
            // spinner request made before the menu existed is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info lookup and drops the pending item and service reference
     * before the activity goes away.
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
     * Handles options-menu choices. Items that leave itemHandled false, including the shuffle
     * entries, also go to the superclass and take its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                itemHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                itemHandled = true;

                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back once the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.share: {
                itemHandled = true;

                String desc = "";

                // Share text prefers what the service reports as now playing, skipping the
                // no_track placeholder, and appends the URI of a remote current item; without a
                // service track it describes this playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }

                        desc += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeTrack(playlist.getCurrentItem());
                }

                // Same app-title fallback as the context-menu share.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppTitles.getTitle(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);

                startActivity(intent);
            }
            break;
            // Shuffle entries change the mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices need a loaded playlist; without one they are passed to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            // Stop is reported as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                itemHandled = true;
                break;

        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialogs right before they show. For the info dialog each section except the title
     * appears only when its text is non-empty; for the progress dialog this is where the lookup
     * task for pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title shows the track_has_no_title text instead of an empty field.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text view, toggled together so
                // an empty section leaves no gap.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling before layout would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup method: an error task for a missing item, an HTML status request
            // for live streams, file metadata for assets, and a stream read for other URIs.
            AudioItem trackItem = pendingTrackItem;

            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            } else if (trackItem.type.isLive()) {
                // A live URI that is null or equal to lastBadHtml skips the request and shows the
                // dialog with empty stream info.
                if (differsFromLastBad(trackItem.uri)) {
                    pendingTrackItem = trackItem;
                    TrackLoadListener55 listener = new TrackLoadListener55(this, trackItem);
                    HtmlInfoTask task = new HtmlInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                } else {
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                }
            } else {
                pendingTrackItem = trackItem;

                TrackInfoCallback callback = new TrackInfoCallbackListener(this, trackItem);

                // Asset paths are relative to the playlist folder when one is set: folder music
                // and URI a.mp3 open music/a.mp3.
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);

                    trackInfoTask = task;

                    try {
                        String url = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fullUrl = url;

                        if (folder != null && !"".equals(folder)) {
                            fullUrl = folder + "/" + url;
                        }

                        // openFd runs here, before the task starts, so a missing asset surfaces as
                        // an IOException in this method.
                        AssetFileDescriptor afd = getAssets().openFd(fullUrl);

                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch(IOException e) {
                        // On failure the lookup state is cleared and a fallback task is posted
                        // with the item.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoFallbackTask(this, trackItem));
                        }
                    }
                } else {
                    // Items that are neither assets nor live streams are read from their URI by
                    // StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(callback);

                    trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes before the menu
     * opens; repeat_mode_off is selected for any repeat mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem subItem = shuffleModeSubmenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = repeatModeSubmenu.findItem(selectedItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage-permission step. pendingRingtoneType holds the track position chosen
     * from the context menu, and an empty grant array means the request was cancelled, so nothing
     * is set.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_TYPE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The markers are cleared for every request code, granted or not, so a later result cannot
        // reuse them.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * A returning screen re-syncs an expandable playlist from the manager's recorded status:
     * EXPANDED starts a new expansion, SAVED reloads the file and accepts data up to 86,400,000 ms
     * (one day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio469955_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, dialog scroll, menu flags and title text; onCreate reads them
     * back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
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
     * Binds both services and registers the three local receivers each time the screen becomes
     * visible; onStop undoes all of it. The null checks on the receiver fields keep any receiver
     * from being registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start so a changed preference applies when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!bound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls at once from whatever state is known; onServiceConnected redraws them
        // when the service arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio469955_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService does not trigger onServiceDisconnected, so the flags are reset here,
        // letting the next onStart bind again.
        if (bound) {
            unbindService(audioServiceConnection);
            bound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        // toolbarColor -1 means no swatch color; only a real color repaints the controls
        // background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.toolbarColor);
            }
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
     * From API 23, writing system sound settings needs the user-granted write-settings permission;
     * earlier versions report true.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the URI is non-null and differs from the one recorded as bad; a null URI gives
     * false.
     */
    private boolean differsFromLastBad(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Starts a playlist expansion in the manager service. A playlist with no tracks, carrying the
     * id, source, modes and owner, goes into the manager's static slot first, and the intent names
     * the resource arrays to read and the file to save to afterwards. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469955_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Audio469955/playlist_15";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getEffectiveShuffleMode();
        b.repeatMode = getEffectiveRepeatMode();
        b.ownerName = getClass().getName();

        // Tell the playlist manager to expand this later.
        Audio469955_PlaylistManager.setCurrentPlaylist(b.build());

        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469955_track_files);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469955_track_titles);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469955_track_descriptions);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469955_track_types);
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469955_playlist.json");
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // The refresh spinner stays up until hideRefreshMenuItem runs on the result broadcast.
        showRefreshMenuItem();
    }

    private SharedPreferences getAppPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF when the key is absent, so the
     * playlist, service and OFF fallbacks here apply only when it returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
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

    /**
     * Same order as the repeat mode: the saved preference, defaulting to SEQUENTIAL, then the
     * playlist, the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * True when the device reports a phone type other than NONE; a missing TelephonyManager is
     * treated as having telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Collapses the refresh action view and cancels any deferred spinner request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Checks whether a cached file exists on disk at the path the cache service maps the name to.
     * Returns false without a bound cache service or with a null or empty name. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isFileInCache(String path) {
        boolean cached = false;

        if (audioCacheService != null && path != null && path.length() > 0) {
            String targetPath = audioCacheService.getItemPath(path);
            File f = new File(targetPath);

            if (f.exists()) {
                cached = true;
            }
        }

        return cached;
    }

    /**
     * True only when the service holds the same playlist as this screen; most playback UI and
     * service broadcasts are ignored otherwise.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is reported as not mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, accepting it only within the given age.
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAllowedStaleAgeInMillis) {
        Intent i = new Intent("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.action.LOAD", null, this, Audio469955_PlaylistManager.class);

        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469955_playlist.json");
        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAllowedStaleAgeInMillis);

        startService(i);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
     * the service holds a different playlist, nothing changes. Otherwise the current index is
     * carried over, found by item or URI when needed, the playback state is copied, and the client
     * list is installed in the service.
     */
    private void mergeServicePlaylist(Playlist clientPlaylist) {
        if (audioService == null || clientPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {

            // Callers assign clientPlaylist to the playlist field before calling, so matches
            // compares against the same list; a match skips the index transfer but still copies
            // the playback state.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(clientPlaylist)) {
                    return;
                }

                int currentIndex = servicePlaylist.getCurrentIndex();

                // The service index is trusted only while the item at it is the item the service
                // reports as current. Example: service index -1 and a current item with URI x,
                // which sits at position 5 in the client list, gives currentIndex 5.
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // Look up the service's current track in the client playlist.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        currentIndex = clientPlaylist.indexOf(currentItem);

                        if (currentIndex == -1) {
                            // The lookup falls back to the URI when the item itself is not found
                            // in the client list.
                            currentIndex = clientPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // An index that is not valid in the client list leaves its current index
                // unchanged.
                if (clientPlaylist.isValidIndex(currentIndex)) {
                    clientPlaylist.setCurrentIndex(currentIndex);
                }
            }

            clientPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Also reached when the service had no playlist, so the client list is installed in that
        // case too.
        audioService.setPlaylist(clientPlaylist);
        audioService.playlistIndex = 0;
    }

    /**
     * Starts the track at a position: moves the local cursor, gives the service this playlist and
     * sends a play intent with the index. If the adapter has no item there, it returns after
     * moving the cursor; with no service, nothing is sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (trackItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", position);

            startService(i);

            // Forces setTrackTitleText to look the title view up again.
            trackTitleView = null;

            // When not yet bound, binds with the same play intent, and onServiceConnected redraws
            // the UI.
            if (!bound) {
                bindPending = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll position and runs any
     * pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both adapter listeners; the row layout is
            // specific to this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio469955));
        } else {
            PlaylistAdapter ia = (PlaylistAdapter)recyclerView.getAdapter();
            if (ia != null) {
                ia.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // The intent wants us to autoplay.
                boolean mergedWithService = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay does not interrupt playback: the track starts only if the service is
                // stopped, or paused on another playlist. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !mergedWithService)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean mergedWithService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !mergedWithService)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the pending sound request and asks the user to open the write-settings screen. OK
     * launches that screen for REQUEST_CODE_MANAGE_WRITE_SETTINGS; Cancel or backing out clears
     * the markers.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's package.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                    break;

                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Zeroes the seek bar and elapsed-time text, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Scrolls the list to the index saved by saveListPosition, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and starts an asynchronous
     * save to the JSON file; the PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.action.SAVE", null, this, Audio469955_PlaylistManager.class);

        i.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469955_playlist.json");

        Audio469955_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the saved preference,
     * then shows the optional toast; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Update global setting
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the icon and preference,
     * and shows the optional toast. Switching to SHUFFLE reshuffles the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports an order different from the local one; lists already in the same order are
            // left as they are.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Update global setting
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Second step of setting a system sound: it ensures WRITE_EXTERNAL_STORAGE. Without it,
     * permission is requested directly or after a rationale dialog, and the result resumes in
     * onRequestPermissionsResult; with it, the sound is set at once and the markers are cleared.
     */
    private void setSoundWithStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback runs later, so it reads pendingRequestCode,
                                // which still holds the sound type's request code.
                                ActivityCompat.requestPermissions(Audio469955.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                            break;

                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // requestCode is one of the three PERMISSION_REQUEST_TYPE values and comes back in
                // onRequestPermissionsResult to choose the sound type.
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_TYPE_RINGTONE:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_TYPE_NOTIFICATION:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_TYPE_ALARM:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Validates the chosen track and starts SetRingtoneService to install it as the given sound
     * type. It stops with a toast when external storage is not mounted, there is no playlist, the
     * index is invalid, the track is a live stream, or a ringtone is requested on a device without
     * telephony.
     */
    private void setSystemSound(int itemIndex, final int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem trackItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                trackItem = playlist.getItem(itemIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (trackItem != null) {
            if (trackItem.type.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The service receives the item, the playlist folder and the RingtoneManager type;
            // SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR actions.
            Intent i = new Intent(this, SetRingtoneService.class);

            i.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", trackItem);
            i.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(i);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener handles OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view, or, when the menu does not exist yet, sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // If refresh menu item hasn't been created yet.
            startProgressWhenReady = true;
        }
    }

    /**
     * Reuses one Toast, so quick successive messages replace each other instead of queueing.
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

    /** Clears the pending track-info lookup. */
    void hideProgressMessage() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The info dialog opens scrolled to the top. */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Final step of a track-info lookup. It clears the lookup state at once and posts the dialog
     * work to the main thread: close the progress dialog, fill the fields, reset the scroll and
     * open the info dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // Tell the main thread about it so it can actually put up the dialog.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(trackItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(trackItem.uri);
                }
            });
        }
    }

    /**
     * Stops the blink and makes the elapsed time visible; it does nothing until currentTimeView
     * has been looked up.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colors the control icons and texts. With -1 the active color comes from the toolbar theme
     * when one is set; the inactive color is the theme's secondary text color derived from the
     * active one, or equal to it without a theme. Shuffle and repeat start in the inactive color
     * until their update methods run.
     */
    private void applyThemeColors(int textColor) {
        if (textColor != -1) {
            activeColor = textColor;
        } else {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }

    }

    /**
     * Fills the info-dialog fields for a track. With stream info, the current song title goes
     * under the track title after a blank line and a station summary is built; without it, the
     * summary is empty.
     */
    private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo items) {
        String newline = System.getProperty("line.separator");

        // ShoutcastInfo.empty() is compared by identity, so only that exact object or null counts
        // as no stream info.
        if (items == null || items == ShoutcastInfo.empty()) {
            trackInfoTitle = trackItem.title;

            trackInfoShoutcast = "";
        } else {
            if (items.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + newline + newline + items.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }

            // Status, current and unique listeners, peak, maximum and bitrate, each on its own
            // line; an online value of 0 shows offline.
            trackInfoShoutcast = "" + getString(items.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, items.currentListeners, items.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, items.peakListeners) + newline + getString(R.string.metadata_max_listeners, items.maxListeners) + newline + getString(R.string.metadata_bitrate, items.bitrate);
        }

        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    private void updateIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Redraws the transport controls from the service. When this playlist is in the service,
     * duration and position feed the seek bar and times, polling starts while playing, and user
     * drags seek. Otherwise the controls are disabled and reset to no_track.
     */
    private void updatePlaybackUi() {
        // Music Controls.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when it was never set or still shows the no_track
                    // placeholder, so a more specific status text stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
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
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second poll; progressUpdater reschedules itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; progress set
                        // from code is ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not this playlist: the bar is disabled, every control shows the idle state, and
                // the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stores the text in statusText, which is saved across recreation and compared against
     * no_track elsewhere, then shows it.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and this
     * playlist is the service's.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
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
     * ONE_TRACK uses the repeat-one icon; OFF, ALL_TRACKS and any other mode use the plain repeat
     * icon. OFF and unknown modes take the inactive color, the other two the active color, applied
     * by the final SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatModeSetting) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            switch (repeatModeSetting) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                }
                break;
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                }
                break;
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                }
                break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active color; other modes reset
     * the shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleModeSetting) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color;

            switch (shuffleModeSetting) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We have the playlist.
                boolean autoPlay = true;
                // Decided before the playlist field changes: autoplay only when a service exists
                // and it has no playlist or already holds the one this screen had.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The loaded list is read from the manager's static slot, not from the broadcast.
                Playlist loadedPlaylist = Audio469955_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The effective repeat and shuffle modes override those stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIcons();

                    // Saved again at once, so the file holds the modes just applied.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We have the playlist.
                boolean autoPlay = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio469955_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshMenuItem();
            } else if ("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833853.Audio469955.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws for text that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenuItem();
                            break;
                        }
                        default: {
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reacts to the audio service's broadcasts, but only while the service plays this screen's
     * playlist; every action is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);

                RecyclerView.Adapter adapter;

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position
                    // display to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Stopped blanks a real title but leaves the no_track placeholder as it is.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    }
                    break;
                    // Playing redraws everything, which also restarts progress polling.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                    break;
                    default:
                        break;
                }

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change starts a cache reconciliation pass so the rows' cache states
                // follow playback.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio469955.this;
                cacheSyncTask.execute();
            } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                // This is the latest position change notification.
                if (seekBar != null) {
                    // A missing extra gives position 0.
                    int position = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");

                // An empty title shows no_track; when the service is stopped while a real title is
                // shown, the title is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitleText(title);
            } else if ("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message is ignored.
                String title = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");

                if (title != null) {
                    setTrackTitleText(title);
                }
            }
        }

    }

    /**
     * Reconciles the cache service's entries with the playlist and the files on disk on a
     * background thread, then redraws the list if anything changed. It reads the activity's fields
     * through the activity reference, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio469955 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean cacheUpdated = false;

            // Without a playlist or a bound cache service there is nothing to check and the result
            // is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                }
            } else {
                // Connectivity is read once per pass and gates restarting queued downloads.
                boolean online = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    boolean thisIsServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead, so
                    // no row is treated as the playing track.
                    AudioItem playingTrack = thisIsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    // The loop checks isCancelled on each step, so onStop's cancel ends the pass
                    // early.
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem track = activity.playlist.getItem(itemIndex);

                        if (track != null) {
                            String key = track.uri;
                            boolean itemIsPlayingTrack = AudioItem.areSame(track, playingTrack);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);

                                if (item.complete) {
                                    // A complete entry stays complete only with its file present;
                                    // otherwise it is marked incomplete.
                                    if (!activity.isFileInCache(item.fileName)) {
                                        activity.audioCacheService.setItemComplete(key, false);
                                        cacheUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes complete if its file exists;
                                    // otherwise its state drops back to NONE.
                                    if (activity.isFileInCache(item.fileName)) {
                                        activity.audioCacheService.setItemComplete(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued items resume downloading only while online, and only when
                                // they are downloadable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!thisIsServicePlaylist || !itemIsPlayingTrack) {
                                        // It should be stopped.
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING or PLAYING, or PAUSED while paused;
                            // this runs whether or not hasItem reported an entry for it.
                            if (thisIsServicePlaylist && itemIsPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run; playback states are
                    // left alone.
                    int playlistSize = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem track = activity.playlist.getItem(itemIndex);

                        if (track != null) {
                            String key = track.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);

                                if (item.complete) {
                                    if (!activity.isFileInCache(item.fileName)) {
                                        activity.audioCacheService.setItemComplete(key, false);
                                        cacheUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isFileInCache(item.fileName)) {
                                        activity.audioCacheService.setItemComplete(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean)result;

            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
