package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast.
 */
final class Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoErrorRunnable implements Runnable
{

    final Shoutcastradio_1578681422_e0ad79d6bd outer;

    Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoErrorRunnable(Shoutcastradio_1578681422_e0ad79d6bd topForm)
    {
        outer = topForm;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
