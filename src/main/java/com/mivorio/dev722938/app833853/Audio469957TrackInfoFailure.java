/*
 * A Runnable that ends a failed track-info lookup on an Audio469957 activity by removing dialog 3
 * and showing a long toast with the failure text.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469957TrackInfoFailure implements Runnable {
  Audio469957TrackInfoFailure(final Audio469957 activity) {
    this.outer = activity;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
  final Audio469957 outer;
}
