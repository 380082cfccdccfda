/*
 * Closes the lookup-in-progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

/* package */
final class TrackInfoErrorRunnable implements Runnable
{

	final Audioplayer_1578655560_28bcdfac6d activity;

	TrackInfoErrorRunnable(Audioplayer_1578655560_28bcdfac6d activity)
	{
		this.activity = activity;
	}

	@Override
    public final void run()
	{
		// dialog 3: lookup in progress
		activity.removeDialog(3);

		// The activity serves as the toast's Context.
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
