// Stand-in for the video client library's download callbacks.
package com.dh.mm.android.client;

public interface DownLoaderListener {
	/** flg is the URL session id, loadLen the bytes written so far. */
	void onDownloadPos(int flg, int loadLen);

	/** flg is the local file name. */
	void onDownloadState(String flg, PlayerState state);
}
