package com.mivorio.dev341420.app387170;

/** Looking up a live stream's status page. */
final class TrackLookup {

    /** The stream URL is not a valid http(s) URL: asking again won't help. */
    static final int ERROR_BAD_URL = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The page holds no status line: the server doesn't serve one. */
    static final int ERROR_NO_STATUS = -3;

    private TrackLookup() {
    }

    /**
     * The error codes are negative, so they never collide with an HTTP status passed through
     * onError.
     */
    interface TrackLookupCallback {
        void onResolved(ResolvedTrack track);

        /** errorCode is one of the ERROR_ codes above, or the HTTP status the page answered with. */
        void onError(String streamUrl, int errorCode);
    }
}
