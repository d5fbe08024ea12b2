// Stand-in for the video client library's player callbacks; flg is the value given to setPalyerListener.
package com.dh.mm.android.client;

import com.mm.android.avplaysdk.PlayEvent;

public interface PlayerListener {
	void playStateChange(int flg, PlayerState state, int detailReason);

	int onPlayPos(int flg, PlayPosInfo playPosInfo);

	void onPlaybackFinish(int flg);

	void onPlayEvent(int flg, PlayEvent event);

	void onResolutionChange(int flg, int width, int height);
}
