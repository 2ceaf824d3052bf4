package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.Activity;
import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept in the app's preferences, STREAM by default. */
    public static PlayerType getPlayerType(Activity activity) {
        String name = activity.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
