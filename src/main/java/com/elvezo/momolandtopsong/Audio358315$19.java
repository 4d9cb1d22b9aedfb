package com.elvezo.momolandtopsong;

import android.widget.Toast;

/**
 * Ends the info lookup without a dialog: closes dialog 3 and shows a long toast.
 */
final class Audio358315$19 implements Runnable {
    final Audio358315 outer;

    Audio358315$19(final Audio358315 audio358315mediaplayer) {
        this.outer = audio358315mediaplayer;
    }

    @SuppressWarnings("WeakerAccess")
	@Override
    public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
