package com.elvezo.momolandtopsong;

/**
 * Shows the track info dialog (2) once info for the item arrives, after dismissing dialog 3.
 */
final class Audio358315$17 implements TrackInfoCallback {
    final AudioItem audioItem;
    final Audio358315 outer;

    Audio358315$17(final Audio358315 audio358315mediaplayer, final AudioItem audioItem) {
        this.outer = audio358315mediaplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.pendingTask = null;
		this.outer.trackInfoTitle = this.audioItem.title;
		// A null result still opens the dialog, with empty artist, album and year, so only title
		// and description show.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always empty on this path, whatever the result.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingTrackItem = null;
		this.outer.showDialog(2);
	}
}
