package com.mivorio.dev722938.app833853;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469936 started from the launcher, its jobs walked through the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio469936Test {
    private ScreenTestSupport app;
    private Audio469936 screen;

    @Before
    public void open() throws Exception {
        // the screens of earlier tests stay registered with the process-wide LocalBroadcastManager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469936.class);
    }

    @After
    public void close() {
        app.close();
    }

    private static String dialogText(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsPlaysPausesSkipsSeeksAndStops() throws Exception {
        assertEquals(Arrays.asList("Tone A (Screen 36: a 440 Hz tone)", "Tone B (Screen 36: a 554 Hz tone)",
                "Remote tone (Screen 36: a file on the server)", "Live stream (Screen 36: a live stream)"), app.rows());
        app.tapRow(0);
        assertTrue(app.audioService.isPlaying());
        app.play(2000);
        assertTrue(app.text(R.id.track_title), app.text(R.id.track_title).contains("Tone A"));
        assertEquals("0:10", app.text(R.id.time_total));
        assertEquals("0:02", app.text(R.id.time_current));
        app.click(R.id.pause);
        assertTrue(app.audioService.isPaused());
        app.click(R.id.play);
        assertTrue(app.audioService.isPlaying());
        app.click(R.id.next);
        assertEquals("Tone B", app.audioService.getCurrentItem().title);
        app.click(R.id.prev);
        assertEquals("Tone A", app.audioService.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        app.play(0);
        assertEquals(5000, app.audioService.getPosition());
        assertEquals("0:05", app.text(R.id.time_current));
        app.pickOption(R.id.stop);
        assertTrue(app.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        android.content.SharedPreferences prefs = screen.getSharedPreferences(ScreenTestSupport.PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        app.click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        app.pickOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        app.click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        app.pickOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        app.tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetAndAStreamAndItsErrorPaths() throws Exception {
        app.tagAsset("tone_a.wav", "Tagged A", "An artist", "An album", "2001");
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("An artist", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));

        // Robolectric's showDialog prepares a dialog only when it creates it
        screen.removeDialog(2);
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).contains("Live song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));

        // a server without the status record is remembered and not asked again
        app.statusRecord = null;
        screen.removeDialog(2);
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", dialogText(R.id.title_text));
        app.requests.clear();
        screen.removeDialog(2);
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertFalse(app.requests.contains("/7.html"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndShares() throws Exception {
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            app.pickContextItem(1, titles[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        app.pickContextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote tone"));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception {
        String uri = screen.getString(R.string.audio_server_base_url) + "/files/remote_36.wav";
        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(uri));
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
        app.play(0);
        assertFalse(app.cacheService.isCached(uri));
    }
}
