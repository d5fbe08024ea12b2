package com.dh.mm.android.dssClient;

import java.util.HashMap;
import java.util.HashSet;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Short sounds kept in a SoundPool under a caller's index. A sound asked for before it has
 * finished loading plays as soon as the load completes.
 */
public class MusicTool {
	private static final int MAX_STREAMS = 4;

	private Context mContext;
	private SoundPool mSoundPool;
	/** index to SoundPool sound id */
	private HashMap<Integer, Integer> mSounds = new HashMap<Integer, Integer>();
	private HashSet<Integer> mLoaded = new HashSet<Integer>();
	/** sound id to loop count of a play waiting for its load */
	private HashMap<Integer, Integer> mPending = new HashMap<Integer, Integer>();

	public MusicTool(Context context) {
		mContext = context;
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				synchronized (MusicTool.this) {
					if (status != 0 || mSoundPool != soundPool) {
						mPending.remove(sampleId);
						return;
					}
					mLoaded.add(sampleId);
					Integer loop = mPending.remove(sampleId);
					if (loop != null) {
						play(sampleId, loop);
					}
				}
			}
		});
	}

	/** Loads the raw resource resId as the sound played by playSound(index, ...). */
	public synchronized void SetRes(int index, int resId) {
		if (mSoundPool != null) {
			mSounds.put(index, mSoundPool.load(mContext, resId, 1));
		}
	}

	/** loop is SoundPool's: 0 plays once, -1 repeats until the pool is released. */
	public synchronized void playSound(int index, int loop) {
		Integer soundId = mSounds.get(index);
		if (mSoundPool == null || soundId == null) {
			return;
		}
		if (mLoaded.contains(soundId)) {
			play(soundId, loop);
		} else {
			mPending.put(soundId, loop);
		}
	}

	/** Full volume within the music stream's own volume. */
	private void play(int soundId, int loop) {
		mSoundPool.play(soundId, 1f, 1f, 1, loop, 1f);
	}

	/** Releases the pool; later calls do nothing. */
	public synchronized void clear() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		mSounds.clear();
		mLoaded.clear();
		mPending.clear();
	}
}
