package com.ixlerel.dev13548.app105546;

/**
 * Fills the player's track info fields for one item and shows the track info dialog.
 */
final class Audioplayer_1578673297_2ca748ee5a_TrackInfoCallbackAdapter
  implements TrackInfoCallback
{
  final Audioplayer_1578673297_2ca748ee5a player;
  final AudioItem item;

  Audioplayer_1578673297_2ca748ee5a_TrackInfoCallbackAdapter(Audioplayer_1578673297_2ca748ee5a audioplayer, AudioItem audioItem)
  {
    player = audioplayer;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is dismissed before the info dialog is shown.
    player.removeDialog(Audioplayer_1578673297_2ca748ee5a.DIALOG_GETTING_TRACK_INFO);
    player.metadataTask = null;
    player.trackInfoTitle = this.item.title;

    // With no track info, the artist, album and year fields are blanked, so values from an earlier
    // track are not shown.
    if (trackInfo != null)
    {
      player.trackInfoArtist = trackInfo.artist;
      player.trackInfoAlbum = trackInfo.album;
      player.trackInfoYear = trackInfo.year;
    }
    else
    {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }

    player.trackInfoShoutcast = "";
    player.trackInfoDescription = this.item.description;
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.pendingTrackInfoItem = null;
    player.showDialog(Audioplayer_1578673297_2ca748ee5a.DIALOG_TRACK_INFO);
  }
}
