// Stand-in for the video client library's server event callbacks.
package com.dh.mm.android.client;

import java.nio.ByteBuffer;
import java.util.List;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

public interface NetEventListener {
	int reconnect();

	int disconnect();

	void deviceStatusChange(String deviceID, int deviceStatus);

	void deviceGPS(String deviceID, long longitude, long latitude);

	void pictureData(String deviceID, int channelNum, ByteBuffer data);

	void funMessage(int code, String param1, String param2, String msg1, String msg2);

	void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos);
}
