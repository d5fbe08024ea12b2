// Stand-in for the video client library's client registry: the CMS client singleton and per-device control clients.
package com.dh.mm.android.client;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

public class DHClientManager {
	private static final CMSClient sCMSClient = new CMSClient();
	private static final DHClientManager sInstance = new DHClientManager();
	/** Second listener slot; receives the same events as CMSClient's net event listener. */
	volatile NetEventListener mDMSListener;

	private DHClientManager() {
	}

	public static void init(String packageName) {
		// Nothing to prepare: every request opens its own connection to the server.
	}

	public static CMSClient getCMSClientSingleInstance() {
		return sCMSClient;
	}

	public static DHClientManager instance() {
		return sInstance;
	}

	public void setDMSListeners(NetEventListener listener) {
		mDMSListener = listener;
	}

	/** The control client of a device in the signed-in user's tree, or null. */
	public DMSClient getDMSClientByDeviecId(String deviceId) {
		DHCFLGetFileResponse.Department root = sCMSClient.getMDepartments();
		return root != null && hasDevice(root, deviceId) ? new DMSClient(sCMSClient, deviceId) : null;
	}

	public DMSClient getDMSClientByDeviecId3_0(String deviceId) {
		return getDMSClientByDeviecId(deviceId);
	}

	private static boolean hasDevice(DHCFLGetFileResponse.Department dept, String deviceId) {
		for (DHCFLGetFileResponse.Device d : dept.getDevice())
			if (d.getId().equals(deviceId))
				return true;
		for (DHCFLGetFileResponse.Department sub : dept.getDepartment())
			if (hasDevice(sub, deviceId))
				return true;
		return false;
	}
}
