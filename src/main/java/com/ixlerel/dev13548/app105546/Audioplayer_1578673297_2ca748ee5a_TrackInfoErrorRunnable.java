package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info could not be fetched.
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
    player.removeDialog(Audioplayer_1578673297_2ca748ee5a.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
