/*
 * Lazily created, process-wide holder that carries preview and playback objects between screens: a
 * preview surface, a playback player, a record list, a shared download list and the current
 * downloader. After the first call, getInstance returns the same object every time.
 */
package com.dh.mm.android.dssClient;

import android.view.SurfaceView;

import com.dh.mm.android.client.DownLoader;
import com.dh.mm.android.client.PlayBackPlayer;
import com.dh.mm.android.client.RecordInfo;

import java.util.ArrayList;
import java.util.List;

public class PreviewInstance {
	private static PreviewInstance m_previewInstance;

	private SurfaceView tempPreview;
	private PlayBackPlayer tempPlayBackPlayer;
	private List<RecordInfo> tempRecordInfos;
	/**
	 * Starts empty and has no setter, so users change this list in place; PhotoActivity clears it
	 * on disconnect.
	 */
	private List<DownloadInfo> mDownloadInfos = new ArrayList<DownloadInfo>();
	private DownLoader currentDownLoader;

	public static PreviewInstance getInstance() {
		if (m_previewInstance == null)
			m_previewInstance = new PreviewInstance();
		return m_previewInstance;
	}

	public SurfaceView getTempPreview() {
		return tempPreview;
	}

	public void setTempPreview(SurfaceView tempPreview) {
		this.tempPreview = tempPreview;
	}

	public PlayBackPlayer getTempPlayBackPlayer() {
		return tempPlayBackPlayer;
	}

	public void setTempPlayBackPlayer(PlayBackPlayer tempPlayBackPlayer) {
		this.tempPlayBackPlayer = tempPlayBackPlayer;
	}

	public List<RecordInfo> getTempRecordInfos() {
		return tempRecordInfos;
	}

	public void setTempRecordInfos(List<RecordInfo> tempRecordInfos) {
		this.tempRecordInfos = tempRecordInfos;
	}

	public List<DownloadInfo> getmDownloadInfos() {
		return mDownloadInfos;
	}

	public DownLoader getCurrentDownLoader() {
		return currentDownLoader;
	}

	public void setCurrentDownLoader(DownLoader currentDownLoader) {
		this.currentDownLoader = currentDownLoader;
	}
}
