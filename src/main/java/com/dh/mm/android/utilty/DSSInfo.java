package com.dh.mm.android.utilty;

/**
 * The version string of the server signed in to, set by the client library at login.
 */
public class DSSInfo {
	private static volatile String sDssVersion = "";

	public static String getDssVersion() {
		return sDssVersion;
	}

	public static void setDssVersion(String dssVersion) {
		sDssVersion = dssVersion == null ? "" : dssVersion;
	}
}
