package com.mivorio.dev722938.app833853;

import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What MivorioActivity does for every screen: toolbar colours, the delayed ad load, Up to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    public static class Screen extends MivorioActivity {
        private static final ParentChecker checker = new ParentChecker();
        int background, text, adLoads;

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return checker.isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int background, int text) {
            this.background = background;
            this.text = text;
        }

        @Override
        public void onDelayedAdLoad() {
            adLoads++;
        }
    }

    @Test
    public void toolbarColoursComeFromTheThemeAndTheAdLoadsOnceLater() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertEquals(Color.parseColor("#3F51B5"), screen.background);
        assertEquals(Color.WHITE, screen.text);
        assertEquals(0, screen.adLoads);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upReturnsToTheLauncher() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
