package com.mivorio.dev341420.app387170;

/** Receives a file's tags, or null when they could not be read. */
interface TrackInfoCallback {
    /**
     * Runs on the main thread, from the tasks' onPostExecute.
     */
    void onTrackInfo(TrackInfo info);
}
