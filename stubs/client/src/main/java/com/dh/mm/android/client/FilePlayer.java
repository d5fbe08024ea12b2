// Stand-in for the video client library's local file player: plays a .dav file.
package com.dh.mm.android.client;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

public class FilePlayer {
	final BasicGLSurfaceView mView;
	final boolean mHighVersion;
	final String mFilePath;
	volatile PlayerListener mListener;
	volatile int mFlg;

	FilePlayer(BasicGLSurfaceView view, boolean highVersion, String filePath) {
		mView = view;
		mHighVersion = highVersion;
		mFilePath = filePath;
	}

	public void setPalyerListener(int flg, PlayerListener listener) {
		// TODO media
		mFlg = flg;
		mListener = listener;
	}

	/** 0 when the file opened, negative otherwise. */
	public int play() {
		// TODO media
		return -1;
	}

	public int stop() {
		// TODO media
		return -1;
	}

	/** Continues from an absolute time in epoch seconds; 0 on success. */
	public int seekPlay(int seconds) {
		// TODO media
		return -1;
	}

	public int pausePlayback(boolean pause) {
		// TODO media
		return -1;
	}

	public int resetPlayer() {
		// TODO media
		return -1;
	}

	public int playSound() {
		// TODO media
		return -1;
	}

	public int stopSound() {
		// TODO media
		return -1;
	}
}
