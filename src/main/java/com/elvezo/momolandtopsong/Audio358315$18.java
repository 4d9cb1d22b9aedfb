package com.elvezo.momolandtopsong;

/**
 * Opens the same info dialog as the track info callback, but with no fetched info: only the item's
 * title and description are filled and the rest is emptied.
 */
final class Audio358315$18 implements Runnable {
    final AudioItem audioItem;
    final Audio358315 outer;

    Audio358315$18(final Audio358315 audio358315mediaplayer, final AudioItem audioItem) {
        this.outer = audio358315mediaplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
		this.outer.removeDialog(3);
		this.outer.pendingTask = null;
		this.outer.pendingTrackItem = null;
		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
