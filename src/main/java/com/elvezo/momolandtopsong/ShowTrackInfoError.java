/*
 * Ends a failed track-info lookup: closes dialog 3 and tells the user in a long toast that the
 * track's info could not be read.
 */
package com.elvezo.momolandtopsong;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio358315 activity;

    ShowTrackInfoError(final Audio358315 activity) {
        this.activity = activity;
    }

    @SuppressWarnings("WeakerAccess")
	@Override
    public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
