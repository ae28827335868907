package com.mivorio.dev722938.app833853;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469962 (tracks from its arrays, not expandable) started from the launcher, its jobs walked through the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio469962Test {
    private static final String REMOTE = "http://127.0.0.1:8089/files/remote_62.wav";
    private ScreenTestSupport app;
    private Audio469962 screen;

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469962.class);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void listsItsTracksWithoutRefreshAndPlaysPausesSkipsSeeksAndStops() throws Exception {
        assertEquals(Arrays.asList("Tone A (Screen 62: a 440 Hz tone)", "Tone B (Screen 62: a 554 Hz tone)",
                "Remote tone (Screen 62: a file on the server)", "Live stream (Screen 62: a live stream)"), app.rows());
        assertNull(app.optionsMenu().findItem(R.id.refresh));
        assertTrue(app.requests.isEmpty());
        AudioService audio = app.audioService;
        app.tapRow(0);
        assertTrue(audio.isPlaying());
        assertEquals("Tone A", app.text(R.id.track_title));
        assertEquals("0:10", app.text(R.id.time_total));
        assertTrue(app.row(0).isActivated());
        app.play(2500);
        assertEquals("0:02", app.text(R.id.time_current));
        app.click(R.id.pause);
        assertTrue(audio.isPaused());
        app.click(R.id.play);
        assertTrue(audio.isPlaying());
        app.click(R.id.next);
        assertEquals("Tone B", app.text(R.id.track_title));
        app.click(R.id.prev);
        assertEquals("Tone A", app.text(R.id.track_title));
        app.pickContextItem(0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        app.pickContextItem(0, R.string.audio_context_menu_resume);
        assertTrue(audio.isPlaying());
        app.play(3000);
        app.pickContextItem(0, R.string.audio_context_menu_restart);
        assertTrue(audio.getPosition() < 1000);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        app.runServices();
        assertEquals(6000, audio.getPosition());
        assertEquals("0:06", app.text(R.id.time_current));

        app.pickContextItem(0, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        app.tapRow(1);
        app.pickOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), app.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        SharedPreferences modes = screen.getSharedPreferences(ScreenTestSupport.PREFIX + "AudioActivity", 0);
        app.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        app.click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getRepeatMode());
        app.pickOption(R.id.repeat_mode_all);
        app.pickOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        screen = app.openScreen(Audio469962.class);
        assertTrue(app.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(app.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        app.tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audioService.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndALiveStreamAndItsErrorPaths() throws Exception {
        app.tagAsset("tone_a.wav", "Tagged A", "Some artist", "Some album", "2001");
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", app.dialogText(2, R.id.title_text));
        assertEquals("Some artist", app.dialogText(2, R.id.artist_text));
        assertEquals("2001", app.dialogText(2, R.id.year_text));

        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream\n\nLive song", app.dialogText(2, R.id.title_text));
        assertTrue(app.dialogText(2, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        app.statusRecord = null;
        app.requests.clear();
        for (int i = 0; i < 2; i++) {
            app.pickContextItem(3, R.string.audio_context_menu_track_info);
            assertEquals("Live stream", app.dialogText(2, R.id.title_text));
            assertEquals("Screen 62: a live stream", app.dialogText(2, R.id.description_text));
        }
        assertEquals("a stream without status is asked once", Arrays.asList("/7.html"), app.requests);

        screen.showDialog(3);
        app.runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndShares() throws Exception {
        shadowOf(app.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            app.pickContextItem(1, titles[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        app.pickContextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        app.pickContextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
        app.tapRow(1);
        app.pickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlaysARemoteTrack() throws Exception {
        app.filesHeld = new CountDownLatch(1);
        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.DOWNLOADING, app.cacheService.getItem(REMOTE).state);
        app.pickContextItem(2, R.string.audio_context_menu_cancel_download);
        app.filesHeld.countDown();
        app.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, app.cacheService.getItem(REMOTE).state);
        app.filesHeld = null;

        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(REMOTE));
        app.pickContextItem(2, R.string.audio_context_menu_delete);
        assertFalse(app.cacheService.isCached(REMOTE));

        app.pickContextItem(2, R.string.audio_context_menu_download_and_play);
        assertTrue(app.cacheService.isCached(REMOTE));
        assertTrue(app.audioService.isPlaying());
        assertEquals("Remote tone", app.text(R.id.track_title));
    }
}
