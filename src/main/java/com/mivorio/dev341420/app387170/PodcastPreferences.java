package com.mivorio.dev341420.app387170;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type stored in the app's preferences, STREAM by default. */
    static PlaylistPlayer getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlaylistPlayer
        // constant.
        return PlaylistPlayer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlaylistPlayer.STREAM.name()));
    }
}
