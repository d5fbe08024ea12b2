/*
 * Tab container that runs GridPhotoActivity and GridVideoActivity as two tabs, labelled with local
 * image and local video strings and icons. Of its network-listener callbacks, only funShareVideo
 * acts: it shows one prompt at a time and, on confirm, starts ShareVideoListActivity and finishes
 * this activity.
 */
package com.dh.mm.android.dssClient;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TabHost;

import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.List;

public class LocalFileTabActivity extends TabActivity implements
		NetEventListener {

	/**
	 * Bound to the main thread at construction; funShareVideo posts its dialog through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Guards against stacking share-video prompts; reset by either dialog button.
	 */
	private boolean mIsShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		// Tab content is an Intent, so each tab hosts a full child activity inside this
		// TabActivity.
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(getResources().getString(R.string.local_image),
						getResources().getDrawable(R.drawable.image))
				.setContent(new Intent(this, GridPhotoActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(getResources().getString(R.string.local_video),
						getResources().getDrawable(R.drawable.video))
				.setContent(new Intent(this, GridVideoActivity.class)));
	}

	@Override
	public int disconnect() {
		// Returns 0 without any other action, as do reconnect and the remaining callbacks.
		return 0;
	}

	@Override
	public int reconnect() {
		return 0;
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {

	}

	@Override
	public void deviceGPS(String strDeviceID, long Longitude, long latitude) {

	}

	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data) {

	}

	/**
	 * The list contents are ignored; the prompt only offers navigation.
	 */
	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> shareVideoList) {
		if (!mIsShow) {
			mIsShow = true;
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(LocalFileTabActivity.this)
							.setMessage(R.string.share_video)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setClass(
													getApplicationContext(),
													ShareVideoListActivity.class);
											// Started without a result and followed by finish, so
											// this tab screen is gone when the list closes.
											startActivity(intent);
											LocalFileTabActivity.this.finish();
											mIsShow = false;
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											mIsShow = false;
										}
									}).show();
				}
			});
		}
	}

	@Override
	public void funMessage(int subType, String deviceID, String srcURL,
			String ID, String param) {

	}

}
