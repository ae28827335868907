package com.mivorio.dev722938.app833853;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469941 started from the launcher, its jobs walked through the real services (its list is not expandable; the rules 38 shows are tested there). */
@RunWith(RobolectricTestRunner.class)
public class Audio469941Test {
    private ScreenTestSupport app;
    private Audio469941 screen;

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469941.class);
    }

    @After
    public void close() {
        app.close();
    }

    /** The visible fields of the track info dialog the context menu's "Track info" opens. */
    private String trackInfo(int position) throws Exception {
        app.pickContextItem(position, R.string.audio_context_menu_track_info);
        Dialog dialog = app.dialog(2);
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = (TextView) dialog.findViewById(id);
            if (field.getVisibility() == View.VISIBLE)
                text.append(" | ").append(field.getText());
        }
        return text.toString().replaceAll("\\s*\n\\s*", " ");
    }

    @Test
    public void playsSeeksAndStopsThroughTheService() throws Exception {
        assertEquals(Arrays.asList("Tone A (Screen 41: a 440 Hz tone)", "Tone B (Screen 41: a 554 Hz tone)",
                "Remote tone (Screen 41: a file on the server)", "Live stream (Screen 41: a live stream)"), app.rows());
        app.tapRow(0);
        app.play(2500);
        assertEquals(AudioService.PlaybackState.Playing, app.audioService.getPlaybackState());
        assertEquals("Tone A", app.text(R.id.track_title));
        assertEquals("0:02", app.text(R.id.time_current));
        assertEquals("0:10", app.text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        app.play(0);
        assertEquals(6000, app.audioService.getPosition());
        assertEquals("0:06", app.text(R.id.time_current));
        app.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, app.audioService.getPlaybackState());
        app.click(R.id.next);
        assertEquals("Tone B", app.text(R.id.track_title));
        app.click(R.id.prev);
        assertEquals("Tone A", app.text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, app.audioService.getPlaybackState());
        app.pickOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, app.audioService.getPlaybackState());
        assertEquals(screen.getString(R.string.no_track), app.text(R.id.track_title));

        app.click(R.id.indicator_shuffle);
        app.click(R.id.indicator_repeat);
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getRepeatMode());
        app.pickOption(R.id.shuffle_mode_off);
        app.pickOption(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audioService.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfALiveStreamAndRemembersABadStatusPage() throws Exception {
        app.tagAsset("tone_a.wav", "Tagged A", "Artist A", "Album A", "2001");
        // this screen titles the dialog with the list's title, not the file's
        assertEquals("Tone A | Artist A | Album A | 2001 | Screen 41: a 440 Hz tone", trackInfo(0));
        assertEquals("Live stream Live song | Stream is on the air Listeners: 12 (9 unique) Peak listeners: 30 Maximum listeners: 100 Bitrate: 128 kbit/s | Screen 41: a live stream", trackInfo(3));
        app.statusRecord = null;
        assertEquals("Live stream | Screen 41: a live stream", trackInfo(3));
        assertEquals("Live stream | Screen 41: a live stream", trackInfo(3));
        assertEquals(Arrays.asList("/7.html", "/7.html"), app.requests);
    }

    @Test
    public void setsRingtonesAndShares() throws Exception {
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        app.pickContextItem(0, R.string.audio_context_menu_ringtone);
        app.pickContextItem(1, R.string.audio_context_menu_notification_sound);
        app.pickContextItem(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_ALARM));
        app.pickContextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        app.pickContextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://127.0.0.1:8089/files/remote_41.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysARemoteTrack() throws Exception {
        String url = Playlist.resolveUrl("files/remote_41.wav");
        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(url));
        app.pickContextItem(2, R.string.audio_context_menu_delete);
        assertTrue(!app.cacheService.isCached(url));
        app.filesHeld = new CountDownLatch(1);
        app.pickContextItem(2, R.string.audio_context_menu_download);
        app.pickContextItem(2, R.string.audio_context_menu_cancel_download);
        app.filesHeld.countDown();
        app.runServices();
        assertTrue(app.contextMenuTitles(2).contains(screen.getString(R.string.audio_context_menu_download)));
        app.filesHeld = null;
        app.pickContextItem(2, R.string.audio_context_menu_download_and_play);
        app.play(1000);
        assertTrue(app.cacheService.isCached(url));
        assertEquals(AudioService.PlaybackState.Playing, app.audioService.getPlaybackState());
        assertEquals("Remote tone", app.text(R.id.track_title));
    }
}
