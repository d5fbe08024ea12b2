// Stand-in for the video client library's live player: reads a live stream from the server and can record it to a .dav file.
package com.dh.mm.android.client;

import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * play() opens the URL's stream (STREAM on the server the URL names) and a thread hands each
 * frame's size and time to the view. The listener gets onResolutionChange once the header is in
 * (on setPalyerListener when the header came first) and playStateChange(Error) when the stream
 * breaks without stop(). A recording holds a header and the frames from the next key frame on;
 * its end time is written when it stops.
 */
public class Player {
	private static final int TIMEOUT_MS = 10000;
	/** Offset of the end time in a StreamFormat header. */
	private static final int END_OFFSET = 20;

	final String mUrl;
	final BasicGLSurfaceView mView;
	final int mURLSessionID;
	final boolean mHighVersion;
	volatile PlayerListener mListener;
	volatile int mFlg;
	/** Guarded by this. */
	private Socket mSocket;
	private StreamFormat.Header mHeader;
	private boolean mResolutionReported;
	private boolean mReleased;
	/** The recording, guarded by mRecordLock: its file, whether it waits for a key frame, its last frame time. */
	private final Object mRecordLock = new Object();
	private String mRecordName;
	private FileOutputStream mRecordOut;
	private boolean mRecordWaitKey;
	private long mRecordEnd;
	private volatile boolean mRecordFailed;

	Player(String url, BasicGLSurfaceView view, int urlSessionID, boolean highVersion) {
		mUrl = url;
		mView = view;
		mURLSessionID = urlSessionID;
		mHighVersion = highVersion;
	}

	public void setPalyerListener(int flg, PlayerListener listener) {
		mFlg = flg;
		mListener = listener;
		reportResolution();
	}

	/** 0 when the stream opened, negative otherwise. */
	public int play() {
		Socket socket = new Socket();
		synchronized (this) {
			if (mReleased || mSocket != null)
				return -1;
			mSocket = socket;
		}
		final InputStream in;
		try {
			URI uri = new URI(mUrl);
			String path = uri.getPath();
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			Wire.writeLine(socket.getOutputStream(), Wire.line("STREAM", "session",
					DHClientManager.getCMSClientSingleInstance().mSession, "id",
					path.substring(path.lastIndexOf('/') + 1)));
			String reply = Wire.readLine(socket.getInputStream());
			if (reply == null || Wire.parse(reply).getInt("code", -1) != 0)
				throw new IOException("refused: " + reply);
			in = new BufferedInputStream(socket.getInputStream());
			StreamFormat.Header header = StreamFormat.readHeader(in);
			if (header == null)
				throw new IOException("no header");
			synchronized (this) {
				mHeader = header;
			}
		} catch (Exception e) {
			Wire.close(socket);
			return -1;
		}
		Thread reader = new Thread("live " + mURLSessionID) {
			public void run() {
				read(in);
			}
		};
		reader.setDaemon(true);
		reader.start();
		reportResolution();
		return 0;
	}

	/** 0, or -1 when the player is released. */
	public int stop() {
		Socket socket;
		synchronized (this) {
			if (mReleased)
				return -1;
			mReleased = true;
			socket = mSocket;
		}
		stopRecord();
		Wire.close(socket);
		return 0;
	}

	/** The stream carries no audio, so there is nothing to switch: 0, or -1 when released. */
	public synchronized int playSound() {
		return mReleased ? -1 : 0;
	}

	public synchronized int stopSound() {
		return mReleased ? -1 : 0;
	}

	/** 0 when the file was started; a failed write later gives onPlayEvent with SDCardFull. */
	public int startRecord(String fileName) {
		StreamFormat.Header header;
		synchronized (this) {
			header = mHeader;
		}
		synchronized (mRecordLock) {
			if (header == null || mRecordOut != null)
				return -1;
			try {
				mRecordOut = new FileOutputStream(fileName);
				mRecordName = fileName;
				mRecordEnd = System.currentTimeMillis() / 1000;
				StreamFormat.writeHeader(mRecordOut, header.width, header.height, mRecordEnd, mRecordEnd);
				mRecordWaitKey = true;
				return 0;
			} catch (IOException e) {
				closeRecord();
				mRecordFailed = true;
				return -1;
			}
		}
	}

	public int stopRecord() {
		synchronized (mRecordLock) {
			if (mRecordOut == null)
				return -1;
			closeRecord();
			try {
				RandomAccessFile file = new RandomAccessFile(mRecordName, "rw");
				try {
					file.seek(END_OFFSET);
					file.writeLong(mRecordEnd);
				} finally {
					file.close();
				}
			} catch (IOException e) {
				return -1;
			}
			return 0;
		}
	}

	private void read(InputStream in) {
		try {
			StreamFormat.Header header = mHeader;
			StreamFormat.Frame frame;
			while ((frame = StreamFormat.readFrame(in)) != null) {
				mView.onFrame(header.width, header.height, frame.timeMs);
				record(frame);
			}
		} catch (IOException e) {
			// A broken stream: reported below unless stop() closed it.
		}
		stopRecord();
		PlayerListener listener = mListener;
		synchronized (this) {
			if (mReleased)
				return;
		}
		if (listener != null)
			listener.playStateChange(mFlg, PlayerState.Error, 0);
	}

	private void record(StreamFormat.Frame frame) {
		synchronized (mRecordLock) {
			if (mRecordOut != null && !(mRecordWaitKey && !frame.key)) {
				mRecordWaitKey = false;
				try {
					StreamFormat.writeFrame(mRecordOut, frame.timeMs, frame.key, frame.payload);
					mRecordEnd = frame.timeMs / 1000;
				} catch (IOException e) {
					closeRecord();
					mRecordFailed = true;
				}
			}
		}
		PlayerListener listener = mListener;
		if (mRecordFailed && listener != null) {
			mRecordFailed = false;
			PlayEvent event = new PlayEvent();
			event.SDCardFull = true;
			listener.onPlayEvent(mFlg, event);
		}
	}

	/** Closes the recording's file; the caller holds mRecordLock. */
	private void closeRecord() {
		if (mRecordOut != null) {
			try {
				mRecordOut.close();
			} catch (IOException e) {
			}
			mRecordOut = null;
		}
	}

	private void reportResolution() {
		PlayerListener listener;
		StreamFormat.Header header;
		synchronized (this) {
			listener = mListener;
			header = mHeader;
			if (listener == null || header == null || mResolutionReported)
				return;
			mResolutionReported = true;
		}
		listener.onResolutionChange(mFlg, header.width, header.height);
	}
}
