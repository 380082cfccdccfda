/*
 * On a failed track-info lookup, closes dialog 3 and shows a long toast saying the info could not
 * be fetched.
 */
package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

final class Audioplayer_1578662393_899dadc6a9_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1578662393_899dadc6a9 player;

	Audioplayer_1578662393_899dadc6a9_TrackInfoErrorRunnable(Audioplayer_1578662393_899dadc6a9 activity) {
		player = activity;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
