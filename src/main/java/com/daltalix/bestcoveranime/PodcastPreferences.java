/*
 * Reads the chosen player type from the default shared preferences and turns the stored name back
 * into a PlayerType constant.
 */
package com.daltalix.bestcoveranime;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences
{
    /**
     * Preference key holding a {@link PlayerType} name.
     */
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type; STREAM when none (or an unknown one) is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the default name is returned and matches STREAM in the loop.
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Comparing against values() instead of calling valueOf makes an unknown name fall back to
        // STREAM instead of throwing IllegalArgumentException.
        for (PlayerType type : PlayerType.values())
        {
            if (type.name().equals(name))
            {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
