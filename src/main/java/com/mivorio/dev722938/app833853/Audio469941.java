/*
 * Shows a fixed playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls. It also offers per-track context actions: set as ringtone, notification or alarm
 * sound, share, show track info, and cache operations. In onStart it binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of these.
 * The playlist is built synchronously from resource arrays, or, when it is expandable, loaded or
 * expanded by Audio469941_PlaylistManager, whose broadcasts install it in the activity and the
 * service. Player broadcasts drive the title, seek bar and buttons. After each playback state
 * change, a CacheSyncTask reconciles cache entries with files on disk and with the player's
 * current track.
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter callback for row
 * taps and row context menus, so one instance serves every button and every row.
 */
public class Audio469941 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener
{

    /**
     * Runs one background pass over the activity's playlist, comparing each cache entry with the
     * file on disk and, when the player is bound, with the player's current track. It returns a
     * Boolean that tells onPostExecute whether to redraw the rows. It reads and writes activity
     * fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(), as the STATE_CHANGED handler does, because
         * doInBackground dereferences it without a null check.
         */
        Audio469941 activity;

        protected final Object doInBackground(Object[] params)
        {
            // Set whenever a cache status is rewritten in a way the rows should show, and returned
            // so the UI thread redraws only when needed.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            // With no playlist or no bound cache service there is nothing to reconcile, so the
            // pass returns false and the list is not redrawn.
            if (playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            else
            {
                // The network state is read once per pass, so every item in this run is judged
                // against the same online value.
                boolean online = NetworkUtils.isConnected();
                // Two variants follow: this one also syncs PLAYING, STREAMING, PAUSED and STOPPED
                // statuses from the bound player, while the else branch only checks files on disk.
                if (activity.audioService != null)
                {
                    // When the service is playing some other playlist, AudioItem.empty() is the
                    // comparison item, and sameList stays false, so the playback-status block at
                    // the end of the loop is skipped for every row.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Checked on every iteration so that cancel(true) from onStop, or a newer task
                    // replacing this one, ends a long pass early.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean sameTrack = AudioItem.areSame(audioItem, currentItem);
                            // Items with no cache entry skip the reconciliation below but still
                            // reach the playback-status step for the current track.
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A complete entry whose file is gone from the cache service's
                                // path is marked incomplete, so the row no longer shows it as
                                // cached.
                                if (cacheItem.complete)
                                {
                                    // A file counts as cached only while present at the cache
                                    // service's path.
                                    boolean isCached = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry not yet marked complete is promoted to
                                    // complete if its file exists, and is reset to NONE otherwise.
                                    // Either outcome counts as a change.
                                    boolean isCached = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued downloads start only while online and only for
                                // downloadable, non-live items. Live items and offline passes
                                // leave the entry QUEUED for a later pass.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // player's current track on this playlist is set to STOPPED,
                                    // which clears a stale indicator left by an earlier track.
                                    if (!sameList || !sameTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state its status is left unchanged.
                            if (sameList && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file-presence checks run, so playback
                    // statuses keep whatever values they already had.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.complete)
                                {
                                    boolean isCached = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, the type onPostExecute casts it back to.
            return changed;
        }

        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task does not touch the UI. AsyncTask calls onCancelled instead of
            // onPostExecute after cancel, so this check also covers a cancel that races with
            // completion.
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing to undo on cancel; entries already rewritten by the pass stay rewritten.
         */
        protected final void onCancelled()
        {
        }
    }

    /**
     * Receives the AudioService broadcasts registered in onStart. Every broadcast is ignored
     * unless the service currently holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Errors, positions and titles from a playlist owned by another screen therefore never
            // reach this UI.
            if (!isCurrentPlaylistPlaying())
            {
                // Only react while this playlist is the one loaded in the service.
                return;
            }

            if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing resets the elapsed time to 0:00, shows the pause button and starts
                    // the blinking time label while the track loads.
                    case Preparing :
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing reads the duration and position from the service; updateProgressUi
                    // also starts the one-second progressUpdater chain.
                    case Playing :
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused stops the blinker and shows the play button; the seek bar keeps its
                    // last position.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                        break;
                    case Stopped :
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // On stop the title is blanked unless it already shows the no-track
                        // string, which keeps that placeholder visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows and starts a fresh CacheSyncTask so cache
                // statuses follow playback. The new task replaces cacheTask, which is the
                // reference onStop cancels.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio469941.this;
                cacheTask.execute();
            }
            else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing, and the elapsed label
                    // is formatted from the same value the seek bar gets.
                    int position = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder. A non-empty text is
                // blanked while the service is stopped and the title shows something other than
                // the placeholder, which matches the Stopped branch above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action))
            {
                // Just leave the UI the way it is.
            }
            else if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was; any other message replaces it.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True while the track info dialog should be on screen. It is saved in instance state, set by
     * showTrackInfo, and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info scroll view. onSaveInstanceState captures it and
     * onPrepareDialog re-applies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog shows or
     * hides a section per field, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a lookup is pending; it is saved as a
     * Parcelable so onCreate can tell the lookup should be restored.
     */
    AudioItem pendingItem;

    /**
     * Set when onCreateDialog inflates the track info layout; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Running info lookup task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo and hideProgressIndicator drop the reference.
     */
    TrackInfoTask pendingTask;
    /**
     * Last value passed to isNewHtml for comparison. Declared volatile so a write made on one
     * thread is seen by reads on another.
     */
    volatile String lastHtml;
    /**
     * Most recently started cache sync pass; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity and survives recreation.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Obtained in onCreate; all three receivers below are registered and unregistered through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers it only
     * when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Assigned in onCreate and dereferenced without null checks by several methods, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced by the playlist manager's LOADED and EXPANDED broadcasts, and by the service's own
     * instance when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager's load-or-expand flow rather than a
     * direct build. It is saved in instance state and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * These three keys live in the activity-private preferences from getPreferences, which are
     * separate from the file getPrefs opens for shuffle and repeat modes.
     */
    private static final String LIST_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PREF_TRACK_INDEX = "currentTrack";

    /**
     * File name the playlist manager uses for load, save and expand, so all three operations work
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio469941_playlist.json";

    /**
     * The cache service switches to the current file and then merges the legacy file into it, both
     * when the cache connection is established.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String LEGACY_CACHE_FILE_NAME = "Audio469941_cache.dat";

    /**
     * Both are -1 when no sound-setting request is pending. They carry the request code and track
     * position across the permission dialog and the system settings round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;

    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed once, by refreshList or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the playlist and service are both ready. onCreate sets it
     * to false.
     */
    private boolean refreshOnResume;

    /**
     * One Toast reused by showToast so that a new message replaces the one already on screen.
     */
    private Toast toast = null;

    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved in instance state.
     */
    private boolean needRefresh;
    /**
     * Remembers a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Tint colors for the controls. They keep their initial values until applyThemeColors assigns
     * new ones.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * -1 until onCreate loads the title index from AppTitles. It then selects the app title used
     * in share texts.
     */
    int themeColor = -1;

    // Audio service
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, so a second onStart or playTrack does
     * not bind again before onServiceConnected sets serviceBound. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * These flags gate which context menu entries are added and whether the share action appears
     * in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies next; it is flipped after every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here, such as
     * showTrackInfo's, run on the main thread.
     */
    private final Handler handler = new Handler();

    // Views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick alternates the elapsed-time label between visible and invisible. Nothing happens
     * until currentTimeView has been found.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Text last passed to setTrackTitle. Other methods compare it with the no-track string to
     * decide whether to replace the title, and it is saved across recreation.
     */
    private String statusText;

    private AsyncLoader cacheState;

    /**
     * Set by cacheConnection. cacheBound tells onStart whether to bind and onStop whether to
     * unbind.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Preferences file holding the shuffle and repeat modes, read and written through getPrefs.
     */
    private static final String PREFERENCE_FILE_NAME = "com.mivorio.dev722938.app833853.AudioActivity";

    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Codes 1 to 3 name the sound type for both the storage permission request and
     * handleWriteSettingsPermission. Code 50 marks the return from the write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;


    /**
     * Builds the share text as title plus any artist, album and year in parentheses, with the URI
     * appended for remote items. For example, title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A missing title falls back to the URI, and a null item yields an
     * empty text. The result always goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                String album = item.album;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                // Only present parts are joined, with a comma between them; when none is present
                // no parentheses are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // For remote items the URI follows after a space, so the shared text says where
                // the track comes from.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else
            {
                // Without a title, the URI alone is the text; with neither, text stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request code and track index first, because the rationale dialog and the
     * permission result arrive later and read them from the fields. When storage permission is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void handleStoragePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {

            // When the system says a rationale is due, the user first confirms a dialog. OK
            // requests the permission with the stored code, and Cancel or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     ActivityCompat.requestPermissions(Audio469941.this,
                                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                          pendingRequestCode);
                                                     break;

                                                 // Cancel falls through to default, which clears the
                                                 // pending values.
                                                 case DialogInterface.BUTTON_NEGATIVE:

                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                     new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                     requestCode);
            }
        }
        else
        {
            // With permission already held, the request code selects the sound type: 1 for
            // ringtone, 2 for notification, 3 for alarm.
            switch (requestCode)
            {
                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private static String getAnalyticsEventName()
    {
        // Lower-cases the prefix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view is missing. The view is looked up lazily because
     * playTrack and onStop null titleView.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily so the label is found again after the controls are inflated or the field is
     * cleared.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been found, for example by setCurrentTimeText.
     * Starting also forces the label visible so the blink begins from a shown state.
     */
    private void startBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it reports
     * whether a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Selects the track on the activity's playlist, hands the playlist to the service and starts
     * the service's play action with the track index. The adapter lookup only confirms a row
     * exists at that index. If the player is not bound yet, the same intent is used to bind;
     * otherwise the progress UI is refreshed at once.
     */
    private void playTrack(int index)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView recyclerView = this.recyclerView;
        // Requires recyclerView to be set; when the adapter is missing or has no item at the
        // index, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // playlistIndex is reset to 0 and auto-play turned off, as everywhere this activity
            // hands a playlist to the service.
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Cleared so the next setTrackTitle looks up the title view again.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                // bindRequested is set before binding so onStart does not issue a second bind
                // while this one is pending.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressUi();
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and, for ringtones only, the device has telephony. Each failure shows its
     * own toast. On success SetRingtoneService gets the item, the playlist folder and the ringtone
     * type.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
            if (audioItem != null)
            {
                if (!audioItem.type.isLive())
                {
                    // Notification and alarm sounds are allowed on any device; a ringtone needs a
                    // phone radio.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE :
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the name in the
     * preferences file and toasts the message if one is given. commit writes synchronously, so a
     * following getRepeatMode already sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF is tinted with accentColor. ONE_TRACK and ALL_TRACKS end tinted with primaryColor by the
     * final setColorFilter call. The default branch returns early with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color = primaryColor;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE. The service's playlist
     * gets the same mode, but it is shuffled only when no activity playlist exists or hasSameOrder
     * reports the orders differ, so it is not reshuffled when the orders already agree. Then the
     * icon, preferences and toast follow, as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        AudioService audioService = this.audioService;
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the plain drawable tinted with accentColor. SHUFFLE keeps the current
     * drawable and is tinted with primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color = primaryColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    color = accentColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls to the position saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION). With a
     * playlist it also stores the playback state name and the current index, all in one commit.
     */
    private void saveListPosition()
    {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_POSITION_KEY, index);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Re-finds the seek bar every call, since onStop nulls it. When the service holds this
     * playlist, it syncs range, position, labels and buttons and installs the drag listener.
     * Otherwise it resets everything to the no-track state and redraws the rows.
     */
    private void updateProgressUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or shows the no-track
                    // placeholder, so a title set by a broadcast stays.
                    if (titleView == null || statusText == null ||
                                statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String label;
                    // A position of -1 from the service shows as 0 progress and a "0:00" label;
                    // the same holds for a duration of -1 below.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        label = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setCurrentTimeText(label);

                    int duration = audioService.getDuration();
                    label = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(label);


                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second refresh; progressUpdater re-posts itself
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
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
                        // Only user drags seek; the setProgress calls made by broadcasts and the
                        // updater arrive with fromUser false. The label follows the drag even when
                        // the service has since switched playlists.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (Audio469941.this.isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Reached only in the branch where audioService is non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing report counts only for this activity's playlist, so another screen's playback
        // shows the play button here.
        playing = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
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
     * Every 1000 ms, while the service plays, it copies the position into the seek bar and label.
     * The chain ends when playback stops, the service is null or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    String label;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        label = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        label = "0:00";
                    }
                    setCurrentTimeText(label);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean canWriteSettings()
    {
        // Before Android 6.0 no special permission is needed to write system settings, so the
        // answer is true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // telephony.
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isNewHtml(String html)
    {
        // A null value is never new. Any other value is new unless it equals lastHtml, so the
        // first call after lastHtml is cleared returns true.
        return html != null && !html.equals(lastHtml);
    }

    private void showToast(String text)
    {
        // Empty or null texts are ignored; the single Toast is created on first use.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored. valueOf throws if the stored name is not a
     * ShuffleMode constant. Null is returned only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * The preference wins. The playlist, then the service, then SEQUENTIAL are consulted only when
     * loadShuffleMode returns null.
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

    /**
     * Same as loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same fallback chain as getShuffleMode, ending at OFF.
     */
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

    private void expandPlaylist()
    {
        // Expand the playlist in the background.
        Intent startIntent = new Intent("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.action.EXPAND", null,
                                               getApplicationContext(), Audio469941_PlaylistManager.class);

        // An empty playlist with the fixed id, modes and owner is registered with the manager
        // before the service starts. The manager fills it from the four resource arrays, saves it
        // to PLAYLIST_FILE and answers with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio469941/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Playlist playlist = builder.build();
        Audio469941_PlaylistManager.setCurrentPlaylist(playlist);

        startIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469941_track_files);
        startIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469941_track_titles);
        startIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469941_track_descriptions);
        startIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469941_track_types);
        startIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        startIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        // Shows refresh progress until hideRefreshButton runs on the EXPANDED or ERROR_EXPANDING
        // broadcast.
        showRefreshButton();
    }

    private void startPlaylistLoad(long maxAge)
    {
        // Ask the playlist manager to load the saved playlist.
        Intent startIntent = new Intent("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.action.LOAD", null,
                                               this, Audio469941_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // A saved playlist older than maxAge milliseconds is not loaded; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
        startIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. With both playlist and service present, a pending autoplay or refreshOnResume
     * request plays a track, but only if the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469941);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null)
            {
                // Example: AutoPlayTrack 3 while the service is stopped plays track 3; while it
                // plays another list it is skipped. Either way autoPlayTrack returns to -1, so it
                // fires at most once.
                if (autoPlayTrack >= 0)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (refreshOnResume)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With no autoplay and no refresh request, refreshOnResume is left as it is.
                    return;
                }
                refreshOnResume = false;
            }
        }
    }

    private void applyThemeColors(int color)
    {
        // -1 means no color was supplied: the toolbar theme's text color is used. If the theme
        // attribute is missing, primaryColor keeps its previous value.
        if (color == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        // The accent starts as the primary color and becomes the theme's secondary text color
        // whenever the toolbar theme resolves.
        accentColor = primaryColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        // Transport buttons and the time labels take primaryColor. The shuffle and repeat
        // indicators take accentColor until their update methods tint them per mode.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu shows progress once the item exists.
     */
    private void showRefreshButton()
    {
        boolean start = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        progressWhenReady = start;
    }

    /**
     * Also clears progressWhenReady so a menu created later does not replay a stale request.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist that isSamePlaylist matches to this one,
        // whether it is playing, paused or stopped.
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    private void showConfirmDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so callers switch on the button constant passed to
        // onClick.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                                     .setPositiveButton(android.R.string.ok, listener)
                                     .setNegativeButton(android.R.string.cancel, listener)
                                     .setOnCancelListener(cancelListener)
                                     .create();
        dialog.show();
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void savePlaylist()
    {
        // Save the playlist in the background.
        Intent saveIntent = new Intent("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.action.SAVE", null,
                                              this, Audio469941_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager reads the playlist it holds as current, so this activity's playlist is
        // registered before the SAVE action starts.
        Audio469941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands newPlaylist to the service. When the service holds a different version of the same
     * playlist, the track it is playing stays selected and its playback state is kept. A service
     * playlist that is unrelated to newPlaylist is left alone: the method returns without
     * replacing it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track that is playing in the background selected.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used when it still points at its current item;
                    // otherwise the current item is searched in newPlaylist by item, then by URI.
                    // Example: service index 2 holds item X, which sits at 5 in newPlaylist, so 5
                    // is selected there.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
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
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes and sync it to the service. NOT_LOADED starts an expansion,
     * and ERROR only ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it reflects whether the
                // service had no playlist or held the previous version of this one.
                boolean playingOld = (audioService != null && (audioService.getPlaylist() == null ||
                                                                      audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The local variable shadows the field; the field is set through Audio469941.this
                // explicitly.
                Playlist playlist = Audio469941_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio469941.this.playlist = playlist;
                    Audio469941.this.playlist.repeatMode = repeatMode;
                    Audio469941.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio469941.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again right away, now carrying the stored
                    // shuffle and repeat modes.
                    savePlaylist();

                    // The service is pointed at the new instance only if it held no playlist or
                    // the previous version of this one; another screen's playlist keeps playing.
                    if (playingOld)
                    {
                        audioService.setPlaylist(Audio469941.this.playlist);
                        audioService.playlistIndex = 0;
                    }

                    updateProgressUi();
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        // Pausing stops the blinker so the time label does not blink while paused.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was stored, or it was older than the allowed age, so the playlist
                // is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingOld = (audioService != null && (audioService.getPlaylist() == null ||
                                                                      audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio469941_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio469941.this.playlist = playlist;
                    Audio469941.this.playlist.repeatMode = repeatMode;
                    Audio469941.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio469941.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (playingOld)
                    {
                        audioService.setPlaylist(Audio469941.this.playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the progress always ends.
                hideRefreshButton();
            }
            else if ("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing.
            }
            else if ("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING changes the UI, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered for SetRingtoneService's RINGTONE_SET and ERROR results; neither action
         * changes this screen.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Group ids select the action in onContextItemSelected and the item id carries the row
     * position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The info entry is added only
     * when the row has an item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as a row no longer bound to the list, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio469941_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static ParentChecker shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int dominantSwatch)
    {
        // A swatch of -1 leaves the controls' background unchanged. The dominant swatch goes to
        // applyThemeColors, where -1 means falling back to the theme's text color.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(dominantSwatch);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED re-runs the expansion, SAVED
        // reloads if the file is under a day old, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio469941_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the views and recycler are set up before restoring state and loading
        // the playlist, because refreshList and setTrackTitle use them.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469941_activity_title);

        // Initialize the views
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root already has, so it can be found
            // again later by that id.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached, while the other controls only get the listener;
        // all are routed to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Fixed size is safe here because rows change content, not the list's own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = null;
        layoutManager = new LinearLayoutManager(this);
        this.layoutManager = (LinearLayoutManager)layoutManager;
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // Loaded once; a value set earlier in this instance is kept.
        if (themeColor == -1)
        {
            themeColor = AppTitles.getTitleIndex(this);
        }
        // Restores the track info dialog state and the UI flags. restoringTrackInfo is also true
        // when a lookup was pending, so the load below does not reuse a cached playlist in that
        // case.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra of -1, or none, means no track is played automatically.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshOnResume = false;
        // When the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist.
        if (!Audio469941_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469941_track_types, R.array.Audio469941_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a normal start allows a saved playlist up to DAY_IN_MILLIS old. While
                // the track info dialog is shown or being restored, maxAge is 0, so the stored
                // file is not accepted.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo)
                                      ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio469941/playlist_6";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio469941_track_files,
                                      R.array.Audio469941_track_titles, R.array.Audio469941_track_descriptions,
                                      R.array.Audio469941_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are computed; after recreation the saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469941_track_types,
                                                              R.array.Audio469941_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio469941_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onStart()
	{
		// Binds the player and the cache service, registers the three receivers, and then draws
		// the progress UI. Until the player connects that UI shows the no-track state.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// The bindRequested guard also covers a bind already issued by playTrack that has not
		// connected yet.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound stays false until cacheConnection connects.
		if (!cacheBound)
			bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null, so a repeated
		// onStart does not register twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev722938.app833853.Audio469941.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The playback UI is also redrawn by onServiceConnected once the player binds.
		updateProgressUi();
	}

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is running, so its absence on restore means
        // none was in progress.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View trackView = trackInfoView.findViewById(R.id.scrollview);
                if (trackView != null)
                {
                    trackInfoScrollY = trackView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework asked for a non-configuration instance; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called on every showDialog. The track info case fills the dialog from the trackInfo
        // fields. The downloading case starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (text != null)
                        {
                            // Uses the untitled placeholder when the title is missing or empty.
                            text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each of the five sections shows its heading, divider and text only when
                        // its field is non-empty; empty sections are hidden entirely.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null)
                            {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null)
                            {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null)
                            {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null)
                            {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null)
                            {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // text; scrolling before layout would have nothing to scroll.
                                    scrollView.post(new Runnable()
                                    {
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
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_DOWNLOADING_TRACK_INFO:
            {
                AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    // Live items query their URI through HtmlInfoTask, but only if isNewHtml
                    // accepts the URI. Otherwise the dialog opens at once with empty
                    // ShoutcastInfo.
                    if (audioItem.type.isLive())
                    {
                        String html = audioItem.uri;
                        if (isNewHtml(html))
                        {
                            this.pendingItem = audioItem;
                            String streamUrl = audioItem.uri;
                            AudioItemDownloadListener listener = new AudioItemDownloadListener(this, audioItem);
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{streamUrl});
                        }
                        else
                        {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = audioItem;
                        AudioInfoLoadedCallback callback = new AudioInfoLoadedCallback(this, audioItem);
                        // Asset items are read through a file descriptor, and other items through
                        // StreamInfoTask on their URI. Both report to AudioInfoLoadedCallback.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try
                            {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath;
                                // The asset path is the folder joined to the URI, for example
                                // folder "tracks" and URI "a.mp3" give "tracks/a.mp3". An empty
                                // folder uses the URI alone.
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + url;
                                }
                                else
                                {
                                    assetPath = url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened the lookup is abandoned, and
                                // AudioPreparePlaybackRunnable is posted for the item instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new AudioPreparePlaybackRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            String streamUrl = audioItem.uri;
                            task.execute(new String[]{streamUrl});
                        }
                    }
                }
                else
                {
                    // Reached when no item is pending, for example after the lookup was cancelled
                    // before the dialog was prepared; an error runnable is posted.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            case DIALOG_DOWNLOADING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    result = dialog;
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog cancels the running task and clears
                            // the pending lookup. removeDialog makes the next showDialog build a
                            // fresh dialog.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;
            case DIALOG_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it on every show.
                View layout = trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title)
                                             .setView(layout)
                                             .setPositiveButton(android.R.string.ok,
                                                   new DialogInterface.OnClickListener()
                                                   {
                                                       public void onClick(DialogInterface dialog, int button)
                                                       {
                                                           // Both dismiss paths clear the flag so the dialog is
                                                           // not reopened after recreation.
                                                           showingTrackInfo = false;
                                                       }
                                                   })
                                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                                             {
                                                 @Override
                                                 public void onCancel(DialogInterface dialog)
                                                 {
                                                     showingTrackInfo = false;
                                                 }
                                             })
                                             .create();
                result = dialog;
                break;

            default :
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /** Clears the pending track-info lookup. */
    void hideProgressIndicator()
    {
        // Clears the pending references only; the progress dialog is left as it is.
        pendingTask = null;
        pendingItem = null;
    }

    /** The track info dialog starts scrolled to the top. */
    void maybePrepareTrackInfoText()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup, then posts the dialog work to the main-thread handler so it runs
     * on the UI thread whichever thread calls this. The progress dialog is removed, the trackInfo
     * fields are filled, and showDialog triggers onPrepareDialog to render them.
     */
    void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        pendingTask = null;
        pendingItem = null;
        Runnable r = new Runnable()
        {
            public void run()
            {
                removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                String shoutcastInfoString = "";
                StringBuilder builder = null;
                // Stream details are added only for a real result, not the empty placeholder
                // object.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                {
                    String newLine = System.getProperty("line.separator");
                    // Example: item title "Radio" and song title "News" give "Radio", a blank
                    // line, then "News".
                    if (shoutcastInfo.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = audioItem.title +
                            newLine + newLine + shoutcastInfo.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    // Current status is active if non-zero, offline if zero
                    int idResource = R.string.metadata_status_online;
                    // A status of 0 selects the offline text; any other value selects online.
                    if (shoutcastInfo.online == 0)
                    {
                        idResource = R.string.metadata_status_offline;
                    }
                    builder = new StringBuilder();
                    builder.append(getString(idResource)).append(newLine);
                    builder.append(getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(newLine);
                    builder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(newLine);
                    builder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(newLine);
                    builder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                    shoutcastInfoString = builder.toString();
                }
                else
                {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = shoutcastInfoString;
                // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(audioItem.uri);
            }
        };
        if (handler != null)
        {
            handler.post(r);
        }
    }

    @Override
	public void onStop()
	{
		super.onStop();

        // The playlist is saved when leaving only if it is expandable and the manager is not
        // already saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio469941_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Stops a running cache pass so it does not touch the list after the screen is gone.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both bind flags are cleared so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // The cached views are dropped so they are looked up again on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
	public void onDestroy()
	{
		// Cancels an unfinished info lookup so its result is not delivered to a finished activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

    @Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and the current track are stored every time the screen loses focus.
		saveListPosition();
		retainedInstance = false;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the system write-settings screen continues a pending request with the
            // storage step if the permission is now granted, and drops it otherwise.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the user to allow writing system settings and, on OK, opens the system screen for this
     * package. The result comes back through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel
     * or dismissal clears the pending request.
     */
    private void handleWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                     intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                                                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // A grant sets the sound for the stored track; a denial does nothing. Other request codes
        // go to the superclass.
        switch(requestCode)
        {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_ALARM :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, so a stale index is
        // never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible, and a progress request made
        // earlier is replayed now that the item exists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshButton();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the current modes before each display. For example
        // ONE_TRACK checks repeat_mode_single, and any other mode than ALL_TRACKS or ONE_TRACK
        // checks repeat_mode_off.
        Playlist.RepeatMode repeatMode;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(checkId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }


        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                repeatMode = getRepeatMode();
                int checkId = (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
                        ? R.id.repeat_mode_all
                        : (repeatMode == Playlist.RepeatMode.ONE_TRACK)
                                  ? R.id.repeat_mode_single
                                  : R.id.repeat_mode_off;
                menuItem = submenu.findItem(checkId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch(item.getItemId())
        {
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices return false, so the superclass also receives the selection
                // after the mode is applied.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The share text comes from the service's current track when it has one, adding the
            // URI for remote items. Otherwise it comes from the playlist's selected track, and
            // last of all from the app title. Example: now-playing "Song" on a remote item shares
            // the listening_to text for "Song" followed by the URI.
            case R.id.share :
            {
                String statusText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                                !text.equals(getString(R.string.no_track)))
                    {
                        statusText = getString(R.string.listening_to, text);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        if (playingItem.isRemote())
                        {
                            if (statusText.length() > 0)
                            {
                                statusText += " ";
                            }
                            statusText += playingItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        statusText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (statusText.length() == 0)
                {
                    statusText = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh :
                // The scroll position is saved first because the expansion replaces the list and
                // refreshList restores it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Sends the service's stop action without changing the activity's playlist.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
        // The context item's id is the row position set in onCreateTrackMenu, and the group id
        // selects the action. Actions that build a service intent leave it in intent so it is sent
        // once after the switch.
        int index = item.getItemId();
        if (index != -1)
        {
            Intent intent = null;
            switch (item.getGroupId())
            {
                // On Android 6.0 and later the write-settings permission is obtained first, then
                // the storage permission in handleStoragePermission. Groups 2 and 3 follow the
                // same path.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, index);
                        }
                        else
                        {
                            handleWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, index);
                        }
                        else
                        {
                            handleWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, index);
                        }
                        else
                        {
                            handleWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, index);
                        }
                    }
                    break;
                // Shares the row's own track text rather than the one playing, with the app title
                // as the last fallback.
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String statusText = buildNowPlayingText(audioItem);
                                if (statusText.length() == 0)
                                {
                                    statusText = getString(R.string.listening_to,
                                                              AppTitles.getTitle(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The PLAY intent carries the track index, playlist id and a PendingIntent that
                // reloads the playlist file. It is wrapped in a PendingIntent with a fresh request
                // code from IdGenerator.next(), because PendingIntents that differ only in extras
                // would otherwise be treated as the same one.
                case 11:
                    // Download the track, then play it.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent delayedIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null, this, AudioService.class);
                            delayedIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", index);
                            delayedIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                delayedIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            delayedIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469941_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                delayedIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio469941_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            delayedIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);
                            PendingIntent delayedAction = PendingIntent.getService(this, requestCode, delayedIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (delayedAction != null)
                            {
                                // The bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with the autoplay PendingIntent starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, delayedAction);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", delayedAction);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Cache file without playing.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            // The fallback DOWNLOAD intent is sent by the startService call after
                            // the switch, with autoplay off.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel file download.
                    if (playlist != null && audioCacheService != null)
                    {
                        // Cancelling goes only through the bound cache service; with it unbound
                        // nothing is sent.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups play the row immediately through playTrack.
                case 14:
                case 15:
                    // Play immediately.
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        Playlist sPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(sPlaylist) && playlist.isCurrentIndex(index))
                        {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                                       null, this, audioService.getClass());
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        Playlist sPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(sPlaylist) && playlist.isCurrentIndex(index))
                        {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                                       null, this, audioService.getClass());
                        }
                    }
                    break;

                case 18:
                    // For the row playing in the service, playback seeks to 0; the row's cached
                    // size is set to 0 whenever the cache service is bound. Rows are redrawn only
                    // if something was applied.
                    if (audioService != null && playlist != null)
                    {
                        Playlist sPlaylist = audioService.getPlaylist();
                        boolean changed = false;
                        if (playlist.isSamePlaylist(sPlaylist) && playlist.isCurrentIndex(index))
                        {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Deletion goes through the bound cache service when available,
                            // otherwise through a DELETE intent sent after the switch.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }

                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // starts the lookup for it.
                            this.pendingItem = audioItem;
                            showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            if (intent != null)
            {
                // A single send covers every action above that built a service intent.
                startService(intent);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
	public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();

        // Play hands the activity's playlist to the service and starts its current index, or 0
        // without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                       null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                                      null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // they only move the selection in the local playlist and redraw the rows.
            if (isCurrentPlaylistPlaying())
            {
                Intent backIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                      audioService.getClass());
                startService(backIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                      audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                  getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                  getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // each new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode)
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
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is taken from the binder's serviceRef, and the code checks for null
            // before relying on it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The UI is redrawn first; a paused current playlist then stops the blinker, as in the
            // PLAYLIST_LOADED handler.
            updateProgressUi();
            if (audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist. If the service already holds
                // the same playlist, the activity and adapter adopt the service's instance so both
                // share one selection and order.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter)adapter : null;
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay request wins over refreshOnResume; each fires once and is
                // then cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                }
                else
                {
                    if (refreshOnResume)
                    {
                        playTrack(0);
                        refreshOnResume = false;
                    }
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode may fall back to
            // the newly bound service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;
                // The cache file is selected before the legacy file is merged, so the merged
                // entries land in CACHE_FILE_NAME.
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache(CACHE_FILE_NAME);
                audioCacheService.mergeAndDeleteFile(LEGACY_CACHE_FILE_NAME);
            }

            public void onServiceDisconnected(ComponentName className)
            {
                // The cache service reference itself is not cleared here.
                cacheBound = false;
                cacheState = null;
            }
        };

}
