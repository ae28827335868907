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
 * The activity is its own click listener for the control bar buttons and its own track-click and
 * track-menu listener, which is why PlaylistAdapter is constructed with this passed twice.
 */
public class Audio469935 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
  // Properties
  private static boolean sControlsEnabled = true;
  /**
   * One checker is shared by every instance of this activity; isParentReachable asks it about the
   * "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // Member variables
  private int controlsBackgroundColor;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing; several paths
   * compare it with the no_track string to decide whether to overwrite or blank the title, and it
   * survives recreation under StatusText.
   */
  private String statusText;
  /**
   * Set from the binder when the service connects and set back to null only in onDestroy;
   * onServiceDisconnected clears just the bound flag, so callers test this field for null rather
   * than the flag.
   */
  private AudioService audioService;
  /**
   * Non-null exactly while registered: onStart registers a receiver only when the field is null,
   * and onStop unregisters it and nulls the field, so a repeated onStart cannot register it twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Obtained in onCreate; all receivers here register through it, so they only hear broadcasts
   * sent inside this app's process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the task started by the most recent STATE_CHANGED broadcast; onStop cancels this one and
   * drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
   * onSaveInstanceState reads its scroll view's offset.
   */
  private View trackInfoView;
  /**
   * Vertical offset of the info dialog's scroll view; written to the bundle only while the dialog
   * is showing, reset to 0 when new info arrives, and reapplied by a posted scrollTo when the
   * description section is filled.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by setTrackInfo or restored from the saved bundle;
   * onPrepareDialog hides every section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null means a lookup is pending, which
   * onSaveInstanceState saves as GettingTrackInfo and onCreate treats like an open info dialog.
   */
  AudioItem trackInfoItem;
  /**
   * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's URI by hasNewErrorHtml to decide whether to fetch its status
   * page; volatile so a write from another thread is seen by the UI thread, and saved under
   * LastBad7Html.
   */
  volatile String lastBad7Html;
  /**
   * True when the resource arrays say the playlist needs expanding by the manager service; it
   * picks the load path in onCreate, triggers a save in onStop and a reload in onRestart.
   */
  private boolean playlistIsExpandable;
  /**
   * When true, the first track is played once the service connects or the list refreshes; both
   * paths clear it after acting, so it fires at most once per set.
   */
  private boolean autoPlayFirstTrack;
  /**
   * Set when the framework asks for a non-configuration instance and reset in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action captured in onCreateOptionsMenu only when needRefreshAction holds; null
   * otherwise or before the menu exists.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a showRefreshItem request made before the menu existed, so onCreateOptionsMenu can
   * expand the refresh action once it is available.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether the options menu keeps the refresh action; set true for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is meant to be visible; cleared by its OK button or cancel, and
   * saved so dialog content is refilled after recreation.
   */
  boolean showingTrackInfo;
  /**
   * This activity's copy of the playlist; it may be replaced by the service's own instance when
   * both describe the same playlist, so index and playback state are then shared.
   */
  private Playlist playlist;
  private AsyncLoader loader;
  /**
   * The view fields below are looked up lazily through findViewById; onStop nulls trackTitleText
   * and seekBar so they are looked up again after the next start.
   */
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until looked up once in onCreate; used to build the fallback share text from the app title.
   */
  int appTitleIndex = -1;
  /**
   * Pending sound request: 1 ringtone, 2 notification, 3 alarm, or -1 for none; kept across
   * permission prompts so the result callbacks know what to set.
   */
  private int pendingRequestCode = -1;
  /**
   * Track position for the pending sound request, -1 for none; set and cleared together with
   * pendingRequestCode.
   */
  private int pendingTrackPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused, so quick successive mode changes replace the message instead of
   * queuing several toasts.
   */
  private Toast toast = null;
  /**
   * Default tint until applyColorTheme replaces it; active controls and indicators use this color.
   */
  private int controlColor = 0xdfffffff;
  /**
   * Tint for indicators whose mode is off; applyColorTheme derives it from the toolbar theme's
   * secondary text color.
   */
  private int inactiveControlColor = 0xdfffffff;
  /**
   * audioServiceBound is true after onServiceConnected; bindingAudioService marks a bind request
   * in flight so onStart does not bind a second time. onStop resets both.
   */
  private boolean audioServiceBound = false;
  private boolean bindingAudioService = false;
  /**
   * These switches are initialized true; onCreateTrackMenu, onContextItemSelected and
   * onCreateOptionsMenu check them before offering ringtone, notification, alarm, track share and
   * the share action.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility applied to the current-time text on the next blink tick; it flips after every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted to it from task
   * callbacks run on that thread's Looper, where dialogs can be shown.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 for none; reset to -1 after it is acted on
   * so a reconnect does not replay it.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to the audio playback service.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Runs on each bind: keeps the service reference, refreshes the controls, then reconciles
    // playlists and honors a pending auto-play before updating the mode icons.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder's service reference is read through get(); the steps below still test
      // audioService for null before calling it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      audioServiceBound = true;

      // Needs audioService set first, since it reads the position, duration and now-playing text
      // from it.
      refreshPlayerUi();
      isLoggingEnabled();

      // Resuming into a paused track of this playlist makes the current-time text blink.
      if (audioService != null && isPlayingPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        blinkTitle();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds a non-empty playlist that is a different playlist,
          // neither branch runs and the service keeps playing the other one untouched.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // The service already has our playlist; use its copy
            playlist = servicePlaylist;

            // Every handoff of a playlist to the service sets playlistIndex to 0, here and in the
            // other handoff paths.
            audioService.playlistIndex = 0;

            // isAudioCacheEnabled returns a constant false, so auto-play is switched off on the
            // service.
            audioService.setAutoPlay(isAudioCacheEnabled());
            isAudioCacheEnabled();

            // The adapter is pointed at the service's instance so its rows reflect the shared
            // current index and state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          // There's currently no playlist in the service. Use ours.
          audioService.setPlaylist(playlist);
          // Reached when the service has no playlist or an empty one; our playlist is handed over
          // instead.
          audioService.playlistIndex = 0;
          audioService.setAutoPlay(isAudioCacheEnabled());
        }
        isAudioCacheEnabled();

        // A specific track from the intent wins over the first-track request; both flags are
        // cleared afterwards so a later reconnect does not play again.
        if (autoPlayTrack >= 0) {
          // Play the specified track upon entry
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirstTrack = false;
        } else if (autoPlayFirstTrack) {
          // Play the first track upon entry
          playTrack(0);
          autoPlayFirstTrack = false;
        }
      }

      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      audioServiceBound = false;
    }
  };

  /**
   * Connection to the audio cache service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // Keeps the cache service and selects the shared cache file before merging this activity's own
    // cache file with it through mergeAndDeleteFile.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDeleteFile("Audio469935_cache.dat");
      isAudioCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      // The loader is dropped when the cache service goes away.
      loader = null;
      isAudioCacheEnabled();
    }
  };

  // Toggles the visibility of the current time text
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    // Run repeatedly by the BlinkController while blinking; each tick flips the current-time text
    // between visible and invisible. blinkTitle starts it and startTitleBlink stops it and forces
    // the text visible.
    @Override
    public final void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while playing; it reposts itself only when isPlaying is true,
   * so a pause or stop ends the loop until refreshPlayerUi posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        // Update the progress bar
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position; it is passed to the seek bar, which ProgressBar
          // constrains to its range, and the time shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Queue up next progress update
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        isLoggingEnabled();
      }
    }
  };

  /**
   * Flags that a configuration change is retaining state; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker, keyed by the "material" name.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string-array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    // Called by the base class to install the audio_main layout.
    setContentView(R.layout.audio_main);
  }

  /**
   * A color of -1 means derive the control color from the toolbar theme's text color; any other
   * value is used directly. onCreate passes -1 and onToolbarSwatchReady passes the swatch's actual
   * color. If -1 is passed and no toolbar theme exists, controlColor keeps its previous value.
   */
  private void applyColorTheme(int toolbarBgColor) {
    if (toolbarBgColor == -1) {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        toolbarBgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        controlColor = toolbarBgColor;
      }
    } else {
      controlColor = toolbarBgColor;
    }

    // Determine the color used for inactive indicators
    inactiveControlColor = controlColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
    }

    // Apply the colors to the controls
    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null)
      v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    v = (ImageView) findViewById(R.id.pause);
    if (v != null)
      v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(controlColor);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(controlColor);

    v = (ImageView) findViewById(R.id.prev);
    if (v != null)
      v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    v = (ImageView) findViewById(R.id.next);
    if (v != null)
      v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    v = (ImageView) findViewById(R.id.indicator_shuffle);
    if (v != null)
      v.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);

    v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null)
      v.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(controlColor);
  }

  /**
   * Builds "title (artist, album, year)" skipping empty parts, adds the URI for remote items, and
   * wraps the result in the listening_to string. Example: title "Song", no artist, album "LP",
   * year "1999" gives "Song (LP, 1999)"; artist "A", no album, year "2001" gives "Song (A, 2001)".
   */
  private String formatTrackText(AudioItem item) {
    String s = "";
    if (item != null) {
      String n = item.title;
      if (n != null && n.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parentheses are added only when at least one of artist, album or year is non-empty,
        // so a bare title stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          n += " (";
          if (hasArtist) {
            n += artist;

            if (hasAlbum) {
              n += ", " + album;

              if (hasYear) {
                n += ", " + year;
              }
            } else if (hasYear) {
              n += ", " + year;
            }
          } else if (hasAlbum) {
            n += album;

            if (hasYear) {
              n += ", " + year;
            }
          } else if (hasYear) {
            n += year;
          }

          n += ")";
        }

        // Remote items get their URI appended after a space, so a shared text points at the stream
        // itself.
        if (item.isRemote()) {
          if (n.length() > 0)
            n += " ";
          n += item.uri;
        }

        s = n;
      } else if (item.uri != null && item.uri.length() > 0) {
        // With no title, the URI alone is used; with neither, the formatted string wraps an empty
        // value.
        s = item.uri;
      }
    }

    return getString(R.string.listening_to, s);
  }

  /**
   * Asks the manager service to load the saved JSON copy no older than maxAge; the answer comes
   * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes a day on a plain start and 0
   * when the info dialog was open; onRestart passes a day.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.LOAD",
        null, this, Audio469935_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME",
        "Audio469935_playlist.json");
    intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  /** Clears the pending track-info lookup. */
  static void stopTrackInfoRequest(Audio469935 activity) {
    // With trackInfoItem null, onSaveInstanceState stops saving GettingTrackInfo and a recreation
    // is no longer treated as mid-lookup.
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
  }

  /** The info dialog opens scrolled to the top. */
  static void updateTrackInfoView(Audio469935 activity) {
    // Only the stored offset is reset; onPrepareDialog applies it by posting scrollTo when the
    // description section is shown.
    activity.trackInfoScrollY = 0;
  }

  /**
   * Clears the pending lookup at once, then posts the dialog switch through handler so it runs on
   * the activity's thread: the progress dialog is removed, the info strings are stored, scroll is
   * reset and the info dialog is shown.
   */
  void showTrackInfo(final AudioItem item,
                             final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh progress
          // dialog with fresh listeners.
          removeDialog(3);
          setTrackInfo(item, shoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewErrorHtml(item.uri);
        }
      });
    }
  }

  private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
    String shoutcastText;
    // The != test compares references, so only the exact object returned by empty() takes the
    // plain branch.
    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      // A non-empty song title is placed under the stream title after a blank line; example:
      // "Radio" and "Tune" give "Radio", two line separators, then "Tune".
      trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
          ? item.title + separator + separator + shoutcastInfo.getSongTitle()
          : item.title;
      // Five lines: online or offline status (any non-zero online counts as online), current and
      // unique listeners, peak, maximum and bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(shoutcastInfo.currentListeners),
              Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(shoutcastInfo.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    // Artist, album and year are always cleared here, so the info dialog hides those sections and
    // shows only title, stream details and description.
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * True when the URI is non-null and differs from lastBad7Html; while lastBad7Html is null every
   * non-null URI counts as new.
   */
  private boolean hasNewErrorHtml(String errorHtml) {
    if (errorHtml == null)
      return false;

    return !errorHtml.equals(lastBad7Html);
  }

  /**
   * Registers an empty playlist shell with the current id, saved modes and owner through the
   * manager's static setter, then asks the manager to expand the resource arrays into it, persist
   * the result and report PLAYLIST_EXPANDED or an ERROR status.
   */
  private void expandPlaylist() {
    // Intent for the expansion service
    Intent intent = new Intent(
        "com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio469935_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same id string as the one onCreate builds, so both construction paths describe the same
    // playlist.
    builder.id =
        "Audio469935/" + "playlist" + "_" + "2";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();

    // The shell must be set before the service starts, since the service receives only resource
    // ids and the file name in the intent.
    Audio469935_PlaylistManager.setCurrentPlaylist(builder.build());

    // Add extras about where to find the expansion data
    intent.putExtra(
        "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469935_track_files);
    // Resource array ids, not their contents, travel in the intent; the manager reads the arrays
    // itself.
    intent.putExtra(
        "com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469935_track_titles);
    intent.putExtra(
        "com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469935_track_descriptions);
    intent.putExtra(
        "com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469935_track_types);

    // Where the expanded playlist will be persisted
    intent.putExtra(
        "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469935_playlist.json");

    // Save the expanded copy
    intent.putExtra(
        "com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Starts the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it
    // again.
    showRefreshItem();
  }

  /**
   * Creates the adapter on first use and otherwise swaps its data, restores the saved scroll, then
   * honors any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null)
      return;

    // The adapter is created once; later calls only hand it the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio469935));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    // Runs after the data is set so the saved position exists in the list.
    restoreListPosition();

    // Auto-play only starts a track when the service is stopped, or paused on a different
    // playlist. Example: service paused on this playlist: autoPlayTrack is cleared without
    // playing, so the user's paused track is kept.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        // Play the specified track upon entry or resume
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
          playTrack(autoPlayTrack);
        // Cleared whether or not the track was played, so it fires at most once.
        autoPlayTrack = -1;
      } else if (autoPlayFirstTrack) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        // Play the first track upon entry or resume
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
          playTrack(0);
      } else {
        // With nothing pending there is no flag to clear.
        return;
      }

      autoPlayFirstTrack = false;
    }
  }

  /**
   * Applies the mode to the service, this playlist and the icon, then persists it as REPEAT_MODE;
   * the control click passes a toast text, the menu passes null and so shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode,
                             String toastText) {
    // Send to the running player
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    // Tell our copy of the playlist
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the mode is stored before the toast.
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * OFF: plain icon in the inactive tint. ONE_TRACK: repeat-one icon in controlColor. ALL_TRACKS:
   * plain icon in controlColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    // Set the tint of the vector drawable
    ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      int color = inactiveControlColor;
      switch (repeatMode) {
        case OFF:
          icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveControlColor;
          break;
        case ONE_TRACK:
          icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The setColorFilter at the end of the method replaces this filter, so ALL_TRACKS ends
          // with controlColor in SRC_IN mode.
          icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        // Any other value resets to the plain icon and inactive tint and returns before the final
        // tint.
        default:
          icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A named preferences file shared by any code using this name, unlike getPreferences, which is
   * keyed by the activity class and holds the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev722938.app833853.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Defaults to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException if the
   * stored string is not a constant name. Returns null only when no preferences object is
   * available.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
          "PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()
      ));
    }
    return shuffleMode;
  }

  /**
   * Same rules as the shuffle loader, with OFF as the default and REPEAT_MODE as the key.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
          "REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()
      ));
    }
    return repeatMode;
  }

  /**
   * The saved preference, or its SEQUENTIAL default, wins even over the playlist's own mode; the
   * fallback chain runs only when the loader returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null)
        // There's a playlist; use its mode
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        // See if the player has a mode
        shuffleMode = audioService.getShuffleMode();
      else
        // The default shuffle mode is all tracks in sequence
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Mirrors getShuffleMode: saved or default OFF first, then the playlist, the service and finally
   * OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null)
        // There's a playlist; use its mode
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        // See if the player has a mode
        repeatMode = audioService.getRepeatMode();
      else
        // The default repeat mode is to not repeat
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Does not call super, so whatever the base class's version does on a user-initiated leave is
   * skipped.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Reads the per-activity preferences; with nothing stored the list scrolls to position 0.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible, along with the
   * playlist's playback state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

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
   * Checks whether the service is playing this activity's playlist.
   *
   * @return True if the service has this activity's playlist, or false otherwise.
   */
  private boolean isPlayingPlaylist() {
    // False when either the service or the playlist is missing, so callers can skip their own null
    // checks.
    if (audioService == null)
      return false;
    if (playlist == null)
      return false;
    // Identity of the playlist is decided by Playlist.isSamePlaylist against the service's
    // playlist, which may itself be null.
    return playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
   */
  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * From API 23 the WRITE_SETTINGS grant must be checked with Settings.System.canWrite; older
   * versions grant it with the install, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
   * manager counts as having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * A dominant color of -1 leaves the control bar background as it is; the actual color always
   * goes to applyColorTheme, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int dominantColor, int actualColor) {
    if (dominantColor != -1) {
      controlsBackgroundColor = dominantColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(controlsBackgroundColor);
    }

    applyColorTheme(actualColor);
  }

  /**
   * Installs the control bar, wires its buttons, restores saved state, then starts loading or
   * building the playlist; service binding waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio469935_activity_title);

    // The ViewStub is replaced by the music_controls layout; setInflatedId with -1 (View.NO_ID)
    // leaves the inflated view with its own id.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }

    ImageButton b;
    // Play and pause are cached in fields because updatePlayPauseButtons toggles them on every
    // state change.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    b = (ImageButton) findViewById(R.id.prev);
    if (b != null)
      b.setOnClickListener(this);

    b = (ImageButton) findViewById(R.id.next);
    if (b != null)
      b.setOnClickListener(this);

    b = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (b != null)
      b.setOnClickListener(this);

    b = (ImageButton) findViewById(R.id.indicator_repeat);
    if (b != null)
      b.setOnClickListener(this);

    // Create the list view to hold the items
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The RecyclerView must exist in the layout; there is no null check here.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appTitleIndex == -1)
      appTitleIndex = AppTitles.getTitleIndex(this);

    // wasShowingTrackInfo is true when the info dialog was open or a lookup was pending, and makes
    // the saved-playlist load use a max age of 0.
    boolean wasShowingTrackInfo = false;
    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;

      lastBad7Html = savedInstanceState.getString("LastBad7Html");

      // A saved pending item means the lookup was interrupted by recreation.
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        wasShowingTrackInfo = true;

      // Saved track info
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Saved state
      statusText = savedInstanceState.getString("StatusText");
      // Reapplies the saved title text so the control bar shows it before the service reconnects.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, meaning no track is auto-played.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // First-track auto-play is off on every creation; only the intent's track index can auto-play
    // here.
    autoPlayFirstTrack = false;

    // When the manager is not loading already, decide now whether to load the saved expanded copy
    // or build the playlist directly from the resource arrays.
    if (!Audio469935_PlaylistManager.isLoading(this)) {
      playlistIsExpandable = Playlist.isExpandable(this,
          R.array.Audio469935_track_types, R.array.Audio469935_track_files);

      if (playlistIsExpandable) {
        // The expanded playlist is needed; try the saved copy first
        needRefreshAction = true;
        // Example: a plain start loads a copy up to one day old; a recreation with the info dialog
        // open passes 0.
        loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A non-expandable playlist is built synchronously with saved modes and shown at once,
        // with no manager round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id =
            "Audio469935/" + "playlist" + "_" + "2";
        builder = builder.fromResources(this,
            R.array.Audio469935_track_files,
            R.array.Audio469935_track_titles,
            R.array.Audio469935_track_descriptions,
            R.array.Audio469935_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        playlist = builder.build();

        // Create or update the list view
        refreshPlaylistView();
      }
    } else {
      // On a fresh start with a load already running, the flags are computed here; on recreation
      // they came from the bundle.
      if (savedInstanceState == null)
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
            R.array.Audio469935_track_types, R.array.Audio469935_track_files);

      // An expansion in progress shows the refresh spinner, which is deferred until the menu
      // exists.
      if (Audio469935_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show or hide the ads
    AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation is read once at creation.
    Display display = ((WindowManager)
        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Theme-derived colors apply until the toolbar swatch arrives and replaces them.
    applyColorTheme(-1);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Persists the scroll position and current track before leaving the foreground, and clears the
   * retaining flag.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the pending lookup, dialog flags, fetched info strings and refresh state so onCreate can
   * rebuild the same screen.
   */
  @Override
  public void onSaveInstanceState(Bundle bd) {
    super.onSaveInstanceState(bd);

    // Save the item we're querying
    if (trackInfoItem != null)
      bd.putParcelable("GettingTrackInfo", trackInfoItem);

    // Written even when null; onCreate reads it back the same way.
    bd.putString("LastBad7Html", lastBad7Html);

    // Save what we're showing now
    bd.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save the current scroll position
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll offset is written only while the info dialog is showing; otherwise onCreate's
      // default of 0 applies.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bd.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Save fetched track info
    bd.putString("TrackInfoTitle", trackInfoTitle);
    bd.putString("TrackInfoAlbum", trackInfoAlbum);
    bd.putString("TrackInfoArtist", trackInfoArtist);
    bd.putString("TrackInfoYear", trackInfoYear);
    bd.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bd.putString("TrackInfoDescription", trackInfoDescription);

    // Save state
    bd.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    bd.putBoolean("NeedRefreshAction", needRefreshAction);
    bd.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    bd.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds both services unless already bound or binding, registers the
   * receivers that are not registered yet, then draws the controls from whatever service reference
   * is current.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to Service
    if (!audioServiceBound && !bindingAudioService) {
      // Marked before bindService so a second onStart during the bind does not bind again;
      // BIND_AUTO_CREATE creates the service if it is not running.
      bindingAudioService = true;
      Intent intent = new Intent("com.mivorio.dev722938.app833853.audio.action.START",
          null, this, AudioService.class);
      // The player type passed to the service is always 0, not the preference value read above.
      intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Cache binding has no in-flight flag; only cacheServiceBound guards it.
    if (!cacheServiceBound)
      bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Playback broadcasts: state, now-playing text, position, track change and errors.
    if (audioServiceReceiver == null) {
      IntentFilter f = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
      f.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
      f.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
      f.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
      f.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (null != audioServiceReceiver)
        broadcastManager.registerReceiver(audioServiceReceiver, f);
    }

    // Results from SetRingtoneService.
    if (setRingtoneReceiver == null) {
      IntentFilter f = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
      f.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (null != setRingtoneReceiver)
        broadcastManager.registerReceiver(setRingtoneReceiver, f);
    }

    // Load, save, expand and error results from the playlist manager.
    if (playlistManagerReceiver == null) {
      IntentFilter f = new IntentFilter(
          "com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_LOADED");
      f.addAction(
          "com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      f.addAction(
          "com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_SAVED");
      f.addAction(
          "com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      f.addAction(
          "com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (null != playlistManagerReceiver)
        broadcastManager.registerReceiver(playlistManagerReceiver, f);
    }

    // Before the first connection audioService may be null, so the controls show the no-track
    // state until onServiceConnected calls this again.
    refreshPlayerUi();
  }

  private void refreshPlayerUi() {
    // Enable the seek bar if audio is available
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    // When the service plays this playlist, the seek bar, times and title come from it; otherwise
    // everything resets to the idle state.
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        // Without a track the seek bar stays enabled but at 0, and the times are left as they
        // were.
        if (audioService.hasTrack()) {
          // See how long is the playable item
          seekBar.setMax(audioService.getDuration());

          // Make sure we're showing the right track title
          if ((trackTitleText == null) || (statusText == null) ||
              (statusText.equals(getString(R.string.no_track)))) {
            // The service's now-playing text replaces the title only when the title view was not
            // yet found, no text is stored, or the stored text is no_track.
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Get the current position of the currently playing audio
          int position = audioService.getPosition();
          // -1 from the service means no position, shown as 0:00 with the bar at 0.
          String positionText = "0:00";
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(positionText);

          // Display the total time
          int total = audioService.getDuration();
          setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

          // Restarts the once-a-second poller, which stops itself when playback stops.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          // Only user drags seek the service, and only while it still plays this playlist at the
          // moment of the drag; programmatic setProgress calls arrive with fromTouch false and are
          // ignored.
          @Override
          public void onProgressChanged(SeekBar bar, int progress,
                                        boolean fromTouch) {
            // Ignore calls when user is not dragging the seek bar
            if (fromTouch && audioService != null) {
              // See if the track can be positioned
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              // The time text follows the drag even if the service was not asked to seek.
              setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });

        // The return skips the idle reset below.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // Idle state: no seeking, zero times, play button shown and no_track title.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      // startTitleBlink stops any blinking and makes the current time visible.
      startTitleBlink();

      // Update the list (to get the now-playing icons)
      RecyclerView.Adapter a = recyclerView.getAdapter();
      // Redrawn so rows drop their now-playing markers.
      if (a != null) {
        a.notifyDataSetChanged();
      }
    }
  }

  /**
   * The pause button is shown only when playing and the service plays this playlist; example: the
   * service plays another activity's playlist, so play is shown here even though audio is running.
   */
  private void updatePlayPauseButtons(
      boolean isPlaying) {
    // Show the pause button only while this playlist is playing
    boolean showPause = isPlaying && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private static boolean supportsPlayer() {
    return true;
  }

  private static boolean supportsNowPlayingText() {
    return true;
  }

  private static boolean isLoggingEnabled() {
    return false;
  }

  /**
   * Fixed false; where its result is passed to setAutoPlay, service auto-play is switched off.
   */
  private static boolean isAudioCacheEnabled() {
    return false;
  }

  private static String formatTime(int milliseconds) {
    // All displayed times go through TimeFormatter.
    return TimeFormatter.format(milliseconds);
  }

  private static String getAnalyticsEventName() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * True only with a bound cache service, a non-empty file name, and an existing file at the path
   * the service maps it to.
   */
  private boolean isCachedFileAvailable(String path) {
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getItemPath(path)).exists();
  }

  /**
   * Looks the seek bar up again because onStop nulls it.
   */
  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void blinkTitle() {
    if (titleBlinker != null)
      titleBlinker.start();
  }

  /**
   * Both icons follow the resolved modes, which prefer the saved preferences.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Hands newPlaylist to the service, carrying over the current track and playback state when the
   * service holds another instance of the same playlist; if it holds a different playlist, the
   * service is left untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service's playlist matches ours, no index is carried over, but its playback
        // state is still copied below.
        if (!servicePlaylist.matches(playlist)) {
          // A different playlist is playing, so this one must not replace it.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Carry the current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service playlist's index is kept only if it still points at the item actually
          // playing. Example: index 3 but item X is playing; X is searched in newPlaylist by
          // object, then by URI, and if found at 5, 5 becomes the current index.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index not found (-1) or out of range leaves newPlaylist's own current index as it
          // was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the state keeps the rows' now-playing markers consistent after the switch.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Reached also when the service had no playlist, which then gets newPlaylist directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playlistIndex = 0;
    }
  }

  /**
   * Persists an expandable playlist unless a save is running, cancels the cache task, unbinds both
   * services, unregisters receivers and clears view caches so the next onStart starts clean.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipped while the manager is already saving, which avoids starting a second save of the same
    // file.
    if (playlistIsExpandable && !Audio469935_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind services
    if (audioServiceBound) {
      // bindingAudioService is reset together with the bound flag so the next onStart binds again.
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      bindingAudioService = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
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

    // Nulled so setTrackTitle and refreshPlayerUi look the views up again after restart.
    trackTitleText = null;
    seekBar = null;

    hideRefreshItem();
  }

  /**
   * The playlist travels through the manager's static setter, not the intent, so it must be set
   * before startService; the PLAYLIST_SAVED reply needs no handling.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.action.SAVE", null, this,
        Audio469935_PlaylistManager.class);

    // Where the expanded playlist will be saved
    intent.putExtra(
        "com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469935_playlist.json");

    // Set playlist that will be saved
    Audio469935_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Expands the refresh action when the menu exists; otherwise records the request so
   * onCreateOptionsMenu can expand it later.
   */
  private void showRefreshItem() {
    if (refreshItem != null)
      MenuItemCompat.expandActionView(refreshItem);
    startProgressWhenActionReady = refreshItem == null;
  }

  /**
   * Also drops any deferred request so the spinner does not appear when the menu is created later.
   */
  private void hideRefreshItem() {
    if (refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenActionReady = false;
  }

  /**
   * Reacts to playback broadcasts, but only while the service plays this playlist, so another
   * activity's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The player type extra below is read but its value is not used.
      String action = intent.getAction();

      // Ignore broadcasts while another playlist is playing
      if (!isPlayingPlaylist())
        return;

      if ("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
        intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
        // valueOf throws NullPointerException when the STATE extra is missing and
        // IllegalArgumentException for an unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing shows the new title, the pause button and a zeroed progress without
          // blinking.
          case Preparing:
            // Show the track title
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            // Toggle the controls
            updatePlayPauseButtons(true);
            startTitleBlink();

            // Clear the current status
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          // Stopped resets progress, shows play, and blanks the title unless it already reads
          // no_track.
          case Stopped:
            resetProgress();

            // Toggle the controls
            updatePlayPauseButtons(false);

            startTitleBlink();

            // If no track is playing, clear the title
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          // Playing redraws everything from the service, which also restarts the progress poller.
          case Playing:
            supportsPlayer();
            refreshPlayerUi();

            // Toggle the controls
            updatePlayPauseButtons(true);

            startTitleBlink();
            break;

          // Paused shows play and makes the current time blink.
          case Paused:
            // Toggle the controls
            updatePlayPauseButtons(false);

            blinkTitle();
            break;

          default:
            break;
        }

        // Every state change redraws the rows and starts a new cache reconciliation with the new
        // state.
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
        // A new task is created for each broadcast; the field keeps only the latest for onStop to
        // cancel.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio469935.this;
        cacheSyncTask.execute();
      } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing SEEK_POSITION extra moves the bar to 0.
        if (seekBar != null) {
          // Update the progress if it's a changed position
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(formatTime(seekPosition));
          return;
        }
        isLoggingEnabled();
      } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        supportsNowPlayingText();
        String text = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
        // Null or empty text shows no_track; non-empty text is blanked when the service is stopped
        // and the title does not read no_track. Example: stopped with title "Song", a broadcast of
        // "Song" sets the title to empty.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)) {
        // Do nothing
      } else if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
        // Show the error message, if available
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
        // Errors reuse the title line; a broadcast without a message changes nothing.
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Runs off the UI thread, reading the activity's playlist and services directly, to reconcile
   * each track's cache entry with files on disk and with what the player is doing; it returns
   * whether any row needs redrawing.
   */
  final class CacheSyncTask
      extends AsyncTask<Void, String, Boolean> {
    Audio469935 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      Playlist playlist = activity.playlist;
      // Stays false when the playlist or cache service is missing, so onPostExecute then does
      // nothing.
      boolean changedUi = false;

      if ((playlist != null) && (activity.cacheService != null)) {
        // The permission is read once per run, so a rule change mid-loop only applies on the next
        // run.
        boolean allowDownloadWithoutWifi = NetworkUtils.isConnected();

        // The flag above holds NetworkUtils.isConnected(); QUEUED downloads start only when it is
        // true.
        if (activity.audioService != null) {
          // We have an audio service. If it's playing, mark the current track.
          boolean isCurrentPlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, the comparison target is AudioItem.empty() instead
          // of a real track.
          AudioItem currentTrack =
              isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          changedUi = false;
          for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null) {
              String cacheKey = item.uri;
              boolean isCurrentTrack = AudioItem.areSame(item, currentTrack);

              // See if the item is in the cache
              if (activity.cacheService.hasItem(cacheKey)) {
                // Cache entries are keyed by the track URI.
                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);

                if (cacheItem.complete) {
                  // Unpin the track if its cached file can't be used
                  if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                    // A pinned item loses its pin when its cached file no longer exists on disk.
                    activity.cacheService.setItemComplete(cacheKey, false);
                    // A complete entry whose file is gone loses its complete flag.
                    changedUi = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // An unpinned DOWNLOADED item is pinned when its cached file exists. Otherwise it
                  // drops back to NONE.
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setItemComplete(cacheKey, true);
                  } else {
                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                  }

                  // Mark the UI as needing an update
                  changedUi = true;
                }
                // Read from the entry fetched before the updates above.
                CacheItem.CacheState cacheState = cacheItem.state;

                // See if the item is queued and should be downloaded
                if (allowDownloadWithoutWifi &&
                    (cacheState == CacheItem.CacheState.QUEUED)) {
                  // Only downloadable, non-live tracks are started; live streams stay queued.
                  if (item.isDownloadable() && !item.type.isLive())
                    activity.cacheService.download(item.uri);
                } else if (
                    ((cacheState == CacheItem.CacheState.PLAYING) ||
                        (cacheState == CacheItem.CacheState.STREAMING))
                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                  // This item is no longer playing
                  activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                  // A PLAYING or STREAMING entry that is not the current track of this playlist is
                  // marked STOPPED.
                  changedUi = true;
                }
              }

              // See if this track is currently playing
              if (isCurrentPlaylist && isCurrentTrack) {
                // The current track becomes STREAMING or PLAYING while playing, PAUSED while
                // paused, and is skipped otherwise, leaving changedUi as it was.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused())
                    continue;
                  activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                }
                changedUi = true;
              }
            }
          }
        } else {
          // We don't have an audio service. Refresh pinned track properties.
          int count = activity.playlist.size();
          // Without a player only the complete flag and DOWNLOADED entries are reconciled; play
          // states are not touched.
          changedUi = false;
          for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null) {
              String cacheKey = item.uri;

              // See if the item is in the cache
              if (activity.cacheService.hasItem(cacheKey)) {
                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);

                // A complete entry with its file present is skipped; one without is unpinned.
                if (cacheItem.complete) {
                  // See if the item can still be pinned
                  if (activity.isCachedFileAvailable(cacheItem.fileName))
                    continue;
                  activity.cacheService.setItemComplete(cacheKey, false);
                } else {
                  // Among incomplete entries only DOWNLOADED ones are examined: pinned if their
                  // file exists, otherwise reset to NONE.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setItemComplete(cacheKey, true);
                  } else {
                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                  }
                }
                changedUi = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // False when the task ran with no playlist or no cache service.
      return changedUi;
    }

    @Override
    protected final void onPostExecute(Boolean changedUi) {
      // A cancelled task or one with no changes leaves the list alone.
      if (!isCancelled() && changedUi && activity.recyclerView != null) {
        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Sets the mode on our playlist and the service's copy, shuffling for SHUFFLE, then updates the
   * icon, stores PLAYLIST_MODE and shows the optional toast. SEQUENTIAL only changes the mode
   * here; no list is reordered.
   */
  private void handle_setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    // Tell our copy of the playlist
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Each switch to SHUFFLE reshuffles our list.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // Tell the player's copy of the playlist
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is shuffled only when we have no playlist or hasSameOrder reports a
      // different order, which keeps a shared instance from being shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    // Set the tint of the vector drawable
    ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      int color = inactiveControlColor;
      switch (shuffleMode) {
        case SEQUENTIAL:
          icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveControlColor;
          break;
        // SHUFFLE keeps the current drawable and only switches to the active tint.
        case SHUFFLE:
          color = controlColor;
          break;
        default:
          icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          icon.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The text is stored even when the title view is not available, so refreshPlayerUi and the
   * broadcast handlers can compare against it.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleText == null)
      trackTitleText = (TextView) findViewById(R.id.track_title);
    if (trackTitleText != null)
      trackTitleText.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeText == null)
      totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(text);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeText == null)
      currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(text);
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
   * listener covers back and outside touches.
   */
  private void showPermissionRequest(String msg,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Empty or null text shows nothing; otherwise the cached toast's text is replaced and shown
   * again.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0)
      return;

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id carries the track position, which
   * onContextItemSelected reads back.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        // The track info entry is offered only when the item exists.
        menu.add(6, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs both the feature switch and telephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundEnabled) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareTrackEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches on group id with the track position taken from the item id; an id of -1 or an
   * unknown group falls through to the base class. Example: ringtone on track 4 arrives as group
   * 1, id 4, and goes to requestAndSetSound(1, 4) when settings can be written, otherwise to the
   * write-settings prompt.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int position = item.getItemId();
    if (position != -1) {
      // Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 download or cancel, 14 and 15
      // play, 16 and 17 pause or stop, 18 restarts and 19 deletes the cached file.
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestAndSetSound(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;

        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              requestAndSetSound(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;

        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              requestAndSetSound(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;

        // Shares formatTrackText for the track; a missing playlist or item shows an error toast
        // instead.
        case 4:
          if (shareTrackEnabled) {
            int messageId = 0;
            Intent intent = null;

            if (playlist != null) {
              AudioItem playableItem = playlist.getItem(position);
              if (playableItem != null) {
                String text =
                    formatTrackText(playableItem);
                // An empty text falls back to listening_to with the app title.
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                messageId = R.string.error_could_not_get_selected_item;
              }
            } else
              messageId = R.string.error_no_playlist;

            if (messageId != 0) {
              Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
              startActivity(intent);
          }
          break;

        // Storing the item before showDialog(3) matters, because onPrepareDialog reads
        // trackInfoItem to start the lookup.
        case 6:
          if (playlist != null) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
              trackInfoItem = info;
              showDialog(3);
            }
          }
          break;

        // Downloads a downloadable, non-live track and has the cache service start playback when
        // done, through a PendingIntent carrying the track index, playlist id, manager prefix,
        // title and a second PendingIntent that reloads the saved playlist.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              // Each PendingIntent gets its own request code from IdGenerator, because
              // PendingIntents with equal intents and equal request codes are reused by the system
              // regardless of extras.
              int autoPlayIntentId = IdGenerator.next();
              Playlist downloadedPlaylist = playlist;
              String audioTitle = audioItem.title;
              Intent autoPlayIntent = new Intent(
                  "com.mivorio.dev722938.app833853.audio.action.PLAY",
                  null, this, AudioService.class).putExtra(
                  "com.mivorio.dev722938.app833853.extra.TRACK_INDEX", position).putExtra(
                  "com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
              if (downloadedPlaylist != null)
                autoPlayIntent.putExtra(
                    "com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", downloadedPlaylist.id);
              autoPlayIntent
                  .putExtra(
                      "com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio469935_PlaylistManager.getActionPrefix());
              if ((audioTitle != null) && !audioTitle.isEmpty())
                autoPlayIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE",
                    audioTitle);
              // The reload intent lets the service rebuild the playlist from the JSON file when it
              // plays the downloaded track.
              Intent loadIntent =
                  Audio469935_PlaylistManager
                      .createLoadIntent(this, "Audio469935_playlist.json");
              autoPlayIntent.putExtra(
                  "com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(
                      this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
              // FLAG_IMMUTABLE keeps the receiver from changing the intent's extras.
              PendingIntent autoPlayPendingIntent =
                  PendingIntent
                      .getService(
                          this, autoPlayIntentId, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
              if (autoPlayPendingIntent != null) {
                // A bound cache service is called directly; otherwise a DOWNLOAD intent starts the
                // service with the same auto-play PendingIntent.
                if (cacheService != null) {
                  cacheService.downloadFile(audioItem.uri, false, true, autoPlayPendingIntent);
                } else {
                  Intent pendingPlayIntent = new Intent(
                      "com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  pendingPlayIntent.putExtra(
                      "com.mivorio.dev722938.app833853.extra.FROM_URI",
                      audioItem.uri);
                  pendingPlayIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                  pendingPlayIntent.putExtra(
                      "com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT",
                      autoPlayPendingIntent);
                  startService(pendingPlayIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Download only, with AUTOPLAY false when the service is started by intent.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                Intent intent = new Intent(
                    "com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                    "com.mivorio.dev722938.app833853.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        // Cancelling needs the bound service; there is no intent fallback.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Both groups play the selected track.
        case 14:
        case 15:
          playTrack(position);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause applies only when the service plays this playlist and the selected row is its
        // current track.
        case 16:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        // The current track restarts from 0 and has its cached size reset; any other track only
        // has its cached size reset, which needs the cache service.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changedIndex = false;

            // Restart the track from the beginning
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              // Auto-play is switched off before seeking so the service does not advance by
              // itself.
              audioService.playlistIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null)
                cacheService.setItemSize(playlist.getUri(position), 0);

              changedIndex = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);
              changedIndex = true;
            }
            if (changedIndex) {
              RecyclerView.Adapter a = recyclerView.getAdapter();
              if (a != null)
                a.notifyDataSetChanged();
            }
          }
          break;

        // Deletes the cached file directly when bound, otherwise through a DELETE intent.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent(
                    "com.mivorio.dev722938.app833853.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                    "com.mivorio.dev722938.app833853.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else
      handled = super.onContextItemSelected(item);
    return handled;
  }

  /**
   * Stores the pending request and explains why WRITE_SETTINGS is needed; OK opens the system
   * screen for this package with request code 50, which onActivityResult uses to resume, while any
   * other answer or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;

    String message = getString(R.string.write_settings_permission_request);

    showPermissionRequest(
        message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                startActivityForResult(intent, 50);
                break;
              // Cancel button, like back, drops the pending request.
              default:
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
          }
        });
  }

  /**
   * Sets the sound at once when storage write permission is granted; otherwise it requests the
   * permission, first explaining it when the system says a rationale should be shown. The request
   * code 1 to 3 comes back in onRequestPermissionsResult.
   */
  private void requestAndSetSound(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;

    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        // Explain why the permission is needed before asking
        String message = getString(R.string.file_save_permission_request);

        showPermissionRequest(
            message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the pending code stored when the dialog was shown.
                    ActivityCompat.requestPermissions(
                        Audio469935.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode
                    );
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode
        );
      }
    } else {
      // Already has permission. Do action.
      switch (requestCode) {
        // Codes outside 1 to 3 do nothing, so getSoundTypeLabel is never reached with another
        // type.
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Only the first grant result is checked, since a single permission was requested; a denial
    // leaves the sound unset silently.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear out pending state
    pendingRequestCode = -1;
    // Pending state is cleared after every code, including ones passed to the base class.
    pendingTrackPosition = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
    if (requestCode == 50) {
      // Returned from the write settings screen
      if (canWriteSettings()) {
        // A granted return resumes the sound request, which may still need the storage permission.
        if (pendingRequestCode != -1 && pendingTrackPosition != -1)
          requestAndSetSound(pendingRequestCode, pendingTrackPosition);
      } else {
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Sets the current index on our playlist, then hands the playlist to the service and asks it to
   * play that index; nothing is played if the adapter or the row's item is missing, though the
   * index has already been set.
   */
  private void playTrack(int nextTrackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(nextTrackIndex);

    // The item is read through the adapter rather than the playlist, so the adapter must exist.
    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = (a != null)
        ? (AudioItem) a.getItem(nextTrackIndex) : null;
    if (track == null)
      return;

    // Without a service nothing is played; the index change stays in our playlist.
    if (audioService != null) {
      // Tell the player to start playing the given playlist
      audioService.setPlaylist(playlist);
      audioService.playlistIndex = 0;
      // Auto-play is off, so the service plays only the requested track until told otherwise.
      audioService.setAutoPlay(false);

      Intent intent = new Intent(
          audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra(
          "com.mivorio.dev722938.app833853.extra.TRACK_INDEX",
          nextTrackIndex);

      startService(intent);

      // Forces setTrackTitle to look the title view up again.
      trackTitleText = null;

      // When not bound, the play intent doubles as the bind intent so the connection callback
      // refreshes the controls; otherwise they are refreshed now.
      if (!audioServiceBound) {
        bindingAudioService = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else
        refreshPlayerUi();
    }
  }

  /**
   * Handles the menu actions; items whose case leaves handled false also go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    int itemId = item.getItemId();
    switch (itemId) {
      // This action only shows a no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Saves the scroll position before expanding, since the expanded playlist replaces the
      // adapter's data.
      case R.id.refresh:
        saveListPosition();

        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Repeat changes from the menu require a playlist and show no toast.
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

      // Shares the service's now-playing text and remote URI when it has a track, else our current
      // track's text, else the app title.
      case R.id.share: {
        String text = "";

        // This path is used even when the service plays another activity's playlist.
        if (audioService != null && audioService.hasTrack()) {
          // Subject is the track title
          String s = audioService.getNowPlayingText();
          if (s != null && s.length() > 0 &&
              !s.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, s);
          }
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null && playingItem.isRemote()) {
            if (text.length() > 0)
              text += " ";
            text += playingItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Reached only when our playlist has a current index.
          text = formatTrackText(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(sharingIntent);
        handled = true;
        break;
      }

      // Both shuffle items leave handled false, so super.onOptionsItemSelected also runs for them.
      case R.id.shuffle_mode_off:
        handle_setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        handle_setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Stop is reported handled even without a service.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      default:
        break;
    }

    // Short-circuit: the base class sees only items not handled here.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Stops the blinker and forces the time visible; when the time view has not been looked up yet,
   * nothing happens and the blinker keeps running.
   */
  private void startTitleBlink() {
    if (titleBlinker != null && currentTimeText != null) {
      titleBlinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Dispatches control bar clicks by view id; previous and next go to the service only while it
   * plays this playlist, and otherwise just move our playlist's index.
   */
  @Override
  public void onClick(View src) {
    if (src != null) {
      int srcId = src.getId();
      if (srcId == R.id.play) {
        // Play hands our playlist to the service each time, replacing whatever it was playing.
        if (audioService != null) {
          // Tell the player to start playing the given playlist
          audioService.setPlaylist(playlist);
          audioService.playlistIndex = 0;

          Intent intent = new Intent(
              audioService.getPlayAction(), null, this,
              audioService.getClass());

          // Resume playback at the expected track position
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          // The service resumes at our playlist's current index, which can be -1 and is passed on
          // unchanged; with no playlist, 0 is used.
          intent.putExtra(
              "com.mivorio.dev722938.app833853.extra.TRACK_INDEX",
              trackIndex);

          intent.putExtra(
              "com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);

          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (srcId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (srcId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (srcId == R.id.prev) {
        // isPlayingPlaylist guarantees a non-null service before its action is read.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
              audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          // Without playback on this playlist the index moves locally and only the rows are
          // redrawn; nothing starts playing.
          if (playlist != null) {
            playlist.previous();

            // Update the UI
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          } else {
            // There's no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (srcId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
              audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            // Update the UI
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          } else {
            // There's no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (srcId == R.id.indicator_shuffle) {
        // SEQUENTIAL turns shuffle on; any other mode turns it off.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          // Turn shuffle on
          handle_setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          // Turn shuffle off
          handle_setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (srcId == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            // Turn repeat current track mode on
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            // Turn repeat all tracks mode on
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            // Turn repeat mode off
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Validates storage, the item, live status and telephony, then hands the item, playlist folder
   * and sound type to SetRingtoneService; each failed check shows a toast naming the sound type.
   */
  private void setAsSound(int position, int type) {
    if (!isStorageMounted()) {
      String soundTypeLabel = getSoundTypeLabel(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      // An invalid position gives a null item and the could-not-get-item toast.
      AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (item != null) {
        // Live streams cannot become a sound file.
        if (item.type.isLive()) {
          String soundTypeLabel = getSoundTypeLabel(
              type);
          Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream, soundTypeLabel),
              Toast.LENGTH_LONG).show();
          return;
        }

        // A ringtone needs telephony; notification and alarm sounds do not.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
            "com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM",
            item);
        intent.putExtra(
            "com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra(
            "com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE",
            type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
   * other value.
   */
  private String getSoundTypeLabel(int type) {
    int labelId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException(
            "Invalid type: " + String.valueOf(type));
    }
    return getString(labelId);
  }

  /**
   * Checks the shuffle and repeat submenu items matching the resolved modes each time the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Show the correct item currently checked
    MenuItem mi = menu.findItem(R.id.shuffle_mode);
    if (mi != null) {
      SubMenu sm = mi.getSubMenu();
      if (sm != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        mi = sm.findItem(shuffleMode ==
            Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (mi != null)
          mi.setChecked(true);
      }
    }

    mi = menu.findItem(R.id.repeat_mode);
    if (mi != null) {
      SubMenu sm = mi.getSubMenu();
      if (sm != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Starts at the off item so an unexpected mode still checks one item.
        int checkedItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            checkedItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        mi = sm.findItem(checkedItemId);
        if (mi != null)
          mi.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share action is always shown in the bar with the share icon; when sharing is off it is
    // removed.
    if (shareMenuEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Extract the refresh item, if it's going to be shown
    if (needRefreshAction) {
      // The refresh item is kept and captured only when needed, and a spinner request made before
      // the menu existed is replayed now.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
        showRefreshItem();
    } else {
      // Cleared so showRefreshItem and hideRefreshItem only record or clear the deferred flag.
      refreshItem = null;

      // Remove the refresh item
      menu.removeItem(R.id.refresh);
    }

    // Calls the base class overload that takes the inflater and a false flag rather than the plain
    // Activity version.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog 2 shows fetched track info; its OK button and cancel both clear showingTrackInfo so
      // a recreation does not reopen it.
      case 2:
        trackInfoView =
            LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);

        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(
                          DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      // Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup only when a
      // task is running, and removes the dialog so it is rebuilt next time.
      case 3:
        ProgressDialog gettingTrackInfoDialog =
            new ProgressDialog(this);
        dialog = gettingTrackInfoDialog;
        gettingTrackInfoDialog
            .setMessage(getString(R.string.getting_track_info));
        gettingTrackInfoDialog.setIndeterminate(true);
        gettingTrackInfoDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(
                  DialogInterface dialog) {
                // With no task, cancel leaves trackInfoItem set and the dialog kept.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on every showDialog, so case 2 refills from the current strings and case 3 starts a new
    // lookup each time.
    super.onPrepareDialog(id, dialog);

    switch (id) {
      // Each section is shown only when its string is non-empty, and hidden with its heading and
      // divider otherwise.
      case 2:
        // Fill in the track information
        if (showingTrackInfo && trackInfoView != null) {

          // Show the title if there is one
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }

          // If there's an artist, show it
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // setTrackInfo always clears artist, album and year, so those sections show only with
          // values restored from a saved bundle.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          // If there's an album, show it
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          // If there's a year, show it
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          // If there's a shoutcast description, show it
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          // If there's a description, show it
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              // Restore the saved scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              // The scroll is posted so it runs after layout, when the content height is known.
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
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }
        }
        break;
      // Starts the lookup: live streams fetch their status page when the URI differs from
      // lastBad7Html and otherwise show empty stream info; assets are read through an asset file
      // descriptor; any other item is read as a stream. A missing item posts a failure.
      case 3: {
        // Start fetching the info of the selected track
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLive()) {
            if (hasNewErrorHtml(item.uri)) {
              trackInfoItem = item;
              HtmlInfoTask shoutcastTask = new HtmlInfoTask(new Audio469935StatusPageListener(this, item));
              trackInfoTask = shoutcastTask;
              shoutcastTask.execute(new String[]{item.uri});
              return;
            }
            // Shown without fetching, so the dialog gets only the title and description.
            showTrackInfo(item, ShoutcastInfo.empty());
            return;
          }
          trackInfoItem = item;
          TrackInfoCallback listener = new Audio469935TrackInfoListener(this, item);
          // Asset tracks open their file from the APK through the asset manager.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String path = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
              // folder gives "a.mp3".
              String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              return;
            } catch (IOException e) {
              // A missing asset clears the pending lookup and posts the fallback runnable instead.
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio469935TrackInfoFallback(this, item));
              }
              return;
            }
          }
          StreamInfoTask urlTask = new StreamInfoTask(listener);
          trackInfoTask = urlTask;
          urlTask.execute(new String[]{item.uri});
          return;
        }
        // No pending item means the dialog was shown without a request, so the failure runnable is
        // posted.
        if (handler != null) {
          handler.post(new Audio469935TrackInfoFailure(this));
        }
        break;
      }
      default:
        break;
    }
  }

  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      String action = intent.getAction();
      // PLAYLIST_LOADED adopts the saved playlist with the stored modes, syncs it into the
      // service, redraws, saves it back and refreshes the controls.
      if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The service gets the new playlist unless it holds a different one
        boolean updateServicePlaylist = !(audioService == null ||
            (audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSamePlaylist(playlist)));

        // The service flag above is computed before playlist is replaced, against the old
        // playlist. Example: service holding no playlist gives true; holding the same playlist
        // gives true; holding another playlist gives false.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio469935_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Saved preferences override the modes stored in the loaded file.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist may already hand the playlist to the service; the flagged step
          // below sets it again.
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          // Set state of shuffle mode and repeat mode
          updateModeIcons();

          // Saving right after loading rewrites the file with the modes just applied.
          savePlaylist();

          if (updateServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
          }

          supportsPlayer();
          refreshPlayerUi();
          isLoggingEnabled();

          // A paused track of this playlist makes the current time blink, as on service connect.
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            blinkTitle();
          }
          isAudioCacheEnabled();
        }
      } else if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The saved playlist wasn't loaded. We have to get the expanded playlist.
        expandPlaylist();
      } else if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The service gets the new playlist unless it holds a different one
        boolean updateServicePlaylist = !(audioService == null ||
            (audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSamePlaylist(playlist)));

        // PLAYLIST_EXPANDED follows the same adoption steps without saving or refreshing the
        // controls, then collapses the refresh spinner.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio469935_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateModeIcons();

          if (updateServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
          }
          isAudioCacheEnabled();
        }

        // Collapsed even when no expanded playlist was available.
        hideRefreshItem();
      } else if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved
      } else if ("com.mivorio.dev722938.app833853.Audio469935.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for an unknown status name; only
          // ERROR_EXPANDING is acted on, by collapsing the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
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
      isAudioCacheEnabled();
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  @Override
  public void onDestroy() {
    // The info task is cancelled before the activity goes, and the service reference is dropped.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio469935_activity_title);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists reload on restart: EXPANDED re-expands, SAVED reloads a copy up to
    // a day old, and other statuses do nothing.
    if (playlistIsExpandable) {
      AdManager.resume();

      PlaylistStatus playlistStatus =
          Audio469935_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // A delayed ad load puts the content ad into the same layout used in onCreate.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
}
