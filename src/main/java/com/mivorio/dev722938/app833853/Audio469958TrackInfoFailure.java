/*
 * A Runnable for an Audio469958 activity that ends a failed track-info lookup: it removes dialog 3
 * and tells the user in a long toast that track info could not be obtained.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469958TrackInfoFailure
    implements Runnable
{

    final Audio469958 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is dismissed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio469958TrackInfoFailure(Audio469958 audio469958)
    {
        outer = audio469958;
    }
}
