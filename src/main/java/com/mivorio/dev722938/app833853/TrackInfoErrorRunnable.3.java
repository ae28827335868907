package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio469949 owner;

    TrackInfoErrorRunnable(Audio469949 owner)
    {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 and shows a long toast. No track info fields are touched.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner
            , R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
