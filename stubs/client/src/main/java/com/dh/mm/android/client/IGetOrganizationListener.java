// Stand-in for the video client library's device-tree download progress callback.
package com.dh.mm.android.client;

public interface IGetOrganizationListener {
	int onGetOrganizationProgress(int current, int total, int index, int groupCount);
}
