/*
 * Keeps one static SoundPool and a map from each raw resource id to that pool's sound id, so
 * playSound takes the same resource ids that were given to load.
 */
package com.talrira.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays the short sounds from res/raw through one SoundPool.
 */
public class SoundManager {

	static SoundPool mSoundPool;
	static SparseIntArray mSoundIds = new SparseIntArray();

	static void load(Context context, int... rawIds) {
		// A second load releases the earlier pool; the map entries for the same resource ids are
		// overwritten with the new pool's ids.
		if (mSoundPool != null)
			mSoundPool.release();
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		for (int rawId : rawIds)
			mSoundIds.put(rawId, mSoundPool.load(context, rawId, 1));
	}

	static void playSound(int rawId, float rate, float volume) {
		mSoundPool.play(mSoundIds.get(rawId), volume, volume, 1, 0, rate);
	}

	/**
	 * Stops whatever is still playing.
	 */
	static void stopMusic() {
		mSoundPool.autoPause();
	}
}
