package com.ixlerel.dev13548.app105546;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
