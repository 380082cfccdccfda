package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be loaded.
 */
final class Audioplayer_1578650393_1239174b56_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1578650393_1239174b56 audioPlayer;

    Audioplayer_1578650393_1239174b56_TrackInfoErrorRunnable(Audioplayer_1578650393_1239174b56 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast, so the failure message is not shown behind an
        // open dialog.
        audioPlayer.removeDialog(3);
        // No track info field or flag is touched, so values from an earlier lookup stay in place.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
