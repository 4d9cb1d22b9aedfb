package com.elvezo.momolandtopsong;

/**
 * What a track's tags tell of it.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
