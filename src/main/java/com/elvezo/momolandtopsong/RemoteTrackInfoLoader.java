/*
 * Reads a remote track's artist, album and year tags from its URL and hands them to the callback.
 * doInBackground opens the URL with an empty header map and reads the tags through
 * TrackInfoLoader's shared read helper, and onPostExecute passes the result on.
 */
package com.elvezo.momolandtopsong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's artist, album and year from its URL.
 */
class RemoteTrackInfoLoader extends LoadTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfoLoader.read(retriever);
        } catch (RuntimeException e) {
            // A URL the retriever cannot open or read gives null, which the callback takes as
            // nothing read.
            return null;
        } finally {
            // The finally block frees the retriever on success and on failure alike.
            TrackInfoLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
