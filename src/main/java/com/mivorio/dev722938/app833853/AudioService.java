/*
 * Runs on the main thread: commands, MediaPlayer callbacks, the position ticker and the posted
 * playlist hooks all work on the same fields. A PLAY command either plays at once or, for a
 * playlist the service does not hold, records a pending start that onPlaylistLoaded completes.
 * prepare builds a new MediaPlayer for every track, and onPrepared, onCompletion and onError take
 * it from there. Every state change goes through setState, which broadcasts it.
 */
package com.mivorio.dev722938.app833853;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service that all playlist screens share. The screens bind to it, hand it their
 * {@link Playlist} object and send it the actions of its get…Action() methods; it plays that same
 * object through a {@link MediaPlayer} (asset tracks through their file descriptor, remote files and
 * live streams by URL) and reports back through local broadcasts. While a track plays it runs in the
 * foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the service is doing; its name() travels as the STATE extra of STATE_CHANGED. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, extras and broadcasts all share this prefix; receivers must use the same full
     * strings.
     */
    private static final String PREFIX = "com.mivorio.dev722938.app833853.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * STATE_CHANGED always carries 0 in this extra.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /** How often POSITION_CHANGED is sent while a track plays. */
    private static final int POSITION_INTERVAL_MILLIS = 1000;
    /**
     * Also the request code of the notification's content PendingIntent, so FLAG_UPDATE_CURRENT
     * updates that one intent instead of creating more.
     */
    private static final int NOTIFICATION_ID = 4699;
    private static final String CHANNEL_ID = PREFIX + "audio.channel.PLAYBACK";

    /** The running service, for the PlaylistManagers' hooks; null while none runs. */
    private static AudioService runningService;

    /**
     * Index of the track that a pending start plays: a PLAY action for a playlist the service does
     * not hold loads that playlist first, and the track at this index plays once it arrives, if
     * {@link #setAutoPlay(boolean)} is still on. A screen that hands over its own playlist clears both.
     */
    public int playlistIndex;
    /**
     * Set by startWhenLoaded and cleared by startPending; a screen can turn it off to cancel the
     * pending start.
     */
    private boolean autoPlay;
    /**
     * Id of the playlist a pending start waits for; null means no start is pending.
     */
    private String pendingPlaylistId;
    /**
     * The chosen track's title, used to find the track again in the loaded playlist.
     */
    private String pendingTitle;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Every change goes through setState so it is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * The ticker reposts itself only while Playing, so pausing or stopping ends the chain at its
     * next run.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Tied to the main looper so ticker runs and posted hooks share the thread of the
        // service's callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing beyond the return below.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without an index extra, the held playlist's current index is used, or 0 when there
            // is none.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: holding playlist "jazz", PLAY with id "rock" defers through
            // startWhenLoaded, while PLAY with "jazz" or with no id plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                startWhenLoaded(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // The system does not recreate the service after killing it; the next command starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        // Cleared only if this is still the registered instance, so a newer one is not lost.
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    /**
     * Called by a PlaylistManager's worker thread when it has loaded a playlist: a pending start for
     * that playlist plays it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread so the pending fields are read and written on one thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                    service.startPending(loaded);
            }
        });
    }

    /**
     * Called by a PlaylistManager's worker thread with the playlist it has expanded its seed into: a
     * pending start for that playlist is dropped, since the indexes it was given may no longer point
     * at the same tracks.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // Only the id is dropped; autoPlay and playlistIndex stay until a later pending
                // start sets them again.
                if (service != null && expanded != null && expanded.id != null && expanded.id.equals(service.pendingPlaylistId))
                    service.pendingPlaylistId = null;
            }
        });
    }

    /** Remembers the track to start and has the playlist's manager load the playlist. */
    private void startWhenLoaded(String playlistId, int index, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTitle = title;
        playlistIndex = index;
        setAutoPlay(true);
        try {
            // With no load intent nothing starts the load here, so the start waits until
            // onPlaylistLoaded reports that id.
            if (loadIntent != null)
                loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent cannot load the playlist, so the pending start is dropped and the
            // screens are told.
            pendingPlaylistId = null;
            broadcastError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    /** Adopts the playlist a pending start waited for and plays its track, if auto-play is still on. */
    private void startPending(Playlist loaded) {
        int index = playlistIndex;
        // The list may have changed since the track was chosen: its title finds it again.
        if (pendingTitle != null && !(loaded.isValidIndex(index) && pendingTitle.equals(loaded.getItem(index).title))) {
            for (int i = 0; i < loaded.size(); i++)
                if (pendingTitle.equals(loaded.getItem(i).title))
                    index = i;
        }
        // Cleared whether or not the track plays, so one load completes at most one pending start.
        pendingPlaylistId = null;
        if (autoPlay) {
            setPlaylist(loaded);
            play(index);
        }
        // Reset afterwards so a later direct hand-over does not inherit this start.
        playlistIndex = 0;
        autoPlay = false;
    }

    /** Hands the service the playlist to play; it keeps and plays this same object. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Turns the pending start (see {@link #playlistIndex}) on or off. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Plays the track at index of the playlist; the paused current track resumes where it was. */
    private void play(int index) {
        // An absent playlist or an out-of-range index is ignored without any broadcast.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        // Resuming needs the paused item to be the same object at the same index; anything else
        // prepares the track from the start.
        if (state == PlaybackState.Paused && item == currentItem && index == playlist.getCurrentIndex()) {
            player.start();
            startPlaying();
            return;
        }
        // The index is updated before preparing, so the playlist's current item is the one being
        // loaded.
        playlist.setCurrentIndex(index);
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // Releasing also cancels the ticker, so the old player is never polled after it is gone.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running during playback with the screen off, which
        // needs the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title != null ? item.title : "");
        // TRACK_CHANGED is sent before the source is set, so it goes out even when opening the
        // track fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "jazz" and uri "a.mp3" open "jazz/a.mp3"; with no folder,
                // "a.mp3" is opened directly.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync; onPrepared moves the state to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail stops the service and broadcasts the message with the track's title.
            fail(getString(R.string.audio_error_cannot_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        startPlaying();
    }

    private void startPlaying() {
        setState(PlaybackState.Playing);
        // Called on every start and every resume, so the notification also picks up the current
        // now-playing text.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Removing first keeps a single ticker chain when playback resumes while a run is still
        // queued.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    /**
     * A finished track is followed as the playlist's repeat mode says, in its (shuffled) order: the
     * same track again with ONE_TRACK, the first after the last with ALL_TRACKS, else a stop at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AudioItem next = null;
        if (playlist != null) {
            // The playlist decides the next item; a null current item ends playback.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            next = playlist.getCurrentItem();
        }
        if (next != null)
            prepare(next);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.audio_error_cannot_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void fail(String message) {
        // Stopping first means screens receive STATE_CHANGED Stopped before the ERROR broadcast.
        stop();
        broadcastError(message);
    }

    private void pause() {
        // A track still preparing cannot be paused; the command is ignored.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
        // The notification stays, but the service leaves the foreground while paused.
        stopForeground(false);
        // The ticker stops once the state leaves Playing, so the paused position is sent once
        // here.
        broadcastPosition(getPosition());
    }

    /**
     * stopSelf ends the started service; it keeps running while screens are still bound to it.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** Plays the next track in the playlist's order (after the last one, the first). */
    private void next() {
        // An empty or missing playlist ignores next and previous instead of preparing a null item.
        if (playlist == null || playlist.size() == 0)
            return;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        prepare(playlist.getCurrentItem());
    }

    /** Plays the previous track in the playlist's order (before the first one, the last). */
    private void previous() {
        if (playlist == null || playlist.size() == 0)
            return;
        playlist.previous();
        prepare(playlist.getCurrentItem());
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            // Seeking is allowed only once a track is prepared; in other states the call does
            // nothing.
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is stored on the shared playlist object, so screens holding that object see it
        // too.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The track being prepared, played or paused; null once playback stopped. */
    AudioItem getCurrentItem() {
        // Null once stopped, even though currentItem still refers to the last track.
        return hasTrack() ? currentItem : null;
    }

    /** Duration of the track in ms, -1 while none is prepared or a live stream has none. */
    int getDuration() {
        // MediaPlayer is only asked in Playing or Paused, the states in which it is prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    /** Play position in ms, -1 while no track is prepared. */
    int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean hasTrack() {
        // Preparing counts as having a track.
        return state != PlaybackState.Stopped && currentItem != null;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track is a live stream. */
    boolean isStreaming() {
        return hasTrack() && currentItem.type.isLive();
    }

    /**
     * Screens read the action strings through these getters, since the constants are private.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        // Stopped also empties the now-playing text, broadcast after STATE_CHANGED.
        if (newState == PlaybackState.Stopped)
            setNowPlayingText("");
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    /** The screens' receivers filter on CATEGORY_DEFAULT. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playing notification; tapping it opens the playlist's screen. */
    private Notification buildNotification() {
        // Notification channels exist from API 26; creating the channel again on each build leaves
        // an existing one unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Without an owner class name the notification has no tap action.
        if (playlist != null && !TextUtils.isEmpty(playlist.ownerName)) {
            Intent open = new Intent().setClassName(this, playlist.ownerName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is added from API 23, where it is available.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }
}
