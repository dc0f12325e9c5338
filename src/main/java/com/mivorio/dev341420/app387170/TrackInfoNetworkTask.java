/*
 * Reads a remote file's tags on a background thread and delivers them, or null, to the callback on
 * the main thread.
 */
package com.mivorio.dev341420.app387170;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's artist, album and year; null when they can't be read. */
final class TrackInfoNetworkTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackInfoNetworkTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, and it is read with no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null result is passed on as well, so the callback hears back on every run that isn't
        // cancelled.
        callback.onTrackInfo(info);
    }
}
