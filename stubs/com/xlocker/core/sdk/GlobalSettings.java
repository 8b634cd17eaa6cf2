/*
 * Stand-in for the lock-screen host app's SDK, which no registry serves: the settings that the
 * effect reads, kept in the app's default SharedPreferences.
 */
package com.xlocker.core.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;

public final class GlobalSettings {
    public static final String KEY_SOUND_ENABLED = "sound_enabled";
    public static final String KEY_SOUND_VOLUME = "sound_volume";
    private static final String KEY_STREAM_TYPE = "stream_type";

    private GlobalSettings() {
    }

    public static boolean isSoundEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SOUND_ENABLED, false);
    }

    public static float getSoundVolume(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_SOUND_VOLUME, 1.0f);
    }

    public static int getStreamType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_STREAM_TYPE, AudioManager.STREAM_SYSTEM);
    }
}
