/*
 * Shows a track's details from its own title and description alone: run clears the activity's
 * pending lookup, blanks artist, album, year and the stream field, and opens dialog 2 in place of
 * dialog 3.
 */
package com.elvezo.momolandtopsong;

final class ShowPlainTrackInfo implements Runnable {
    final AudioItem audioItem;
    final Audio358315 activity;

    ShowPlainTrackInfo(final Audio358315 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		// Resets the scroll so the details open at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
