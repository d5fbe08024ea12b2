// Stand-in for the video client library's time conversions (default time zone, epoch seconds).
package com.dh.mm.android.client;

import java.util.Calendar;

public class ProtocolDefine {

	/** Seconds since the epoch of a local time. */
	public static long getSeconds(Time time) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(time.nYear, time.nMonth - 1, time.nDay, time.nHour, time.nMinute, time.nSecond);
		return c.getTimeInMillis() / 1000;
	}

	/** The local time of seconds since the epoch. */
	public static Time getAV_Time(long seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);
		Time t = new Time();
		t.nYear = c.get(Calendar.YEAR);
		t.nMonth = c.get(Calendar.MONTH) + 1;
		t.nDay = c.get(Calendar.DAY_OF_MONTH);
		t.nHour = c.get(Calendar.HOUR_OF_DAY);
		t.nMinute = c.get(Calendar.MINUTE);
		t.nSecond = c.get(Calendar.SECOND);
		return t;
	}
}
