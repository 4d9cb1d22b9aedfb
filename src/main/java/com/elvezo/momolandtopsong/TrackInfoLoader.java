/*
 * Reads the artist, album and year tags of an asset track and passes them to the callback.
 * doInBackground points a MediaMetadataRetriever at the asset descriptor's byte range. The static
 * read and release helpers are also used by the remote loader. The retriever and the descriptor
 * are both closed in the finally block, whatever the outcome.
 */
package com.elvezo.momolandtopsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's artist, album and year.
 */
class TrackInfoLoader extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AssetFileDescriptor afd = files[0];
        try {
            // The offset and length confine the retriever to this asset's bytes inside the file
            // the descriptor belongs to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // An unreadable source gives null instead of a TrackInfo.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The artist, album and year that the retriever's source holds. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // A tag the source lacks stays null, so a non-null result can still hold null fields.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
