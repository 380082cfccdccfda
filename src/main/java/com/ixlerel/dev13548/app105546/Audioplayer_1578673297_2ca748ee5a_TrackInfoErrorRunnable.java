package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audioplayer_1578673297_2ca748ee5a_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1578673297_2ca748ee5a player;

  Audioplayer_1578673297_2ca748ee5a_TrackInfoErrorRunnable(Audioplayer_1578673297_2ca748ee5a audioplayer)
  {
    player = audioplayer;
  }

  @Override
  public final void run()
  {
    player.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
  }
}
