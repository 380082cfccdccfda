package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

final class Audioplayer_1578671889_ec9963404c_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audioplayer_1578671889_ec9963404c this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1578671889_ec9963404c_TrackInfoErrorRunnable(Audioplayer_1578671889_ec9963404c audioplayer_1578671889_ec9963404c) {
        this.this$0 = audioplayer_1578671889_ec9963404c;
    }
}
