package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578674537_2d98e1c836_ShowTrackInfoRunnable
    implements Runnable
{

    Audioplayer_1578674537_2d98e1c836_ShowTrackInfoRunnable(Audioplayer_1578674537_2d98e1c836 audioplayer_1578674537_2d98e1c836, AudioItem audioitem)
    {
        this$0 = audioplayer_1578674537_2d98e1c836;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback used when no metadata is available. Every metadata field is cleared so values
        // from a previous track cannot show in dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1578674537_2d98e1c836.access$4500(this$0);
        Audioplayer_1578674537_2d98e1c836.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audioplayer_1578674537_2d98e1c836.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    private final Audioplayer_1578674537_2d98e1c836 this$0;
    private final AudioItem item;
}
