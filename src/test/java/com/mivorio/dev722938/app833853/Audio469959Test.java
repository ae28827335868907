package com.mivorio.dev722938.app833853;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469959 (its list from its track arrays; role classes AudioItemListener59, AudioInfoCallback59, AudioInfoRunnable, TrackInfoErrorRunnable) started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio469959Test {
    private ScreenTestSupport app;
    private Audio469959 screen;

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469959.class);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void listsItsTracksWithoutARefreshAction() throws Exception {
        assertEquals(Arrays.asList("Tone A (Screen 59: a 440 Hz tone)", "Tone B (Screen 59: a 554 Hz tone)",
                "Remote tone (Screen 59: a file on the server)", "Live stream (Screen 59: a live stream)"), app.rows());
        assertNull(app.optionsMenu().findItem(R.id.refresh));
        assertTrue(app.requests.isEmpty());
    }

    @Test
    public void playsPausesSkipsSeeksAndStopsAndKeepsShuffleAndRepeat() throws Exception {
        app.tapRow(0);
        assertTrue(app.audioService.isPlaying());
        assertEquals("Tone A", app.text(R.id.track_title));
        assertEquals("0:10", app.text(R.id.time_total));
        app.play(2500);
        assertEquals("0:02", app.text(R.id.time_current));
        app.click(R.id.pause);
        assertTrue(app.audioService.isPaused());
        app.click(R.id.play);
        assertTrue(app.audioService.isPlaying());
        app.click(R.id.next);
        assertEquals("Tone B", app.text(R.id.track_title));
        app.click(R.id.prev);
        assertEquals("Tone A", app.audioService.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        app.runServices();
        assertEquals(6000, app.audioService.getPosition());
        assertEquals("0:06", app.text(R.id.time_current));
        app.pickContextItem(0, R.string.audio_context_menu_pause);
        assertTrue(app.audioService.isPaused());
        app.pickContextItem(0, R.string.audio_context_menu_resume);
        assertTrue(app.audioService.isPlaying());
        app.pickContextItem(0, R.string.audio_context_menu_stop);
        assertTrue(app.audioService.isStopped());
        app.tapRow(1);
        app.pickOption(R.id.stop);
        assertTrue(app.audioService.isStopped());

        app.click(R.id.indicator_shuffle);
        app.click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getRepeatMode());
        app.pickOption(R.id.shuffle_mode_off);
        app.pickOption(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, app.audioService.getShuffleMode());
        assertEquals("{REPEAT_MODE=ALL_TRACKS, PLAYLIST_MODE=SEQUENTIAL}", String.valueOf(
                app.app.getSharedPreferences(ScreenTestSupport.PREFIX + "AudioActivity", Context.MODE_PRIVATE).getAll()));
    }

    @Test
    public void showsTrackInfoOfAnAssetAndALiveStreamAndRemembersABadStatusPage() throws Exception {
        app.tagAsset("tone_a.wav", "Tagged A", "Artist A", "Album A", "2001");
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", app.dialogText(2, R.id.title_text));
        assertEquals("Artist A", app.dialogText(2, R.id.artist_text));
        assertEquals("2001", app.dialogText(2, R.id.year_text));

        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream\n\nLive song", app.dialogText(2, R.id.title_text));
        assertTrue(app.dialogText(2, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

        // a page without the status record: shown with the track's own text, and not asked for again
        app.statusRecord = null;
        for (int i = 0; i < 2; i++) {
            app.pickContextItem(3, R.string.audio_context_menu_track_info);
            assertEquals("Live stream", app.dialogText(2, R.id.title_text));
            assertEquals("Screen 59: a live stream", app.dialogText(2, R.id.description_text));
        }
        assertEquals(2, app.requests.stream().filter("/7.html"::equals).count());

        // an asset that cannot be opened: title and description only
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
        app.pickContextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone B", app.dialogText(2, R.id.title_text));
        assertEquals("Screen 59: a 554 Hz tone", app.dialogText(2, R.id.description_text));

        // the lookup dialog reopened with no pending track (after recreation) only reports the failure
        screen.pendingItem = null;
        screen.showDialog(3);
        app.runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndSharesATrack() throws Exception {
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            app.pickContextItem(1, titles[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, types[i]));
        }

        app.pickContextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://127.0.0.1:8089/files/remote_59.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        app.tapRow(1);
        app.pickOption(R.id.share);
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception {
        String uri = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri;
        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(uri));
        assertTrue(new File(app.cacheService.getItemPath(uri)).exists());
        app.pickContextItem(2, R.string.audio_context_menu_delete);
        assertFalse(app.cacheService.isCached(uri));

        app.pickContextItem(2, R.string.audio_context_menu_download_and_play);
        assertTrue(app.cacheService.isCached(uri));
        assertEquals("Remote tone", app.audioService.getCurrentItem().title);
        assertTrue(app.audioService.isPlaying());
        app.pickContextItem(2, R.string.audio_context_menu_delete);

        app.filesHeld = new CountDownLatch(1);
        app.pickContextItem(2, R.string.audio_context_menu_download);
        app.pickContextItem(2, R.string.audio_context_menu_cancel_download);
        app.filesHeld.countDown();
        app.runServices();
        assertFalse(app.cacheService.isCached(uri));
        assertEquals(CacheItem.CacheState.CANCELLED, app.cacheService.getItem(uri).state);
    }
}
