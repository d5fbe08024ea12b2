/*
 * Shows the .dav recordings found under the snapshot video folder as a grid of thumbnails: two
 * columns in portrait and three in landscape, with cell size recomputed on rotation. mFilePath is
 * the reverse-sorted list of paths whose indices are the grid positions; the adapter, click
 * handlers, delete thread and returning child screens all read or replace it. A tap plays a video,
 * while a long press or the menu key enters a check mode whose selection, kept in mChooseFileList,
 * can be mailed or deleted from a bottom popup. The activity also listens for network events,
 * turning a disconnect or a shared-video notice into a dialog on the main thread.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GridVideoActivity extends Activity implements NetEventListener {
	private static final String VIDEOPATH = "/sdcard/snapshot/video/"; // 录像路径
	private int mWidth;
	private int mHeight;
	private boolean mIsPortrait;
	private GridView mPhotoGrid;
	private ImageAdapter mAdapter;
	/**
	 * Shared decode options; inSampleSize 2 makes each thumbnail decode at half width and half
	 * height before it is scaled to the cell size.
	 */
	private BitmapFactory.Options mOptions;
	private PopupWindow mPopupWindow;
	/**
	 * Holds only the most recently decoded thumbnail; each getView call overwrites it, and
	 * onDestroy recycles whatever is left.
	 */
	private Bitmap mBitmap;
	private boolean mIsCheckMode = false;
	/**
	 * Paths of the listed videos, in grid order, so a grid position indexes straight into this
	 * list.
	 */
	private ArrayList<String> mFilePath = new ArrayList<String>();
	/**
	 * Paths the user has ticked in check mode; the adapter uses membership here to redraw ticks
	 * after scrolling or refresh.
	 */
	private ArrayList<String> mChooseFileList;
	/**
	 * Set while a shared-video dialog is pending, so repeated notifications do not stack several
	 * dialogs.
	 */
	private boolean mIsShow = false;
	private PreviewInstance mPreviewInstance;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Created with the activity, so runnables posted from network callbacks run on the main thread
	 * where dialogs may be built.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both clients report network events to this screen; onActivityResult registers it again
		// when a child screen returns.
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);

		mPreviewInstance = PreviewInstance.getInstance();

		setContentView(R.layout.photo_grid);

		getFilePath(VIDEOPATH);
		// Size must be known before the adapter first draws, because getView scales every bitmap
		// to mWidth by mHeight.
		getImageSize();
		mChooseFileList = new ArrayList<String>();
		mOptions = new BitmapFactory.Options();
		mOptions.inSampleSize = 2;
		mPhotoGrid = (GridView) findViewById(R.id.photo_grid);
		mAdapter = new ImageAdapter(this);
		mPhotoGrid.setAdapter(mAdapter);

		// item点击监听：播放录像和点击选中
		mPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (mIsCheckMode) {
					RelativeLayout layout = (RelativeLayout) arg1;
					// Child 1 of the cell layout is the tick image, whose "on"/"off" tag getView
					// keeps in step with the selection list.
					View checkView = layout.getChildAt(1);
					int res;
					if (checkView.getTag().equals("off")) {
						checkView.setTag("on");
						layout.setBackgroundColor(Color.GREEN);
						res = R.drawable.grid_check_on;

						mChooseFileList.add(mFilePath.get(arg2));
					} else {
						checkView.setTag("off");
						res = R.drawable.grid_check_off;
						layout.setBackgroundColor(Color.WHITE);
						// Removes the first entry equal to this path, which undoes the matching
						// add above.
						mChooseFileList.remove(mFilePath.get(arg2));
					}
					checkView.setBackgroundResource(res);
					mAdapter.notifyDataSetChanged();
				} else { // 播放录像
					Intent i = new Intent();
					String name = mFilePath.get(arg2);
					i.putExtra("filePath", name);
					i.setClass(getApplicationContext(), FilePlayBackActivity.class);
					// Request code 0; the result comes back through onActivityResult, which may
					// close this screen or replace the list.
					startActivityForResult(i, 0);
				}
			}
		});

		// item长按监听：进入选择模式并弹出菜单窗口
		mPhotoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A long press only switches check mode on; it never toggles it off, unlike the
				// menu key.
				if (!mIsCheckMode) {
					mIsCheckMode = true;
					mAdapter.notifyDataSetChanged();
					mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0, 0);
				}

				return false;
			}
		});

		setGridNum();

		initPopupWindow();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rotation is handled here, so the cell size and column count are recomputed and the
		// visible cells redrawn.
		getImageSize();
		setGridNum();
		mAdapter.notifyDataSetChanged();
	}

	// 获取GridView中每个元素的大小
	private void getImageSize() {
		// Example: a 720 by 1280 portrait screen gives (720-48)/2 = 336 wide and 316 high; a
		// 1280-wide landscape screen gives (1280-48)/3 = 410 by 390.
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		mIsPortrait = screenWidth <= screenHeight ? true : false;
		if (mIsPortrait) {
			mWidth = (screenWidth - 48) / 2;
			mHeight = mWidth - 20;
		} else {
			mWidth = (screenWidth - 48) / 3;
			mHeight = mWidth - 20;
		}
	}

	// 根据GridView的方向，设置当前列数
	private void setGridNum() {
		if (mIsPortrait) {
			mPhotoGrid.setNumColumns(2);
		} else {
			mPhotoGrid.setNumColumns(3);
		}
	}

	// 初始化菜单按钮的弹出窗口
	private void initPopupWindow() {
		// 获取自定义布局文件photo_menu.xml的视图
		View view = getLayoutInflater().inflate(R.layout.photo_menu, null);
		// 创建PopupWindow实例,宽度为MATCH_PARENT，高度为WRAP_CONTENT
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true); // 点击其他地方时消失

		LinearLayout email = (LinearLayout) view.findViewById(R.id.photo_menu_email);
		// 点击按钮后执行发送功能，并关闭弹出窗口
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Uri> list = new ArrayList<Uri>();
				Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				Uri U;
				String name;
				for (int i = 0; i < mChooseFileList.size(); i++) {
					name = mChooseFileList.get(i);
					U = Uri.parse("file://" + name);
					list.add(U);
				}
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
				emailIntent.setType("application/octet-stream");
				startActivity(Intent.createChooser(emailIntent, "Email:"));

				// Sending leaves check mode at once and drops the selection, whatever the user
				// then does in the chooser.
				mPopupWindow.dismiss();
				mIsCheckMode = false;
				mChooseFileList.clear();
				mAdapter.notifyDataSetChanged();
			}
		});

		LinearLayout delete = (LinearLayout) view.findViewById(R.id.photo_menu_delete);
		// 点击后弹出是否删除的确认窗口
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation dialog is shown only when at least one video is ticked;
				// otherwise the click does nothing.
				if (mChooseFileList.size() > 0) {
					new AlertDialog.Builder(GridVideoActivity.this).setTitle(R.string.dahua).setMessage(R.string.photo_delete_choose).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 建立进度框
							mProgressDialog = ProgressDialog.show(GridVideoActivity.this, getString(R.string.wait), getString(R.string.delete_file));
							mProgressDialog.setCancelable(false);
							// The thread takes the paths out of a copy, which replaces the grid's
							// list on the UI thread.
							final ArrayList<String> paths = new ArrayList<String>(mFilePath);
							// 另外一个线程进行删除操作
							new Thread() {
								@Override
								public void run() {
									// 删除录像文件
									for (int i = 0; i < mChooseFileList.size(); i++) {
										// Files already gone are skipped, so their paths stay in
										// the copied list.
										File file = new File(mChooseFileList.get(i));
										if (file.exists()) {
											// 从列表中删除
											for (Iterator<String> iterator = paths.iterator(); iterator.hasNext();) {
												String string = iterator.next();
												if (string.equals(mChooseFileList.get(i))) {
													iterator.remove();
													break;
												}
											}
											// 删除录像和缩略图文件
											String thumbFileName = file.getAbsolutePath();
											// The thumbnail shares the video's base name, e.g.
											// ".../20140101120000.dav" gives
											// ".../20140101120000.jpg".
											thumbFileName = thumbFileName.substring(0, thumbFileName.lastIndexOf(".")) + ".jpg";
											File thumbFile = new File(thumbFileName);
											if (thumbFile.exists()) {
												thumbFile.delete();
											}
											file.delete();
										}
									}

									runOnUiThread(new Runnable() { // 更新界面
												@Override
												public void run() {
													// The list is swapped and the selection cleared on
													// the UI thread, so the adapter never sees a
													// half-edited list.
													mFilePath = paths;
													mChooseFileList.clear();
													mIsCheckMode = false;
													mAdapter.notifyDataSetChanged();
													mPhotoGrid.invalidate();
													mPhotoGrid.postInvalidate();
												}
											});
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
							}.start();

							dialog.dismiss();
							mPopupWindow.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			}
		});
	}

	// 单击菜单按钮后弹出菜单或关闭弹出窗口
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The menu key toggles check mode: leaving it clears the selection and hides the popup,
		// entering it shows the popup at the bottom of the grid.
		if (mIsCheckMode) {
			mIsCheckMode = false;
			mChooseFileList.clear();
			mAdapter.notifyDataSetChanged();
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		} else {
			mIsCheckMode = true;
			mAdapter.notifyDataSetChanged();
			mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0, 0);
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single titled item gives the activity an options menu, so the menu key triggers
		// onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds the grid cells from mFilePath; getItem and getItemId both return the position itself,
	 * and no item object is stored.
	 */
	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mFilePath != null ? mFilePath.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView.findViewById(R.id.photo_image);
				holder.checkImg = (ImageView) convertView.findViewById(R.id.photo_check);
				holder.text = (TextView) convertView.findViewById(R.id.photo_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 对于选中的录像，显示特殊样式
			if (mIsCheckMode && mChooseFileList != null) {
				holder.checkImg.setVisibility(View.VISIBLE);
				if (mChooseFileList.contains(mFilePath.get(position))) {
					holder.checkImg.setTag("on");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
					convertView.setBackgroundColor(Color.GREEN);
				} else {
					holder.checkImg.setTag("off");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
					convertView.setBackgroundColor(Color.WHITE);
				}
			} else {
				holder.checkImg.setVisibility(View.GONE);
				holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
				holder.checkImg.setTag("off");
				convertView.setBackgroundColor(Color.WHITE);
			}
			// 设置大小并显示
			String filePath = mFilePath.get(position);
			// A missing thumbnail falls back to the built-in normal-recording image, so only a
			// failed decode leaves the cell without a picture or caption.
			File file = new File(filePath.substring(0, filePath.lastIndexOf(".")) + ".jpg");
			if (file.exists()) {
				mBitmap = BitmapFactory.decodeFile(file.getPath(), mOptions);
			} else { //若文件不存在，则使用普通录像的图片
				mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.record_normal);
			}

			if (mBitmap != null) {
				// Scaling to the computed cell size makes every thumbnail the same size regardless
				// of the decoded image.
				mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
				holder.photo.setImageBitmap(mBitmap);

				holder.text.setVisibility(View.VISIBLE);

				String text = mFilePath.get(position);
				// The caption is the file name between the last slash and the last dot, e.g.
				// "20140101120000" shown as "2014-01-01 12:00:00".
				text = text.substring(text.lastIndexOf("/") + 1, text.lastIndexOf("."));
				text = getTimeByString(text, "yyyyMMddHHmmss");
				holder.text.setText(text);
			}

			return convertView;
		}

		class ViewHolder {
			ImageView photo;
			ImageView checkImg;
			TextView text;
		}
	}

	/**
	 * Fills mFilePath by listing one directory; only entries whose name ends in .dav, any case,
	 * pass the filter, and a matching directory is scanned recursively into the same list.
	 */
	private void getFilePath(String path) {
		if (path == null) {
			return;
		}

		File file = new File(path);
		File[] tempList = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(java.io.File pathname) {
				if (pathname.getName().toLowerCase().endsWith(".dav")) {
					return true;
				}
				return false;
			}
		});

		if (tempList != null) {
			int size = tempList.length;
			for (int i = 0; i < size; i++) {
				File tempFile = tempList[i];
				if (tempFile.isDirectory()) {
					getFilePath(tempFile.getPath());
				} else {
					mFilePath.add(tempFile.getPath());
				}
			}
			// Sorted in reverse string order of the full path, so within one folder a later
			// yyyyMMddHHmmss name comes first; the sort runs after every directory level.
			Collections.sort(mFilePath, new Comparator<String>() {
				@Override
				public int compare(String object1, String object2) {
					return object2.compareTo(object1);
				}
			});
		}
	}
	
	/**
	 * 根据字符串时间和转换格式，返回一个格式化的时间串
	 * 
	 * @param strDateTime
	 *            需要转换的字符串日期
	 * @param strFormat
	 *            转换的格式
	 */
	private String getTimeByString(String strDateTime, String strFormat) {
		// 日期串格式为 %04d%02d%02d%02d%02d%02d
		strDateTime = strDateTime.substring(0, 14);

		String strDate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
			Date date = null;

			try {
				// A parse failure leaves date null; setTime then throws, the outer catch swallows
				// it, and the method returns null.
				date = sdf.parse(strDateTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			// Calendar months start at 0, hence the +1.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);

			strDate = String.format("%4d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, seconds);
		} catch (Exception e) {
		}

		return strDate;
	}

	// 响应按键消息
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}

			// Back in check mode only leaves check mode and consumes the key; otherwise RESULT_OK
			// is set and default handling closes the screen.
			if (mIsCheckMode) {
				mIsCheckMode = false;
				mChooseFileList.clear();
				mAdapter.notifyDataSetChanged();
				return true;
			} else {
				setResult(RESULT_OK, null);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 负责处理FilePlayBackActivity返回的请求码,负责转发来自本活动的结束程序请求
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A disconnect from the child is passed up to the caller, which receives the same code.
		if (resultCode == MainActivity.DISCONNECT) {
			setResult(MainActivity.DISCONNECT, null);
			finish();
		}
		// RESULT_CANCELED is also what a child returns when it finishes without setting a result.
		// In that case this screen closes as well.
		if (resultCode == RESULT_CANCELED) { // 接收播放界面发出的关闭请求
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			// The listeners are taken back because the child screen may have registered itself in
			// the meantime.
			DHClientManager.instance().setDMSListeners(this);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
			if (resultCode == 1) {
				// Result code 1 carries a fresh path list under "paths", which replaces the grid's
				// list as a whole.
				mFilePath = data.getStringArrayListExtra("paths");
				mAdapter.notifyDataSetChanged();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Lists, adapter and popup are cleared and released here; the last decoded thumbnail is
		// recycled to free its pixels.
		if (mFilePath != null) {
			mFilePath.clear();
			mFilePath = null;
		}

		if (mChooseFileList != null) {
			mChooseFileList.clear();
			mChooseFileList = null;
		}

		if (mAdapter != null) {
			mAdapter = null;
		}

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}

		super.onDestroy();
	}

	@Override
	public int reconnect() {
		return 0;
	}

	@Override
	public int disconnect() {
		// No dialog is posted once the screen is finishing, since there is nothing left to show it
		// on.
		if (!isFinishing()) {
			mHandler.post(new Runnable() {
				public void run() {
					// The dialog cannot be cancelled, so confirming is the only way on; it
					// unregisters both listeners, clears pending downloads and returns DISCONNECT
					// to the caller.
					new AlertDialog.Builder(GridVideoActivity.this).setMessage(R.string.breakout).setTitle(R.string.dahua).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DHClientManager.instance().setDMSListeners(null);
							DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
							if (mPreviewInstance.getmDownloadInfos() != null) {
								mPreviewInstance.getmDownloadInfos().clear();
							}
							setResult(MainActivity.DISCONNECT, null);
							GridVideoActivity.this.finish();
						}
					}).show();
				}
			});
		}
		return 0;
	}

	@Override
	public void deviceGPS(String strDeviceID, long Longitude, long latitude) {

	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {

	}

	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data) {
	}

	@Override
	public void funMessage(int code, String param1, String param2, String msg1, String msg2) {

	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
		// Only the first notification while no dialog is pending shows one; either button clears
		// the flag again.
		if (!mIsShow) {
			mIsShow = true;
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(GridVideoActivity.this).setMessage(R.string.share_video).setTitle(R.string.dahua).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), ShareVideoListActivity.class);
							// Request code 1 opens the shared-video list; its result is handled in
							// onActivityResult with the other child results.
							startActivityForResult(intent, 1);
							mIsShow = false;
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							mIsShow = false;
						}
					}).show();
				}
			});
		}
	}
}
