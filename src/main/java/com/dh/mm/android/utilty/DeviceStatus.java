package com.dh.mm.android.utilty;

import java.util.HashMap;

/**
 * Online state of each device, by device id: 1 online, 2 offline. Readers and writers lock the
 * map itself.
 */
public class DeviceStatus {
	private static final DeviceStatus sInstance = new DeviceStatus();

	public final HashMap<String, Integer> devicesStatus = new HashMap<String, Integer>();

	public static DeviceStatus getInstance() {
		return sInstance;
	}

	/** Forgets every state, as on logout. */
	public static void clear() {
		synchronized (sInstance.devicesStatus) {
			sInstance.devicesStatus.clear();
		}
	}
}
