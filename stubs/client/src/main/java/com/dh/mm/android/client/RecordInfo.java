// Stand-in for the video client library's recording entry (times in epoch seconds, length in KB).
package com.dh.mm.android.client;

public class RecordInfo {
	private int mSource;
	private int mSsId;
	private int mFileHandle;
	private String mDiskId;
	private String mCamerId;
	private String mFileName;
	private int mLength;
	private String mLocalFileName;
	private int mStartTime;
	private int mEndTime;

	public int getmSource() {
		return mSource;
	}

	public void setmSource(int mSource) {
		this.mSource = mSource;
	}

	public int getmSsId() {
		return mSsId;
	}

	public void setmSsId(int mSsId) {
		this.mSsId = mSsId;
	}

	public int getmFileHandle() {
		return mFileHandle;
	}

	public void setmFileHandle(int mFileHandle) {
		this.mFileHandle = mFileHandle;
	}

	public String getmDiskId() {
		return mDiskId;
	}

	public void setmDiskId(String mDiskId) {
		this.mDiskId = mDiskId;
	}

	public String getmCamerId() {
		return mCamerId;
	}

	public void setmCamerId(String mCamerId) {
		this.mCamerId = mCamerId;
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public int getmLength() {
		return mLength;
	}

	public void setmLength(int mLength) {
		this.mLength = mLength;
	}

	public String getmLocalFileName() {
		return mLocalFileName;
	}

	public void setmLocalFileName(String mLocalFileName) {
		this.mLocalFileName = mLocalFileName;
	}

	public int getmStartTime() {
		return mStartTime;
	}

	public void setmStartTime(int mStartTime) {
		this.mStartTime = mStartTime;
	}

	public int getmEndTime() {
		return mEndTime;
	}

	public void setmEndTime(int mEndTime) {
		this.mEndTime = mEndTime;
	}
}
