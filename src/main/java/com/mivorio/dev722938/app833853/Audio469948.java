/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with
 * downloads and cache state handled by a bound AudioCacheService. The playlist is either built
 * directly from four resource arrays or, when those arrays describe an expandable list, obtained
 * from Audio469948_PlaylistManager through LOAD, EXPAND and SAVE intents whose results come back
 * as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * local receivers, and onStop saves, unbinds and unregisters them, so the service fields can be
 * null at any point outside that window. Shuffle and repeat modes are stored in SharedPreferences
 * and applied to both the activity's playlist and the service's. A context menu per track leads to
 * track-info dialogs, to setting a ringtone, notification or alarm sound after two permission
 * steps, and to share, download and cache actions; CacheSyncTask then reconciles cache entries
 * with files and playback state.
 */
package com.mivorio.dev722938.app833853;

import android.Manifest;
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
 * The activity is its own click listener for the transport and indicator buttons and its own
 * track-click and track-menu listener for PlaylistAdapter, so every row tap and row context menu
 * comes back into onTrackClick, onCreateTrackMenu and onContextItemSelected below.
 */
public class Audio469948 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Index of the app title used for fallback share text; -1 means not yet resolved, and onCreate
     * fills it from AppTitles.getTitleIndex only in that case.
     */
    int themeIndex = -1;
    /**
     * Sound type of a pending set-sound request (1 ringtone, 2 notification, 3 alarm) or -1 when
     * none; the same value is passed as the runtime-permission request code, so
     * onRequestPermissionsResult can dispatch on it directly.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for a permission step, or -1; it is always set and
     * cleared together with permissionRequestCode.
     */
    private int pendingItemIndex = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle; several handlers compare it with the no_track string to
     * decide whether the title may be replaced or blanked, and it survives recreation through the
     * "StatusText" key.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so quick successive mode changes replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the time texts and active indicators;
     * applyThemeColors replaces the initial value once the toolbar theme or swatch is known.
     */
    private int activeColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Tint for shuffle and repeat indicators in their off state; applyThemeColors derives it from
     * activeColor, falling back to activeColor itself when no toolbar theme attribute exists.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in both
     * methods keep registration and unregistration paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Most recent sync task started after a playback state broadcast; onStop cancels it so it does
     * not run on against a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Contents of the track-info dialog (id 2), filled by fillTrackInfo and written to the
     * instance state, so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set from the binder in the connection callbacks; handlers test it for null because binding
     * is asynchronous and the fields stay null until the first connection.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private static boolean sFirstLaunch = true;

    // Shared parent checker for all instances
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * serviceBound becomes true in onServiceConnected, while bindRequested is set as soon as
     * bindService is issued, so onStart does not issue a second bind while the first is still
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refresh action item, null until onCreateOptionsMenu runs or when the refresh item was
     * removed; startProgressWhenReady records an animation request made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item,
     * and is saved so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    private boolean retainedForConfig;
    /**
     * The activity's own playlist; it is replaced by the service's instance in onServiceConnected
     * when isSamePlaylist holds, and by the manager's list on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Gate both the context-menu entries and their handlers; each handler re-checks its flag, so a
     * menu item cannot act when its option is off.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while dialog 2 shows real content; onPrepareDialog fills the dialog only when it is
     * set, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private AsyncLoader pendingCacheInfo;
    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager;
     * then the list arrives by broadcast instead of being built in onCreate, and onStop and
     * onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the service and the playlist are present;
     * onCreate sets it false and each consumer clears it after use.
     */
    private boolean autoPlayFirst;

    /**
     * A live item whose uri equals this value is not fetched again for track info; declared
     * volatile, so a write from any thread is visible to the UI thread's next read, and it is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Running fetch behind the progress dialog (id 3); it is cancelled when that dialog is backed
     * out of and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as "GettingTrackInfo" so onCreate can tell that a
     * fetch was under way when the activity was recreated.
     */
    AudioItem pendingItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Visibility to apply on the blinker's next tick; the blink runnable flips it after each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread even when posted from elsewhere.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshList first finds both playlist and service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it refreshes the controls, reconciles the two
     * playlists and then starts any requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; the
            // code below still tests audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service that is already paused on this list gets the blinking time display at
            // once, as the Paused broadcast would have set it.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Synchronize our playlist with the one the service has.
            if (playlist != null && audioService != null) {
                // Three cases: the service holds the same non-empty list, so both sides adopt the
                // service's instance; the service holds nothing, so it is given ours; or it holds
                // a different non-empty list, in which case neither list changes.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // See if the service is playing our current list
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one Playlist object means the service's current index and
                        // playback state appear in this activity's list and adapter without
                        // copying.
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
                        if (rva != null) {
                            rva.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Use our playlist this time
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayFirst; both flags are
                // consumed here so the auto-play fires only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the stored modes because the service may have been
            // connected before the views were tinted for its state.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects "audio_cache.dat" as the cache and
     * calls mergeAndDeleteFile on "Audio469948_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio469948_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing pendingCacheInfo here drops any cache info tied to the lost connection.
            cacheBound = false;
            pendingCacheInfo = null;
        }
    };

    // Blinks the current time display on and off
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the visibility chosen by timeVisible and then inverts it, so
            // successive ticks alternate visible and invisible; the null check covers the view not
            // yet being looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                int visibility = timeVisible
                        ? View.VISIBLE
                        : View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    // Update the time display and slider
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reposts itself every 1000 ms only while the service reports isPlaying,
            // so it stops by itself after a pause or stop; it also stops once onStop has nulled
            // seekBar.
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                // A position of -1 from the service is shown as "0:00"; any other value is both
                // the bar progress and, formatted by TimeFormatter, the current time text.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Row tap from PlaylistAdapter; a negative position, as RecyclerView reports for a row no
     * longer bound, is ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the row position, so onContextItemSelected can recover both from the
     * chosen item.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        // Track info is offered only when the item exists; otherwise the header falls back to a
        // generic title and the remaining options are still added.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone option appears only on devices whose TelephonyManager reports a phone type.
        if (this.showRingtoneOption && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the transport and indicator buttons registered in onCreate; play, pause and stop
     * send intents to the bound service's own class and do nothing while the service is not bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                if (audioService == null) return;

                // The service is handed this playlist before the PLAY intent so it plays from our
                // list, starting at the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Start playing at current track
                int index = playlist != null ? playlist.getCurrentIndex() : 0;

                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);

                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.pause: {
                if (audioService == null) return;
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

            case R.id.stop: {
                if (audioService == null) {
                    return;
                }
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

            case R.id.prev: {
                // Previous and next go through the service only when it plays this list; otherwise
                // only the local cursor moves and the list is redrawn so the highlighted row
                // follows, with no sound started.
                if (isPlayingCurrentPlaylist()) {
                    // We are using the service
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    // We are using the service
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter rva = this.recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.indicator_shuffle: {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL; setShuffleMode applies, stores and announces it.
                Playlist.ShuffleMode mode = getShuffleMode();
                String toast;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, toast);
            }
            break;

            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing its
                // own toast; the stored mode comes from preferences first, through getRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toast = null;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toast);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toast);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toast);
                        break;

                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means no position, so
        // the item goes to the superclass unhandled.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3; onPrepareDialog for id 3 then
        // reads pendingItem and starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Each sound option first needs the system-settings write right; without it
                // requestWriteSettings records the request and onActivityResult resumes it, and
                // with it the storage-permission step follows directly.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    // Shares plain text built by describeItem, or the app title line when that
                    // text is empty; a missing item or playlist shows an error toast and sends
                    // nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Download and play applies only to downloadable, non-live items; a PLAY intent for
            // AudioService is prepared now and handed to the cache as a PendingIntent to be fired
            // when the download completes.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // the system treats PendingIntents with equal intents and equal request
                        // codes as one and ignores differing extras, which would reuse an earlier
                        // track index.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio469948_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
                        }
                        // The nested load intent lets the play request bring the playlist back
                        // from "Audio469948_playlist.json" through the manager.
                        Intent loadIntent = Audio469948_PlaylistManager.createLoadIntent(this, "Audio469948_playlist.json");
                        playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same PendingIntent and AUTOPLAY set to true.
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
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download only follows the same bound-or-start pattern as above, with
                    // AUTOPLAY false and no play intent.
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
            }
            break;

            case 13: {
                // Cancelling a download needs a bound cache service; unlike download and delete
                // there is no intent to use when it is unbound.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; auto-play is switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: {
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    // Rewind seeks the service to 0 only for the current track of this list; for
                    // any row it also resets the cache item's stored size to 0, and the list is
                    // redrawn only when something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deleting a cached file works through the bound service, or by starting
                        // the service with a DELETE intent carrying the item's uri.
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
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports handled, even when a guard above skipped the action.
        return true;
    }

    /**
     * On return to a stopped activity an expandable list is refreshed from the manager's stored
     * status: EXPANDED triggers a new expansion, SAVED reloads the file with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio469948_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here rather than in onStop stores the scroll position and playback state before
        // any config change or process loss.
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds managed dialogs: 2 is the track-info view and 3 the progress dialog shown while info
     * is fetched; their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }});

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }});

                dialog = builder.create();
            }
            break;

            case 3: {
                // Managed dialogs are created once and reused; the cancel handler calls
                // removeDialog(3) so the next showDialog(3) builds a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling stops the fetch and clears pendingItem, so a late result from the
                // cancelled task has no item to show.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User hit BACK to dismiss the dialog
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }});
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, so each showing of dialog 3 starts a new fetch and each showing of
     * dialog 2 re-reads the track-info fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // show track info
                // Content is written only while showingTrackInfo is set; otherwise the dialog
                // keeps whatever it last showed.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, shoutcast and description each show their heading,
                    // divider and text only when the text is non-empty, and hide all three with
                    // GONE otherwise; fillTrackInfo sets artist, album and year to "" so for those
                    // items the three rows stay hidden.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the scroll view is laid out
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3: // get track info
                // The item is taken from pendingItem; with none, a failure runnable is posted so
                // the dialog is handled after onPrepareDialog returns.
                AudioItem workItem = pendingItem;
                if (workItem != null) {
                    // Live items are read as a status page from their uri; other items are read
                    // from an asset file descriptor or from the uri as a stream.
                    if (workItem.type.isLive()) {
                        String html = workItem.uri;
                        // For live items the uri is fetched as HTML. A uri equal to lastBadHtml is
                        // not fetched again; the dialog shows the item with ShoutcastInfo.empty()
                        // instead.
                        if (isNewHtml(html)) {
                            pendingItem = workItem;
                            // The listener is built around this activity and the item, so a
                            // finished page fetch can report back through showTrackInfo.
                            HtmlInfoTask.DownloadListener listener = new Audio469948StatusPageListener(this, workItem);
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(html);
                        } else {
                            showTrackInfo(workItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // pendingItem is reassigned to the same item, keeping it set for
                        // onSaveInstanceState while the task runs.
                        pendingItem = workItem;
                        TrackInfoCallback listener = new Audio469948TrackInfoListener(this, workItem);
                        if (workItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Asset names are resolved against the playlist's folder when it
                                // is non-empty: folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3", while an empty or null folder opens "a.mp3".
                                String assetName = workItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch state is cleared and a
                                // fallback runnable is posted, so the dialog reacts after
                                // onPrepareDialog returns instead of inside it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio469948TrackInfoFallback(this, workItem));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read from their uri by
                            // StreamInfoTask, and the task is stored so the dialog's cancel can
                            // stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(workItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio469948TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, so those are never fetched; a null
     * lastBadHtml blocks nothing except a null uri.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Cancels the running fetch and drops references before the superclass tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no phone; if no TelephonyManager is returned the
     * device is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission step for setting a sound: the pending type and index are stored first, so
     * the dialog buttons and onRequestPermissionsResult can continue the request after the user
     * answers.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        // Check permission to access external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation that we need to access external storage?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK asks for the permission with the stored type as
                // request code; Cancel, any other button or dismissal clears the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio469948.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showOkCancelDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed; request the permission automatically
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted
            switch (type) {
                // With storage permission already held the sound is set at once and the pending
                // request cleared, so no permission callback is awaited.
                case 1:
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false, since the
     * sound file cannot be written there.
     */
    private static boolean isExternalStorageMounted() {
        String ext_state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(ext_state)) {
            return false;
        }

        return true;
    }

    /**
     * Request code for the write-settings screen, kept apart from 1 to 3, which are the
     * runtime-permission codes for the sound types.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * The settings screen's result code is not used; whether the user granted the right is
     * re-checked with canWriteSettings, and a still-pending request continues into the
     * storage-permission step.
     */
    @Override
    public void onActivityResult(int code, int resultCode, Intent intent) {
        switch (code) {
            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(code, resultCode, intent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // From Android M on, changing system sounds needs the special write-settings right, which
        // Settings.System.canWrite reports; earlier versions grant it at install, hence true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = this;
            boolean privateCanWriteSettings = Settings.System.canWrite(context);
            return privateCanWriteSettings;
        }

        return true;
    }

    /**
     * First permission step: stores the request, then explains in a dialog; OK opens the system
     * screen for this package and its result arrives in onActivityResult under
     * REQUEST_CHANGE_SETTINGS.
     */
    private void requestWriteSettings(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to allow changing system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showOkCancelDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showOkCancelDialog(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the sound type stored in setSoundWithPermission; an interrupted request
     * returns empty arrays, which the length checks treat as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, so a later callback
        // cannot act on a stale index.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and for ringtones a phone; the first failure shows its toast and
     * returns. The work is then done by SetRingtoneService with the item, the playlist folder and
     * the sound type.
     */
    private void setSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem ae = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (ae == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (ae.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", ae);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types used by the callers; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    // Load the list with playlist items
    private void refreshList() {
        // The adapter is created once with this activity as its listeners and afterwards only
        // given the new playlist, so scroll state and listeners survive reloads.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio469948);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restores the scroll position saved by saveListPosition after the data is in place.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads stopped, or paused on a different
                // list: a service playing anything, or paused on this same list, is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed whether or not it played, so a later refresh does not
                // start the track again.
                autoPlayTrack = -1;
            } else {
                // Without autoPlayFirst the method returns here, leaving that flag untouched;
                // otherwise it is cleared at the end after one attempt.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * App-wide preferences file holding the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE"; the list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this activity's list and to the service's list, redraws the indicator,
     * stores it and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

        // Apply to current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply to playlist in service
        Playlist playlist = this.audioService != null ? audioService.getPlaylist() : null;
        // When the service's list already has the same order as ours, as when both refer to one
        // instance shuffled just above, it is not shuffled a second time, so both keep one order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Update preferences file
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is current before getShuffleMode
                // reads it again.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the plain shuffle icon in inactiveColor; SHUFFLE keeps the
     * current icon and uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (ib == null) {
            return;
        }

        int color;
        switch (mode) {
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;
        }

        ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service takes the mode through setRepeatMode and the local list through its repeatMode
     * field, so both follow the same value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        // Apply to playlist in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Apply to current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Update preferences file
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * ONE_TRACK switches to the repeat-one icon; OFF and unknown modes restore the plain icon, and
     * only ONE_TRACK and ALL_TRACKS get activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        int color;
        switch (mode) {
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
        }

        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The stored mode applies across lists; the playlist, then the service, then SEQUENTIAL are
     * used only when loadShuffleMode returns null, which happens only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();  // returns user's last selection, even for a different list
        if (mode == null)  {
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode(); // returns user's last selection, even for a different list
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
     * getString falls back to SEQUENTIAL's name when the key is missing, so a first launch yields
     * SEQUENTIAL; Enum.valueOf throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same scheme as loadShuffleMode with OFF as the default name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from the activity's own preferences, defaulting to 0 so a first launch
        // starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row
            // is fully visible; that case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state name and current track index are stored beside the
                    // position whenever a playlist exists.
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
     * The test most handlers use: a bound service whose playlist isSamePlaylist reports as ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before the menu exists there is no item to expand, so the request is kept in
     * startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Share is forced into the action bar when enabled; refresh is kept only when
     * needRefreshAction is true and picks up a deferred refresh animation once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument onCreateOptionsMenu with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the checkbox states for shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)  {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)  {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    default:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The manager receives the playlist through its static current-playlist slot, set before the
     * SAVE intent is sent so the service finds the list when it handles the intent.
     */
    private void savePlaylist() {
        // Update and save the playlist
        final Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.action.SAVE",
                null,
                this,
                Audio469948_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469948_playlist.json");
        Audio469948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * handled defaults to true; the shuffle entries and any repeat entry chosen without a playlist
     * leave it false, so the superclass also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true; // assume we will handle it here

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(Audio469948.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text prefers the service's now-playing text, unless it is the no_track text,
            // plus the uri of a remote current item; otherwise the local current item through
            // describeItem; otherwise the app title line.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, statusText);
                    }

                    AudioItem ae = audioService.getCurrentItem();
                    if (ae != null && ae.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ae.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                // something we don't know how to handle; do default menu processing
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the present parts: title "Song", artist "A",
     * year "1999" gives "Song (A, 1999)"; remote items append a space and their uri; a track with
     * no title is described by its uri alone. The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String oid = item.title;
            if (oid != null && oid.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);
                description = oid;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                oid = item.uri;
                if (oid != null && oid.length() > 0) {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    // Ask the playlist manager to expand the playlist from the track resources
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio469948_PlaylistManager.class);

        // A new, empty playlist with the fixed id, the stored modes and this class as owner is
        // placed in the manager's slot; the manager fills it from the four resource arrays and
        // answers with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio469948/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();

        // Set the current playlist; it will be expanded by the service.
        Audio469948_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469948_track_files);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469948_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469948_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469948_track_types);

        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469948_playlist.json");

        // Save the playlist after expanding it
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Fills the dialog fields for a live item. With real data the title gets the current song
     * after two line separators (title "Radio", song "Tune" gives "Radio", a blank line, "Tune")
     * and the shoutcast section lists status, listener counts and bitrate; artist, album and year
     * are set to "" so those rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, as a shared "no data" value.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            String descriptionLf = info.getSongTitle();
            if (descriptionLf.length() > 0) {
                descriptionLf = eol + eol + descriptionLf;
            }
            trackInfoTitle = item.title + descriptionLf;

            // The online flag chooses between the online and offline status text: any non-zero
            // value counts as online.
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state without showing any dialog.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Resets the stored scroll offset so the next track-info dialog opens at the top.
     */
    void checkLogo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fetch state is cleared at once; the dialog work is posted to the UI-thread handler, so the
     * method can be called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is shown, and
                    // showingTrackInfo is set first so onPrepareDialog fills the new dialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item so onCreate can mark track info as pending; the
        // scroll offset is read from the live view only while the info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The track-info texts are saved even when no dialog is showing, so the fields match
        // whichever dialog comes back.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to load the saved playlist file; the maximum age in milliseconds is passed
     * on, e.g. DateUtils.DAY_IN_MILLIS, which is 86,400,000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.action.LOAD",
                null,
                this,
                Audio469948_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469948_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is taken here so onStart can register the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469948_activity_title);

        // Setup the controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id the inflated view keeps the id from its own layout instead
            // of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View container = stub.inflate();
            if (container == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already known, and each gets this activity as click
        // listener only when found.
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // read and set its scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTitles.getTitleIndex(this);
        }

        // get these saved values before proceeding
        boolean trackInfoPending;
        // A showing info dialog or a fetch in progress marks track info as pending, which later
        // makes the playlist load use a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is restored directly from the saved status text, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading, an expandable list is requested from the saved
        // file, while a fixed list is built here from the resource arrays and shown at once.
        if (!Audio469948_PlaylistManager.isLoading(this)) {
            // Should we expand this playlist?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio469948_track_types,
                    R.array.Audio469948_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the usual maximum age; with track info showing or pending, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Since we're not expanding this one, we don't do a manual refresh
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio469948/playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio469948_track_files,
                        R.array.Audio469948_track_titles,
                        R.array.Audio469948_track_descriptions,
                        R.array.Audio469948_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else { // still loading
            // While a load is running the flags come from saved state on recreation and are
            // computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio469948_track_types,
                        R.array.Audio469948_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way keeps its refresh animation running in the new
            // activity.
            if (Audio469948_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow changing the music stream volume with the volume control buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The current display rotation is read once and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);    // Might start out with a theme-specific color
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each start reads the player type, binds both services if needed, registers the three local
     * receivers and refreshes the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a second onStart before the connection
            // arrives does not bind twice.
            bindRequested = true;
            final Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
            // Receivers are registered with LocalBroadcastManager, so they only receive broadcasts
            // sent within this process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver  = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver  = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver  = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the service is connected, this shows the idle state; onServiceConnected
        // calls it again with real data.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, stops the sync task, unbinds,
     * unregisters, and drops cached views so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The isSaving check keeps a second SAVE from being queued on top of one still running.
        if (playlistExpandable && !Audio469948_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // Unbinding only when bound keeps unbindService from throwing for a connection that
            // was never bound.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Nulling seekBar here also stops the progress updater at its next run, since it returns
        // when seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The reachability check is shared by all instances through the static parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469948_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        String[] parentNames = res.getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    /**
     * A title color of -1 means none was found, leaving the controls' background unchanged; the
     * content color is passed to applyThemeColors, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int contentColor) {
        if (titleColor != -1) {
            this.toolbarColor = titleColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentColor);
    }

    private void applyThemeColors(int color) {
        // With -1 the active color is the toolbar theme's text color; a theme without the toolbar
        // attribute keeps the previous activeColor.
        if (color == -1) {
            int toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarAttr));
            }
        } else {
            activeColor = color;
        }

        inactiveColor =  activeColor;
        int toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            // The inactive tint is the toolbar theme's secondary text color derived from the
            // active one; it falls back to activeColor when no toolbar theme attribute exists.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarAttr), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Receives the audio service's broadcasts; all of them are ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI for our own playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; each state sets
                // the title, buttons, blink and seek bar as below.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extra);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and a zeroed time before any
                    // position broadcast arrives.
                    case Preparing:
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

                    // Stopped zeroes the bar and clears the title unless it already reads
                    // no_track, so the idle text is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // Clear the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads duration and position through updatePlaybackUi, which also
                    // restarts the one-second updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Every state change redraws the rows and starts a new CacheSyncTask to bring
                // cache entries in line with the new playback state.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio469948.this;
                cacheSyncTask.execute();
                return;
            }

            // Position broadcasts update the bar and time text between the updater's one-second
            // ticks.
            if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped blanks the title, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Errors from the service replace the track title with the message, when one is
            // present.
            if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is done for these broadcasts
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
     * Handles the manager's results: a loaded or expanded list replaces the local one and is
     * synced to the service; a missing file triggers expansion; an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the comparison is with the
                // list the service may already share; a service holding no list also gets the new
                // one.
                boolean shouldSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The user's stored modes are read first and then forced onto the new list, so
                // modes saved inside the file do not override them.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist workPlaylist = Audio469948_PlaylistManager.getCurrentPlaylist();
                if (workPlaylist != null) {
                    playlist = workPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // syncPlaylist carries the service's current track and state into the new list
                    // before the rows are rebuilt.
                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update our stored copy
                    savePlaylist();

                    // When shouldSync was computed true, the service is given the new instance so
                    // both sides share it.
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // No saved playlist to load: build one by expansion, which ends in PLAYLIST_EXPANDED.
            if ("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same replacement as for PLAYLIST_LOADED, except that nothing is saved here and the
            // refresh animation is stopped either way.
            if ("com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist workPlaylist = Audio469948_PlaylistManager.getCurrentPlaylist();
                if (workPlaylist != null) {
                    playlist = workPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
            // on.
            if (!"com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app833853.Audio469948.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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

    // Hand the new playlist to the service, keeping the service's current track selected.
    private void syncPlaylist(Playlist playlist) {
        // The parameter shadows the playlist field; the callers pass the field itself, so
        // this.playlist below is the same object.
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {

            // When the service's list does not match ours, it must at least be the same playlist,
            // or nothing is handed over and the method returns here.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                // The service's current track is found in the new list by index first; if that
                // index no longer holds the service's current item, the item is looked up by
                // identity and then by uri.
                int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                if (serviceTrackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        serviceTrackIndex = playlist.indexOf(audioItem);
                        if (serviceTrackIndex == -1) {
                            serviceTrackIndex = playlist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        serviceTrackIndex = -1;
                    }
                }
                // An index that is -1 or outside the new list leaves its current index unchanged.
                if (playlist.isValidIndex(serviceTrackIndex)) {
                    playlist.setCurrentIndex(serviceTrackIndex);
                }
            }

            // The service's playback state is copied so the rows show play or pause marks for the
            // right track.
            playlist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playlist);
        audioService.playlistIndex = 0;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist even when the service is absent, so the row stays
            // selected for a later play.
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter; playback is requested only when that row exists
        // and the service is bound.
        PlaylistAdapter rva = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = rva != null ? (AudioItem)rva.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
            startService(playIntent);
            // The cached title view is dropped so setTrackTitle looks it up again.
            trackTitleView = null;

            // A play request made while unbound also binds with the same intent, and
            // onServiceConnected then refreshes the controls; when bound, the controls are
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A cached file counts as present only with a bound cache service, a non-empty file name and
     * an existing file at the path the service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * statusText is set even when the view is missing, so a later lookup and onSaveInstanceState
     * see the latest title.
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when playing and the service plays this list; otherwise
        // play is shown, so exactly one of the two is visible when both exist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blinker that alternates the current time's visibility.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    // Stop blinking and leave the current time visible
    private void resetTimeBlink() {
        // Blinking stops only when the time view is known, since the view must also be forced
        // visible.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the time text, looking up the seek bar if it was dropped by onStop.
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
     * The view is looked up once and cached for later calls.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Re-finds the seek bar on every call, since onStop drops it; without a bar there is nothing
     * to update.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is missing or plays another list the controls show an idle, disabled
        // state with no_track as title.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            resetTimeBlink();

            RecyclerView.Adapter rva = recyclerView.getAdapter();
            if (rva != null) {
                rva.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            // With a track the bar's maximum is the duration; the title is replaced only when none
            // is shown yet or it reads no_track, and -1 from the service is shown as "0:00".
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // The updater is started only while playing; it then reposts itself every second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // User drags seek the service only when it plays this list; the time text follows the
            // drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons follow the service's actual playing state at the time of the call.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused; empty text is never shown.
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
     * Reconciles cache entries for every item of the activity's list in the background and redraws
     * the list afterwards if anything changed; the activity field must be set before execute, as
     * the STATE_CHANGED handler does.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

        Audio469948 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... vparams) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;
            // Nothing is checked without a playlist and a bound cache service; the result then
            // stays false and no redraw follows.
            if (playlist != null && activity.cacheService != null) {
                // Network state decides whether queued downloads are restarted in the loop below.
                boolean loggedToNetwork = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, no item can be current, so every stale
                    // playing or streaming state is cleared below.
                    AudioItem serviceItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean itemIsCurrent = AudioItem.areSame(item, serviceItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // An entry stays complete only when its file exists; otherwise it is
                            // marked incomplete. A DOWNLOADED entry that is not complete becomes
                            // complete under the same test, or returns to NONE.
                            if (cacheItem.complete) {
                                if (!activity.cacheFileExists(cacheItem.fileName)) {
                                    // The cached file is gone; correct the list
                                    activity.cacheService.setItemComplete(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemComplete(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState cacheItemPlaybackState = cacheItem.state;

                            // See if we need to update the download queue status
                            if (loggedToNetwork && cacheItemPlaybackState == CacheItem.CacheState.QUEUED) {
                                // A queued entry is restarted only when online and only for
                                // downloadable, non-live items.
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheItemPlaybackState == CacheItem.CacheState.PLAYING
                                    || cacheItemPlaybackState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisList || !itemIsCurrent)) {
                                // Track with stale playing state is not current; set its state to STOPPED
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current item of this list gets a state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused; a stopped service leaves
                        // its entry unchanged.
                        if (isPlayingThisList && itemIsCurrent) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, state);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the file-existence checks are made; no
                    // playback states change.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Same rules as the comment above: a complete entry whose file exists
                            // needs no change; a complete one without a file is marked incomplete;
                            // a DOWNLOADED one becomes complete or NONE.
                            if (cacheItem.complete) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemComplete(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemComplete(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only when an entry was changed, since unchanged entries
                            // continue the loop above.
                            cacheChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return cacheChanged;
        }

        /**
         * The list is redrawn only when an entry changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter rva = activity.recyclerView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            }
        }
    }
}
