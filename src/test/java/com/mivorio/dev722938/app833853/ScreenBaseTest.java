/*
 * Checks what the MivorioActivity base does for any screen, using a minimal Screen subclass that
 * records the hook calls instead of acting on them. The toolbar colours must already be reported
 * once setup finishes. The ad load must wait until the main looper's clock runs.
 */
package com.mivorio.dev722938.app833853;

import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What MivorioActivity does for every screen: toolbar colours and the delayed ad load (Up: Audio469942Test). */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /**
     * The smallest concrete screen. It supplies the parent class list and reachability check the
     * base asks for, and stores the swatch colours and counts ad loads so the test can read them.
     */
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
        // setupActivity runs the full create, start and resume sequence, by which time the swatch
        // callback has fired.
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertEquals(Color.parseColor("#3F51B5"), screen.background);
        assertEquals(Color.WHITE, screen.text);
        // Zero before the clock moves shows that the load is posted with a delay rather than run
        // at once; one after 5 s shows that it runs exactly once.
        assertEquals(0, screen.adLoads);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(1, screen.adLoads);
    }
}
