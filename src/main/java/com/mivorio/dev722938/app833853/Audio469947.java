/*
 * Runs a playlist screen whose playback lives in the bound AudioService and whose track list is
 * loaded, expanded and saved through Audio469947_PlaylistManager. Lists arrive as local
 * broadcasts, are handed to the service and shown through a PlaylistAdapter, while service
 * broadcasts drive the seek bar, times, title and play or pause buttons. CacheSyncTask reads the
 * activity's playlist and both services from a background thread, and repeat and shuffle modes
 * live in shared preferences. onStart binds both services and registers three receivers and onStop
 * undoes that, so those fields are only usable in between. The per-track context menu drives track
 * info, sound setting and caching.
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

/**
 * Acts as click listener for its own control buttons and for both PlaylistAdapter callbacks;
 * refreshAdapter passes this instance to the adapter in all three roles, so row taps and row menus
 * arrive at onTrackClick and onCreateTrackMenu.
 */
public class Audio469947 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Handles playback broadcasts from the audio service. It is registered in onStart and
     * unregistered in onStop through LocalBroadcastManager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every event is ignored unless the service holds this activity's playlist, so
            // playback started elsewhere never changes this player bar.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // Each action string must match the one added to the filter in onStart exactly; a
            // string changed in only one place stops that branch from ever running. STATE_CHANGED
            // is the only branch that redraws the list and starts a cache sync.
            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // STATE must hold the exact name of a PlaybackState constant. valueOf throws on
                // any other string and on a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                // Whatever the state, the switch is followed by a full list redraw and a new cache
                // sync, so a state without a case still refreshes the rows and the cache marks.
                switch (state) {
                    case Stopped:
                        // onStop drops the seek bar reference, so it may need looking up before
                        // the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopped also ends a blink left over from Paused, leaving the time label
                        // visible at 0:00.
                        stopTimeBlink();
                        // The title is blanked only when it shows something other than the "no
                        // track" text, so that text stays in place on a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // A pause leaves the seek bar and time where they are; only the buttons
                    // switch, and the current time blinks until Playing, Preparing or Stopped
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Playing:
                        // updateSeekBar reloads the maximum, position and title from the service
                        // and, because the service is playing, posts progressRunnable so the bar
                        // keeps moving once a second.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Preparing:
                        // Preparing shows the incoming track's title and a zero position while the
                        // pause button is already shown.
                        if (audioService != null) {
                            // The incoming title is read from the service at once rather than
                            // waiting for a NOW_PLAYING_TEXT_CHANGED broadcast.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Every state change redraws the whole list so each row's mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Only the last task is kept in cacheSyncTask, and that is the one onStop cancels.
                // activity must be assigned before execute, because doInBackground dereferences it
                // on a background thread.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio469947.this;
                cacheSyncTask.execute();
            } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates that arrive before updateSeekBar has found the seek bar are
                // dropped.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, so the bar and the label both jump
                    // to the start.
                    int position = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, a new text is blanked unless the title currently shows "no
                    // track".
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                // For example, with the service stopped and the title showing a track name, a new
                // text "Song" is replaced by an empty string; with the service playing, "Song" is
                // shown as sent.
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // statusText records the error message like any other title, so later
                    // comparisons with the "no track" text treat it as a real title.
                    setTrackTitle(errorMessage);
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
     * Handles results from Audio469947_PlaylistManager: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the list to the service if it has none or already plays this one
                boolean shouldPlay = true;
                // This is decided against the activity's previous playlist, before the loaded one
                // replaces it below. It is false when no service is bound, or when the service
                // already holds a different list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldPlay = false;
                }

                // Repeat and shuffle are read before the swap because both fall back to the
                // current playlist when no preference is read. The loaded list then takes the
                // user's modes rather than the modes stored with it.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The list is read through the manager's static getter, not from the intent
                // extras. A null result skips every step below, so neither the adapter nor the
                // service changes.
                Playlist loadedList = Audio469947_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // This runs before the adapter is refreshed, so the rows show the service's
                    // current track in the new list.
                    applyLoadedPlaylist(playlist);
                    // refreshAdapter swaps the adapter's list and restores the saved scroll row;
                    // with the service bound it may also consume autoPlayTrack at this point.
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a plain load the list is written back to the same file. The expanded
                    // branch does not do this because the expand request already sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    // applyLoadedPlaylist above may already have handed the loaded list to the
                    // service; this repeats the hand-over only when shouldPlay allows it.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        // retryCount goes back to 0 whenever the service is given a list, so
                        // failures on an earlier list do not count against the new one.
                        audioService.playlistIndex = 0;
                    }

                    // updateSeekBar runs after the swap, so isCurrentPlaylistPlaying compares the
                    // service with the newly loaded list rather than the old one.
                    updateSeekBar();

                    // A paused track of this list makes the current time blink.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be loaded, it is rebuilt from the track resource
                // arrays. The refresh animation then runs until PLAYLIST_EXPANDED or
                // ERROR_EXPANDING arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the list to the service if it has none or already plays this one
                boolean shouldPlay = true;
                // As in the loaded branch, the service is compared with the previous list before
                // the expanded one replaces it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldPlay = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Unlike the loaded branch, this one does not save the list, refresh the seek bar
                // or start the blink.
                Playlist loadedList = Audio469947_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the activity field of the same name, so reading the
                // ERROR status here never changes the title.
                String statusText = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if STATUS holds no PlaylistStatus name. Only ERROR_EXPANDING
                    // is acted on; every other status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * The service reference read from the binder may be null, so each use below checks
     * audioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is cast to ServiceBinder, so binding this connection to a service whose
            // onBind returns another binder type throws a ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // bindPending stays set; only onStop clears it, together with serviceBound, so onStart
            // does not bind again while this binding lasts.
            serviceBound = true;
            // The bar is refreshed before the playlist checks below, so at this point it compares
            // the service's list with the activity's list as it was before any adoption.
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                // Get current audioService playlist
                Playlist audioServiceList = audioService.getPlaylist();
                if (audioServiceList == null || audioServiceList.size() == 0) {
                    // If null or empty list, send activity's playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(audioServiceList)) {
                    // If same, replace activity's playlist with audioService instance for state
                    playlist = audioServiceList;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    // After this swap the activity, its adapter and the service all use the
                    // instance the service returned. A service holding a different playlist
                    // matches neither branch and keeps its own list, while the activity keeps its
                    // own.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServiceList);
                    }
                }
                // autoPlayTrack takes precedence over playFirstOnLoad. Both are cleared after use,
                // so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    // Was told to auto play a particular track - do it
                    playTrack(autoPlayTrack);
                    // playFirstOnLoad is cleared as well, so refreshAdapter cannot later play
                    // track 0 on top of the requested track.
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    // Was told to play first track - do it
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // The icons are refreshed even when no playlist exists yet, from the saved
            // preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * The shared cache file is selected before this screen's own cache file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            String filename = "Audio469947_cache.dat";
            audioCacheService.mergeAndDeleteFile(filename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onServiceDisconnected or
     * onStop it can still point at a service that is no longer bound; serviceBound tells whether
     * the binding is live.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Guards the cache bind in onStart and the unbind in onStop; it turns true only when the
     * connection arrives, not when the bind is requested.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it without a null check, relying on onCreate
     * having run first.
     */
    private LocalBroadcastManager broadcastManager;
    private AsyncLoader cacheListener;
    /**
     * Holds the last task started from a STATE_CHANGED broadcast so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last accent other than -1 from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It decides whether
     * onCreate loads through the manager or builds the list directly, whether onStop saves the
     * list, and whether onRestart reloads or expands it; it is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;
    /**
     * This is true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // View elements
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; restoreListPosition and saveListPosition do nothing while it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lookup of the title view. onStop and playTrack set it to null; setTrackTitle then
     * finds the view again, and updateSeekBar treats null as a title that must be forced from the
     * service.
     */
    private TextView titleView;
    /**
     * Looked up on first use by setCurrentTimeText. The blink ticks and stopTimeBlink act only
     * after that lookup, and onStop does not clear it, unlike titleView and seekBar.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Play and pause are found in onCreate and again on demand in updatePlayPauseButtons, which
     * keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onCreateOptionsMenu only while needRefresh is true and null otherwise;
     * startRefreshAnimation and stopRefreshAnimation test it to decide whether there is an item to
     * animate.
     */
    private MenuItem refreshMenuItem;
    private String statusText;
    /**
     * This is true when the refresh animation was requested before the menu existed;
     * onCreateOptionsMenu starts it once the menu item is available. It is also kept across
     * recreation.
     */
    private boolean progressRunning;
    /**
     * This decides whether the options menu keeps its refresh item. It is only set from
     * playlistExpandable.
     */
    private boolean needRefresh;

    // Data elements
    private Playlist playlist;
    /**
     * Looked up again on each updateSeekBar call and cleared in onStop. progressRunnable and the
     * POSITION_CHANGED handler do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * True while dialog 2 has content: showTrackInfo sets it, and OK or cancel on the dialog
     * clears it. It is saved as ShowingTrackInfo, and onPrepareDialog leaves dialog 2 unfilled
     * while it is false.
     */
    boolean infoAvailable;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it while the dialog
     * shows, a new result resets it to 0, and onPrepareDialog applies it when a url section
     * exists.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of dialog 2, each saved across recreation; a null or empty value
     * hides its section when the dialog is prepared.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * fetches again when dialog 3 is prepared, and it is cleared by showTrackInfo, a cancel of
     * dialog 3, a failed asset open or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so a cancel of dialog 3 or onDestroy can stop it. The HTML, asset
     * and stream tasks are all assigned to it, so this type covers all three.
     */
    TrackInfoTask infoTask;
    /**
     * This holds the uri of the last live stream whose info lookup came back empty. That uri is
     * not fetched again; the item's own data is shown instead. It is saved across recreation.
     */
    volatile String statusMessage;
    /**
     * -1 means it has not been read yet. onCreate fills it, and it supplies the app title for
     * share text when no track text exists.
     */
    int defaultAccent = -1;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

    /**
     * This holds the context-menu group, 1 ringtone, 2 notification or 3 alarm, which also serves
     * as the permission request code. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * This holds the track index chosen in the context menu, not a RingtoneManager type.
     * onRequestPermissionsResult passes it to setSoundFromTrack as the index.
     */
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These default colours are used until applyThemeColors takes them from the toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false and otherwise refreshes the bar straight away.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever a bind is requested and cleared only in onStop. If the service disconnects
     * without onStop, serviceBound is false but this stays true, so onStart waits for the next
     * stop before binding again, while playTrack still binds on its own.
     */
    private boolean bindPending = false;
    /**
     * Each of these flags gates both the matching context-menu entry in onCreateTrackMenu and its
     * handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept as an always-shown
     * icon or removed.
     */
    private boolean shareEnabledFlag = true;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed it.
     * showTrackInfo and the failure and fallback runnables from onPrepareDialog go through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * This comes from the "AutoPlayTrack" intent extra, with -1 meaning none. Whichever of
     * refreshAdapter or onServiceConnected first has both a playlist and the service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the "listening to" text: the title, then the present parts of album, artist and year
     * in parentheses, then the uri for remote items. For example, title "Song", artist "Band",
     * year "1999" and no album give "Song (Band, 1999)". Without a title, the uri stands alone and
     * is not appended a second time. A null item fills the template with empty text.
     */
    private String describeItem(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;

            if (trackTitle == null || trackTitle.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For a local item, album "A" and year "2001" with no artist give "Song (A,
                // 2001)", while artist "Band" alone gives "Song (Band)"; the first present field
                // never gets a leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    String meta = trackTitle + " (";
                    if (hasAlbum) {
                        meta += album;
                        if (hasArtist) {
                            meta += ", " + artist;
                        }
                        if (hasYear) {
                            meta += ", " + year;
                        }
                    } else if (hasArtist) {
                        meta += artist;
                        if (hasYear) {
                            meta += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            meta += year;
                        }
                    }
                    meta += ")";
                    trackTitle = meta;
                }
                // Remote items get a space and their uri after the metadata.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * statusText mirrors what the title shows. Other methods compare it with the "no track"
     * string, and it is saved across recreation. The view is looked up again after onStop or
     * playTrack clears titleView.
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
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The list travels to the manager through the static setter; the intent carries only the file
     * name. The setter must run before startService.
     */
    private void savePlaylistFile() {
        Intent launchIntent = new Intent("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.action.SAVE",
                null, this, Audio469947_PlaylistManager.class);
        // The file name must equal the one used by loadPlaylist, expandPlaylist and the
        // stream-and-cache load intent, or the list saved here and the list loaded later are
        // different files.
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469947_playlist.json");
        Audio469947_PlaylistManager.setCurrentPlaylist(playlist);
        startService(launchIntent);
    }

    /**
     * maxAge is in milliseconds. onCreate and onRestart pass one day, 24 * 60 * 60 * 1000 =
     * 86,400,000. onCreate passes 0 while track info is being shown or restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent launchIntent = new Intent("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.action.LOAD",
                null, this, Audio469947_PlaylistManager.class);
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469947_playlist.json");
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // This screen handles the manager's replies only through playlistReceiver, which is
        // registered between onStart and onStop.
        startService(launchIntent);
    }

    /**
     * The playlist set here is empty but carries the name, source, modes and owner class. The
     * manager fills it from the four resource arrays and saves it to the same file. The name
     * matches the direct build in onCreate.
     */
    private void expandPlaylist() {
        Intent launchIntent = new Intent("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio469947_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio469947/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // The template list goes to the manager before the service is started, carrying the
        // shuffle and repeat modes as getShuffleMode and getRepeatMode give them at this moment.
        Audio469947_PlaylistManager.setCurrentPlaylist(builder.build());
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469947_track_files);
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469947_track_titles);
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469947_track_descriptions);
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469947_track_types);
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469947_playlist.json");
        launchIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(launchIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on first use; after that, only its list is swapped. Auto-play starts
     * only if the service is stopped, or paused on a different list, so a paused track of this
     * same list is never restarted. autoPlayTrack is always cleared here once a playlist and the
     * service both exist. playFirstOnLoad is cleared unless neither request was pending.
     */
    private void refreshAdapter() {
        // Before onCreate has found the recycler view there is nothing to fill, and any pending
        // auto-play waits for a later call.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469947));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The stored scroll row is restored on every list swap, not only on the first fill.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // For example, with autoPlayTrack 2: a stopped service plays track 2, and a
                // service paused on this list plays nothing; either way autoPlayTrack becomes -1
                // and is not tried again.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Right playlist loaded - play it
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Right playlist loaded - play it
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so playFirstOnLoad is already false.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    // Keeps the position of the service's current track in a newly loaded playlist
    private void applyLoadedPlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Callers assign the loaded list to playlist before calling, so this compares the
                // service list with the loaded list itself. When they match, the index transfer is
                // skipped and only the playback state is copied.
                if (!serviceList.matches(playlist)) {
                    // A service on an unrelated playlist keeps its list; the early return also
                    // skips handing the loaded list to the service.
                    if (!serviceList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only while it still points at the
                    // item the service is playing. Otherwise the item is looked up in the loaded
                    // list, first by item and then by uri. -1 means it was not found, and
                    // isValidIndex rejects -1, so the loaded list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                // Rows draw their play or pause marks from the list's playbackState, so the
                // service's state is copied into the new list.
                loadedList.playbackState = audioService.getPlaybackState();
            }
            // Every path that gets here gives the loaded list to the service, including when the
            // service had no list at all.
            audioService.setPlaylist(loadedList);
            audioService.playlistIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Repeat and shuffle live in this named preferences file. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one, the mode comes from the activity's playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadSavedRepeat();
        // loadSavedRepeat returns OFF for a missing key, so this fallback runs only when
        // getAppPrefs returns null.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadSavedShuffle();
        // As with repeat, a missing key already reads as SEQUENTIAL, so the playlist and the
        // service are consulted only without a preferences object.
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * A missing key reads as OFF. valueOf throws on a stored name that is no longer a RepeatMode
     * constant, and applyRepeatMode stores name(), so renaming a constant breaks preferences that
     * were already saved.
     */
    private Playlist.RepeatMode loadSavedRepeat() {
        Playlist.RepeatMode loadedMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            loadedMode =
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return loadedMode;
    }

    /**
     * A missing PLAYLIST_MODE key reads as SEQUENTIAL. As with repeat, the stored value must be
     * the exact name() of a ShuffleMode constant, or valueOf throws.
     */
    private Playlist.ShuffleMode loadSavedShuffle() {
        Playlist.ShuffleMode loadedMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            loadedMode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return loadedMode;
    }

    /**
     * Falls back to row 0 when nothing is stored. The value is the first fully visible row saved
     * by saveListPosition.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * NO_POSITION (-1), meaning no row is fully visible, is stored as 0. The playback state and
     * current index are stored with it when a playlist exists. Nothing is saved while
     * layoutManager is null.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first row shown in full is saved. For example, with row 3 half scrolled off and
            // row 4 whole, 4 is stored and restoreListPosition later scrolls to 4.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        // playbackState.name() is called, so a playlist must carry a non-null
                        // playbackState whenever the position is saved.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before returning, so the values are stored by the time onPause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * This is true whenever the service holds this same list, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none. This
     * decides whether the ringtone item and action are offered.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager)Audio469947.this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; read-only media is treated as unavailable and blocks
     * setting any sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or with an empty name. Otherwise it depends only on whether
     * the file exists at the service's path.
     */
    private boolean isCacheFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * type is 1, 2 or 3, matching the context-menu group, and id is the track index. Both are kept
     * in the pending fields so that the rationale dialog, the write-settings result (code 50) or
     * the permission result can resume the same request. Once handled, they are reset to -1.
     */
    private void setSoundWithPermission(int type, int id) {
        pendingRequestCode = type;
        pendingSoundType = id;

        // Both the direct request and the rationale's OK button use the group number as the
        // request code, which onRequestPermissionsResult maps back to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(Audio469947.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted - check should we show request permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio469947.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it again
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is used here, not type, so a cancel that
                                // cleared the fields can never issue a request.
                                ActivityCompat.requestPermissions(Audio469947.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                // No explanation needed - request the permission
                ActivityCompat.requestPermissions(Audio469947.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setSoundFromTrack(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending fields are cleared after the call even when type is not 1, 2 or 3 and
            // nothing was set.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * The user is sent to the system write-settings screen for this package. The answer arrives in
     * onActivityResult under request code 50, which re-checks canWriteSettings and then goes on to
     * the storage-permission step. The pending fields must survive until then.
     */
    private void requestWriteSettingsPermission(final int type, int id) {
        pendingRequestCode = type;
        pendingSoundType = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here rather than taken from
                        // getPackageName(), so the settings screen opens for that fixed package.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * The checks run in this order: storage, playlist, valid index, not a live stream, and
     * ringtones only on devices with a phone radio. index may be -1 when nothing was pending,
     * which isValidIndex turns into the "could not get item" toast. type must be a RingtoneManager
     * type that getSoundTypeName knows, or the storage toast throws.
     */
    private void setSoundFromTrack(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // For example, a tablet without a phone radio can still set notification and alarm sounds,
        // but a ringtone request ends here with its own toast.
        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type;
        // SetRingtoneReceiver is registered in onStart for the RINGTONE_SET and ERROR actions
        // named after that service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts in setSoundFromTrack;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * If the menu is not built yet, the request is recorded so onCreateOptionsMenu can start the
     * animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            // Menu not ready yet, start once it is created
            progressRunning = true;
        }
    }

    /**
     * progressRunning is cleared even without a menu, so a later menu build will not start the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Callers pass one click listener that switches on BUTTON_POSITIVE and BUTTON_NEGATIVE, plus a
     * cancel listener. Both paths clear the pending request except a positive answer.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelActionListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelActionListener);
        builder.create().show();
    }

    /**
     * SEQUENTIAL is drawn dimmed in the secondary colour. SHUFFLE keeps the button's current
     * drawable and is only tinted with the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int foreColor = primaryColor;
        switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                foreColor = secondaryColor;
                break;

            // SHUFFLE falls through to the primary-colour filter below without changing the
            // drawable.
            case SHUFFLE:
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The activity's list is shuffled. The service's list is shuffled separately only if it does
     * not already share order with the activity's list, so a list shared by both is not shuffled
     * twice. Switching to SEQUENTIAL does not reorder anything here. The mode is stored as its
     * name() under PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is updated whichever playlist it holds, so a shuffle change on this
        // screen also applies to a list started elsewhere.
        Playlist serviceList = (audioService != null)? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so they change the mode without a toast.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OFF is dimmed, ONE_TRACK gets the repeat-one drawable, and ALL_TRACKS keeps the plain repeat
     * drawable at full colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton == null) {
            return;
        }
        int foreColor = primaryColor;
        switch (mode) {
            case OFF:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                foreColor = secondaryColor;
                break;

            case ONE_TRACK:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;

            case ALL_TRACKS:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is updated first, then the activity's list. The mode is stored as its name()
     * under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode newMode, String statusText) {
        if (audioService != null) {
            // The service gets the new mode whichever list it is playing.
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing more toasts.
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
     * -1 means the primary colour comes from the toolbar theme. If no toolbar theme is set,
     * primaryColor keeps its previous value. The secondary colour is derived from the theme, with
     * the primary colour given as input. Transport buttons and times use the primary colour; the
     * shuffle and repeat indicators use the secondary colour.
     */
    private void applyThemeColors(int foreColor) {
        if (foreColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foreColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = foreColor;
            }
        } else {
            primaryColor = foreColor;
        }
        // secondaryColor starts equal to primaryColor, so without a toolbar theme the indicators
        // are drawn in the same colour as the controls.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * False for a null uri and for the uri whose last lookup came back empty.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(statusMessage);
    }

    /**
     * The index is set on the playlist before the item is read from the adapter. Nothing is sent
     * unless the item exists and the service is connected. If the connection was dropped, the play
     * intent is also used to bind again, and bindPending stops onStart from binding twice.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is read without a check, so this must not run before onCreate has set it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service receives this activity's list before the play intent, so playing a track
            // here replaces whatever list the service held.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar treat the title as unknown and show the
            // service's title.
            titleView = null; // Make sure we update display
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * With no service, or with the service on another list, the bar returns to an idle display:
     * disabled, 0:00 and "no track". Otherwise it takes the duration, position and title from the
     * service.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The idle path covers both a missing service and a service on another list, so the two
        // look the same on this screen.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // The rows are redrawn in the idle case too, so they match the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return; // No audioService!
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // The maximum and the progress both come from the service, so the bar's range and
            // position use the same unit.
            seekBar.setMax(audioService.getDuration());

            // The title is forced only when the view has not been looked up or still shows "no
            // track".
            if (titleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                // Current track name OK, will be handled by broadcast
            } else {
                // Event was missed, force display
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPos = audioService.getPosition();
            // -1 means no position is known and is shown as 0:00.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int total = audioService.getDuration();
            setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

            if (audioService.isPlaying()) {
                // While playing, progressRunnable reposts itself every 1000 ms.
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            // Without a loaded track only the progress is reset; the title and both time labels
            // keep their earlier text.
            seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when this list is in the service. Otherwise only
                // the label follows the thumb.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });
        // The buttons follow the service's playing flag, filtered again through
        // isCurrentPlaylistPlaying inside updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service holds this
     * list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, a service playing a list started from another screen still leaves the play
        // button visible here.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        View play = playButton;
        if (play == null) {
            play = findViewById(R.id.play);
            // The lookup result is stored back into the field so later calls skip findViewById.
            playButton = (ImageButton) play;
        }
        if (play != null) {
            if (isPlaying) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }
        View pause = pauseButton;
        if (pause == null) {
            pause = findViewById(R.id.pause);
            pauseButton = (ImageButton) pause;
        }
        if (pause != null) {
            if (isPlaying) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops rescheduling once the service is not playing or onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            // The position is read again on each tick, so a seek made through the bar or elsewhere
            // shows within a second.
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Once the service stops playing the runnable is not posted again; updateSeekBar posts
            // it anew when a Playing state arrives.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Each tick flips the current time's visibility. stopTimeBlink leaves it visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the time and the second shows it again; stopTimeBlink
     * forces the label visible but does not reset this flag.
     */
    private boolean blinkState = false;

    /**
     * Unlike stopTimeBlink, this does not require currentTimeView; ticks before the lookup just do
     * nothing.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, so an early stop leaves the timer
     * running.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the label on first use; the cached reference survives onStop.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Forgets the running lookup and its item without cancelling the task.
     */
    void stopTrackInfoTask() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Resets only the saved scroll offset, so the next prepare of dialog 2 scrolls to the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Clearing infoTask and pendingItem first means a later cancel or save sees no fetch in
     * progress. The dialog work is posted to the handler, which was created on the UI thread, so
     * task callbacks can call this. The progress dialog (3) is removed before the info dialog (2)
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String sc = "";
                    // A non-empty stream title goes below the item title after two line
                    // separators. Listener counts and bitrate go in the comment section.
                    if (scInfo == null || scInfo == ShoutcastInfo.empty()) {
                        // Only null or the exact ShoutcastInfo.empty() instance takes this branch,
                        // because == compares references; an equal but separate empty object goes
                        // to the else branch.
                        infoTitle = item.title;
                    } else {
                        String line = System.getProperty("line.separator");
                        String title = scInfo.getSongTitle();
                        infoTitle = (title.length() > 0)
                                ? item.title + line + line + title
                                : item.title;
                        // online is numeric and any non-zero value shows the online status; the
                        // five status lines are joined with the platform line separator.
                        sc = getString(scInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + line
                                + getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + line
                                + getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + line
                                + getString(R.string.metadata_max_listeners, scInfo.maxListeners) + line
                                + getString(R.string.metadata_bitrate, scInfo.bitrate);
                    }
                    infoComment = sc;
                    // Artist, album and genre are cleared so sections left from an earlier track
                    // are hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                    // The url section shows the item's uri, and its presence is what makes
                    // onPrepareDialog restore the scroll offset.
                    infoUrl = item.uri;
                    trackInfoScrollY = 0;
                    infoAvailable = true;
                    // showDialog(2) builds the dialog through onCreateDialog on first use and
                    // calls onPrepareDialog each time, which fills it from the fields set above.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Checks the cached files of the playlist and updates their cache status
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the receiver before execute; doInBackground reads the activity's playlist and
         * both services through it off the UI thread.
         */
        Audio469947 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // True when any cache entry was changed, which is the only case in which onPostExecute
            // redraws the list.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Scan tracks, get cache status, and take action

                boolean checkPaths = NetworkUtils.isCacheAvailable();
                // When isCacheAvailable was false, every file check below fails: complete entries
                // lose their flag and DOWNLOADED ones go back to NONE. Queued downloads start only
                // while isConnected is true.
                boolean enqueue = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    // Service connected
                    boolean serviceChecked = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, serviceChecked is false, so no row is
                    // treated as the service's current item and no playing mark is kept.
                    AudioItem current = serviceChecked
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // isCancelled is checked per row so the cancel from onStop ends the scan
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean matchingUri = AudioItem.areSame(item, current);

                        if (activity.audioCacheService.hasItem(uri)) {
                            // cacheItem is used without a null check, so hasItem returning true
                            // must mean getItem returns an entry.
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A complete entry whose file is missing, or whose paths cannot be
                            // checked, loses its complete flag.
                            if (cacheItem.complete) {
                                // Complete file
                                boolean validCache = checkPaths && activity.isCacheFileValid(cacheItem.fileName);
                                if (!validCache) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            } else {
                                // A DOWNLOADED entry becomes complete if its file exists;
                                // otherwise it goes back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Partially downloaded file
                                    boolean validCache = checkPaths && activity.isCacheFileValid(cacheItem.fileName);
                                    if (!validCache) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                            // For example, a STREAMING row that is not the service's current item
                            // is set to STOPPED below; if it is current and the service plays or
                            // is paused, the next block sets it to STREAMING, PLAYING or PAUSED
                            // instead.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads start only when downloading is allowed and the item
                            // is cacheable and not a live stream.
                            if (enqueue && status == CacheItem.CacheState.QUEUED) {
                                // Item download queued, but download not started
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!serviceChecked || !matchingUri)) {
                                // Marked as playing, but not the service's current item
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item is marked STREAMING, PLAYING or PAUSED. A
                        // stopped current item is left unchanged.
                        if (serviceChecked && matchingUri) {
                            // Currently playing or paused
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Service not connected
                    int count = activity.playlist.size();
                    // Without a service only the file checks run: queued downloads are not started
                    // and playing marks are not reset.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.complete) {
                                // Complete file
                                boolean validCache = checkPaths && activity.isCacheFileValid(cacheItem.fileName);
                                if (!validCache) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Partially downloaded file
                                    boolean validCache = checkPaths && activity.isCacheFileValid(cacheItem.fileName);
                                    if (!validCache) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task never redraws, even if entries changed.
            if (!isCancelled() && changed) {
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
    }

    /**
     * Request code 50 comes only from requestWriteSettingsPermission. resultCode is not read;
     * canWriteSettings is asked again, because the settings screen reports the grant only through
     * that check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // App MANAGE_WRITE_SETTINGS started, check results (permission granted?)
                if (canWriteSettings()) {
                    // Permission granted (so user says)
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        // Reaching here needs both pending fields still set; a cancel or negative
                        // answer in the earlier dialog would have reset them to -1 and skipped
                        // this call.
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    // Permission denied, reset pending stuff
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;

            default:
                // Don't know what this is, pass it on
                break;
        }
        // super receives every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next move only
     * the local index when the service is on another list, because isCurrentPlaylistPlaying
     * already implies a service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this list to the service even when the service held another one, then
            // asks it to play the current index, so an index moved by prev or next while another
            // list played is what starts here.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);

        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Only the local index moves, and the rows are redrawn with the new index.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Shuffle toggles, while repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the controls, restores saved state and then either asks the manager for the list or
     * builds it directly. The services are bound later, in onStart, so nothing starts playing from
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469947_activity_title);

        // The music controls are inflated from a stub, so every control lookup below depends on
        // this inflate having run.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        // Prev, next, shuffle and repeat are wired to onClick but not cached, unlike play and
        // pause.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler. Later code reads recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // item changes need no relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccent == -1) {
            defaultAccent = AppTitles.getTitleIndex(this);
        }

        // Track info counts as restoring when the dialog was open or a fetch was still pending.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // infoAvailable takes the same flag, so dialog 2 has content again if it is shown
            // after recreation.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoAvailable = restoringTrackInfo;
            statusMessage = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("InfoGenre");
            infoComment = savedInstanceState.getString("InfoComment");
            infoUrl = savedInstanceState.getString("InfoUrl");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Restore data from intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // playFirstOnLoad is reset on every creation, so only autoPlayTrack can request playback
        // from the intent.
        playFirstOnLoad = false;

        // If the manager is already loading, its broadcast will deliver the list. Expandability is
        // worked out again only on a fresh start.
        if (!Audio469947_PlaylistManager.isLoading(this)) {
            // Playlist manager not already loading, do it
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio469947_track_types,
                    R.array.Audio469947_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. 0 is used while track info is
                // shown or restored.
                long maxAge = !infoAvailable && !restoringTrackInfo
                        ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list without expandable tracks is built directly from the resource arrays,
                // with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio469947/playlist_10";
                // fromResources returns the builder that carries the tracks, and the remaining
                // settings are put on that builder.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio469947_track_files,
                        R.array.Audio469947_track_titles,
                        R.array.Audio469947_track_descriptions,
                        R.array.Audio469947_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerName = getClass().getName();

                playlist = trackBuilder.build();
                // The service is not bound yet, so refreshAdapter only fills the list and restores
                // the scroll row; auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio469947_track_types,
                        R.array.Audio469947_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the refresh animation, which waits in progressRunning
            // until the menu exists.
            if (Audio469947_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the toolbar theme colors to the player controls
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 is the progress dialog shown while info is fetched.
     * OK or cancel on 2 clears infoAvailable, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is replaced each time dialog 2 is built, so onPrepareDialog and
                // onSaveInstanceState work on the current dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info_audio469947, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK clears the flag so a later save records the dialog as closed.
                                infoAvailable = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                infoAvailable = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // The progress dialog is indeterminate, and backing out of it triggers the cancel
                // listener below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops the fetch and clears pendingItem, so a later save does not
                        // restart it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Loads the content ad into the same layout again when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback does not post dialogs to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            // Make sure we stop getting info, if activity is destroyed
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets audio_main, which must contain the music_controls stub and the recycler view that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabledFlag) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A start requested before the menu
        // existed runs now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled starts true; cases that should also reach the superclass set it false.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes to the superclass
                // unchanged.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report unhandled even after the mode changes, so the
                // superclass also receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text comes first from the service's loaded track, with its uri when remote.
            // Failing that it is the description of the playlist's current item, and failing both
            // it is the app title.
            case R.id.share:
                String message = "";
                // For example, a remote stream with now-playing text "Show" shares the
                // listening_to text for "Show", a space, then the stream uri.
                if (audioService != null && audioService.hasTrack()) {
                    // Have current track - tell user we're listening to it
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        // The "no track" text is not shared as a title, but a remote item's uri
                        // can still follow.
                        message = getString(R.string.listening_to, title);
                    }

                    // If we're streaming a show, append stream URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Loaded playlist with at least one track - about to start playing
                    AudioItem currentItem = playlist.getCurrentItem();
                    // A current index of -1 means no current track, and the message then falls
                    // back to the app title.
                    message += describeItem(currentItem);
                }
                if (message.length() == 0) {
                    // defaultAccent, filled in onCreate, is passed to AppTitles.getTitle to pick
                    // the app title.
                    message = getString(R.string.listening_to, AppTitles.getTitle(this, defaultAccent));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        // Handled items return true without reaching the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The group id carries the action and the item id carries the track index;
     * onContextItemSelected reads them back. The ringtone entry needs a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the info entry; onContextItemSelected answers it by showing dialog 3.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            // A null item still gets the sound and share entries, under the generic header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dispatches on the group id with the item id as the track index. Groups 1 to 3 go through the
     * write-settings and storage steps, 4 shares, 6 opens info, and 11 to 19 drive caching and
     * playback. Unknown groups and an item id of -1 go to the superclass; every handled group
     * returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem trackItem;
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // On API 23 and above, write-settings is granted before the storage
                        // permission is checked.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            // Android 6.0+, write settings permission not yet granted
                            requestWriteSettingsPermission(1, position);
                        } else {
                            // Android < 6.0, or has permission - proceed
                            setSoundWithPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Notification and alarm follow the same two-step path as the ringtone, with 2
                    // and 3 carried along as the pending request code.
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            // Android 6.0+, write settings permission not yet granted
                            requestWriteSettingsPermission(2, position);
                        } else {
                            // Android < 6.0, or has permission - proceed
                            setSoundWithPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            // Android 6.0+, write settings permission not yet granted
                            requestWriteSettingsPermission(3, position);
                        } else {
                            // Android < 6.0, or has permission - proceed
                            setSoundWithPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String title = describeItem(trackItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppTitles.getTitle(this, defaultAccent));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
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

                case 11: // Stream and cache
                    if (playlist == null) {
                        break;
                    }
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        // The play intent names AudioService and its PLAY action directly instead
                        // of asking the bound service, so it can be built while unbound.
                        Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // Besides the index, the play intent carries the player type, the playlist
                        // id, the manager's action prefix, the title when present, and a
                        // PendingIntent that loads this screen's playlist file.
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469947_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio469947_PlaylistManager.createLoadIntent(this,
                                "Audio469947_playlist.json");
                        // Each PendingIntent gets a fresh IdGenerator request code. With flags 0,
                        // an existing PendingIntent with an equal intent and the same code would
                        // be reused with its old extras, so the track index and title would not
                        // change.
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pIntent != null) {
                            if (audioCacheService != null) {
                                // pIntent is handed to the download so the play request can be
                                // started once the download allows it. Without a bound cache
                                // service, the same request is sent as a DOWNLOAD intent with
                                // AUTOPLAY true.
                                audioCacheService.downloadFile(trackItem.uri, false, true, pIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", pIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12: // Cache only
                    if (playlist == null) {
                        break;
                    }
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY false goes to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13: // Cancel caching
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the track the same way a row tap does.
                case 14: // Normal play
                case 15: // Normal play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the track this list is currently playing in the
                // service.
                case 16: // Pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // The current track is rewound to 0. For any other track, its cached size is reset
                // to 0 through the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Currently playing
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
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

                case 19: // Delete from cache
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Deletion goes through the bound cache service when there is one, and
                            // otherwise through a DELETE intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // pendingItem is set before showDialog(3), whose onPrepareDialog starts the fetch.
                case 6: // Info
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;


                default:
                    // Unknown groups return the superclass's answer instead of true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // An item id of -1 carries no track, so the superclass handles the item.
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions mean no valid row.
        if (position < 0) {
            // Invalid track
            return;
        }
        // Row taps share playTrack with the context menu's play groups.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dialog 2 fills each optional section from the info fields. Its heading, line and text
     * are shown or hidden together. Dialog 3 starts the fetch for pendingItem each time it is
     * prepared, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Without content or a built view, dialog 2 is shown without being refilled.
                if (!infoAvailable || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                String text = infoTitle;
                if (textView != null) {
                    // The title section is not hidden, so a missing title falls back to the
                    // track_has_no_title text.
                    textView.setText((text != null && text.length() > 0)
                            ? text
                            : getString(R.string.track_has_no_title));
                }

                View line = trackInfoView.findViewById(R.id.artist_heading);
                View temp = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                text = infoArtist;
                if (text != null && text.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                line = trackInfoView.findViewById(R.id.album_heading);
                temp = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                text = infoAlbum;
                if (text != null && text.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                line = trackInfoView.findViewById(R.id.genre_heading);
                temp = trackInfoView.findViewById(R.id.genre_line);
                textView = (TextView) trackInfoView.findViewById(R.id.genre_text);
                text = infoGenre;
                if (text != null && text.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                line = trackInfoView.findViewById(R.id.comment_heading);
                temp = trackInfoView.findViewById(R.id.comment_line);
                textView = (TextView) trackInfoView.findViewById(R.id.comment_text);
                text = infoComment;
                if (text != null && text.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                line = trackInfoView.findViewById(R.id.url_heading);
                temp = trackInfoView.findViewById(R.id.url_line);
                textView = (TextView) trackInfoView.findViewById(R.id.url_text);
                text = infoUrl;
                if (text != null && text.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);

                        // Only the url section restores the scroll offset, so a dialog without a
                        // url opens at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Start download of AudioItem details
                final AudioItem item = pendingItem;
                // With no item, the progress dialog is removed in a later post rather than during
                // this prepare call.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio469947TrackInfoFailure(this));
                    }
                } else if (item.type.isLive()) {
                    // A stream whose last lookup came back empty is not fetched again; the dialog
                    // shows only the item's own data.
                    if (isNewHtml(item.uri)) {
                        // pendingItem stays set while the lookup runs, so onSaveInstanceState
                        // saves it and a recreated activity fetches again; it is cleared when
                        // showTrackInfo runs.
                        pendingItem = item;
                        HtmlInfoTask.DownloadListener listener = new Audio469947StatusPageListener(this, item);
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
                        infoTask = htmlInfoTask;
                        htmlInfoTask.execute(item.uri);
                    } else {
                        // Show what we've got
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio469947TrackInfoListener(this, item);
                    // Assets are opened as an AssetFileDescriptor for AssetInfoTask; any other
                    // non-live item goes to StreamInfoTask by its uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        AssetFileDescriptor afd;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed, and both lead to the fallback below.
                            afd = getAssets().openFd(uri);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The fallback is posted rather than run, so dialog 3 is removed
                                // after this prepare call returns.
                                handler.post(new Audio469947TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
                break;

            default:

                break;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF keeps the default, repeat_mode_off.
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a new instance can restore the scroll.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * requestCode equals the sound group (1, 2 or 3) set in setSoundWithPermission. An empty
     * grantResults means the request was cancelled, and nothing is set. The pending fields are
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * For expandable lists, an EXPANDED status expands again, and SAVED reloads with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio469947_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys must match the reads in onCreate, including "LastBad7Html". The scroll offset is
     * saved only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // pendingItem is written only while a fetch is pending, so a missing key reads back as
            // null in onCreate.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", statusMessage);
        outState.putBoolean("ShowingTrackInfo", infoAvailable);
        if (infoAvailable && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll position replaces the stored one, so recreation reopens the
                // dialog at the same offset.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("InfoGenre", infoGenre);
        outState.putString("InfoComment", infoComment);
        outState.putString("InfoUrl", infoUrl);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers; onStop undoes
     * each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind before onServiceConnected arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in onServiceConnected, so this guard depends on the
        // connection having arrived, not on a bind having been requested.
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once. onStop unregisters it and sets it to null, so the next
        // onStart registers it again.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app833853.Audio469947.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The idle or current state is shown right away, before the service connects.
        updateSeekBar();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless a save is already in progress.
        if (playlistExpandable && !Audio469947_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            // A cancelled AsyncTask reports to onCancelled instead of onPostExecute, so this task
            // cannot redraw the list after the activity stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // serviceBound is cleared here as well, because unbindService does not call
            // onServiceDisconnected.
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing bindPending lets the next onStart bind again.
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            // cacheBound is cleared by hand for the same reason, so the next onStart binds the
            // cache service again.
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

        // The views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // The animation is collapsed and progressRunning cleared, so a rebuilt menu does not start
        // it again on its own.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int accent, int themeTextColor) {
        // -1 leaves the controls' background unchanged. The text colour is still applied, and -1
        // there means the theme's colour.
        if (accent != -1) {
            toolbarColor = accent;
            // Whatever view carries the music_controls id is cast to LinearLayout, so it must be
            // one.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
