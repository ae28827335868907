/*
 * Runs one shared set of behaviours against every Audio4699NN screen, opened through the launcher
 * by a fresh ScreenTestSupport before each test and closed after it. Each parameter row carries
 * the screen class and the ids of its track-info dialog views. The constructor derives the
 * two-digit number that the screen's arrays, expected rows and server paths use. Expected rows
 * depend on whether the screen's arrays make its list expandable, which open works out before each
 * test.
 */
package com.mivorio.dev722938.app833853;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every screen Audio4699NN shares, walked for each screen started from the launcher through the real services
 * and its own list: Audio469942Test walks them for that screen, and the per-screen test classes keep what differs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Each screen with the views of its track info dialog that show an asset's tags, a live stream's status and the track's
     * own description (Audio469947's dialog has no year and no description: Audio469947Test shows what it has instead).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Audio469947 gets only artist and album tag views, comment_text as its status view and 0
        // as its description id; every other screen gets artist, album and year, shoutcast_text
        // and description_text.
        List<Object[]> screens = new ArrayList<Object[]>();
        for (Class<?> type : Arrays.asList(Audio469932.class, Audio469933.class, Audio469935.class, Audio469936.class,
                Audio469938.class, Audio469939.class, Audio469941.class, Audio469944.class, Audio469945.class, Audio469947.class,
                Audio469948.class, Audio469949.class, Audio469950.class, Audio469951.class, Audio469955.class, Audio469957.class,
                Audio469958.class, Audio469959.class, Audio469960.class, Audio469962.class, Audio469964.class, Audio469965.class,
                Audio469966.class))
            screens.add(type == Audio469947.class ? new Object[] {type.getSimpleName(), type, new int[] {R.id.artist_text, R.id.album_text}, R.id.comment_text, 0}
                    : new Object[] {type.getSimpleName(), type, new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}, R.id.shoutcast_text,
                    R.id.description_text});
        return screens;
    }

    private final Class<? extends Activity> type;
    private final int[] tagTextIds;
    private final int statusTextId;
    /** 0: the dialog shows no description. */
    private final int descriptionTextId;
    /** The screen's number, as its arrays name its files ("60" for Audio469960). */
    private final String number;
    private ScreenTestSupport app;
    private Activity screen;
    private boolean expandable;

    /**
     * The name is the class's simple name, so its last two characters are the number:
     * "Audio469960" gives "60".
     */
    public ScreenJobsTest(String name, Class<? extends Activity> type, int[] tagTextIds, int statusTextId, int descriptionTextId) {
        this.type = type;
        this.tagTextIds = tagTextIds;
        this.statusTextId = statusTextId;
        this.descriptionTextId = descriptionTextId;
        number = name.substring(name.length() - 2);
    }

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(type);
        // Expandability is read from this screen's own arrays, found by name, so tracks() and the
        // refresh test know whether the server's listed entries join the list.
        expandable = Playlist.isExpandable(app.app, array("track_types"), array("track_files"));
    }

    @After
    public void close() {
        app.close();
    }

    private int array(String name) {
        // Resolves a name such as "Audio469933_track_types" to its array id. getIdentifier gives 0
        // when no such array exists.
        return app.app.getResources().getIdentifier(type.getSimpleName() + "_" + name, "array", app.app.getPackageName());
    }

    private List<String> tracks() {
        // The four rows every screen ships with, each as "title (description)" with the screen
        // number in the description.
        List<String> rows = new ArrayList<String>(Arrays.asList("Tone A (Screen " + number + ": a 440 Hz tone)",
                "Tone B (Screen " + number + ": a 554 Hz tone)", "Remote tone (Screen " + number + ": a file on the server)",
                "Live stream (Screen " + number + ": a live stream)"));
        // On expandable screens the two entries of the served lists/more_NN.m3u follow the shipped
        // tracks.
        if (expandable)
            rows.addAll(Arrays.asList("Listed tone (Screen " + number + ": tracks listed on the server)",
                    "Listed stream (Screen " + number + ": tracks listed on the server)"));
        return rows;
    }

    private AudioItem track(int position) {
        // Returns the adapter's own item, not a copy made here, so a test can change its uri to
        // change what the screen later opens.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    @Test
    public void listsItsTracksAndPlaysPausesSkipsSeeksAndStops() throws Exception {
        assertEquals(screen.getString(app.app.getResources().getIdentifier(type.getSimpleName() + "_activity_title", "string",
                app.app.getPackageName())), screen.getTitle().toString());
        assertEquals(tracks(), app.rows());
        AudioService audio = app.audioService;
        app.tapRow(0);
        assertTrue(audio.isPlaying());
        assertEquals(type.getName() + " fromNotification", app.tapNotification());
        assertTrue(app.row(0).isActivated());
        assertEquals("Tone A", app.text(R.id.track_title));
        // Every track lasts TRACK_MILLIS = 10000 ms, shown as "0:10". After 2500 ms of play the
        // position shows as "0:02", so part seconds are dropped.
        assertEquals("0:10", app.text(R.id.time_total));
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

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener seeker = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeker.onStartTrackingTouch(seekBar);
        // Feeds a user drag to 6000 ms through the bar's own listener. runServices then lets the
        // seek reach AudioService, so both the position and the label read 6 s.
        seeker.onProgressChanged(seekBar, 6000, true);
        seeker.onStopTrackingTouch(seekBar);
        app.runServices();
        assertEquals(6000, audio.getPosition());
        assertEquals("0:06", app.text(R.id.time_current));

        app.pickContextItem(0, R.string.audio_context_menu_restart);
        // Restart puts the position back near the start; below 1000 ms allows for time the clock
        // has run since.
        assertTrue(audio.getPosition() < 1000);
        app.pickContextItem(0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        app.pickContextItem(0, R.string.audio_context_menu_resume);
        assertTrue(audio.isPlaying());
        app.pickContextItem(0, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        app.tapRow(1);
        app.pickOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), app.text(R.id.track_title));
        // Once stopped, the row's context menu ends with Play and offers no Pause. Play then
        // restarts that same track.
        List<String> stoppedTrackMenu = app.contextMenuTitles(1);
        assertEquals(screen.getString(R.string.audio_context_menu_play), stoppedTrackMenu.get(stoppedTrackMenu.size() - 1));
        assertFalse(stoppedTrackMenu.contains(screen.getString(R.string.audio_context_menu_pause)));
        app.pickContextItem(1, R.string.audio_context_menu_play);
        assertEquals("Tone B", app.text(R.id.track_title));
        app.pickContextItem(1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
    }

    @Test
    public void keepsShuffleAndRepeatFromButtonsAndMenuInItsPreferences() throws Exception {
        // The screens keep their modes in the shared preferences file named PREFIX +
        // "AudioActivity", opened in private mode (0).
        SharedPreferences modes = screen.getSharedPreferences(ScreenTestSupport.PREFIX + "AudioActivity", 0);
        app.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.audioService.getShuffleMode());
        app.click(R.id.indicator_repeat);
        // The repeat button cycles its modes, a toast naming each: the first tap repeats the
        // current song and the second repeats all songs.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getRepeatMode());
        app.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        app.pickOption(R.id.repeat_mode_single);
        app.pickOption(R.id.shuffle_mode_off);
        app.pickOption(R.id.repeat_mode_all);
        // Later menu picks override earlier ones: repeat single and then all leaves ALL_TRACKS,
        // and shuffle off leaves SEQUENTIAL. These two keys are all that the file holds.
        assertEquals("{REPEAT_MODE=ALL_TRACKS, PLAYLIST_MODE=SEQUENTIAL}", String.valueOf(modes.getAll()));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, app.audioService.getShuffleMode());

        // A freshly opened screen must restore both checked menu items from the preferences.
        // Tapping a row shows that the service takes the restored repeat mode too.
        screen = app.openScreen(type);
        assertTrue(app.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(app.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        app.tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audioService.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndALiveStreamAndRemembersABadStatusPage() throws Exception {
        // the lookup dialog reopened with no pending track (after recreation) only reports the failure
        screen.showDialog(3);
        app.runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // The tag title "Tagged A" is stored but the dialog title stays "Tone A", so the title
        // comes from the track; artist, album and year come from the tags.
        app.tagAsset("tone_a.wav", "Tagged A", "Artist A", "Album A", "2001");
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", app.dialogText(2, R.id.title_text));
        String[] tags = {"Artist A", "Album A", "2001"};
        // Looping over this screen's tag views means Audio469947 checks only artist and album.
        for (int i = 0; i < tagTextIds.length; i++)
            assertEquals(tags[i], app.dialogText(2, tagTextIds[i]));

        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        // A live stream's title is the track title, a blank line, then the song from the status
        // record.
        assertEquals("Live stream\n\nLive song", app.dialogText(2, R.id.title_text));
        // The record's 12 current and 9 unique listeners fill the current-listeners string; peak
        // 30, maximum 100 and 128 kbit/s follow on their own lines.
        assertEquals(screen.getString(R.string.metadata_status_online) + "\n" + screen.getString(R.string.metadata_current_listeners, 12, 9)
                + "\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbit/s", app.dialogText(2, statusTextId));

        // a page without the status record: shown with the track's own text, and not asked for again
        app.statusRecord = null;
        for (int i = 0; i < 2; i++) {
            app.pickContextItem(3, R.string.audio_context_menu_track_info);
            assertEquals("Live stream", app.dialogText(2, R.id.title_text));
            assertDescription("Screen " + number + ": a live stream");
        }
        // Two fetches of /7.html in all: one for the lookup that succeeded and one for the first
        // of the two looped lookups; the second loop pass sends no request.
        assertEquals(2, app.requests.stream().filter("/7.html"::equals).count());

        // an asset that cannot be opened shows the track's own title and description
        track(1).uri = "missing.wav";
        app.pickContextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone B", app.dialogText(2, R.id.title_text));
        assertDescription("Screen " + number + ": a 554 Hz tone");

        // recreated, as by a rotation, while an asset's lookup runs: the restored dialog (shown here as Android restores
        // it, which Robolectric leaves out) looks it up again, also before an expandable list is back
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate replaces the screen; the reference is reassigned so later checks read the new
        // activity.
        screen = app.recreate();
        screen.showDialog(3);
        app.runServices();
        assertEquals("Tone A", app.dialogText(2, R.id.title_text));
    }

    /**
     * A descriptionTextId of 0 means the dialog has no description view, so nothing is checked.
     */
    private void assertDescription(String description) {
        if (descriptionTextId != 0)
            assertEquals(description, app.dialogText(2, descriptionTextId));
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op mode for its own uid. The ringtone path below shows
     * that with ERRORED it first sends the user to the system settings page.
     */
    private void writeSettings(int mode) {
        shadowOf(app.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionsButNotALiveStreamAndShares() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Denied write-settings: the screen shows a dialog, and its positive button starts
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        app.pickContextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Granting the op and returning RESULT_OK makes the screen go on and ask for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant as the framework would, with request code 1 and result 0
        // (PERMISSION_GRANTED). runServices then lets the ringtone be written.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        app.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_RINGTONE));
        app.pickContextItem(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_NOTIFICATION));
        app.pickContextItem(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_ALARM));
        // A live stream cannot become an alarm sound; the toast names the sound type that was
        // refused.
        app.pickContextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        app.pickContextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a remote track sends its title followed by its resolved uri.
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + remote()), share.getStringExtra(Intent.EXTRA_TEXT));
        app.tapRow(1);
        // The share option shares the current track, here Tone B, which has no uri appended.
        app.pickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshesItsListWhereItsTracksAreExpandable() throws Exception {
        // Opening an expandable screen fetches only its lists/more_NN.m3u. A screen that is not
        // expandable makes no requests and has no refresh item.
        List<String> lists = expandable ? Collections.singletonList("/lists/more_" + number + ".m3u") : Collections.<String>emptyList();
        assertEquals(lists, app.requests);
        assertEquals(expandable, app.optionsMenu().findItem(R.id.refresh) != null);
        if (expandable) {
            app.requests.clear();
            // Refresh fetches the list again; the rows stay the same with no duplicated listed
            // entries.
            app.pickOption(R.id.refresh);
            assertEquals(lists, app.requests);
            assertEquals(tracks(), app.rows());
        }
    }

    private String remote() {
        // The remote track's resolved address, for example base + "/files/remote_60.wav" on
        // Audio469960.
        return app.app.getString(R.string.audio_server_base_url) + "/files/remote_" + number + ".wav";
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlaysARemoteTrack() throws Exception {
        String remote = remote();
        assertEquals(remote, track(2).uri);
        // With the latch set, the server sends the first 1024 bytes and then waits, so the
        // download is still DOWNLOADING when the cancel is picked. Counting down afterwards lets
        // the server thread finish.
        app.filesHeld = new CountDownLatch(1);
        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.DOWNLOADING, app.cacheService.getItem(remote).state);
        app.pickContextItem(2, R.string.audio_context_menu_cancel_download);
        app.filesHeld.countDown();
        app.runServices();
        // After the cancel the item is CANCELLED, and the row offers Download again.
        assertEquals(CacheItem.CacheState.CANCELLED, app.cacheService.getItem(remote).state);
        assertTrue(app.contextMenuTitles(2).contains(screen.getString(R.string.audio_context_menu_download)));
        // Cleared so the following downloads are served whole at once.
        app.filesHeld = null;

        app.pickContextItem(2, R.string.audio_context_menu_download);
        assertTrue(app.cacheService.isCached(remote));
        assertTrue(new File(app.cacheService.getItemPath(remote)).exists());
        app.pickContextItem(2, R.string.audio_context_menu_delete);
        assertFalse(app.cacheService.isCached(remote));

        // Download-and-play caches the file first and then plays it as the current track.
        app.pickContextItem(2, R.string.audio_context_menu_download_and_play);
        assertTrue(app.cacheService.isCached(remote));
        assertTrue(app.audioService.isPlaying());
        assertEquals("Remote tone", app.text(R.id.track_title));

        // on mobile data the downloaded file stays cached
        app.useNetwork(ConnectivityManager.TYPE_MOBILE);
        app.click(R.id.pause);
        assertTrue(app.cacheService.isCached(remote));
    }
}
