/*
 * Holds one download queue entry: the recording to fetch, the downloader that fetches it and a
 * camera id, all set in the constructor and read through getters.
 */
package com.dh.mm.android.dssClient;

import com.dh.mm.android.client.DownLoader;
import com.dh.mm.android.client.RecordInfo;

class DownloadInfo {
    RecordInfo recordInfo;
    DownLoader downLoader;
    String cameraid;
    public DownloadInfo(RecordInfo recordInfo,DownLoader downLoader,String cameraid)
    {
        this.recordInfo=recordInfo;
        this.downLoader=downLoader;
        this.cameraid=cameraid;
    }
    public RecordInfo getRecordInfo() {
        return recordInfo;
    }
    public DownLoader getDownLoader() {
        return downLoader;
    }
    public String getCameraid() {
        return cameraid;
    }
    
}
