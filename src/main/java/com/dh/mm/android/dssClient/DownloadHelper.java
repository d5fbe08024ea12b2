/*
 * Starts the queued downloads in the shared list held by PreviewInstance one after another, from a
 * single shared instance run as a Runnable. The loop runs while isLoad is true and polls every two
 * seconds. currentIndex is the index of the next entry to start, and the entry just below it must
 * reach Stop or Error before that next entry begins. startDownLoad asks the CMS client for a
 * playback URL and session id, fills in the entry's downloader and starts it, or marks it Error
 * and tells its listener. DownloadList changes isLoad and currentIndex when it removes entries.
 */
package com.dh.mm.android.dssClient;

import android.util.Log;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.DownLoader;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.RecordInfo;

public class DownloadHelper implements Runnable {

	/**
	 * Gates the loop in run; run also clears it itself once nothing is left to start or running.
	 */
	private boolean isLoad = false;
    private static DownloadHelper m_dDownloadHelper = null;
	// 当前下载项目下标
    private int currentIndex = 0;
    private PreviewInstance  mPreviewInstance =PreviewInstance.getInstance();
    /**
     * Created on the first call and returned unchanged afterwards, so the screen and the thread
     * share one isLoad and currentIndex.
     */
    public static DownloadHelper getInstance()
    {
        if(m_dDownloadHelper == null)
        {
            m_dDownloadHelper = new DownloadHelper();
        }
        return m_dDownloadHelper;
    }

	public void setLoad(boolean isLoad) {
		this.isLoad = isLoad;
	}

	public boolean isLoad() {
		return isLoad;
	}

	public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * url and urlSessionID[0] are filled as outputs; the caller treats any nonzero result as
     * failure.
     */
    private int getPlayBackurl(int source ,int ssId,int handle,String diskId,String cameraId,String filename,StringBuffer url,int[] urlSessionID)
    {
        return DHClientManager.getCMSClientSingleInstance().getPlayBackurl(source, ssId, handle, diskId, cameraId, filename, url, urlSessionID);
    }
    
    private void startDownLoad(DownloadInfo downloadInfo)
    {
        int[] urlSessionID = new int[1];
        StringBuffer urlTmp = new StringBuffer();
        RecordInfo recordInfo=downloadInfo.getRecordInfo();
        DownLoader downLoader=downloadInfo.getDownLoader();
        int nRet=getPlayBackurl(recordInfo.getmSource(),recordInfo.getmSsId(),recordInfo.getmFileHandle(),
                                    recordInfo.getmDiskId(),recordInfo.getmCamerId(), recordInfo.getmFileName(), urlTmp, urlSessionID);
        // A failed URL request marks the downloader Error, which the loop counts as ended, so the
        // next entry starts on a later poll.
        if(nRet!=0)
        {
            downLoader.setState(PlayerState.Error);
            if(downLoader.getM_listener()!=null)
            {
                Log.d("index","play error: nRet = "+nRet);
                downLoader.getM_listener().onDownloadState(recordInfo.getmLocalFileName(), PlayerState.Error);
            }
        }
        else
        {
            downLoader.setM_fileLen(recordInfo.getmLength());
            downLoader.setM_fileName(recordInfo.getmLocalFileName());
            downLoader.setmUrl(urlTmp.toString());
            downLoader.setmURLSessionID(urlSessionID[0]);
            downLoader.download();
        }
        // Set whether or not the start succeeded, so the end check in run and Clear all in
        // DownloadList look at the entry started most recently.
        mPreviewInstance.setCurrentDownLoader(downLoader);
    }

	@Override
	public void run() {

		while (isLoad) {

            // The first entry has no predecessor to wait for and starts on the first pass.
            if(currentIndex==0)
            {
                DownloadInfo downloadInfo=mPreviewInstance.getmDownloadInfos().get(currentIndex);
                ++currentIndex;
                startDownLoad(downloadInfo);
            }
            else
            {
                // Once every item has been started and the last one started has ended, the loop
                // ends. Items added later need isLoad set again and run started again.
                if(mPreviewInstance.getmDownloadInfos().size()>currentIndex&&currentIndex>0)
                {

                    // 上一个任务结束或出错后再开始下一个
                    DownLoader downLoader=mPreviewInstance.getmDownloadInfos().get(currentIndex-1).getDownLoader();
                    if (downLoader.getState()==PlayerState.Stop||downLoader.getState()==PlayerState.Error)
                    {
                        DownloadInfo downloadInfo=mPreviewInstance.getmDownloadInfos().get(currentIndex);
                        Log.d("index", "currentIndex = "+currentIndex);
                        ++currentIndex;
                        startDownLoad(downloadInfo);
                    }
                }
                // While the last one runs it stays the current downloader, which Clear all stops.
                else if (mPreviewInstance.getCurrentDownLoader()==null||mPreviewInstance.getCurrentDownLoader().getState()!=PlayerState.Playing&&mPreviewInstance.getCurrentDownLoader().getState()!=PlayerState.Pause)
                {
                    isLoad = false;
                }
            }
			
			try {
				// With a two second poll, a download can begin up to two seconds after the one
				// before it ends.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        // Cleared once the loop has ended, so no finished downloader stays marked as current.
        mPreviewInstance.setCurrentDownLoader(null);
	}

}
