/*
 * Drives AudioService through Robolectric's ShadowMediaPlayer by calling onStartCommand directly
 * and reading back what the service broadcasts through LocalBroadcastManager. setUp fixes every
 * track's duration at TRACK_MILLIS with no preparation delay. It sorts incoming broadcasts into
 * states, positions and errors by the extra they carry, and hands the service a two-track asset
 * playlist. send() and playFor() then run the main looper, either through pending work only or
 * forward by a span of fake time. That way prepare callbacks, position updates and track
 * completion happen exactly when each test step asks for them.
 */
package com.mivorio.dev722938.app833853;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService playing a two-track playlist of asset tones, driven by its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.mivorio.dev722938.app833853.";
    private static final int TRACK_MILLIS = 10000;

    /**
     * Filled by the receiver in arrival order, so the tests can compare whole sequences such as
     * [Preparing, Playing].
     */
    private final List<String> states = new ArrayList<String>();
    private final List<Integer> positions = new ArrayList<Integer>();
    private final List<String> errors = new ArrayList<String>();
    private Application context;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(duration, preparationDelay): every data source reports 10000 ms and prepares
        // at once, so a play is complete after one idle and a track ends after
        // playFor(TRACK_MILLIS).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The checks run in this order, so a broadcast with a state extra counts as a
                // state whatever its action; only one with neither a state nor a seek position is
                // taken as an error.
                if (intent.hasExtra(PREFIX + "extra.STATE"))
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                else if (intent.hasExtra(PREFIX + "extra.SEEK_POSITION"))
                    positions.add(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
                else
                    errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        Intent bind = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's serviceRef yields the service instance that every test then calls.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();
        playlist = twoTracks("Audio469932/playlist_0");
        // The foreground notification opens the class named here, as the first test reads back
        // from its content intent.
        playlist.ownerName = PREFIX + "Audio469932";
        service.setPlaylist(playlist);
    }

    private Playlist twoTracks(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "tones");
        return builder.addTracks(new String[] { "tone_a.wav", "tone_b.wav" }, new String[] { "Tone A", "Tone B" },
                new String[] { "", "" }, new String[] { "asset", "asset" }).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index >= 0)
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Runs the work onStartCommand posted, local broadcasts included, without moving the
        // clock.
        ShadowLooper.idleMainLooper();
    }

    private void playFor(int millis) {
        // Advances fake time so delayed tasks due within millis run; 2500 ms of playback yields a
        // position broadcast at the 2000 ms mark.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void actionsPlayPauseSeekSkipAndStopThePlaylist() {
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing]", states.toString());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // The duration comes from the media info provider set in setUp.
        assertEquals(TRACK_MILLIS, service.getDuration());
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Audio469932", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        playFor(2500);
        assertTrue(positions.toString(), positions.contains(2000));

        send(service.getPauseAction(), -1);
        // While paused the position stays at 2500 although 3000 ms more pass.
        playFor(3000);
        assertEquals(2500, service.getPosition());
        // A play for the current track after a pause resumes at 2500 instead of restarting at 0.
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
        assertEquals(2500, service.getPosition());

        service.seekTo(6000);
        ShadowLooper.idleMainLooper();
        assertEquals(6000, service.getPosition());
        // A seek is broadcast as a position change too.
        assertEquals(6000, (int) positions.get(positions.size() - 1));

        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void repeatAndShuffleModesDecideWhatPlaysAfterATrackEnds() {
        // Starting on the last track with the default repeat mode, the completion at 10000 ms
        // leaves the service stopped.
        send(service.getPlayAction(), 1);
        playFor(TRACK_MILLIS);
        assertTrue("OFF stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        playFor(TRACK_MILLIS);
        // ALL_TRACKS wraps from index 1 back to index 0 and keeps playing.
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playFor(TRACK_MILLIS);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // ONE_TRACK restarts the same track at position 0 once it ends.
        assertEquals(0, service.getPosition());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), 0);
        playFor(TRACK_MILLIS);
        // Whatever order shuffle() produced, getItem reads that order, so the track after
        // getItem(0) is getItem(1); with repeat OFF the service stops after it.
        assertSame("the shuffled order is followed", playlist.getItem(1), service.getCurrentItem());
        playFor(TRACK_MILLIS);
        assertTrue(service.isStopped());
    }

    @Test
    public void playIntentForAnotherPlaylistLoadsItAndPlaysTheTrackOnceLoaded() {
        Intent load = new Intent("test.LOAD").setClassName(context, PREFIX + "Audio469933_PlaylistManager");
        // The playlist id differs from the service's current one, so the service fires this
        // PendingIntent to get the playlist loaded and stays stopped until it arrives.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 0)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio469933/playlist_0")
                .putExtra(PREFIX + "extra.TITLE", "Tone B")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("test.LOAD", shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = twoTracks("Audio469933/playlist_0");
        // The static callback hands the loaded playlist to the service, which finds "Tone B" by
        // title at index 1 although the intent asked for index 0.
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
        assertSame("the track is found again by its title", loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A screen that hands over its own playlist cancels the pending start.
        service.setPlaylist(playlist);
        service.onStartCommand(play, 0, 2);
        service.setAutoPlay(false);
        // This second load result arrives after setAutoPlay(false) and is not adopted; the
        // playlist set by setPlaylist stays.
        AudioService.onPlaylistLoaded(twoTracks("Audio469933/playlist_0"));
        ShadowLooper.idleMainLooper();
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void unreachableRemoteTrackBroadcastsAnErrorAndStops() {
        String url = "http://127.0.0.1:8089/missing.mp3";
        // Makes the shadow player throw IOException for this URL, so preparing the only track
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        service.setPlaylist(new Playlist.PlaylistBuilder("remote", "remote").addTracks(new String[] { url },
                new String[] { "Missing" }, new String[] { "" }, new String[] { "remote" }).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        // The error message names the failing track by its title.
        assertTrue(errors.get(0), errors.get(0).contains("Missing"));
    }
}
