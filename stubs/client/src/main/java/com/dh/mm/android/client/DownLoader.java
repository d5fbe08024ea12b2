// Stand-in for the video client library's downloader: writes a recording's playback stream to a local file.
package com.dh.mm.android.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * download() sets Playing and a thread copies the URL's whole stream (PLAYSTREAM, as fast as the file takes it)
 * into the file, making its folder, and reports the bytes written to onDownloadPos (flg: the URL session id).
 * The end of the stream gives Stop, or Error when it came short of the file length; a failure to connect or
 * write gives Error. onDownloadState (flg: the file name) reports Playing, Pause, Stop and Error as they come,
 * except the Stop of stop(), in the order they happen. pause(true) stops reading, so the server waits;
 * pause(false) goes on.
 */
public class DownLoader {
	private static final int TIMEOUT_MS = 10000;

	private volatile PlayerState mState = PlayerState.Waitting;
	/** Recording length in KB. */
	private volatile int m_fileLen;
	/** Bytes written so far. */
	volatile long mLoadedLen;
	private volatile String m_fileName;
	volatile String mUrl;
	private volatile int mURLSessionID;
	private volatile DownLoaderListener m_listener;
	/** The copying thread and its connection; guarded by this. */
	private Thread mThread;
	private Socket mSocket;

	public DownLoader(String fileName) {
		m_fileName = fileName;
	}

	/** 0 when the download started, -1 when it has no URL or has already started. */
	public int download() {
		final Socket socket = new Socket();
		Thread thread = new Thread("download") {
			public void run() {
				copy(socket);
			}
		};
		thread.setDaemon(true);
		synchronized (this) {
			if (mUrl == null || mThread != null || mState != PlayerState.Waitting)
				return -1;
			mThread = thread;
			mSocket = socket;
			report(PlayerState.Playing);
		}
		thread.start();
		return 0;
	}

	/** true pauses, false resumes; 0, or -1 when not downloading (or not paused). */
	public synchronized int pause(boolean pause) {
		if (mState != (pause ? PlayerState.Playing : PlayerState.Pause))
			return -1;
		// Reported before the copying goes on, so the reports keep their order.
		report(pause ? PlayerState.Pause : PlayerState.Playing);
		notifyAll();
		return 0;
	}

	/** Ends a download that has not ended (state Stop, no report) and waits for its thread; a no-op otherwise. */
	public int stop() {
		Thread thread;
		Socket socket;
		synchronized (this) {
			if (mState == PlayerState.Playing || mState == PlayerState.Pause || mState == PlayerState.Waitting)
				mState = PlayerState.Stop;
			notifyAll();
			thread = mThread;
			socket = mSocket;
		}
		Wire.close(socket);
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return 0;
	}

	/** Deletes the file; true when it was there and is gone. */
	public boolean deleteFile() {
		return new File(m_fileName).delete();
	}

	public PlayerState getState() {
		return mState;
	}

	public void setState(PlayerState state) {
		mState = state;
	}

	public int getFileLen() {
		return m_fileLen;
	}

	public long getLoadedLen() {
		return mLoadedLen;
	}

	public String getFileName() {
		return m_fileName;
	}

	public int getURLSessionID() {
		return mURLSessionID;
	}

	public void setM_fileLen(int fileLen) {
		m_fileLen = fileLen;
	}

	public void setM_fileName(String fileName) {
		m_fileName = fileName;
	}

	public void setmUrl(String url) {
		mUrl = url;
	}

	public void setmURLSessionID(int urlSessionID) {
		mURLSessionID = urlSessionID;
	}

	public DownLoaderListener getM_listener() {
		return m_listener;
	}

	public void setDownloadListener(DownLoaderListener listener) {
		m_listener = listener;
	}

	private void copy(Socket socket) {
		OutputStream file = null;
		PlayerState end = PlayerState.Error;
		try {
			URI uri = new URI(mUrl);
			String path = uri.getPath();
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			Wire.writeLine(socket.getOutputStream(), Wire.line("PLAYSTREAM", "session",
					DHClientManager.getCMSClientSingleInstance().mSession, "id", path.substring(path.lastIndexOf('/') + 1)));
			String reply = Wire.readLine(socket.getInputStream());
			if (reply == null || Wire.parse(reply).getInt("code", -1) != 0)
				throw new IOException("refused: " + reply);
			socket.setSoTimeout(0);
			File target = new File(m_fileName);
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			file = new FileOutputStream(target);
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			while (waitWhilePaused() && (n = in.read(buffer)) > 0) {
				file.write(buffer, 0, n);
				mLoadedLen += n;
				DownLoaderListener listener = m_listener;
				if (listener != null)
					listener.onDownloadPos(mURLSessionID, (int) mLoadedLen);
			}
			if (mLoadedLen >= m_fileLen * 1024L)
				end = PlayerState.Stop;
		} catch (Exception e) {
			// Error below, unless stop() ended it.
		} finally {
			Wire.close(file);
			Wire.close(socket);
		}
		synchronized (this) {
			if (mState == PlayerState.Playing || mState == PlayerState.Pause)
				report(end);
		}
	}

	/** false once stop() has ended the download. */
	private synchronized boolean waitWhilePaused() throws InterruptedException {
		while (mState == PlayerState.Pause)
			wait();
		return mState == PlayerState.Playing;
	}

	/** Sets the state and tells the listener; the caller holds the lock, so reports come in the order set. */
	private void report(PlayerState state) {
		mState = state;
		DownLoaderListener listener = m_listener;
		if (listener != null)
			listener.onDownloadState(m_fileName, state);
	}
}
