package com.elvezo.momolandtopsong;

/**
 * Receives a track-info lookup's result on the main thread; null when nothing could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
