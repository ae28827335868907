/*
 * Shows no ad: a given layout is hidden, and resume does nothing.
 */
package com.mivorio.dev722938.app833853;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: it shows no ad, the ad area stays hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into layout; the stand-in hides the layout. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    /** Would refresh the ad after the screen restarts; the stand-in has none. */
    public static void resume() {
    }
}
