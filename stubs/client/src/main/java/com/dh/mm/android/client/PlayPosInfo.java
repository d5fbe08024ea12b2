// Stand-in for the video client library's playback position report.
package com.dh.mm.android.client;

public class PlayPosInfo {
	public Time startTime;
	public Time endTime;
	public Time currentTime;

	public PlayPosInfo(Time startTime, Time endTime, Time currentTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.currentTime = currentTime;
	}
}
