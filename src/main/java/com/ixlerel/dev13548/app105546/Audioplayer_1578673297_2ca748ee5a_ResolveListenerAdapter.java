package com.ixlerel.dev13548.app105546;

/**
 * Forwards lookup results for one item to the player.
 */
final class Audioplayer_1578673297_2ca748ee5a_ResolveListenerAdapter implements MetadataFetchTask.MediaCallback
{
  final Audioplayer_1578673297_2ca748ee5a player;
  final AudioItem item;

  Audioplayer_1578673297_2ca748ee5a_ResolveListenerAdapter(Audioplayer_1578673297_2ca748ee5a audioplayer, AudioItem audioItem)
  {
    player = audioplayer;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo result)
  {
    player.access$2900(player, this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only errors with codes -3 and -1 keep their HTML on the player. Other errors are ignored.
    if ((code == -3) || (code == -1))
      player.lastBadHtml = html;
  }
}
