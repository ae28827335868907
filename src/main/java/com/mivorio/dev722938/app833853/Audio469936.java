/*
 * Runs the screen for one audio playlist: a RecyclerView of tracks, a bar of player controls, a
 * seek bar, and a per-track context menu. The activity binds to AudioService for playback and to
 * AudioCacheService for cached downloads in onStart, and unbinds in onStop. It gets its playlist
 * either from resource arrays or from Audio469936_PlaylistManager, which hands playlists over
 * through a shared static slot and announces results by local broadcast. Service state broadcasts
 * drive the title, time labels, play/pause buttons and the blinking paused time, and each state
 * change starts a CacheSyncTask. The same activity also checks permissions before handing a track
 * to SetRingtoneService as a ringtone, notification or alarm sound, and fetches track metadata for
 * an info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls
 * back into it for row taps and for building each row's context menu.
 */
public class Audio469936 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Mirrors the text last passed to setTrackTitle. Callers compare it with the no_track string
     * to decide whether a new title may replace the current one, and it is saved in the instance
     * state under StatusText.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * reads it and starts the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it from
     * Playlist.isExpandable, and it survives recreation through the NeedRefreshAction key.
     */
    private boolean refreshActionNeeded;
    /**
     * When true, refreshList or onServiceConnected plays track 0 and then clears it, unless
     * autoPlayTrack already holds a track to play.
     */
    private boolean playFirstPending;
    private BlinkController blinker;
    private boolean retainingInstance;
    /**
     * The pair pendingToneType and pendingItemIndex holds a tone request while a permission prompt
     * is open; -1 in either means nothing is pending. pendingToneType uses the menu numbering 1,
     * 2, 3 and not the tone type passed to setTone.
     */
    private int pendingToneType;
    private int pendingItemIndex;
    private AudioService audioService;
    /**
     * Item whose metadata is being fetched for the info dialog; it is parcelled into the instance
     * state so a recreated activity can resume the lookup.
     */
    AudioItem gettingTrackItem;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml; a live item whose uri equals it shows empty info instead of
     * starting an HtmlInfoTask. It is kept in the instance state under LastBad7Html.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    private PlayerType playerType;
    private Toast toast;
    private int activeColor;
    private int toolbarColor;
    /**
     * The flags cacheBound, serviceBound and serviceBinding track the two bindings. serviceBinding
     * stops onStart and playTrack from calling bindService again while a bind is still in flight.
     */
    private boolean cacheBound;
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInMenu;
    private boolean blinkVisible;
    private final Handler handler;
    private int rotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
     * once, from refreshList or onServiceConnected, whichever first has both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Most recent cache-state pass started by AudioServiceReceiver; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean firstRun = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Sets the sentinels to -1 and creates the two service connections and the two runnables here,
     * so they already exist when onStart first binds.
     */
    public Audio469936() {
        appTitleIndex = -1;
        pendingToneType = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareInMenu = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Callback for the AudioService binding. It takes the service from the binder's reference,
        // refreshes the player UI, reconciles the two playlists and then plays any pending track.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds the service through serviceRef; get() can return null, and
                // every later step checks audioService for null.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updateNowPlaying();
                // When the service is already paused on this activity's playlist, the current-time
                // label starts blinking right away.
                if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already plays this playlist, the activity takes the
                        // service's instance, so its current index and playback state come from
                        // the service. The adapter is switched to that instance as well.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistadapter != null) {
                                playlistadapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // The track from the launching intent takes priority over playFirstPending,
                    // and both are cleared, so that a later reconnect does not start playback
                    // again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
                // The indicators are refreshed after the binding, because the effective modes can
                // fall back to the service's values.
                updateShuffleIndicator(getEffectiveShuffleMode());
                updateRepeatIndicator(getEffectiveRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // Callback for the cache service binding. It selects the shared cache file and passes this
        // activity's own cache file name to mergeAndDeleteFile on every connect.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                String fileName = "Audio469936_cache.dat";
                audioCacheService.mergeAndDeleteFile(fileName);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // The loader field is cleared together with the binding.
                loader = null;
            }
        };
        // Toggles the current time label so a paused track blinks
        blinker = new BlinkController(new Runnable() {

            @Override
            public final void run() {
                // Each run flips blinkVisible, so the label shows on one tick and hides on the
                // next; stopBlinking leaves it visible.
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
        // Polls the service once a second to move the seek bar and the current-time label. It
        // reposts itself only while isPlaying is true, so it stops by itself after a pause or
        // stop, and updateNowPlaying starts it again.
        progressRunnable = new Runnable() {

            @Override
            public final void run() {
                int position;
                if (audioService == null)
                    return;
                if (seekBar == null)
                    return;
                position = audioService.getPosition();
                // A position of -1 from the service is passed to the seek bar unchanged, and the
                // label shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        };
    }


    /**
     * Builds the share text for one item and wraps it in the listening_to string. Album, artist
     * and year go in parentheses after the title, in that order, separated by commas. Example:
     * title Song, album A, no artist, year 1999 gives "Song (A, 1999)". For a remote item, a space
     * and the item's uri are added after that. With an empty title, the uri alone is used, and a
     * null item gives an empty argument.
     */
    private String getNowPlayingText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            text = audioitem.title;
            if (text != null && text.length() > 0) {
                String album;
                String year;
                String withDetails;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                boolean hasDetails;
                album = audioitem.album;
                String artist = audioitem.artist;
                year = audioitem.year;
                hasAlbum = false;
                hasArtist = false;
                hasYear = false;
                hasDetails = false;
                withDetails = "";
                if (album != null) {
                    if (album.length() > 0)
                        hasAlbum = true;
                }
                if (artist != null) {
                    if (artist.length() > 0)
                        hasArtist = true;
                }
                if (year != null) {
                    if (year.length() > 0)
                        hasYear = true;
                }
                // The three flags are checked separately, so any single non-empty field is enough
                // to add the parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    hasDetails = true;
                }
                if (hasDetails) {
                    withDetails = (new StringBuilder()).append(text).append(" (").toString();
                    if (hasAlbum) {
                        withDetails = (new StringBuilder()).append(withDetails).append(album).toString();
                        if (hasArtist) {
                            withDetails = (new StringBuilder()).append(withDetails).append(", ").append(artist).toString();
                        }
                        if (hasYear) {
                            text = (new StringBuilder()).append(withDetails).append(", ").append(year).toString();
                        } else {
                            text = withDetails;
                        }
                    } else if (hasArtist) {
                        withDetails = (new StringBuilder()).append(withDetails).append(artist).toString();
                        if (hasYear) {
                            text = (new StringBuilder()).append(withDetails).append(", ").append(year).toString();
                        } else {
                            text = withDetails;
                        }
                    } else if (hasYear) {
                        withDetails = (new StringBuilder()).append(withDetails).append(year).toString();
                        text = withDetails;
                    } else
                        text = withDetails;
                    text = (new StringBuilder()).append(text).append(")").toString();
                }
                // The uri is appended after the closing parenthesis, so the details stay attached
                // to the title.
                if (audioitem.isRemote()) {
                    if (text.length() > 0)
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                }
            } else {
                String uri = audioitem.uri;
                text = "";
                if (uri != null) {
                    text = "";
                    if (uri.length() > 0)
                        text = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] {
                text
        });
    }

    /**
     * Runs a tone request only after WRITE_EXTERNAL_STORAGE is granted. It stores the request
     * first, so the permission callback can finish it. When Android asks for a rationale, a
     * confirm dialog comes before the system prompt. The permission request code is the menu tone
     * type 1, 2 or 3, which onRequestPermissionsResult maps back.
     */
    private void setToneWithPermission(int toneType, int itemIndex) {
        pendingToneType = toneType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingToneType, set at the start of this method, is the request
                                // code here, so onRequestPermissionsResult can pick the tone type.
                                ActivityCompat.requestPermissions(Audio469936.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingToneType);
                                return;
                            // Cancel, and any button other than OK, drop the pending request, the
                            // same as dismissing the dialog.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingToneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingToneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, toneType);
            }
        } else {
            // With the permission already granted, the menu type maps to setTone's type: 1 to 1, 2
            // to 2 and 3 to 4. Any other value does nothing, and the pending request is cleared
            // either way.
            switch (toneType)
            {
            default:
                break;

            case 1:
                setTone(itemIndex, 1);
                break;

            case 2:
                setTone(itemIndex, 2);
                break;

            case 3:
                setTone(itemIndex, 4);
                break;
            }
            pendingToneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio469936_PlaylistManager to load the saved playlist JSON. maxAgeMillis travels as an
     * extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.action.LOAD", null, this, Audio469936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469936_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Clears the pending track-info lookup. */
    void stopTrackInfoTask() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** The info dialog opens scrolled to the top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Called when a metadata lookup ends; the work is posted to the handler so the dialogs change
     * on the main thread. It closes the progress dialog (id 3), fills the trackTitle through
     * trackDescription fields from the item and the optional Shoutcast info, and opens the info
     * dialog (id 2), which onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    String text = "";
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that instance counts
                    // as having no server data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        text =
                                (new StringBuilder()).append(System.getProperty("line.separator")).append(System.getProperty("line.separator")).toString();
                        if (info.getSongTitle().length() > 0) {
                            // A server song title is put under the item title after two line
                            // separators. Example: item Radio X with song Y gives "Radio X", a
                            // blank line, then "Y".
                            trackTitle =
                                    (new StringBuilder()).append(item.title).append(text).append(info.getSongTitle()).toString();
                        } else {
                            trackTitle = item.title;
                        }
                        // The Shoutcast block lists online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line.
                        text = (new StringBuilder()).append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(System.getProperty("line.separator")).append(getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        })).append(System.getProperty("line.separator")).append(getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(info.peakListeners)
                        })).append(System.getProperty("line.separator")).append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(info.maxListeners)
                        })).append(System.getProperty("line.separator")).append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(info.bitrate)
                        })).toString();
                    } else {
                        trackTitle =
                                item.title;
                        text = "";
                    }
                    trackShoutcast = text;
                    // Artist, album and year are cleared here, so those sections are hidden in the
                    // dialog; only the title, Shoutcast and description sections can show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh dialog starts at the top; a restored one reads TrackInfoScrollY in
                    // onCreate instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colours the shuffle button for the given mode. SEQUENTIAL resets the icon and uses the
     * inactive colour. SHUFFLE keeps the icon and uses the active colour, and any other value
     * falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, stores it
     * under PLAYLIST_MODE and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // The service playlist is shuffled again only when its order differs from the local
            // playlist. When both hold the same order, as when they are the same instance, the
            // local shuffle is kept and nothing is shuffled twice. With no local playlist it is
            // always shuffled.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value on the
                // next read, such as from onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Sets the repeat icon and colour. ONE_TRACK switches to the repeat-one icon, ALL_TRACKS and
     * ONE_TRACK use the active colour, and OFF uses the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local playlist, the indicator and the REPEAT_MODE preference all receive
     * the new mode. The service call is skipped when it is unbound, but the preference is still
     * written, so the mode returns on the next bind through getEffectiveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist. Playback
     * of another playlist leaves the play button visible. The buttons are looked up again if
     * onCreate did not find them.
     */
    private void updateControls(boolean playing) {
        boolean showPause;
        if (playing && isPlaylistActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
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

    /**
     * True only when the cache service is bound and the path it returns for the file name exists
     * on disk; a null or empty name gives false without a lookup.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null url counts as not new; otherwise any url other than lastBadHtml is new, including
     * every url while lastBadHtml is null.
     */
    private boolean isNewHtml(String url) {
        if (url != null) {
            return !url.equals(lastBadHtml);
        } else {
            return false;
        }
    }


    /**
     * Used on API 23 and above when the app cannot write system settings. OK opens the system
     * screen with request code 50, and onActivityResult then resumes the stored request; any other
     * outcome clears it.
     */
    private void requestWriteSettings(int toneType, int itemIndex) {
        pendingToneType = toneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri sends the user to this app's own entry on the settings
                        // screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app833853"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingToneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingToneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track where the service already plays it
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds a
        // playlist that neither matches the current one nor is the same playlist as the new one,
        // the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used only while it still points at the item
                    // the service reports as current. Otherwise the item is looked up in the new
                    // playlist, first as an item and then by uri. Example: the service plays
                    // a.mp3, which is at index 4 in the reloaded list, so 4 becomes the new
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Taking the service's playback state lets the adapter show the right play or
                // pause state for the current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick run of mode changes replaces the text instead of queuing
     * toasts; empty or null messages are ignored.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 takes the text colour of the toolbar theme; any other value becomes the
     * active colour. The inactive colour is the theme's secondary text colour, and stays equal to
     * the active colour when the theme attribute is missing. Play, pause, prev, next and the time
     * and title texts get the active colour, and the shuffle and repeat indicators start inactive.
     */
    private void applyColors(int color) {
        ImageView playImage;
        ImageView pauseImage;
        TextView trackTitleText;
        TextView currentTimeText;
        ImageView prevImage;
        ImageView nextImage;
        ImageView shuffleImage;
        ImageView repeatImage;
        TextView totalTimeText;
        if (color != -1) {
            activeColor = color;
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
        playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }
        currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * toneType is 1, 2 or 4. Checks run in order: storage mounted, playlist present, valid
     * index, not a live stream, and for a ringtone a phone radio. Each failure shows its own
     * message.
     */
    private void setTone(int itemIndex, int toneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioitem = playlist.getItem(itemIndex);
                }
                if (audioitem != null) {
                    if (!audioitem.type.isLive()) {
                        // Only a ringtone needs a phone radio; notification and alarm sounds are
                        // set on any device.
                        if (hasCellular() || toneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM", audioitem);
                            // The item, the playlist folder and the tone type go to
                            // SetRingtoneService, and the outcome comes back as a broadcast to
                            // SetRingtoneReceiver.
                            intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE", toneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        }
                    } else {
                        // getToneName throws IllegalArgumentException for types other than 1, 2
                        // and 4, so callers must already have mapped the menu type 3 to 4.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                                getToneName(toneType)
                        }), 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getToneName(toneType)
            }), 1).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the track locally, hands the whole playlist to the service and starts at trackIndex.
     * Nothing happens without an adapter item or a bound service.
     */
    private void playTrack(int trackIndex) {
        // The local index is set even when the method returns early below, so the selection moves
        // although nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioitem = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistadapter != null) {
            audioitem = playlistadapter.getItem(trackIndex);
        }
        if (audioitem == null) {
            return;
        }
        if (audioService != null) {
            // The service always receives the local playlist before the play intent, so
            // TRACK_INDEX refers to a position in this list.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
        } else {
            return;
        }
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing titleView forces setTrackTitle to look up the view again on the next update.
        titleView = null;
        if (serviceBound) {
            updateNowPlaying();
        } else {
            serviceBinding = true;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the display.
            bindService(intent, serviceConnection, 1);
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
     * Always returns audio_event; callers drop the result.
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps the setTone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, 3 included, throws IllegalArgumentException.
     */
    private String getToneName(int toneType) {
        int resId;
        switch (toneType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(String.valueOf(toneType)).toString());
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the JSON file. It first publishes an empty playlist, carrying this activity's id,
     * modes and owner name, through setSharedPlaylist before the intent is sent. The spinner keeps
     * running until PLAYLIST_EXPANDED or ERROR_EXPANDING reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469936_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.id = "Audio469936/playlist_3";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getEffectiveShuffleMode();
        playlistbuilder.repeatMode = getEffectiveRepeatMode();
        playlistbuilder.ownerName = getClass().getName();
        Playlist emptyPlaylist = playlistbuilder.build();
        Audio469936_PlaylistManager.setSharedPlaylist(emptyPlaylist);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469936_track_files);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469936_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469936_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469936_track_types);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469936_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll position. A pending autoplay runs only when the service is stopped, or paused
     * on some other playlist, so a running or paused session of this list is never restarted.
     * Example: service paused on this list with autoPlayTrack 2 means no playback, and the 2 is
     * dropped.
     */
    private void refreshList() {
        PlaylistAdapter playlistadapter;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469936));
        } else if ((playlistadapter = (PlaylistAdapter) recyclerView.getAdapter()) != null) {
            playlistadapter.setPlaylist(playlist);
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Shared preferences that hold the shuffle and repeat modes, stored as enum names under
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", 0);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode falls back to OFF for a missing key,
     * the playlist and service fallbacks are reached only when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatmode = getSavedRepeatMode();
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Same order as the repeat mode: the saved preference, then the playlist, then the service,
     * then SEQUENTIAL. A missing key already reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode name.
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shufflemode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's playback state and current index in the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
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
     * True only when the bound service's playlist is the same playlist as this activity's. Most UI
     * updates and all service broadcasts are ignored while it is false.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) {
            active = true;
        }
        return active;
    }

    /**
     * Below API 23 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * zero does.
     */
    private boolean hasCellular() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager == null) {
            return true;
        } else {
            return telephonymanager.getPhoneType() != 0;
        }
    }

    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * so onCreateOptionsMenu can start it later.
     */
    private void showRefreshProgress() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view and drops any deferred start, so a menu created later does not
     * show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resyncs the seek bar, times, title and buttons with the service. Playback of another
     * playlist, or no service, resets everything to no_track and 0:00 and stops blinking. It
     * starts progressRunnable when the service is playing, so it is the entry point after a bind,
     * a start or a PLAYING broadcast.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when there is no title view yet, no
                // status text, or the no_track placeholder, so a newer broadcast title is not
                // overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentTime;

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTime(currentTime);
                String totalTime;
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on each call. A seek is sent to the service only while
            // this playlist is active, but the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            updateControls(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The adapter is notified so rows drop any playing or paused marks once this playlist
            // is no longer active.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setSharedPlaylist, then asks it to write
     * the JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.action.SAVE", null, this, Audio469936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.FILENAME", "Audio469936_playlist.json");
        Audio469936_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs both the blinker and the label; the label is left visible, so a stop during the hidden
     * phase does not leave it blank.
     */
    private void stopBlinking() {
        if (blinker != null && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private Runnable progressRunnable;

    /**
     * Plays the tapped row and ignores negative indexes from the adapter.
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
     * Builds the per-track menu: the item id is the track index and the group id is the action,
     * read back by onContextItemSelected. Ringtone needs a phone radio as well as ringtoneEnabled,
     * and the info entry is added only when the item exists.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextmenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem audioitem = playlist.getItem(trackIndex);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasCellular()) {
            contextmenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextmenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextmenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextmenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469936_activity_title);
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

    /**
     * Checked through the shared static ParentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the write-settings screen opened with request code 50. If writing is now allowed
     * and a request is pending, the tone flow runs again from the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingToneType != -1 && pendingItemIndex != -1) {
                    setToneWithPermission(pendingToneType, pendingItemIndex);
                }
            } else {
                pendingToneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Pause and stop go to the service as intents. Prev and next
     * go to the service only while this playlist is active; otherwise they move the local
     * selection and redraw the list. Shuffle toggles between the two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id != R.id.play) {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                } else if (id == R.id.prev) {
                    // isPlaylistActive is true only with a bound service, so audioService is not
                    // null on this branch.
                    if (isPlaylistActive()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    String message;
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    } else {
                        message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                } else if (id == R.id.indicator_repeat) {
                    String message;
                    // The switch reads the effective mode, so a mode restored from preferences
                    // advances from where the user left it.
                    switch (getEffectiveRepeatMode()) {
                        default:
                            break;
                        case OFF:
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;

                        case ONE_TRACK:
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;

                        case ALL_TRACKS:
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                    }
                }
            } else {
                // Play gives the service this playlist and starts at the local current index, or 0
                // when there is no playlist. Without a bound service the tap is ignored.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id selects the action; an id of -1 goes
     * straight to the superclass. Every handled group returns true, even when a check inside it
     * fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean changed = false;

        int trackIndex = menuitem.getItemId();
        if (trackIndex != -1) {
            int groupId;
            groupId = menuitem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 are the ringtone, notification and alarm entries. Each needs its
                // feature flag. Without the write-settings grant, the request is parked and the
                // settings screen is offered; with it, the flow moves on to the storage
                // permission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(1, trackIndex);
                            break;
                        }
                        requestWriteSettings(1, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(2, trackIndex);
                            break;
                        }
                        requestWriteSettings(2, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(3, trackIndex);
                            break;
                        }
                        requestWriteSettings(3, trackIndex);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(trackIndex);
                            if (audioitem != null) {
                                String shareText = getNowPlayingText(audioitem);
                                // An empty text falls back to listening_to with the app title.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{
                                            AppTitles.getTitle(this, appTitleIndex)
                                    });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then
                // starts the metadata task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            gettingTrackItem = audioitem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuitem);
                // Download and then play, only for downloadable items that are not live streams.
                // The play intent carries the track index, the playlist id, the manager's action
                // prefix, the title and an immutable PendingIntent that reloads the playlist. That
                // intent is wrapped in a PendingIntent for the cache service to fire after the
                // download.
                case 11:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLive()) {

                            // Two separate IdGenerator codes keep the play and load PendingIntents
                            // from sharing one system record, since PendingIntent.getService
                            // reuses a matching intent with the same request code.
                            int playRequestCode = IdGenerator.next();
                            PendingIntent playPendingIntent = null;

                            Playlist current_playlist = playlist;

                            String title = audioitem.title;

                            Intent playIntent = new Intent("com.mivorio.dev722938.app833853.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TRACK_INDEX", trackIndex);

                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
                            if (current_playlist != null) {
                                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_ID", current_playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_MANAGER_PREFIX", Audio469936_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev722938.app833853.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio469936_PlaylistManager.createLoadIntent(this, "Audio469936_playlist.json");
                            int requestCode = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (playPendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same download goes out as a DOWNLOAD intent with the autoplay
                                // flag and the play PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioitem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioitem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                // Download only, without playing. It uses the same checks as group 11 and the same
                // two delivery routes.
                case 12:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri);
                            } else {
                                boolean autoPlay = false;
                                Intent downloadIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.mivorio.dev722938.app833853.extra.AUTOPLAY", autoPlay);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            audioCacheService.cancelDownload(audioitem.uri);
                        }
                    }
                    break;
                // Removes the cached file, directly or through a DELETE intent when the cache
                // service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioitem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev722938.app833853.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev722938.app833853.extra.FROM_URI", audioitem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the playlist the service is playing, so a menu on another row does nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewinds the service to 0 when the row is the current track of the active
                // playlist. In every case it sets the row's cached item size to 0 when the cache
                // service is bound, and redraws the list only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Builds the controls, restores the saved state and starts getting the playlist. If the
     * manager is already loading, no second load starts. An expandable playlist is loaded from the
     * saved JSON; otherwise it is built at once from the resource arrays. The service binding
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469936_activity_title);
        // The controls layout is inflated into the stub, and the stub is hidden when inflate
        // returns null.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(0xffffffff);
            View view = viewstub.inflate();
            if(view == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appTitleIndex == -1) {
            appTitleIndex = AppTitles.getTitleIndex(this);
        }
        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            // A restored gettingTrackItem counts as an open track-info flow even when the dialog
            // itself was not showing, because the progress dialog was still up.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While a load is running, only a fresh start works out expandability; a recreated
        // activity keeps the restored flags. The spinner is shown only for an expansion, not for a
        // plain load.
        if (Audio469936_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean pe = Playlist.isExpandable(this, R.array.Audio469936_track_types, R.array.Audio469936_track_files);
                playlistExpandable = pe;
                refreshActionNeeded = pe;
            }
            if(Audio469936_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        } else {
            boolean pe = Playlist.isExpandable(this, R.array.Audio469936_track_types, R.array.Audio469936_track_files);
            playlistExpandable = pe;
            if (pe) {
                refreshActionNeeded = true;
                // A fresh load accepts a saved playlist up to DAY_IN_MILLIS old. When track info
                // is being restored, zero is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if(showingTrackInfo || restoringTrackInfo)
                        maxAge = 0L;

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = "Audio469936/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = playlistbuilder.fromResources(this, R.array.Audio469936_track_files, R.array.Audio469936_track_titles, R.array.Audio469936_track_descriptions, R.array.Audio469936_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        // 0xffffffff is -1 as an int, so applyColors takes its colours from the toolbar theme.
        applyColors(0xffffffff);
    }

    /**
     * Id 2 is the track-info dialog; its buttons and cancel only clear showingTrackInfo, and its
     * content is filled in onPrepareDialog. Id 3 is the indeterminate progress dialog; cancelling
     * it cancels the running metadata task, clears the item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressdialog;
                break;
        }
        return dialog;
    }


    /**
     * Inflates the list menu, keeps or removes Share and Refresh by their flags, and stores the
     * refresh item so showRefreshProgress can expand it. A spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task and clears the item. The service reference is dropped here and not
     * in onServiceDisconnected.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. Refresh saves the list position, then rebuilds the playlist. Share builds text
     * from the service's current track or the local current item. The repeat entries need a
     * playlist. The shuffle entries leave handled false, so those calls also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        int id = menuitem.getItemId();

        switch(id) {
            default:
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled  = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled  = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled  = true;
                break;
            case R.id.share: {
                String text = "";
                // While the service has a track, its now-playing text is used, unless it is the
                // no_track placeholder. A remote item's uri is appended whether or not that text
                // was used.
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[] {
                                nowPlayingText
                        });
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if(audioitem != null && audioitem.isRemote()) {
                        if(text.length() > 0) {
                            text = (new StringBuilder()).append(text).append(" ").toString();
                        }
                        text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[] {
                            AppTitles.getTitle(this, appTitleIndex)
                    });
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled  = true;
                break;
            }

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled  = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled  = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled  = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        if(handled ==true)
            return handled ;
        return super.onOptionsItemSelected(menuitem);
    }

    /**
     * Saves the scroll row, playback state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Id 2 copies the stored track fields into the dialog; each section with its heading and
     * divider is hidden when its text is empty. Id 3 starts the lookup that fits the item: HTML
     * for a live stream whose uri is not lastBadHtml, an asset descriptor for bundled files, a
     * stream read otherwise. The finished lookup reaches showTrackInfo through the listener
     * classes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    String title;
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textview.setText(title);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackDescription);
                        textview.setVisibility(View.VISIBLE);
                        // Restore the scroll position kept across configuration changes
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns right after scheduling the scroll; the description block is the
                        // last section, so nothing is skipped.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioitem = gettingTrackItem;
            if (audioitem != null) {
                if (audioitem.type.isLive()) {
                    if (isNewHtml(audioitem.uri)) {
                        gettingTrackItem = audioitem;
                        HtmlInfoTask.DownloadListener tasklistener = new TrackInfoDownloadListener(this, audioitem);
                        HtmlInfoTask htmlTask = new HtmlInfoTask(tasklistener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {
                                audioitem.uri
                        });
                    } else {
                        // A live stream already known to fail skips the download and shows the
                        // dialog with empty server info.
                        showTrackInfo(audioitem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = audioitem;
                    TrackInfoCallback tasklistener = new TrackInfoReadyCallback(this, audioitem);
                    if (audioitem.isAsset()) {
                        AssetInfoTask atask = new AssetInfoTask(tasklistener);
                        trackInfoTask = atask;
                        try {
                            String file = audioitem.uri;
                            // Asset paths are relative to the playlist folder when it has one.
                            // Example: folder audio and uri a.mp3 open audio/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                                file = (new StringBuilder()).append(folder).append("/").append(file).toString();
                            atask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(file)
                            });
                            // On success the task owns the descriptor and the lookup goes on in
                            // the background. On IOException the fields are cleared and
                            // ShowTrackInfoRunnable is posted instead.
                            return;
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if(handler != null)
                            handler.post(new ShowTrackInfoRunnable(this, audioitem));
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(tasklistener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {
                                audioitem.uri
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new TrackInfoErrorRunnable(this));
        }
    }

    /**
     * Ticks the submenu entries that match the effective shuffle and repeat modes, so the menu
     * agrees with the preferences even before the service binds.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode != null) {
            SubMenu shuffleSubmenu = shuffle_mode.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffle_mode_get_id;
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle_mode_get_id = R.id.shuffle_mode_off;
                } else {
                    shuffle_mode_get_id = R.id.shuffle_mode_on;
                }
                MenuItem shuffle_mode_get_item = shuffleSubmenu.findItem(shuffle_mode_get_id);
                if (shuffle_mode_get_item != null) {
                    shuffle_mode_get_item.setChecked(true);
                }
            }
        }
        MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
        if (repeat_mode != null) {
            SubMenu repeatSubmenu = repeat_mode.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeat_mode_get_id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeat_mode_get_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeat_mode_get_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeat_mode_get_item = repeatSubmenu.findItem(repeat_mode_get_id);
                if (repeat_mode_get_item != null) {
                    repeat_mode_get_item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu tone type set by setToneWithPermission; 1, 2 and 3 become
     * setTone types 1, 2 and 4. A denied or empty result does nothing. The pending request is
     * cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTone(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTone(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingToneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED status starts another expansion and a SAVED status
     * loads the saved file again; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio469936_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
     * Saves the track-info state, the current scroll of an open info dialog, the refresh flags and
     * the status text, under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind is done or in flight, binds the cache
     * service if needed, and registers the three local receivers once each. It then refreshes the
     * player UI from whatever is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev722938.app833853.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
        }
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev722938.app833853.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, 1);
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev722938.app833853.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services, unregisters the receivers and collapses the spinner. View references
     * are cleared so the next start finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio469936_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A primary colour of -1 leaves the control bar background as it is; the centre colour goes to
     * applyColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int colorprimary, int centercolor) {
        if (colorprimary != -1) {
            toolbarColor = colorprimary;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(centercolor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private AsyncLoader loader;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    String trackTitle;
    int trackInfoScrollY;
    private View trackInfoView;
    int appTitleIndex;
    private int inactiveColor;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET".equals(action))
                if("com.mivorio.dev722938.app833853.SetRingtoneService.ERROR".equals(action))
                    return;
        }
    }

    /**
     * Takes playlist results from the manager. Loaded and expanded playlists are read from the
     * shared slot, given the effective modes, attached to the service and shown. A missing saved
     * playlist starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced, so the check compares the
                // service with the playlist this activity showed before the load.
                boolean pushToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shufflemode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio469936_PlaylistManager.getSharedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A freshly loaded playlist is written back at once, so the file carries the
                    // modes just applied.
                    savePlaylist();
                    if(pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updateNowPlaying();
                    // When the service is paused on the new playlist, the time label starts
                    // blinking, as after a bind.
                    if(audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null)
                            blinker.start();
                    }
                }
            } else if("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shufflemode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio469936_PlaylistManager.getSharedPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if(pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if(!"com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev722938.app833853.Audio469936.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev722938.app833853.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that is not a constant name.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Ignores every broadcast while the service plays some other playlist. State changes update
     * the controls and blinking, redraw the list and start a new CacheSyncTask. Position and text
     * broadcasts update the seek bar and the title, and an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistActive())
                return;
            if("com.mivorio.dev722938.app833853.broadcast.STATE_CHANGED".equals(action)) {
                String statename = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833853.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(statename)) {

                    default:
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        // On stop, a real title is blanked, while the no_track placeholder is
                        // kept.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change starts a new pass; the previous task, if still running, is not
                // cancelled here.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio469936.this;
                cacheSyncTask.execute();
            } else if ("com.mivorio.dev722938.app833853.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app833853.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app833853.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A title that arrives while the service is stopped is blanked, matching the
                    // Stopped case above, unless the placeholder is showing. A null or empty text
                    // shows no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev722938.app833853.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev722938.app833853.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads its playlist and both service
         * references from the worker thread.
         */
        Audio469936 activity;

        /**
         * Compares each playlist item's cache entry with the files and the player, and returns
         * true when any entry changed. The loops stop early when the task is cancelled. Without a
         * bound AudioService, only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null)
            {
                boolean connected = NetworkUtils.isConnected();
                if(activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // item matches as current.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int j = activity.playlist.size();
                    for(int i = 0; i < j && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(playlistItem, currentItem);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pinned entries count as complete only when the cached file
                                // exists; otherwise they are marked incomplete.
                                if(cacheItem.complete) {
                                    if(!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheItem.state;
                                // Queued entries start downloading only while connected, and only
                                // for downloadable items that are not live streams.
                                if(connected && cachestate == CacheItem.CacheState.QUEUED) {
                                    if(playlistItem.isDownloadable() && !playlistItem.type.isLive())
                                        activity.audioCacheService.download(playlistItem.uri);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused. In any other state, the continue skips the
                            // changed flag and the entry stays as set above.
                            if(isServicePlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                } else {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int j = activity.playlist.size();
                    for(int i = 0; i < j && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.complete) {
                                    if(activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for an uncancelled pass that reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
