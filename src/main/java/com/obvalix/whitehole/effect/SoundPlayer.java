/*
 * Plays the unlock sound from a one-stream SoundPool that is created and loaded in the
 * constructor, on the stream type given by GlobalSettings. soundEnabled starts false, so playSound
 * stays silent until refreshSoundSetting reads the setting; the renderer calls it in
 * onSurfaceChanged. Only SOUND_UNLOCK plays, with the configured volume on both channels, no loop
 * and normal rate. release frees the pool.
 */
package com.obvalix.whitehole.effect;

import android.content.Context;
import android.media.SoundPool;

import com.obvalix.whitehole.R;
import com.xlocker.core.sdk.GlobalSettings;

public class SoundPlayer {
    public static final int SOUND_UNLOCK = 0;
    private Context context = null;
    private boolean soundEnabled = false;
    private SoundPool soundPool = null;
    private int soundId = 0;
    public SoundPlayer(Context context) {
        this.context = context;
        createSoundPool();
    }

    private void createSoundPool() {
        soundPool = new SoundPool(1, GlobalSettings.getStreamType(context.getApplicationContext()), 0);
        soundId = soundPool.load(context, R.raw.whitehole_unlock, 1);
    }

    public void refreshSoundSetting() {
        soundEnabled = GlobalSettings.isSoundEnabled(context.getApplicationContext());
    }

    public void playSound(int soundType) {
        if(soundEnabled) {
            switch(soundType) {
                case SOUND_UNLOCK:
                    soundPool.play(
                            soundId,
                            GlobalSettings.getSoundVolume(context.getApplicationContext()),
                            GlobalSettings.getSoundVolume(context.getApplicationContext()),
                            0, 0, 1.0F);
                default:
            }
        }
    }

    public void release() {
        soundPool.release();
    }
}
