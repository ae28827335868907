/*
 * Reads the stored player type from the default shared preferences.
 */
package com.mivorio.dev722938.app833853;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type kept under "player_type" in the default preferences, STREAM when none is kept. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not a PlayerType
        // constant name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
