package com.mivorio.dev722938.app833853;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469933 (no expandable entry) started from the launcher, each of its jobs walked through the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio469933Test {
    private ScreenTestSupport app;
    private Audio469933 screen;

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469933.class);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void listsItsTracksAndPlaysPausesSkipsSeeksAndStops() throws Exception {
        assertEquals(Arrays.asList("Tone A (Screen 33: a 440 Hz tone)", "Tone B (Screen 33: a 554 Hz tone)",
                "Remote tone (Screen 33: a file on the server)", "Live stream (Screen 33: a live stream)"), app.rows());
        assertEquals("no expandable entry: no refresh", null, app.optionsMenu().findItem(R.id.refresh));
        AudioService audio = app.audioService;
        app.tapRow(0);
        assertTrue(audio.isPlaying());
        assertEquals("Tone A", app.text(R.id.track_title));
        assertEquals("0:10", app.text(R.id.time_total));
        app.play(2500);
        assertEquals("0:02", app.text(R.id.time_current));
        app.click(R.id.pause);
        assertTrue(audio.isPaused());
        app.click(R.id.play);
        app.click(R.id.next);
        assertEquals("Tone B", app.text(R.id.track_title));
        app.click(R.id.prev);
        assertEquals("Tone A", audio.getCurrentItem().title);
        app.pickContextItem(0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        app.pickContextItem(0, R.string.audio_context_menu_resume);
        assertTrue(audio.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener seeker = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeker.onStartTrackingTouch(seekBar);
        seeker.onProgressChanged(seekBar, 6000, true);
        seeker.onStopTrackingTouch(seekBar);
        app.runServices();
        assertEquals(6000, audio.getPosition());
        assertEquals("0:06", app.text(R.id.time_current));

        app.pickOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), app.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        SharedPreferences modes = screen.getSharedPreferences(ScreenTestSupport.PREFIX + "AudioActivity", 0);
        app.click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        app.click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getRepeatMode());
        app.pickOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        app.pickOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertTrue(app.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    private static CharSequence shown(Dialog dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText() : "";
    }

    private String infoShown() {
        Dialog dialog = app.dialog(2);
        assertTrue(dialog.isShowing());
        String text = shown(dialog, R.id.title_text) + " | " + shown(dialog, R.id.artist_text) + " | " + shown(dialog, R.id.shoutcast_text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text.replace('\n', ' ');
    }

    @Test
    public void showsTrackInfoOfAnAssetAndALiveStreamAndSkipsAStreamWithoutStatus() throws Exception {
        app.tagAsset("tone_a.wav", "Tagged A", "Some artist", "Some album", "2001");
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A | Some artist | ", infoShown());

        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream  Live song |  | Stream is on the air Listeners: 12 (9 unique) Peak listeners: 30 "
                + "Maximum listeners: 100 Bitrate: 128 kbit/s", infoShown());

        app.statusRecord = null;
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream |  | ", infoShown());
        app.requests.clear();
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream |  | ", infoShown());
        assertEquals("the stream that gave no status is not asked again", 0, app.requests.size());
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
        app.pickContextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://127.0.0.1:8089/files/remote_33.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlaysARemoteTrack() throws Exception {
        String remote = "http://127.0.0.1:8089/files/remote_33.wav";
        app.filesHeld = new CountDownLatch(1);
        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.DOWNLOADING, app.cacheService.getItem(remote).state);
        app.pickContextItem(2, R.string.audio_context_menu_cancel_download);
        app.filesHeld.countDown();
        app.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, app.cacheService.getItem(remote).state);
        app.filesHeld = null;

        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(remote));
        app.pickContextItem(2, R.string.audio_context_menu_delete);
        assertFalse(app.cacheService.isCached(remote));

        app.pickContextItem(2, R.string.audio_context_menu_download_and_play);
        assertTrue(app.cacheService.isCached(remote));
        assertTrue(app.audioService.isPlaying());
        assertEquals("Remote tone", app.audioService.getCurrentItem().title);
    }
}
