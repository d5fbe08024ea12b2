package com.dh.mm.android.dssClient;

/**
 * One row of a department/device/channel tree. parent holds the id of the row above, level the
 * indent, isOnline 1 for online and 2 for offline, deviceTypeID and streamType -1 when unknown.
 * The getters return the stored objects, so ids may be compared by reference.
 */
public class ListElement {
	private String id;
	private String num;
	private String outlineTitle;
	private boolean mhasParent;
	private boolean mhasChild;
	private String parent;
	private int level;
	private boolean expanded;
	private int isOnline;
	private int deviceTypeID;
	private int streamType;
	private boolean liveRight;
	private boolean ptzRight;
	private boolean talkRight;
	private boolean playbackRight;
	private boolean downLoadRight;
	/** Set while the row is checked, so a reused row view keeps its mark. */
	private boolean show;

	public ListElement(String id, String num, String outlineTitle,
			boolean mhasParent, boolean mhasChild, String parent, int level,
			boolean expanded, int isOnline, int deviceTypeID, int streamType) {
		this.id = id;
		this.num = num;
		this.outlineTitle = outlineTitle;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
		this.isOnline = isOnline;
		this.deviceTypeID = deviceTypeID;
		this.streamType = streamType;
	}

	public String getId() {
		return id;
	}

	public String getNum() {
		return num;
	}

	public String getOutlineTitle() {
		return outlineTitle;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public int getDeviceTypeID() {
		return deviceTypeID;
	}

	public int getStreamType() {
		return streamType;
	}

	public boolean getLiveRight() {
		return liveRight;
	}

	public void setLiveRight(boolean liveRight) {
		this.liveRight = liveRight;
	}

	public boolean getPtzRight() {
		return ptzRight;
	}

	public void setPtzRight(boolean ptzRight) {
		this.ptzRight = ptzRight;
	}

	public boolean getTalkRight() {
		return talkRight;
	}

	public void setTalkRight(boolean talkRight) {
		this.talkRight = talkRight;
	}

	public boolean getPlaybackRight() {
		return playbackRight;
	}

	public void setPlaybackRight(boolean playbackRight) {
		this.playbackRight = playbackRight;
	}

	public boolean getDownLoadRight() {
		return downLoadRight;
	}

	public void setDownLoadRight(boolean downLoadRight) {
		this.downLoadRight = downLoadRight;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
