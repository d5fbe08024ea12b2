/*
 * Lets the user pick a day, asks the CMS client for one camera's recordings in that day, and shows
 * them as a checkable list to play back or queue for download. Confirm builds a day window, and
 * getFileList runs the query on a worker thread, posting results to the UI through mHandler;
 * showRecordList then swaps the date picker for the list. Playback goes through getUrl, which
 * fetches a playback URL, replaces the shared temporary player in PreviewInstance and starts it;
 * onResolutionChange then hands the chosen records and session back as the activity result.
 * Downloads join PreviewInstance's shared download list, which DownloadHelper works through.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.DownLoader;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.PlayerListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.RecordInfo;
import com.mm.android.avplaysdk.PlayEvent;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateActivity extends Activity implements NetEventListener, PlayerListener {
	private DatePicker mDate;
	private LinearLayout buttonView;
	private RelativeLayout listView;
	private Button confirm;
	private Button cancel;
	private ListView recordList;
	private String cameraID;
	private Button mPlayButton;
	private Button mDownloadButton;
	private CheckBox mSelectAll;
	private ProgressDialog mProgressDialog = null;
	/**
	 * String resource ID picked from a server return code, shared between worker threads and the
	 * Runnables they post; it is read only when the Runnable runs, so a later write changes what
	 * an earlier pending dialog shows.
	 */
	private int errorCode;
	/**
	 * Set by disconnect and never reset here; once true, error dialogs are skipped and getFileList
	 * and onResolutionChange no longer dismiss the progress dialog, since disconnect already did.
	 */
	private boolean isDisOnline = false;
	private Handler mHandler = new Handler();
	/**
	 * Filled in place by getQueryRecord; a record's index here is its key in isSelected and its
	 * row position in the list.
	 */
	private List<RecordInfo> mRecordInfos = new ArrayList<RecordInfo>();
	/**
	 * Records chosen for playback; only the first is played, but the whole list is handed to
	 * PreviewInstance when the activity returns.
	 */
	private List<RecordInfo> mPlayRecords = new ArrayList<RecordInfo>();
	private List<RecordInfo> mDownloadReInfos = new ArrayList<RecordInfo>();
	private TreeViewAdapter treeViewAdapter = null;
	/**
	 * Maps list position to checkbox state; the adapter constructor fills keys 0 to n-1, and the
	 * loops below use size() as the count, so keys must stay contiguous from zero.
	 */
	private Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private int source;
	/**
	 * Seconds since the epoch bounding the chosen local day; endTime is also returned as
	 * endTimeOfDay.
	 */
	private int startTime;
	private int endTime;
	private RecordInfo mRecordInfo;
	private PreviewInstance mPreviewInstance;
	private DownloadHelper mDownloadHelper;
	private boolean hasPlaybackRight;
	private boolean hasDownloadRight;
	/**
	 * Base directory; downloaded files go into its video/ subfolder.
	 */
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private boolean mHighVersion;
	private boolean mNotSupportResolution = false;
	private int mUrlSessionID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.date);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		// Registers this activity on both client singletons so disconnect and player callbacks
		// reach it; the disconnect dialog unregisters both.
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		// Assumes the starting Intent carries extras with these keys.
		cameraID = this.getIntent().getExtras().getString("cameraid");
		source = this.getIntent().getExtras().getInt("source");
		mHighVersion = this.getIntent().getExtras().getBoolean("highVersion");

		hasPlaybackRight = this.getIntent().getExtras().getBoolean("playbackRight");
		hasDownloadRight = this.getIntent().getExtras().getBoolean("downloadRight");
		mPreviewInstance = PreviewInstance.getInstance();
		mDownloadHelper = DownloadHelper.getInstance();
		mDate = (DatePicker) findViewById(R.id.date);
		buttonView = (LinearLayout) findViewById(R.id.buttonView);
		listView = (RelativeLayout) findViewById(R.id.listview);
		confirm = (Button) findViewById(R.id.date_ok);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Calendar begin = Calendar.getInstance();// 获得日历实例
				begin.set(Calendar.YEAR, mDate.getYear()); // 指定年
				begin.set(Calendar.MONTH, mDate.getMonth()); // 指定月，0 为一月
				begin.set(Calendar.DAY_OF_MONTH, mDate.getDayOfMonth()); // 指定日
				begin.set(Calendar.HOUR_OF_DAY, 0);
				begin.set(Calendar.MINUTE, 0);
				begin.set(Calendar.SECOND, 0);
				// Only hour, minute and second are zeroed, so the current milliseconds remain;
				// dividing by 1000 truncates them away, leaving local midnight in seconds.
				String startString = String.valueOf(begin.getTime().getTime() / 1000);
				startTime = Integer.valueOf(startString);
				// Adds one second less than a day so the window ends on the day's last second: a
				// start of 1000 gives 87399, covering 86400 seconds inclusive.
				endTime = startTime + 86399;
				getFileList(startTime, endTime, cameraID);

			}
		});
		cancel = (Button) findViewById(R.id.date_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DateActivity.this.setResult(1);
				DateActivity.this.finish();

			}
		});

	}

	/**
	 * Shows a non-cancelable progress dialog, then queries on a new thread so the network call
	 * stays off the UI thread.
	 */
	public void getFileList(final int startTime, final int endTime, final String cameraId) {
		mProgressDialog = ProgressDialog.show(DateActivity.this, getString(R.string.wait),
				getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		new Thread() {
			@Override
			public void run() {
				// getQueryRecord appends into the list it is given, so results from an earlier
				// query are removed first.
				if (null != mRecordInfos && 0 != mRecordInfos.size()) {
					mRecordInfos.clear();
				}
				int nRet = DHClientManager.getCMSClientSingleInstance().getQueryRecord(startTime, endTime, cameraID,
						source, 1, "", mRecordInfos);
				if (0 != nRet) {
					// Known codes map to specific messages; any other nonzero code shows the login
					// timeout message.
					switch (nRet) {
					case 431:
						errorCode = R.string.url_INVALID_CAMERA_ID;
						break;
					case 433:
						errorCode = R.string.url_SESSION_EXIST;
						break;
					case 432:
						errorCode = R.string.url_NO_DEVICE;
						break;
					case 1002:
						errorCode = R.string.url_NET_WAIT_TIMEOUT;
						break;
					case 1101:
						errorCode = R.string.url_LOGIC_USER_NOT_LOGIN;
						break;
					default:
						errorCode = R.string.login_WAIT_TIMEOUT;
						break;
					}
					// Skipped after a disconnect, which shows its own dialog, and while finishing,
					// when the activity can no longer host a dialog.
					if (!isDisOnline && !DateActivity.this.isFinishing()) {
						mHandler.post(new Runnable() {

							public void run() {
								new AlertDialog.Builder(DateActivity.this).setMessage(errorCode)
										.setPositiveButton(R.string.confirm, null).show();
							}
						});
					}

				}

				else {
					// mHandler was created with the activity on the main thread, so posted
					// Runnables touch views on the UI thread.
					mHandler.post(new Runnable() {

						public void run() {
							// A successful query with no records only shows a message, leaving the
							// date picker up for another day.
							if (null != mRecordInfos && 0 == mRecordInfos.size()) {
								new AlertDialog.Builder(DateActivity.this).setMessage(R.string.no_record)
										.setPositiveButton(getString(R.string.confirm), null).show();
							} else {
								DateActivity.this.setTitle(R.string.choose_file);
								showRecordList();

							}

						}
					});

				}

				// Runs on the worker thread right after posting; after a disconnect it is skipped
				// because disconnect already dismissed the dialog.
				if (!isDisOnline)
					mProgressDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Hides the picker and its buttons and builds the list; building a new adapter resets every
	 * selection to false.
	 */
	public void showRecordList() {
		mDate.setVisibility(View.GONE);
		buttonView.setVisibility(View.GONE);
		initDeviceData();
		listView.setVisibility(View.VISIBLE);
	}

	public void initDeviceData() {
		recordList = (ListView) findViewById(R.id.recordlist);
		treeViewAdapter = new TreeViewAdapter(this, R.layout.record_item, mRecordInfos);
		recordList.setAdapter(treeViewAdapter);
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Tapping a row plays just that record, ignoring the checkboxes; mRecordInfo is kept
			// for returnPlayBackActivity.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!hasPlaybackRight) {
					errorCode = R.string.channel_has_no_playbackpermission;
					mHandler.post(new Runnable() {

						public void run() {
							new AlertDialog.Builder(DateActivity.this).setMessage(errorCode)
									.setPositiveButton(R.string.confirm, null).show();
						}
					});
				} else {
					RecordInfo recordInfo = mRecordInfos.get(position);
					mPlayRecords.clear();
					mPlayRecords.add(recordInfo);
					mRecordInfo = recordInfo;
					getUrl(recordInfo);
				}
			}

		});
		mSelectAll = (CheckBox) findViewById(R.id.check_selectall);
		mSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Overwrites every known position with the new state, then redraws so visible
				// checkboxes follow.
				for (int i = 0; i < isSelected.size(); i++) {
					isSelected.put(i, isChecked);
					treeViewAdapter.notifyDataSetChanged();
				}
			}
		});
		mPlayButton = (Button) findViewById(R.id.btn_play);
		mPlayButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mPlayRecords.clear();
				if (hasPlaybackRight) {
					// Collects checked records in list order; the first one is played now and the
					// rest travel back through mPlayRecords.
					for (int i = 0; i < isSelected.size(); i++) {
						if (isSelected.get(i)) {
							mPlayRecords.add(mRecordInfos.get(i));
						}
					}
					if (0 != mPlayRecords.size()) {
						mRecordInfo = mPlayRecords.get(0);
						getUrl(mPlayRecords.get(0));// 播放第一个选中的视频文件

					} else {
						Toast.makeText(DateActivity.this, getString(R.string.chosefile), 2000).show();
					}
				} else {
					errorCode = R.string.channel_has_no_playbackpermission;
					mHandler.post(new Runnable() {

						public void run() {
							new AlertDialog.Builder(DateActivity.this).setMessage(errorCode)
									.setPositiveButton(R.string.confirm, null).show();
						}
					});
				}

			}
		});
		mDownloadButton = (Button) findViewById(R.id.btn_download);
		mDownloadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mDownloadReInfos.clear();
				if (hasDownloadRight) {
					for (int i = 0; i < isSelected.size(); i++) {
						if (isSelected.get(i)) {
							mDownloadReInfos.add(mRecordInfos.get(i));
						}
					}
					if (0 != mDownloadReInfos.size()) {
						String tempTime = null;
						int index = 0;
						// Names each file after the current second; files falling in the same
						// second get a counter appended, so three in second T become T, T0 and T1.
						for (int j = 0; j < mDownloadReInfos.size(); j++) {
							Date now = new Date();
							DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");// 可以方便地修改日期格式
							String nowTime = df.format(now);
							// 同一秒内的多个文件追加序号以区分
							if (nowTime.equals(tempTime)) {
								nowTime = tempTime + index;
								index++;
							} else {
								tempTime = nowTime;
								index = 0;
							}
							String fileName = PICTUREPATH + "video/" + nowTime + ".dav";
							// The record carries its local path and camera so the download entry
							// built next has them.
							mDownloadReInfos.get(j).setmLocalFileName(fileName);
							mDownloadReInfos.get(j).setmCamerId(cameraID);
							DownLoader downLoader = new DownLoader(fileName);
							DownloadInfo downloadInfo = new DownloadInfo(mDownloadReInfos.get(j), downLoader, cameraID);
							// Appended to the shared list in PreviewInstance, which the download
							// helper reads from.
							mPreviewInstance.getmDownloadInfos().add(downloadInfo);

						}
						// The helper works through the shared download list in mPreviewInstance on
						// its own thread, so a new worker is started only when one is not already
						// loading. The flag is set before the thread starts, so a second quick tap
						// sees it.
						if (!mDownloadHelper.isLoad()) {
							mDownloadHelper.setLoad(true);
							new Thread() {

								public void run() {
									mDownloadHelper.run();
								}
							}.start();
						}

						Toast.makeText(DateActivity.this, getString(R.string.start_download), 2000).show();
					} else {
						Toast.makeText(DateActivity.this, getString(R.string.chosefile), 2000).show();

					}

				} else {
					errorCode = R.string.channel_has_no_downloadpermission;
					mHandler.post(new Runnable() {

						public void run() {
							new AlertDialog.Builder(DateActivity.this).setMessage(errorCode)
									.setPositiveButton(R.string.confirm, null).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Fetches a playback URL on a worker thread; urlTmp and urlSessionID are out parameters filled
	 * by getPlayBackurl.
	 */
	public void getUrl(final RecordInfo recordInfo) {
		mProgressDialog = ProgressDialog.show(DateActivity.this, getString(R.string.wait),
				getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		final StringBuffer urlTmp = new StringBuffer();
		new Thread() {
			@Override
			public void run() {
				int urlSessionID[] = new int[1];
				int nRet = DHClientManager.getCMSClientSingleInstance().getPlayBackurl(source, recordInfo.getmSsId(),
						recordInfo.getmFileHandle(), recordInfo.getmDiskId(), cameraID, recordInfo.getmFileName(),
						urlTmp, urlSessionID);
				if (0 != nRet) {
					// Known codes map to specific messages; any other nonzero code shows the login
					// timeout message.
					switch (nRet) {
					case 541:
						errorCode = R.string.url_CMS_ERROR_SS_PLAYBACK_FAILED;
						break;
					case 427:
						errorCode = R.string.url_CMS_ERROR_SESSION_EXIST;
						break;
					case 535:
						errorCode = R.string.url_CMS_ERROR_OTHER_USER_PLAYBACK;
						break;
					case 560:
						errorCode = R.string.url_CMS_ERROR_RECONNECT_DEVICE;
						break;
					case 1101:
						errorCode = R.string.url_LOGIC_USER_NOT_LOGIN;
						break;
					default:
						errorCode = R.string.login_WAIT_TIMEOUT;
						break;
					}
					// Unlike getFileList, the progress dialog is dismissed here before the
					// disconnect check.
					if ((null != mProgressDialog) && (mProgressDialog.isShowing())) {
						mProgressDialog.dismiss();
					}
					if ((isDisOnline) || (DateActivity.this.isFinishing()))
						return;
					mHandler.post(new Runnable() {

						public void run() {
							new AlertDialog.Builder(DateActivity.this).setMessage(errorCode)
									.setPositiveButton(R.string.confirm, null).show();
						}
					});

				} else {
					// Stops any player left from an earlier playback; the reference is cleared
					// only when stop returns -1, and either way the new player replaces it below.
					if (null != mPreviewInstance.getTempPlayBackPlayer()) {
						int closeChannelRet = mPreviewInstance.getTempPlayBackPlayer().stop();
						if (-1 == closeChannelRet) {
							/**
							 * 释放播放模块
							 */
							mPreviewInstance.setTempPlayBackPlayer(null);
						}
					}
					// Kept so returnPlayBackActivity can hand the session back to the caller.
					mUrlSessionID = urlSessionID[0];
					mPreviewInstance.setTempPlayBackPlayer(DHClientManager.getCMSClientSingleInstance()
							.createPlayBackPlayer(urlTmp.toString(), mPreviewInstance.getTempPreview(),
									urlSessionID[0], mHighVersion, recordInfo.getmLength()));
					// Index from the launching Intent, defaulting to 0, identifies this player in
					// listener callbacks.
					int index = getIntent().getIntExtra("index", 0);
					mPreviewInstance.getTempPlayBackPlayer().setPalyerListener(index, DateActivity.this);
					// On success the progress dialog stays up; onResolutionChange dismisses it and
					// returns the result.
					int playFlag = mPreviewInstance.getTempPlayBackPlayer().play(null); // 开启通道
					// A negative result means the channel did not open, so the server playback
					// request is stopped and the player released before reporting the failure.
					if (playFlag < 0) {
						// 停止回放请求
						DHClientManager.getCMSClientSingleInstance().stopPlaybackRequest(urlSessionID[0]);
						/**
						 * 释放播放模块
						 */
						mPreviewInstance.setTempPlayBackPlayer(null);

						if ((DateActivity.this.isFinishing()))
							return;
						if ((null != mProgressDialog) && (mProgressDialog.isShowing())) {
							mProgressDialog.dismiss();
						}
						mHandler.post(new Runnable() {

							public void run() {
								new AlertDialog.Builder(DateActivity.this)
										.setMessage(DateActivity.this.getString(R.string.openChannelFailed))
										.setPositiveButton(R.string.confirm, null).show();
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * Formats a count of epoch seconds as local time; the cast to long comes before the multiply
	 * because, for example, 1,700,000,000 times 1000 exceeds the int maximum of 2,147,483,647.
	 */
	private String toDate(int second) {
		Date nDate = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long millis = (long) second * 1000;
		nDate.setTime(millis);
		return dateFormat.format(nDate);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the cancel button, returning result code 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(1, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Device and picture callbacks required by NetEventListener go unused on this screen.
	 */
	public void deviceStatusChange(String deviceId, int status) {

	}

	public void deviceGPS(String deviceId, long longitude, long latitude) {

	}

	public void pictureData(String deviceId, int channel, ByteBuffer data) {

	}

	/**
	 * Does nothing and reports 0.
	 */
	public int reconnect() {
		return 0;
	}

	/**
	 * Flags the disconnect and dismisses the progress dialog, then posts a non-cancelable dialog
	 * whose confirm button unregisters both listeners, clears pending downloads and finishes with
	 * RESULT_CANCELED.
	 */
	public int disconnect() {

		isDisOnline = true;
		if ((null != mProgressDialog) && (mProgressDialog.isShowing()))
			mProgressDialog.dismiss();
		if (DateActivity.this.isFinishing())
			return 0;
		mHandler.post(new Runnable() {

			public void run() {
				new AlertDialog.Builder(DateActivity.this).setMessage(R.string.breakout)
						.setTitle(R.string.dahua).setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								DHClientManager.instance().setDMSListeners(null);
								DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
								if (null != mPreviewInstance.getmDownloadInfos())
									mPreviewInstance.getmDownloadInfos().clear();
								setResult(RESULT_CANCELED, null);
								DateActivity.this.finish();
							}
						}).show();

			}
		});
		return 0;

	}

	public void funMessage(int arg0, String arg1, String arg2, String arg3, String arg4) {

	}

	/**
	 * Player callbacks other than onResolutionChange go unused on this screen.
	 */
	public void playStateChange(int arg0, PlayerState state, int stateReason) {

	}

	public int onPlayPos(int arg0, PlayPosInfo arg1) {
		return 0;
	}

	public void onPlaybackFinish(int arg0) {

	}

	public void onPlayEvent(int arg0, PlayEvent arg1) {

	}

	/**
	 * Draws rows from the outer mRecordInfos rather than from the ArrayAdapter's own storage,
	 * which stays empty, so getCount is overridden to the record count.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;

		public TreeViewAdapter(Context context, int textViewResourceId, List<RecordInfo> mRecordInfos) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			for (int i = 0; i < mRecordInfos.size(); i++) {
				isSelected.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return mRecordInfos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the record.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.record_item, null);
				holder = new ViewHolder();
				holder.startTime = (TextView) convertView.findViewById(R.id.starttime);
				holder.endTime = (TextView) convertView.findViewById(R.id.endtime);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.recordcheckbox);
				// Attached once per inflated row; it reads the tag set on each bind, so a recycled
				// row toggles the position it currently shows.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						if (isSelected.get(view.getTag())) {
							isSelected.put((Integer) view.getTag(), false);
						} else {
							isSelected.put((Integer) view.getTag(), true);
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RecordInfo recordInfo = mRecordInfos.get(position);
			holder.startTime.setText(toDate(recordInfo.getmStartTime()));
			holder.endTime.setText(toDate(recordInfo.getmEndTime()));
			// setChecked does not fire the click listener, so rebinding a row does not flip its
			// stored state.
			holder.checkBox.setChecked(isSelected.get(position));
			holder.checkBox.setTag(position);
			return convertView;

		}

		class ViewHolder {

			TextView startTime;
			TextView endTime;
			CheckBox checkBox;
		}

	}

	public void onResolutionChange(int flg, int width, int height) {
		Log.d("test", "onResolutionChange2");
		// Anything wider than 704 or taller than 576 is flagged unsupported: 1280 by 720 sets the
		// flag, 704 by 576 does not.
		if (width > 704 || height > 576)
			mNotSupportResolution = true;
		// Each resolution report ends this activity and returns to the caller.
		returnPlayBackActivity();
		// This is the dialog shown by getUrl; after a disconnect it is already dismissed.
		if (!isDisOnline)
			mProgressDialog.dismiss();

	}

	/**
	 * Returns the played record's times, the day's end, the camera and the URL session to the
	 * caller, and leaves the chosen records in PreviewInstance.
	 */
	private void returnPlayBackActivity() {
		Intent data = new Intent();
		data.putExtra("notSupportRevolution", mNotSupportResolution);
		data.putExtra("startTime", mRecordInfo.getmStartTime());
		data.putExtra("endTime", mRecordInfo.getmEndTime());
		data.putExtra("endTimeOfDay", endTime);
		data.putExtra("cameraid", cameraID);
		data.putExtra("urlSessionID", mUrlSessionID);
		mPreviewInstance.setTempRecordInfos(mPlayRecords);
		setResult(RESULT_OK, data);
		// Reset after the flag is copied into the Intent, so the returned value is unaffected.
		mNotSupportResolution = false;
		finish();
	}

	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> arg0) {

	}

}
