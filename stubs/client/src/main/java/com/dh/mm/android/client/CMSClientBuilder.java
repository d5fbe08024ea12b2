// Stand-in for the video client library's login entry point.
package com.dh.mm.android.client;

public class CMSClientBuilder {

	/**
	 * Signs in on the singleton CMS client: 0, or 424 wrong password, 426 locked, 531 unknown
	 * user, 1001 no connection, 1002 no answer within timeoutMs.
	 */
	public int login(String ip, int port, String userName, String password, int timeoutMs) {
		return DHClientManager.getCMSClientSingleInstance().login(ip, port, userName, password, timeoutMs);
	}
}
