/*
 * Plays a camera click through one static SoundPool shared by the whole process. init loads the
 * clip and must run before play.
 */
package com.renvenix.uvccamera;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayUtils {
    public static SoundPlayUtils soundPlayUtils = null;
    public static SoundPool mSoundPlayer = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

    static Context mContext ;

    public static SoundPlayUtils init(Context context) {
        if(soundPlayUtils == null) {
            soundPlayUtils = new SoundPlayUtils();
        }
        mContext = context;
        // Every init call loads the clip again into the same pool.
        mSoundPlayer.load(mContext, R.raw.camera_click, 1);
        return soundPlayUtils;
    }

    public static void play() {
        // Plays sound ID 1, which is the first clip this pool loaded, at full volume on both
        // channels, with no loop and at normal rate.
        mSoundPlayer.play(1, 1, 1, 0, 0, 1);
    }
}
