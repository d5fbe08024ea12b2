// Stand-in for the video client library's device control client (PTZ and camera control requests to the server).
package com.dh.mm.android.client;

/**
 * Each command is one PTZ or CAMCTRL request to the server; 0, else the server's code. direction
 * 1 up, 2 down, 3 left, 4 right; operation 1 zoom, 2 focus, 3 iris with type 1 or 2 for its two
 * ways; stop 0 starts the move, 1 ends it.
 */
public class DMSClient {
	final CMSClient mClient;
	final String mDeviceId;

	DMSClient(CMSClient client, String deviceId) {
		mClient = client;
		mDeviceId = deviceId;
	}

	public int ptzControl(String deviceId, int channelNum, byte direction, byte speed1, byte speed2,
			byte stop) {
		return ptzControl3_0(deviceId, channelNum, direction, speed1, speed2, null, stop);
	}

	public int ptzControl3_0(String deviceId, int channelNum, byte direction, byte speed1, byte speed2,
			String param, byte stop) {
		return mClient.mediaRequest("PTZ", "device", deviceId, "channel", String.valueOf(channelNum),
				"direction", String.valueOf(direction), "speed1", String.valueOf(speed1), "speed2",
				String.valueOf(speed2), "stop", String.valueOf(stop), "param", param).getInt("code", 1002);
	}

	public int cameraControl(String deviceId, int channelNum, String channelId, byte operation,
			byte type, byte stop) {
		return cameraControl3_0(deviceId, channelNum, channelId, operation, type, null, stop);
	}

	public int cameraControl3_0(String deviceId, int channelNum, String channelId, byte operation,
			byte type, String param, byte stop) {
		return mClient.mediaRequest("CAMCTRL", "device", deviceId, "channel", String.valueOf(channelNum),
				"channelid", channelId, "operation", String.valueOf(operation), "type", String.valueOf(type),
				"stop", String.valueOf(stop), "param", param).getInt("code", 1002);
	}
}
