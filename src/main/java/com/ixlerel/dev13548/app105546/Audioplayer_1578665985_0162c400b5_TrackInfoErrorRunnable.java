/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast saying track
 * info could not be retrieved.
 */
package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

final class Audioplayer_1578665985_0162c400b5_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1578665985_0162c400b5 activity;

	Audioplayer_1578665985_0162c400b5_TrackInfoErrorRunnable(Audioplayer_1578665985_0162c400b5 activity) {
		this.activity = activity;

	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
