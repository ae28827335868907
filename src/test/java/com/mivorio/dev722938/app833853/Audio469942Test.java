/*
 * Robolectric tests that drive Audio469942 through its list, player controls, menus, track info
 * dialogs, ringtone permissions, sharing, refresh and downloads. Each test opens a fresh screen
 * through ScreenTestSupport in open and closes the helper in close. Tests act through helper calls
 * such as tapRow, pickContextItem and pickOption, then check service state, view text, toasts and
 * started intents. runServices is called after actions whose work runs in the background, before
 * their results are asserted.
 */
package com.mivorio.dev722938.app833853;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469942 started from the launcher, its jobs walked through the real services and its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio469942Test {
    /**
     * The uri of the third row, "Remote tone". The cache service is queried by this string, and
     * sharing that row appends it to the title.
     */
    private static final String REMOTE = "http://127.0.0.1:8089/files/remote_42.wav";
    private ScreenTestSupport app;
    private Audio469942 screen;

    /**
     * A new helper and a new screen are built before every test, and the helper is closed after
     * it.
     */
    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469942.class);
    }

    @After
    public void close() {
        app.close();
    }

    /** Whether the user allowed the app to write system settings (Settings.System.canWrite). */
    private void canWriteSettings(int mode) {
        // MODE_ERRORED makes the app op report the permission as denied, and MODE_ALLOWED reports
        // it as given. The ringtone test flips it between the prompt and the returned result.
        shadowOf((AppOpsManager) screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /**
     * The preferences name is a fixed string rather than one built from Audio469942. The shuffle
     * and repeat test reads PLAYLIST_MODE and REPEAT_MODE from it.
     */
    private SharedPreferences modes() {
        return screen.getSharedPreferences("com.mivorio.dev722938.app833853.AudioActivity", 0);
    }

    @Test
    public void listsItsTracksExpandedByItsManagerAndUpReturnsToTheLauncher() {
        assertEquals(screen.getString(R.string.Audio469942_activity_title), screen.getTitle().toString());
        // Four rows belong to the screen, and the last two come from expanding the server list.
        // requests holding just that one path shows the list was fetched once on opening.
        assertEquals(Arrays.asList("Tone A (Screen 42: a 440 Hz tone)", "Tone B (Screen 42: a 554 Hz tone)",
                "Remote tone (Screen 42: a file on the server)", "Live stream (Screen 42: a live stream)",
                "Listed tone (Screen 42: tracks listed on the server)", "Listed stream (Screen 42: tracks listed on the server)"), app.rows());
        assertEquals(Arrays.asList("/lists/more_42.m3u"), app.requests);

        // Up must be enabled on the action bar, and handling home both starts MainActivity and
        // finishes this screen.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTapPlaysAndTheControlsPauseSkipAndSeek() throws Exception {
        // Before any tap, the title shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), app.text(R.id.track_title));
        app.tapRow(0);
        assertTrue(app.audioService.isPlaying());
        // Tapping the playing notification is expected to reopen this screen with a
        // fromNotification mark.
        assertEquals(Audio469942.class.getName() + " fromNotification", app.tapNotification());
        assertEquals("Tone A", app.text(R.id.track_title));
        assertEquals("0:10", app.text(R.id.time_total));
        assertTrue(app.row(0).isActivated());
        // play(3000) lets playback run for 3000 ms, which the clock shows as 0:03 and the seek bar
        // holds as progress in milliseconds.
        app.play(3000);
        assertEquals("0:03", app.text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);

        app.click(R.id.pause);
        assertTrue(app.audioService.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        app.click(R.id.play);
        assertTrue(app.audioService.isPlaying());
        // Next and previous walk the list order, from row 0 to row 1 and back.
        app.click(R.id.next);
        assertEquals("Tone B", app.text(R.id.track_title));
        app.click(R.id.prev);
        assertEquals("Tone A", app.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The change is sent as a user drag (fromUser true). The service holds the new 6000 ms
        // position only after runServices.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        app.runServices();
        assertEquals(6000, app.audioService.getPosition());
        assertEquals("0:06", app.text(R.id.time_current));
    }

    @Test
    public void theMenusPauseResumeRestartAndStop() throws Exception {
        // The context menu acts on row 1 while it plays. After 2000 ms of playback, restart is
        // checked by the position falling under 1000 ms.
        app.tapRow(1);
        app.play(2000);
        app.pickContextItem(1, R.string.audio_context_menu_pause);
        assertTrue(app.audioService.isPaused());
        app.pickContextItem(1, R.string.audio_context_menu_resume);
        assertTrue(app.audioService.isPlaying());
        app.pickContextItem(1, R.string.audio_context_menu_restart);
        assertTrue(app.audioService.getPosition() < 1000);
        app.pickContextItem(1, R.string.audio_context_menu_stop);
        assertTrue(app.audioService.isStopped());
        // Once stopped, the title goes back to no_track, and the row's menu ends with the play
        // item.
        assertEquals(screen.getString(R.string.no_track), app.text(R.id.track_title));
        List<String> stoppedTrackMenu = app.contextMenuTitles(1);
        assertEquals(screen.getString(R.string.audio_context_menu_play), stoppedTrackMenu.get(stoppedTrackMenu.size() - 1));
        app.pickContextItem(1, R.string.audio_context_menu_play);
        assertTrue(app.audioService.isPlaying());

        app.tapRow(0);
        // Stop from the options menu resets the clock to 0:00 as well as stopping the service.
        app.pickOption(R.id.stop);
        assertTrue(app.audioService.isStopped());
        assertEquals("0:00", app.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        // The shuffle button toggles: two clicks turn it on and off again, each with its toast,
        // and the first click stores SHUFFLE under PLAYLIST_MODE.
        app.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        app.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Repeat starts off and cycles through ONE_TRACK, ALL_TRACKS and OFF on each click. The
        // toasts and modes arrays are indexed together.
        for (int i = 0; i < 3; i++) {
            app.click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
        }

        app.pickOption(R.id.shuffle_mode_on);
        app.pickOption(R.id.repeat_mode_single);
        // Modes picked in the options menu reach the service when a track is played.
        app.tapRow(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.audioService.getShuffleMode());
        // Reopening the screen checks that the picked modes come back as checked items in the
        // options menu.
        screen = app.openScreen(Audio469942.class);
        assertTrue(app.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(app.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatus() throws Exception {
        // The asset's tags are set before the lookup, and dialog 2 shows them together with the
        // item's own title.
        app.tagAsset("tone_a.wav", "Tone", "Sox", "Tones", "2024");
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", app.dialogText(2, R.id.title_text));
        assertEquals("Sox", app.dialogText(2, R.id.artist_text));
        assertEquals("Tones", app.dialogText(2, R.id.album_text));
        assertEquals("2024", app.dialogText(2, R.id.year_text));

        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        // For the live stream, the title carries the current song after a blank line, and the
        // status line is built from the fetched status page.
        assertEquals("Live stream\n\nLive song", app.dialogText(2, R.id.title_text));
        assertTrue(app.dialogText(2, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(app.dialogText(2, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(app.requests.contains("/7.html"));

        // recreated while an asset's lookup runs and before the list is back: the restored dialog (shown as Android
        // restores it) looks it up again
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = (Audio469942) app.recreate();
        screen.showDialog(3);
        app.runServices();
        assertEquals("Tone A", app.dialogText(2, R.id.title_text));
    }

    @Test
    public void aStatusPageThatFailedForGoodIsNotAskedAgainAndNoItemGivesTheToast() throws Exception {
        // With no status record on the page, the dialog falls back to the item's title and
        // description. Picking it twice still makes only one request, because the failure is
        // remembered.
        app.statusRecord = null;
        for (int i = 0; i < 2; i++) {
            app.pickContextItem(3, R.string.audio_context_menu_track_info);
            assertEquals("Live stream", app.dialogText(2, R.id.title_text));
            assertEquals("Screen 42: a live stream", app.dialogText(2, R.id.description_text));
        }
        assertEquals(1, app.requests.stream().filter("/7.html"::equals).count());

        // Showing the wait dialog with no lookup pending ends in the unable_to_get_track_info
        // toast.
        screen.showDialog(3);
        app.runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionsButNotALiveStream() throws Exception {
        // Write settings are denied first, so the confirm dialog's positive button sends the user
        // to ACTION_MANAGE_WRITE_SETTINGS for a result.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        app.pickContextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is returned, which lets the flow go on to ask for
        // external storage.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The request is answered with request code 1 and a result of 0, which is
        // PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        app.runServices();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions held, notification and alarm sounds are set straight from the
        // menu.
        app.pickContextItem(1, R.string.audio_context_menu_notification_sound);
        app.pickContextItem(2, R.string.audio_context_menu_alarm_sound);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

        // A live stream cannot be set as a sound, and unmounted external storage gives its own
        // toast naming the sound type.
        app.pickContextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.pickContextItem(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() throws Exception {
        // A remote row shares its title followed by its uri, while a played local track shared
        // from the options menu gives the title alone.
        app.pickContextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
        app.tapRow(1);
        app.pickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWhileTheItemAnimates() throws Exception {
        // The refresh item's action view stays expanded while the list reloads and collapses once
        // the services have run. The second fetch leaves six rows, not twelve.
        app.optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(app.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        app.runServices();
        assertFalse(app.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("/lists/more_42.m3u", "/lists/more_42.m3u"), app.requests);
        assertEquals(6, app.rows().size());
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception {
        // Download caches a file with some content, and delete removes both the file and the
        // cached state.
        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(REMOTE));
        File file = new File(app.cacheService.getItemPath(REMOTE));
        assertTrue(file.length() > 0);
        app.pickContextItem(2, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertFalse(app.cacheService.isCached(REMOTE));

        // Download and play caches the file and starts it, and pausing on a mobile network keeps
        // the cached copy.
        app.pickContextItem(2, R.string.audio_context_menu_download_and_play);
        assertTrue(app.cacheService.isCached(REMOTE));
        assertTrue(app.audioService.isPlaying());
        assertEquals("Remote tone", app.text(R.id.track_title));
        app.useNetwork(ConnectivityManager.TYPE_MOBILE);
        app.click(R.id.pause);
        assertTrue(app.cacheService.isCached(REMOTE));
        app.pickContextItem(2, R.string.audio_context_menu_delete);

        // The latch with count 1 is set before the download and counted down only after cancel is
        // picked. Cancel is therefore expected to land while the download is unfinished, leaving
        // the item CANCELLED and not cached.
        app.filesHeld = new java.util.concurrent.CountDownLatch(1);
        app.pickContextItem(2, R.string.audio_context_menu_download);
        app.pickContextItem(2, R.string.audio_context_menu_cancel_download);
        app.filesHeld.countDown();
        app.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, app.cacheService.getItem(REMOTE).state);
        assertFalse(app.cacheService.isCached(REMOTE));
    }
}
