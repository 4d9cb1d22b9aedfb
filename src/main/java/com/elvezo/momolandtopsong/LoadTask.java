package com.elvezo.momolandtopsong;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so the screen can cancel whichever one is pending.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
