package com.mivorio.dev341420.app387170;

/** A stream lookup's result on the main thread; after a cancel only onCancelled() is called. */
abstract class StreamTrackInfoListener implements TrackLookup.TrackLookupCallback {

    abstract void onCompletion(ResolvedTrack track);

    void onCancelled() {
    }

    /**
     * By default an error reaches onCompletion as ResolvedTrack.empty(), which callers tell apart
     * by reference.
     */
    void onError() {
        onCompletion(ResolvedTrack.empty());
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        onCompletion(track);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        onError();
    }
}
