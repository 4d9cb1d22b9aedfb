/*
 * Carries a tag lookup's result for one track onto the activity's track-info fields and shows them
 * in dialog 2 after closing dialog 3; title and description come from the track, not its tags.
 */
package com.elvezo.momolandtopsong;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioItem audioItem;
    final Audio358315 activity;

    TrackInfoDialogCallback(final Audio358315 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingTask = null;
		this.activity.trackInfoTitle = this.audioItem.title;
		// Null means nothing could be read, so artist, album and year are set blank rather than
		// left holding an earlier track's values.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(2);
	}
}
