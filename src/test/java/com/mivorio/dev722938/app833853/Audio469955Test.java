package com.mivorio.dev722938.app833853;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469955 started from the launcher, its jobs walked through the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio469955Test {
    private ScreenTestSupport app;
    private Audio469955 screen;

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469955.class);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void listsPlaysPausesSkipsSeeksAndStops() throws Exception {
        assertEquals(Arrays.asList("Tone A (Screen 55: a 440 Hz tone)", "Tone B (Screen 55: a 554 Hz tone)",
                "Remote tone (Screen 55: a file on the server)", "Live stream (Screen 55: a live stream)"), app.rows());
        app.tapRow(0);
        app.play(2000);
        assertEquals(AudioService.PlaybackState.Playing, app.audioService.getPlaybackState());
        assertEquals("Tone A", app.text(R.id.track_title));
        assertEquals("0:02", app.text(R.id.time_current));
        assertEquals("0:10", app.text(R.id.time_total));
        app.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, app.audioService.getPlaybackState());
        app.click(R.id.next);
        app.play(100);
        assertEquals("Tone B", app.audioService.getCurrentItem().title);
        app.click(R.id.prev);
        app.play(100);
        assertEquals("Tone A", app.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        app.play(0);
        assertEquals("0:07", app.text(R.id.time_current));
        assertTrue(app.audioService.getPosition() >= 7000);
        app.pickOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, app.audioService.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        app.click(R.id.indicator_shuffle);
        app.click(R.id.indicator_repeat);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        app.pickOption(R.id.shuffle_mode_off);
        app.pickOption(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertTrue(app.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStreamAndTheirErrorPaths() throws Exception {
        app.tagAsset("tone_a.wav", "Song A", "Artist A", "Album A", "2001");
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Artist A", dialogText(R.id.artist_text));
        assertEquals("Album A", dialogText(R.id.album_text));

        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).endsWith("Live song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("128"));

        // a server without the 7.html record: title and description only, and the URL is not asked again
        app.statusRecord = null;
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals("Screen 55: a live stream", dialogText(R.id.description_text));
        int asked = app.requests.size();
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals(asked, app.requests.size());

        screen.removeDialog(2);
        screen.showDialog(3);
        app.runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionsButNotALiveStreamAndShares() throws Exception {
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        app.pickContextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        app.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_RINGTONE));
        app.pickContextItem(1, R.string.audio_context_menu_notification_sound);
        app.pickContextItem(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_ALARM));
        app.pickContextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        app.pickContextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + app.app.getString(R.string.audio_server_base_url) + "/files/remote_55.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlaysARemoteTrack() throws Exception {
        app.filesHeld = new CountDownLatch(1);
        app.pickContextItem(2, R.string.audio_context_menu_download);
        app.pickContextItem(2, R.string.audio_context_menu_cancel_download);
        app.filesHeld.countDown();
        app.runServices();
        assertFalse(app.cacheService.isCached(uri()));
        app.filesHeld = null;

        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(uri()));
        app.pickContextItem(2, R.string.audio_context_menu_delete);
        assertFalse(app.cacheService.isCached(uri()));

        app.pickContextItem(2, R.string.audio_context_menu_download_and_play);
        app.play(100);
        assertTrue(app.cacheService.isCached(uri()));
        assertEquals(AudioService.PlaybackState.Playing, app.audioService.getPlaybackState());
        assertEquals("Remote tone", app.audioService.getCurrentItem().title);
        app.pickContextItem(2, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, app.audioService.getPlaybackState());
        app.pickContextItem(2, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, app.audioService.getPlaybackState());
    }

    private void canWriteSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private String uri() {
        return app.app.getString(R.string.audio_server_base_url) + "/files/remote_55.wav";
    }

    private android.content.SharedPreferences prefs() {
        return app.app.getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", Context.MODE_PRIVATE);
    }

    private String dialogText(int id) {
        return app.dialogText(2, id);
    }
}
