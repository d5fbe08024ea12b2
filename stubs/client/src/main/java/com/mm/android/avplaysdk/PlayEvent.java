// Stand-in for the video player's event report.
package com.mm.android.avplaysdk;

public class PlayEvent {
	/** Set when a recording stopped because the card is full. */
	public boolean SDCardFull;
	/** Number of key frames found in a local file; 0 or less means it cannot be played. */
	public int IFrameListSize;
}
