/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * activity as the Context.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {

    // Instance fields
    // ===============

    final Audio469939 audio;

    // Instance methods
    // ================

    AudioTrackErrorRunnable(Audio469939 a) {

        this.audio = a;
    }

    // Runnable Members
    // ================

    @Override
    public final void run() {

        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
