package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578674537_2d98e1c836_TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    Audioplayer_1578674537_2d98e1c836_TrackInfoCallbackImpl(Audioplayer_1578674537_2d98e1c836 audioplayer_1578674537_2d98e1c836, AudioItem audioitem)
    {
        this$0 = audioplayer_1578674537_2d98e1c836;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two never appear together.
        this$0.removeDialog(3);
        Audioplayer_1578674537_2d98e1c836.access$4500(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with only the item's own title and
        // description and empty metadata fields.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since per-track info has no shoutcast field and an old value would
        // otherwise show.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audioplayer_1578674537_2d98e1c836.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1578674537_2d98e1c836.access$4700(this$0);
        this$0.showDialog(2);
    }

    private final Audioplayer_1578674537_2d98e1c836 this$0;
    private final AudioItem item;
}
