/*
 * Static sound pool of up to 10 streams on the system audio stream. Each init call loads the
 * camera click clip again, and play starts a sound ID once at full volume and normal rate.
 */
package com.melbedex.edr.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.melbedex.edr.R;

public class SoundPlayer {
    public static SoundPlayer instance;

    static Context context;
    public static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

    public static SoundPlayer init(Context context) {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        SoundPlayer.context = context;
        soundPool.load(SoundPlayer.context, R.raw.camera_click, 1);
        return instance;
    }

    public static void play(int soundID) {
        soundPool.play(soundID, 1, 1, 0, 0, 1);
    }

}
