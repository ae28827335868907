package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio469941 audio;

    TrackInfoErrorRunnable(Audio469941 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
