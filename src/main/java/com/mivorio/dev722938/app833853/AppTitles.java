/*
 * Maps an activity to its position in the launcher's screen list, and a position to a display
 * title. getTitleIndex compares the activity's fully qualified class name against
 * R.array.launcher_screens, and getTitle reads the same position from
 * R.array.launcher_screen_titles. Both arrays must therefore keep the same order and length.
 */
package com.mivorio.dev722938.app833853;

import android.app.Activity;
import android.content.Context;

/**
 * Titles of the app's screens, in the order of the launcher's list (R.array.launcher_screens and
 * R.array.launcher_screen_titles), for texts that name the screen, such as the share text.
 */
public final class AppTitles {

    private AppTitles() {
    }

    /** The index of the activity's screen in the launcher's list, -1 when it is not listed. */
    public static int getTitleIndex(Activity activity) {
        String[] screens = activity.getResources().getStringArray(R.array.launcher_screens);
        for (int i = 0; i < screens.length; i++) {
            // The comparison uses the full runtime class name, so a subclass or a moved class is
            // not found and gets -1.
            if (screens[i].equals(activity.getClass().getName()))
                return i;
        }
        return -1;
    }

    /** The title of the screen at index, or the app's name when there is none. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.launcher_screen_titles);
        // Any out-of-range index falls back to app_name instead of throwing, including the -1 from
        // getTitleIndex. For example, index 5 with only 3 titles gives the app name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
