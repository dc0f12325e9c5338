package com.mivorio.dev341420.app387170;

/**
 * What a playlist manager last did with its playlist; stored by name in its preferences and sent
 * with its broadcasts.
 */
enum PlaylistStatus {
    /**
     * Constants are stored and sent by name, so renaming one changes what is saved and broadcast.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
