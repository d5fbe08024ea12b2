// Stand-in for the video client library's playback player: reads a recording's stream from the server.
package com.dh.mm.android.client;

import android.view.SurfaceView;

public class PlayBackPlayer {
	final String mUrl;
	final SurfaceView mView;
	final int mURLSessionID;
	final boolean mHighVersion;
	/** Recording length in KB. */
	final int mFileLength;
	volatile PlayerListener mListener;
	volatile int mFlg;

	PlayBackPlayer(String url, SurfaceView view, int urlSessionID, boolean highVersion, int fileLength) {
		mUrl = url;
		mView = view;
		mURLSessionID = urlSessionID;
		mHighVersion = highVersion;
		mFileLength = fileLength;
	}

	public void setPalyerListener(int flg, PlayerListener listener) {
		// TODO media
		mFlg = flg;
		mListener = listener;
	}

	/** 0 when the stream opened, negative otherwise. */
	public int play(String param) {
		// TODO media
		return -1;
	}

	/** clock is "clock=<begin>-<end>" as PlayBackActivity builds it. */
	public int play3_0(String clock) {
		// TODO media
		return -1;
	}

	/** Restarts from a byte offset in the recording. */
	public int move(int offset) {
		// TODO media
		return -1;
	}

	/** Restarts over a clock range. */
	public int move(String beginTime, String endTime) {
		// TODO media
		return -1;
	}

	public int pausePlayback(boolean pause, boolean param) {
		// TODO media
		return -1;
	}

	public int stop() {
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
