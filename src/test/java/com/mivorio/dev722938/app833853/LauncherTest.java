/*
 * Starts MainActivity and checks that its list has one row per entry of launcher_screens, and that
 * tapping a row starts the activity that entry names.
 */
package com.mivorio.dev722938.app833853;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher lists the screens of the build and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The content view is the ListView itself, the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
        assertEquals(screens.length, list.getAdapter().getCount());
        // Rows are labelled with screen titles, while the array holds the class names that get
        // started.
        assertEquals(launcher.getString(R.string.Audio469942_activity_title), list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        assertEquals(screens[0], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
