// Stand-in for the video client library's broken-down time (local time, month from 1).
package com.dh.mm.android.client;

public class Time {
	public int nYear;
	public int nMonth;
	public int nDay;
	public int nHour;
	public int nMinute;
	public int nSecond;
}
