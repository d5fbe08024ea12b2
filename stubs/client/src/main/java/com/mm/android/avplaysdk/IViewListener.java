// Stand-in for the video renderer's view message callback.
package com.mm.android.avplaysdk;

import android.view.SurfaceView;

public interface IViewListener {
	/** nMsgType 1: out of memory. */
	void onViewMessage(int nMsgType, SurfaceView view, int param);
}
