package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578671889_ec9963404c_TrackInfoCallbackImpl implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1578671889_ec9963404c this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo tinfo) {
        // The same order as the fallback runnable: close dialog 3, refresh the info fields, then
        // show dialog 2.
        this.this$0.removeDialog(3);
        Audioplayer_1578671889_ec9963404c.access$4500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null tinfo leaves artist, album and year empty rather than holding values from a track
        // shown earlier.
        if (tinfo != null) {
            this.this$0.infoArtist = tinfo.artist;
            this.this$0.infoAlbum = tinfo.album;
            this.this$0.infoYear = tinfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // The shoutcast field is always cleared, since this path fills in file track info only.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1578671889_ec9963404c.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1578671889_ec9963404c.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }

    Audioplayer_1578671889_ec9963404c_TrackInfoCallbackImpl(Audioplayer_1578671889_ec9963404c this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
