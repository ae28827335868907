package com.mivorio.dev722938.app833853;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469950 started from the launcher, its jobs walked through the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio469950Test {
    private ScreenTestSupport app;
    private Audio469950 screen;

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469950.class);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void listsPlaysPausesSkipsSeeksAndStops() throws Exception {
        assertEquals(Arrays.asList("Tone A (Screen 50: a 440 Hz tone)", "Tone B (Screen 50: a 554 Hz tone)",
                "Remote tone (Screen 50: a file on the server)", "Live stream (Screen 50: a live stream)"), app.rows());
        app.tapRow(0);
        app.play(2000);
        assertTrue(app.audioService.isPlaying());
        assertEquals("Tone A", app.text(R.id.track_title));
        assertEquals("0:02", app.text(R.id.time_current));
        assertEquals("0:10", app.text(R.id.time_total));
        app.click(R.id.pause);
        assertTrue(app.audioService.isPaused());
        app.click(R.id.next);
        assertEquals("Tone B", app.audioService.getCurrentItem().title);
        app.click(R.id.prev);
        assertEquals("Tone A", app.audioService.getCurrentItem().title);
        app.click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        app.play(2000);
        assertEquals("0:07", app.text(R.id.time_current));
        app.pickContextItem(0, R.string.audio_context_menu_restart);
        assertTrue(app.audioService.getPosition() < 1000);
        app.pickOption(R.id.stop);
        assertTrue(app.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        assertNull(app.optionsMenu().findItem(R.id.refresh));
        app.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        app.click(R.id.indicator_repeat);
        app.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertTrue(app.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        app.pickOption(R.id.shuffle_mode_off);
        app.pickOption(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertTrue(app.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetAndALiveStreamAndABadStatusPageIsSkippedNextTime() throws Exception {
        app.tagAsset("tone_a.wav", "Tagged", "Some artist", "Some album", "2001");
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", app.dialogText(2, R.id.title_text));
        assertEquals("Some artist", app.dialogText(2, R.id.artist_text));
        assertEquals("2001", app.dialogText(2, R.id.year_text));

        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream\n\nLive song", app.dialogText(2, R.id.title_text));
        assertTrue(app.dialogText(2, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));

        app.statusRecord = null;
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", app.dialogText(2, R.id.title_text));
        assertEquals("Screen 50: a live stream", app.dialogText(2, R.id.description_text));
        int asked = app.requests.size();
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals(asked, app.requests.size());
        assertEquals("Live stream", app.dialogText(2, R.id.title_text));

        screen.showDialog(3);
        app.runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissionsAndShares() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        app.pickContextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        app.runServices();
        app.pickContextItem(1, R.string.audio_context_menu_notification_sound);
        app.pickContextItem(0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, type));
        app.pickContextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        app.pickContextItem(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));
        app.tapRow(0);
        app.pickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesTheRemoteTrack() throws Exception {
        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(track(2)));
        app.pickContextItem(2, R.string.audio_context_menu_delete);
        assertFalse(app.cacheService.isCached(track(2)));

        app.filesHeld = new CountDownLatch(1);
        app.pickContextItem(2, R.string.audio_context_menu_download);
        app.pickContextItem(2, R.string.audio_context_menu_cancel_download);
        app.filesHeld.countDown();
        app.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, app.cacheService.getItem(track(2)).state);

        app.filesHeld = null;
        app.pickContextItem(2, R.string.audio_context_menu_download_and_play);
        assertTrue(app.cacheService.isCached(track(2)));
        assertTrue(app.audioService.isPlaying());
        assertEquals("Remote tone", app.audioService.getCurrentItem().title);
    }

    private void writeSettings(int mode) {
        shadowOf(app.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.app.getPackageName(), mode);
    }

    private String track(int position) {
        return ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position).uri;
    }

    private android.content.SharedPreferences prefs() {
        return app.app.getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", Context.MODE_PRIVATE);
    }
}
