// Stand-in for the video client library's downloader: writes a recording's playback stream to a local file.
package com.dh.mm.android.client;

public class DownLoader {
	private volatile PlayerState mState = PlayerState.Waitting;
	/** Recording length in KB. */
	private volatile int m_fileLen;
	/** Bytes written so far. */
	volatile long mLoadedLen;
	private volatile String m_fileName;
	volatile String mUrl;
	private volatile int mURLSessionID;
	private volatile DownLoaderListener m_listener;

	public DownLoader(String fileName) {
		m_fileName = fileName;
	}

	public int download() {
		// TODO media
		return -1;
	}

	/** true pauses, false resumes. */
	public int pause(boolean pause) {
		// TODO media
		return -1;
	}

	public int stop() {
		// TODO media
		return -1;
	}

	public boolean deleteFile() {
		// TODO media
		return false;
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
}
