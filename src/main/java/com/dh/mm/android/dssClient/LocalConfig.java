/*
 * Settings screen that loads five integers from the private "dss_config" preferences, lets the
 * user change them with a seek bar and single-choice dialogs, and writes them back when the
 * title-bar right button is pressed before finishing with RESULT_OK. Each choice field holds a
 * 1-based position into a resource-id array, so a dialog index `which` is stored as `which + 1`.
 * While open, the activity registers itself as network listener on the DHClientManager and CMS
 * client. A disconnect shows a blocking dialog that ends the screen with MainActivity.DISCONNECT,
 * and a share-video event offers to open ShareVideoListActivity.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DSSInfo;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.List;

public class LocalConfig extends Activity implements SeekBar.OnSeekBarChangeListener,
		NetEventListener {

	/**
	 * Created with the activity on the main thread, so runnables posted from the network callbacks
	 * build their dialogs on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	private SeekBar mSeekBar;
	private TextView mProgressText;
	private LinearLayout mDeviceTreeLayout;
	private LinearLayout mStreamLayout;
	private LinearLayout mRecordSourceLayout;
	private LinearLayout mWindowSizeLayout;
	/**
	 * PTZ value in whole steps, derived as progress / 10 + 1; the default of 5 comes from the
	 * preference default in onCreate.
	 */
	private int config = 5;
	private String dssVersion;
	/**
	 * Set while a share-video prompt is pending, so repeated funShareVideo calls do not stack
	 * dialogs; either dialog button clears it.
	 */
	private boolean mIsShow = false;
	private PreviewInstance mPreviewInstance;

	private TextView mTreeTypeTextView;
	private TextView mStreamTypeTextView;
	private TextView mRecordSourceTextView;
	private TextView mWindowSizeTextView;

	/**
	 * These arrays are indexed by the stored value minus one, so a stored treeType, streamType or
	 * windowType outside 1..length throws ArrayIndexOutOfBoundsException in onCreate.
	 */
	private int[] treeTypes = { R.string.single, R.string.tree, R.string.layers };
	private int[] streamTypes = { R.string.main, R.string.deputy };
	/**
	 * Indexed with sourceType - 2, so stored 2 selects the first entry and the default 3 selects
	 * the second.
	 */
	private int[] sourceTypes = { R.string.device, R.string.server };
	private int[] windowTypes = { R.string.window_1_1, R.string.window_4_3,
			R.string.window_16_9 };

	/**
	 * Choices held in memory and changed by the dialogs; nothing reaches the preferences until the
	 * OK button commits them.
	 */
	private int treeType;
	private int streamType;
	private int sourceType;
	private int windowType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_config);
		dssVersion = DSSInfo.getDssVersion();
		// onActivityResult repeats these two registrations when a launched activity returns with a
		// non-cancel result, so callbacks come back here.
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		mPreviewInstance = PreviewInstance.getInstance();
		Button back = (Button) findViewById(R.id.title_left);

		SharedPreferences settings = this.getSharedPreferences("dss_config",
				Context.MODE_PRIVATE);
		// Defaults when a key is absent: ptz 5, treeType 1, streamType 2, source 3, window 1.
		config = settings.getInt("ptz", 5);
		treeType = settings.getInt("treeType", 1);
		streamType = settings.getInt("streamType", 2);
		sourceType = settings.getInt("source", 3);
		windowType = settings.getInt("window", 1);

		// With the left button hidden, the screen is left through OK (saves) or the back key (does
		// not save).
		back.setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.config);

		Button ok = (Button) findViewById(R.id.title_right);
		ok.setText(R.string.ok);
		ok.setVisibility(View.VISIBLE);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences settings = getSharedPreferences("dss_config",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("ptz", config);
				editor.putInt("treeType", treeType);
				editor.putInt("streamType", streamType);
				editor.putInt("source", sourceType);
				editor.putInt("window", windowType);
				// commit writes synchronously, so the values are stored before the result is set
				// and the activity finishes.
				editor.commit();
				LocalConfig.this.setResult(Activity.RESULT_OK, null);
				LocalConfig.this.finish();
			}
		});

		mSeekBar = (SeekBar) findViewById(R.id.seek);
		mSeekBar.setOnSeekBarChangeListener(this);
		mProgressText = (TextView) findViewById(R.id.progress);
		// Inverse of onProgressChanged: config 5 gives progress 40, and 40 / 10 + 1 returns 5; the
		// progress callback this may trigger therefore leaves config unchanged.
		mSeekBar.setProgress((config - 1) * 10);
		mProgressText.setText(config + "");

		mTreeTypeTextView = (TextView) findViewById(R.id.treeType);
		mTreeTypeTextView.setText(getString(treeTypes[treeType - 1]));
		mDeviceTreeLayout = (LinearLayout) findViewById(R.id.tree);
		mDeviceTreeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The dialog preselects treeType - 1; Cancel dismisses without changing treeType
				// or the label.
				new AlertDialog.Builder(LocalConfig.this)
						.setTitle(R.string.please_select)

						.setSingleChoiceItems(getStrings(treeTypes),
								treeType - 1, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										treeType = which + 1;
										dialog.dismiss();
										mTreeTypeTextView.setText(getString(treeTypes[which]));
									}
								}).setNegativeButton(R.string.cancel, null)
						.create().show();
			}
		});

		mStreamTypeTextView = (TextView) findViewById(R.id.screamType);
		mStreamTypeTextView.setText(getString(streamTypes[streamType - 1]));
		mStreamLayout = (LinearLayout) findViewById(R.id.scream);
		mStreamLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				new AlertDialog.Builder(LocalConfig.this)
						.setTitle(R.string.please_select)
						.setSingleChoiceItems(getStrings(streamTypes),
								streamType - 1, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										streamType = which + 1;
										dialog.dismiss();
										mStreamTypeTextView.setText(getString(streamTypes[which]));
									}
								}).setNegativeButton(R.string.cancel, null)
						.create().show();
			}
		});

		mRecordSourceTextView = (TextView) findViewById(R.id.sourceType);
		// The value is still loaded and saved by OK even though its row is hidden below.
		mRecordSourceTextView.setText(getString(sourceTypes[sourceType - 2]));
		mRecordSourceLayout = (LinearLayout) findViewById(R.id.source);
		// The record source choice is hidden
		mRecordSourceLayout.setVisibility(View.GONE);

		mWindowSizeTextView = (TextView) findViewById(R.id.windowType);
		mWindowSizeTextView.setText(getString(windowTypes[windowType - 1]));
		mWindowSizeLayout = (LinearLayout) findViewById(R.id.window_size);
		mWindowSizeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				new AlertDialog.Builder(LocalConfig.this)
						.setTitle(R.string.please_select)
						.setSingleChoiceItems(getStrings(windowTypes),
								windowType - 1, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										windowType = which + 1;
										dialog.dismiss();
										mWindowSizeTextView.setText(getString(windowTypes[which]));
									}
								}).setNegativeButton(R.string.cancel, null)
						.create().show();
			}
		});
	}

	/**
	 * The share-video list is the only activity started for a result here; if it is cancelled this
	 * screen also finishes with RESULT_CANCELED, dropping unsaved choices.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			LocalConfig.this.setResult(Activity.RESULT_CANCELED, null);
			LocalConfig.this.finish();
		} else {
			DHClientManager.instance().setDMSListeners(this);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(
					this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Resolves each resource id in order, giving dialog labels whose positions match the arrays'
	 * indices.
	 */
	private String[] getStrings(int[] ids) {
		int size = ids.length;
		String[] strings = new String[size];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = getString(ids[i]);
		}
		return strings;
	}

	@Override
	public void onProgressChanged(SeekBar
	 seekBar, int progress, boolean fromUser) {
	 // Integer division buckets ten progress units per step, e.g. progress 37 gives 3 + 1 = 4.
	 config = progress / 10 + 1;
	 mProgressText.setText(config + "");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Returns 0 immediately; the dialog appears later on the main thread and is skipped if the
	 * activity is already finishing.
	 */
	@Override
	public int disconnect() {
		if (!isFinishing())
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(LocalConfig.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// Unregisters both listeners and clears any pending
											// download list before returning
											// MainActivity.DISCONNECT to the caller.
											DHClientManager.instance()
													.setDMSListeners(null);
											DHClientManager
													.getCMSClientSingleInstance()
													.setNetEventListener(null);
											if (mPreviewInstance
													.getmDownloadInfos() != null)
												mPreviewInstance
														.getmDownloadInfos()
														.clear();

											setResult(MainActivity.DISCONNECT, null);
											finish();
										}
									}).show();
				}
			});
		return 0;
	}

	@Override
	public int reconnect() {
		// Nothing to do here; returns 0 like disconnect.
		return 0;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_OK without writing preferences, so any unsaved dialog or seek-bar
		// changes are lost; super still handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK, null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {
	}

	@Override
	public void deviceGPS(String deviceID, long longitude, long latitude) {
	}

	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data) {
	}

	@Override
	public void funMessage(int subType, String deviceID, String srcURL,
			String ID, String content) {
	}

	/**
	 * The list contents are not used; the event only triggers the prompt, whose confirm button
	 * opens the list for a result handled in onActivityResult.
	 */
	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> shareVideoList) {
		if (!mIsShow) {
			mIsShow = true;
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(LocalConfig.this)
							.setMessage(R.string.share_video)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setClass(
													getApplicationContext(),
													ShareVideoListActivity.class);
											startActivityForResult(intent,
													Activity.RESULT_FIRST_USER);
											mIsShow = false;
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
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

}
