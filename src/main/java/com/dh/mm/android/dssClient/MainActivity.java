/*
 * Main menu screen: builds its list from a raw XML resource, opens a child screen for each menu
 * id, and takes network events from the client manager singletons. It registers itself as the CMS
 * net-event listener and DMS listener in onCreate, onResume and after each child result, so events
 * come back here once a child returns. The back key leads to logout, with a confirmation first
 * while any download is still active. Logout stops the downloads, logs out, clears the shared
 * lists and finishes on a worker thread. A disconnect event shows a blocking alert that clears the
 * listeners and shared state before closing, and a share-video event offers a dialog that leads to
 * the shared video list.
 */
package com.dh.mm.android.dssClient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;
import com.dh.mm.android.utilty.ShareVideos;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends ListActivity implements NetEventListener {
	private Handler mHandler = new Handler();
	private ProgressDialog mDialog;// dialog of waitting
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int BACK = 111;
	private static final int SHAREVIDEO = 112;
	/**
	 * Result code that makes this screen finish when a child returns it: the child lost the
	 * connection to the server.
	 */
	public static final int DISCONNECT = 1002;
	private PreviewInstance mPreviewInstance;
	/**
	 * Set when the share-video dialog is created and cleared by either of its buttons;
	 * funShareVideo checks it before asking for the dialog.
	 */
	private boolean mIsShow = false;
	private String mDssVersion;
	private View mainLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDssVersion = DSSInfo.getDssVersion();
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		mPreviewInstance = PreviewInstance.getInstance();
		setContentView(R.layout.main);
		((TextView) findViewById(R.id.title_center))
				.setText(R.string.app_name);
		this.findViewById(R.id.title_left).setVisibility(View.GONE);

		// 实例化要显示的内容列表，并填充数据
		SimpleAdapter adapter = new SimpleAdapter(this, parseMenuXml(),
				R.layout.item, new String[] { "image", "title" }, new int[] {
						R.id.item_image, R.id.item_desc });

		// 设置显示内容列表
		setListAdapter(adapter);
		mainLayout = getWindow().findViewById(android.R.id.content);
		final Rect r = new Rect();
		mainLayout.getWindowVisibleDisplayFrame(r);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 点击事件相应处理
		Intent i;
		// Items are the maps built by parseMenuXml, so "id" holds an Integer taken from the XML id
		// element.
		Map<String, Object> data = (Map<String, Object>) getListAdapter()
				.getItem(position);
		int rId = (Integer) data.get("id");

		String lang = Locale.getDefault().getLanguage();

		// Request codes match the menu ids; onActivityResult looks only at the result code, not
		// the request code.
		switch (rId) {
		case 1:
			i = new Intent();
			i.putExtra("type", 1);
			i.setClass(this, LivePreviewActivity.class);
			this.startActivityForResult(i, 1);
			break;
		case 2:
			i = new Intent();
			i.setClass(this, PlayBackActivity.class);
			this.startActivityForResult(i, 2);
			break;
			case 3:
			i = new Intent();
			i.setClass(this, FavoriteList.class);
			this.startActivityForResult(i, 3);
			break;
		case 4:
			i = new Intent();
			i.setClass(this, LocalFileTabActivity.class);
			// Started without a result, so onActivityResult does not run for it; onResume
			// re-registers the listeners on return instead.
			this.startActivity(i);
			break;
		case 5:
			i = new Intent();
			i.setClass(this, LocalConfig.class);
			this.startActivityForResult(i, 5);
			break;
		case 6:
			i = new Intent();
			i.putExtra("title_center", R.string.help);
			if (lang.equals("zh"))
				i.putExtra("URL", "file:///android_asset/htmls/help_no_playback.html");
			else
				i.putExtra("URL",
						"file:///android_asset/htmls/help_no_playback.html");
			i.setClass(this, WebViewActivity.class);
			this.startActivityForResult(i, 6);
			break;
		default:
			super.onListItemClick(l, v, position, id);
			break;
		}
	}
	
	/**
	 * Parses the raw resource with SAX callbacks: the image, title and id text handlers fill one
	 * shared map, and the end of each item element copies that map into the list. Items whose id
	 * is 2 are left out. For example, items with ids 1, 2 and 3 yield a list of two maps, with ids
	 * 1 and 3.
	 */
	private List<Map<String, Object>> parseMenuXml( ) {
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		final Map<String, Object> currentItem = new HashMap();
		RootElement root = new RootElement("items");
		Element item = root.getChild("item");
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				// The map is reused for every item, so the copy keeps entries distinct; a key
				// missing from a later item keeps the previous item's value, and a first item with
				// no id throws here.
				if(!"2".equals(currentItem.get("id").toString())){
					items.add(new HashMap(currentItem));
				}
			}
		});
		item.getChild("image").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// No default type or package is split out, so body must be written as
						// type/name, such as drawable/x; an unknown name gives 0.
						int id = MainActivity.this.getResources()
								.getIdentifier(body, null,
										MainActivity.this.getPackageName());
						currentItem.put("image", id);
					}
				});
		item.getChild("title").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						int id = MainActivity.this.getResources()
								.getIdentifier(body, null,
										MainActivity.this.getPackageName());
						// Turns the resource name into its localized text; an id of 0 makes
						// getString throw, and the catch below wraps that.
						body = MainActivity.this.getString(id);
						currentItem.put("title", body);
					}
				});
		item.getChild("id").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentItem.put("id", Integer.parseInt(body));
					}
				});
		InputStream in = this.getResources().openRawResource(R.raw.listitems);
		try {
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			// Any parse or lookup failure becomes unchecked, so a bad menu resource fails
			// onCreate.
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		return items;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent aEvent) {
		// Back is always consumed here: it either asks about active downloads or logs out at once.
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkDownload())
				showDialog(BACK);
			else {
				logOut();
			}
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, aEvent);
		return ret;
	}

	/**
	 * True as soon as any downloader is Playing, Pause or Waitting; a null list or all-stopped
	 * downloaders give false.
	 */
	private boolean checkDownload() {
		List<DownloadInfo> downloadInfos = mPreviewInstance.getmDownloadInfos();
		if (downloadInfos == null) {
			return false;
		}
		for (int i = 0; i < downloadInfos.size(); i++) {
			PlayerState s = downloadInfos.get(i).getDownLoader().getState();
			switch (s) {
			case Playing:
				return true;
			case Pause:
				return true;
			case Waitting:
				return true;
			}
		}
		return false;
	}

	/**
	 * Each downloader not yet in Stop is stopped and its file deleted, so interrupted downloads
	 * leave no partial files.
	 */
	private void stopLoad() {
		List<DownloadInfo> downloadInfos = mPreviewInstance.getmDownloadInfos();
		if (downloadInfos == null) {
			return;
		}
		for (int i = 0; i < downloadInfos.size(); i++) {
			if (downloadInfos.get(i).getDownLoader().getState() != PlayerState.Stop) {
				downloadInfos.get(i).getDownLoader().stop();
				downloadInfos.get(i).getDownLoader().deleteFile();
			}
		}
	}

	private void logOut() {
		// Non-cancelable so the user cannot act while the worker thread below logs out.
		mDialog = ProgressDialog.show(this, getString(R.string.wait),
				getString(R.string.disConnect));
		mDialog.setCancelable(false);
		DeviceStatus.clear();
		new Thread() {
			public void run() {
				// Downloads are stopped before logout, while the connection still exists, and only
				// then are the shared download and share-video lists emptied.
				stopLoad();
				DHClientManager.getCMSClientSingleInstance().logout();
				if (mPreviewInstance.getmDownloadInfos() != null)
					mPreviewInstance.getmDownloadInfos().clear();
				ShareVideos.getIntance().clear();
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				finish();
			}
		}.start();
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.has_downloading_file)
					.setTitle(R.string.dahua).setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								// Confirming goes through logOut, which stops and deletes the
								// active downloads.
								public void onClick(DialogInterface dialog,
										int id) {
									logOut();
								}

							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
		} else if (id == SHAREVIDEO) {
			// Marks the prompt as pending so funShareVideo does not ask for it again.
			mIsShow = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.share_video).setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent();
									i.setClass(getApplicationContext(),
											ShareVideoListActivity.class);

									// Request code 7 belongs to the shared video list; its result
									// is handled like any other child's.
									MainActivity.this.startActivityForResult(
											i, 7);
									mIsShow = false;
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									mIsShow = false;
								}
							});
			dialog = builder.create();
		}

		else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen that returns DISCONNECT ends this screen as well.
		if (resultCode == DISCONNECT) {
			finish();
		} else {
			// A child screen may have registered itself as listener, so this screen takes the
			// callbacks back when it is on top again.
			DHClientManager.getCMSClientSingleInstance()
					.setNetEventListener(this);
			DHClientManager.instance().setDMSListeners(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public int disconnect() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		// A screen already finishing, for example after logout, shows no alert.
		if (!this.isFinishing()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog dialog = (new AlertDialog.Builder(
							MainActivity.this)).setMessage(R.string.breakout)
							.setTitle(R.string.dahua).setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface aDialog,
												int aWhich) {
											// Listeners are cleared before finishing so no further
											// events reach this closing screen, and the shared
											// download and share lists are emptied as on logout.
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
											ShareVideos.getIntance().clear();
											finish();
										}

									}).create();
					dialog.show();

				}
			});
		}
		return 0;
	}

	@Override
	public int reconnect() {
		return 0;
	}
	
	@Override
	protected void onResume() {
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.instance().setDMSListeners(this);
		// The root department is null when the client has no session data; the screen then logs
		// out and closes.
		DHCFLGetFileResponse.Department rootD = DHClientManager
				.getCMSClientSingleInstance().getMDepartments();
		if(rootD == null){
			DHClientManager.getCMSClientSingleInstance().logout();
			finish();
		}
		super.onResume();
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {

	}

	@Override
	protected void onDestroy() {
		// Device states are cleared again, since the screen can close through finish calls that
		// skip logOut.
		DeviceStatus.clear();
		// The download queue was emptied on the way out: the next session's queue starts from its first item.
		DownloadHelper.getInstance().setLoad(false);
		DownloadHelper.getInstance().setCurrentIndex(0);
		// Logout also runs here, so every way of closing the screen ends the client session.
		DHClientManager.getCMSClientSingleInstance().logout();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void deviceGPS(String deviceId, long longitude, long latitude) {

	}

	@Override
	public void pictureData(String deviceId, int channel, ByteBuffer buffer) {

	}

	@Override
	public void funMessage(int msgId, String vodMediaID, String mediaID,
			String deviceID, String deviceName) {

	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
		if (!mIsShow) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.showDialog(SHAREVIDEO);
				}
			});
		}
	}
}
