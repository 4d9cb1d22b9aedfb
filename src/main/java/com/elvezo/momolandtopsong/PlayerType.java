package com.elvezo.momolandtopsong;

/**
 * How the audio screens play their tracks. This app streams through AudioService.
 */
enum PlayerType {
    STREAM
}
