package com.mivorio.dev722938.app833853;

import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio469942 started from the launcher, its jobs walked through the real services and its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio469942Test {
    private ScreenTestSupport app;
    private Audio469942 screen;

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469942.class);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void listsItsTracksExpandedByItsManagerAndUpReturnsToTheLauncher() {
        assertEquals(screen.getString(R.string.Audio469942_activity_title), screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone A (Screen 42: a 440 Hz tone)", "Tone B (Screen 42: a 554 Hz tone)",
                "Remote tone (Screen 42: a file on the server)", "Live stream (Screen 42: a live stream)",
                "Listed tone (Screen 42: tracks listed on the server)", "Listed stream (Screen 42: tracks listed on the server)"), app.rows());
        assertEquals(Arrays.asList("/lists/more_42.m3u"), app.requests);

        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
