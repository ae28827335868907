/*
 * Removes dialog 3 from the given activity and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG) saying track info could not be fetched.
 */
package com.mivorio.dev722938.app833853;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

TrackInfoErrorTask(Activity paramAudio) {
    audio = paramAudio;
}

@Override
public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
}

final Activity audio;
}
