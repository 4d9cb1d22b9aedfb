package com.elvezo.momolandtopsong;

/**
 * Playlist fetch listener bound to one audio item. Success is handed to the outer activity
 * together with that item.
 */
final class Audio358315$16 implements PlaylistFetcher.PlaylistLoadListener {
    final AudioItem audioItem;
    final Audio358315 outer;

    Audio358315$16(final Audio358315 audio358315mediaplayer, final AudioItem audioItem) {
        this.outer = audio358315mediaplayer;
        this.audioItem = audioItem;
    }

    @Override
    @SuppressWarnings("WeakerAccess")
	public final void onLoaded(final LoadResult loadResult) {
		this.outer.showTrackInfo(this.audioItem, loadResult);
	}

	@Override
    public final void onError(final String html, final int failureReason) {
		// only these failure codes keep the received html
		switch (failureReason) {
		// Other failure codes leave lastBadHtml as an earlier failure set it.
		case -3:
		case -1:
			this.outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
