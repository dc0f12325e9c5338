/*
 * Holds the artist, album and year that a MediaMetadataRetriever reads from a source already set
 * on it.
 */
package com.mivorio.dev341420.app387170;

import android.media.MediaMetadataRetriever;

/** A file's tags; "" for a tag it doesn't have. */
final class TrackInfo {

    String artist;
    String album;
    String year;

    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a missing tag; turning it into "" spares callers the null
        // check.
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
