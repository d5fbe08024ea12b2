// Stand-in for the video client library's playback engine: what the playback and local file players share.
package com.dh.mm.android.client;

import android.view.SurfaceView;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reader thread hands the frames of a StreamFormat source to the view at real-time pace (each frame when its
 * time has come, counted from the first frame after a start, a resume or resetPlayer) and reports to the
 * listener: onResolutionChange once the header is in and once more to each listener set later, onPlayPos with
 * the range and the current second with every frame shown (so a report the app drops, say while a seek is under
 * way, is made good by the next frame), and at the end of the source onPlayPos with the stop time and
 * onPlaybackFinish; playStateChange(Error) when the source breaks. A new start replaces the running reader.
 * Listeners are called without locks held.
 */
abstract class PacedPlayer {
	final SurfaceView mView;
	volatile PlayerListener mListener;
	volatile int mFlg;
	/** All below guarded by this. */
	private StreamFormat.Header mHeader;
	/** The range onPlayPos reports, in epoch seconds. */
	private long mStartSec;
	private long mEndSec;
	private PlayerListener mToldSize;
	private Thread mReader;
	private Closeable mSource;
	private boolean mReleased;
	private boolean mPaused;
	private long mPausedAt;
	/** Wall time and frame time the pace counts from; mBaseWall is -1 until the next frame sets it. */
	private long mBaseWall = -1;
	private long mBaseFrame;

	PacedPlayer(SurfaceView view) {
		mView = view;
	}

	public void setPalyerListener(int flg, PlayerListener listener) {
		mFlg = flg;
		mListener = listener;
		reportSize();
	}

	/** true pauses, false resumes; 0, or -1 when released. */
	synchronized int pause(boolean pause) {
		if (mReleased)
			return -1;
		if (pause && !mPaused) {
			mPaused = true;
			mPausedAt = System.currentTimeMillis();
		} else if (!pause && mPaused) {
			mPaused = false;
			if (mBaseWall >= 0)
				mBaseWall += System.currentTimeMillis() - mPausedAt;
			notifyAll();
		}
		return 0;
	}

	/** The next frame shows at once; the pace counts from it. 0, or -1 when released. */
	synchronized int rebase() {
		mBaseWall = -1;
		notifyAll();
		return mReleased ? -1 : 0;
	}

	synchronized boolean released() {
		return mReleased;
	}

	/** Ends the reader for good; 0, or -1 when already released. */
	int release() {
		synchronized (this) {
			if (mReleased)
				return -1;
			mReleased = true;
		}
		halt();
		return 0;
	}

	/** Ends the running reader, closing its source, and waits for it. */
	void halt() {
		Thread reader;
		Closeable source;
		synchronized (this) {
			reader = mReader;
			source = mSource;
			mReader = null;
			mSource = null;
			notifyAll();
		}
		Wire.close(source);
		if (reader != null && reader != Thread.currentThread()) {
			try {
				reader.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Starts a reader over the frames left in in (after header), which closing source ends; it stops at stopSec.
	 * onPlayPos reports startSec to endSec. false when released (source is closed then).
	 */
	boolean start(StreamFormat.Header header, final InputStream in, Closeable source, long startSec, long endSec,
			final long stopSec) {
		halt();
		Thread reader = new Thread("playback") {
			public void run() {
				read(in, stopSec);
			}
		};
		reader.setDaemon(true);
		synchronized (this) {
			if (mReleased) {
				Wire.close(source);
				return false;
			}
			mHeader = header;
			mStartSec = startSec;
			mEndSec = endSec;
			mReader = reader;
			mSource = source;
			mBaseWall = -1;
		}
		reportSize();
		reader.start();
		return true;
	}

	private void reportSize() {
		PlayerListener listener;
		int width;
		int height;
		synchronized (this) {
			listener = mListener;
			if (listener == null || mHeader == null || listener == mToldSize)
				return;
			mToldSize = listener;
			width = mHeader.width;
			height = mHeader.height;
		}
		listener.onResolutionChange(mFlg, width, height);
	}

	/** Waits until a frame of this time is due; false when this reader has been replaced or released. */
	private synchronized boolean pace(long timeMs) throws InterruptedException {
		while (mReader == Thread.currentThread()) {
			if (mPaused) {
				wait();
				continue;
			}
			long now = System.currentTimeMillis();
			if (mBaseWall < 0) {
				mBaseWall = now;
				mBaseFrame = timeMs;
			}
			long delay = mBaseWall + timeMs - mBaseFrame - now;
			if (delay <= 0)
				return true;
			wait(delay);
		}
		return false;
	}

	private void read(InputStream in, long stopSec) {
		int width;
		int height;
		synchronized (this) {
			width = mHeader.width;
			height = mHeader.height;
		}
		try {
			StreamFormat.Frame frame;
			while ((frame = StreamFormat.readFrame(in)) != null && frame.timeMs < stopSec * 1000) {
				if (!pace(frame.timeMs))
					return;
				if (mView instanceof BasicGLSurfaceView)
					((BasicGLSurfaceView) mView).onFrame(width, height, frame.timeMs);
				reportPos(frame.timeMs / 1000);
			}
			if (!pace(stopSec * 1000))
				return;
		} catch (IOException e) {
			synchronized (this) {
				if (mReader != Thread.currentThread())
					return;
			}
			PlayerListener listener = mListener;
			if (listener != null)
				listener.playStateChange(mFlg, PlayerState.Error, 0);
			return;
		} catch (InterruptedException e) {
			return;
		}
		reportPos(stopSec);
		PlayerListener listener = mListener;
		if (listener != null)
			listener.onPlaybackFinish(mFlg);
	}

	private void reportPos(long sec) {
		PlayerListener listener = mListener;
		long start;
		long end;
		synchronized (this) {
			start = mStartSec;
			end = mEndSec;
		}
		if (listener != null)
			listener.onPlayPos(mFlg, new PlayPosInfo(ProtocolDefine.getAV_Time(start), ProtocolDefine.getAV_Time(end),
					ProtocolDefine.getAV_Time(sec)));
	}
}
