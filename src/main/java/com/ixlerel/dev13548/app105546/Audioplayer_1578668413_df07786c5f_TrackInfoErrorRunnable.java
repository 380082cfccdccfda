package com.ixlerel.dev13548.app105546;

import android.widget.Toast;

/**
 * Runnable that closes the wait dialog and reports that track info is unavailable.
 *
 * @see TrackInfoUpdateRunnable
 */
/* package */ final class Audioplayer_1578668413_df07786c5f_TrackInfoErrorRunnable implements Runnable {

	/* INSTANCE VARIABLES */
	final Audioplayer_1578668413_df07786c5f owner;


	/* CONSTRUCTORS/INITIALIZERS */
	/* package */ Audioplayer_1578668413_df07786c5f_TrackInfoErrorRunnable(Audioplayer_1578668413_df07786c5f owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The wait dialog is removed first, so the toast does not appear under a still-spinning
		// dialog. The next request creates the dialog again.
		owner.removeDialog(Audioplayer_1578668413_df07786c5f.DIALOG_GET_TRACK_INFO);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
