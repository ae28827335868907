/*
 * Closes dialog 3 on the Audio469944 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
   final Audio469944 audio;

   TrackInfoFailedRunnable(Audio469944 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
