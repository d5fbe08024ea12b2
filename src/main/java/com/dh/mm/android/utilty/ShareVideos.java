package com.dh.mm.android.utilty;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.util.ArrayList;
import java.util.List;

public class ShareVideos {
	private static ShareVideos mShareVideosInstance = null;
	private static int mLimitCount = 50;
	private List<DHCFLFunShareVideoResponse.ShareVideo> mShareVideos = new ArrayList<DHCFLFunShareVideoResponse.ShareVideo>();
	private Object mLock = new Object();
	
	public static ShareVideos getIntance(){
		if(mShareVideosInstance == null){
			mShareVideosInstance = new ShareVideos();
		}
		return mShareVideosInstance;
	}
	
	public List<DHCFLFunShareVideoResponse.ShareVideo> getShareVideos(){
		synchronized(mLock){
			return mShareVideos;
		}
	}
	
	public void addShareVideos(List<DHCFLFunShareVideoResponse.ShareVideo> shareVideos){
		synchronized(mLock){
			if(mShareVideos.size() + shareVideos.size() > mLimitCount){
				// drop as many of the oldest entries as the new ones take past the limit, but no more than exist
				int len = Math.min(mShareVideos.size() + shareVideos.size() - mLimitCount, mShareVideos.size());
				List<DHCFLFunShareVideoResponse.ShareVideo> deleteList = new ArrayList<DHCFLFunShareVideoResponse.ShareVideo>();
				for(int i=0;i<len;i++){
					deleteList.add(mShareVideos.get(i));
				}
				mShareVideos.removeAll(deleteList);
				mShareVideos.addAll(shareVideos);
			}else{
				mShareVideos.addAll(shareVideos);
			}
		}
	}
	
	/**
	 * Empties the list in place, so adapters holding it see no entries.
	 */
	public void clear(){
		synchronized(mLock){
			mShareVideos.clear();
		}
	}
}
