package com.mivorio.dev842139.app1074727;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings, kept in the app's default preferences. */
final class PodcastPreferences
{
    private static final String PREF_PLAYBACK_MODE = "PLAYBACK_MODE";

    static PlaybackMode getPlaybackMode(Context context)
    {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
