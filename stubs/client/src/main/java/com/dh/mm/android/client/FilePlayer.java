// Stand-in for the video client library's local file player: plays a .dav file.
package com.dh.mm.android.client;

import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * play() reads the file's header and indexes its key frames, reports onPlayEvent with their number and plays
 * from the first one at real-time pace (PacedPlayer). The range onPlayPos reports runs from the header's start
 * to its end, or to the second after the last frame when that is later (a recording cut off before its end
 * was written). A seek continues from the key frame at or before the time asked.
 */
public class FilePlayer extends PacedPlayer {
	final boolean mHighVersion;
	final String mFilePath;
	private StreamFormat.Header mHeader;
	private long mEndSec;
	/** File offsets and times (ms) of the key frames. */
	private final List<long[]> mKeyFrames = new ArrayList<long[]>();

	FilePlayer(BasicGLSurfaceView view, boolean highVersion, String filePath) {
		super(view);
		mHighVersion = highVersion;
		mFilePath = filePath;
	}

	/** 0 when the file opened (a file without frames reports 0 key frames and plays nothing), negative otherwise. */
	public int play() {
		if (released() || mHeader != null)
			return -1;
		long last = 0;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mFilePath)));
			try {
				mHeader = StreamFormat.readHeader(in);
				if (mHeader == null)
					return -1;
				long offset = StreamFormat.HEADER_SIZE;
				while (true) {
					long time;
					boolean key;
					int length;
					try {
						time = in.readLong();
						key = in.readByte() != 0;
						length = in.readInt();
					} catch (EOFException e) {
						break;
					}
					if (in.skipBytes(length) < length)
						break;
					if (key)
						mKeyFrames.add(new long[] { offset, time });
					last = time;
					offset += StreamFormat.FRAME_HEADER_SIZE + length;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			mHeader = null;
			return -1;
		}
		mEndSec = mKeyFrames.isEmpty() ? mHeader.end : Math.max(mHeader.end, last / 1000 + 1);
		PlayEvent event = new PlayEvent();
		event.IFrameListSize = mKeyFrames.size();
		PlayerListener listener = mListener;
		if (listener != null)
			listener.onPlayEvent(mFlg, event);
		return mKeyFrames.isEmpty() || openAt(0) ? 0 : -1;
	}

	public int stop() {
		return release();
	}

	/** Continues from an absolute time in epoch seconds, playing if paused; 0 on success. */
	public int seekPlay(int seconds) {
		if (released() || mKeyFrames.isEmpty())
			return -1;
		int key = 0;
		while (key + 1 < mKeyFrames.size() && mKeyFrames.get(key + 1)[1] <= seconds * 1000L)
			key++;
		if (!openAt(key))
			return -1;
		return pause(false);
	}

	public int pausePlayback(boolean pause) {
		return pause(pause);
	}

	/** Drops the pace: the next frame shows at once and the pace counts from it. */
	public int resetPlayer() {
		return rebase();
	}

	/** The files carry no audio, so there is nothing to switch: 0, or -1 when stopped. */
	public int playSound() {
		return released() ? -1 : 0;
	}

	public int stopSound() {
		return released() ? -1 : 0;
	}

	private boolean openAt(int key) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(mFilePath));
			long offset = mKeyFrames.get(key)[0];
			while (offset > 0) {
				long skipped = in.skip(offset);
				if (skipped <= 0)
					throw new IOException("file shrank");
				offset -= skipped;
			}
			return start(mHeader, in, in, mHeader.start, mEndSec, mEndSec);
		} catch (IOException e) {
			Wire.close(in);
			return false;
		}
	}
}
