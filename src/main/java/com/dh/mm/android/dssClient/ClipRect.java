package com.dh.mm.android.dssClient;

/**
 * A span of a DVRSeekBar, from start to end in the bar's progress units.
 */
public class ClipRect {
	private int start;
	private int end;

	public ClipRect(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
