package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578671889_ec9963404c_ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audioplayer_1578671889_ec9963404c this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1578671889_ec9963404c.access$4500(this.this$0);
        Audioplayer_1578671889_ec9963404c.access$4700(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1578671889_ec9963404c.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    Audioplayer_1578671889_ec9963404c_ShowTrackInfoRunnable(Audioplayer_1578671889_ec9963404c this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
