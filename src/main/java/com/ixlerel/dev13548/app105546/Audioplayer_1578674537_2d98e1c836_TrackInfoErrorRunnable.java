/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, for when track
 * information cannot be obtained.
 */
package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

final class Audioplayer_1578674537_2d98e1c836_TrackInfoErrorRunnable
    implements Runnable
{

    Audioplayer_1578674537_2d98e1c836_TrackInfoErrorRunnable(Audioplayer_1578674537_2d98e1c836 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1578674537_2d98e1c836 activity;
}
