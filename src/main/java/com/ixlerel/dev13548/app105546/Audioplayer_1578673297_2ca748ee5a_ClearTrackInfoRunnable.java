/*
 * Runnable that closes the track-info progress dialog and clears the pending fetch and task. It
 * fills the player's track info from the item's title and description alone, blanks the other
 * fields, resets the scroll position and shows the track info dialog.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578673297_2ca748ee5a_ClearTrackInfoRunnable implements Runnable
{
  final Audioplayer_1578673297_2ca748ee5a player;
  final AudioItem	item;

  Audioplayer_1578673297_2ca748ee5a_ClearTrackInfoRunnable(Audioplayer_1578673297_2ca748ee5a audioplayer, AudioItem audioItem)
  {
    player = audioplayer;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // The progress dialog is dismissed first, matching the callback path.
    player.removeDialog(Audioplayer_1578673297_2ca748ee5a.DIALOG_GETTING_TRACK_INFO);
    player.metadataTask = null;
    player.pendingTrackInfoItem = null;
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.showDialog(Audioplayer_1578673297_2ca748ee5a.DIALOG_TRACK_INFO);
  }
}
