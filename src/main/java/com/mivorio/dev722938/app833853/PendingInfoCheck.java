/*
 * A Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class PendingInfoCheck
implements Runnable
{
	final Audio469942 activity;
	
	PendingInfoCheck(Audio469942 parent)
	{
		this.activity = parent;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
