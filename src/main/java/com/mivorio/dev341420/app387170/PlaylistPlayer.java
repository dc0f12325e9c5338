package com.mivorio.dev341420.app387170;

/** How a playlist is played. */
enum PlaylistPlayer {
    /**
     * The only value, and the one getPlayerType() falls back to when nothing is stored.
     */
    STREAM
}
