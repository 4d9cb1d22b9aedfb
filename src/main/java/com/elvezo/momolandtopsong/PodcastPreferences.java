package com.elvezo.momolandtopsong;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // STREAM is the only player this app has.
        return PlayerType.STREAM;
    }
}
