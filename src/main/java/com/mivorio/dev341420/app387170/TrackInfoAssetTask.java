/*
 * Reads an asset's tags on a background thread and delivers them, or null, to the callback on the
 * main thread. The task closes the descriptor it is handed.
 */
package com.mivorio.dev341420.app387170;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's artist, album and year; null when they can't be read. */
final class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackInfoAssetTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a range inside a larger file, so the retriever gets the descriptor's
            // start offset and length, not just the descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
