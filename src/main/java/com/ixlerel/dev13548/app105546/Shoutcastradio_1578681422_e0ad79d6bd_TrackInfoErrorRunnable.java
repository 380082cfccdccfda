/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

final class Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoErrorRunnable implements Runnable
{

    final Shoutcastradio_1578681422_e0ad79d6bd activity;

    Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoErrorRunnable(Shoutcastradio_1578681422_e0ad79d6bd activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
