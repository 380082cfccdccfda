/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

final class Audioplayer_1578671889_ec9963404c_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1578671889_ec9963404c activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1578671889_ec9963404c_TrackInfoErrorRunnable(Audioplayer_1578671889_ec9963404c activity) {
        this.activity = activity;
    }
}
