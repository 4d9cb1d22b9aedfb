/*
 * Passes the outcome of a PlaylistFetcher load for one audio item to the Audio358315 activity: a
 * success is shown as that item's track info, and the received html is kept on the activity only
 * for the ERROR_STATUS and NOT_A_STATUS_LINE failures.
 */
package com.elvezo.momolandtopsong;

final class StreamInfoLoadListener implements PlaylistFetcher.PlaylistLoadListener {
    final AudioItem audioItem;
    final Audio358315 activity;

    StreamInfoLoadListener(final Audio358315 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    @SuppressWarnings("WeakerAccess")
	public final void onLoaded(final LoadResult loadResult) {
		this.activity.showTrackInfo(this.audioItem, loadResult);
	}

	@Override
    public final void onError(final String html, final int failureReason) {
		// only these failure codes keep the received html
		switch (failureReason) {
		case PlaylistFetcher.ERROR_STATUS:
		case PlaylistFetcher.NOT_A_STATUS_LINE:
			this.activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
