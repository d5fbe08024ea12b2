/*
 * Shows the platform's departments, devices and channels as a tree, and lets the user tick
 * channels to add to, or remove from, a favorites table in a local SQLite database kept per user
 * and per server. getChannelByDepart walks the department tree once, depth first, into the flat
 * master list mDevicesList; only top-level department rows go into mDeportmentsList, which is the
 * list the adapter draws. Clicks then copy children from the master list into the visible list, or
 * take them out, by matching each row's parent id and level; tree type 3 instead swaps the whole
 * visible list per department and keeps a breadcrumb bar driven by BackClick. Picked channels wait
 * in tempList until OK writes them, and both OK and Back return the favorites map to the caller.
 * Network callbacks arrive through NetEventListener and are moved onto the main thread with
 * mHandler.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * 设备树，用于点击某个或某些节点加入收藏
 */

public class FavoriteTree extends Activity implements NetEventListener {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog for the remove-favorite
	 * confirmation.
	 */
	private static final int CANCEL = 111;
	private ListView mTreeList;
	private long mUserId;
	/**
	 * Rows currently on screen, in display order. The adapter reads this list directly, so every
	 * change must be followed by notifyDataSetChanged; its elements are the same objects held in
	 * mDevicesList.
	 */
	private ArrayList<ListElement> mDeportmentsList = new ArrayList<ListElement>();
	/**
	 * Flat master list of every department, device and channel, filled once in depth-first order.
	 * Expanding or drilling down only copies from it, and a row finds its children by matching
	 * getParent against its id.
	 */
	private ArrayList<ListElement> mDevicesList = new ArrayList<ListElement>();
	/**
	 * Saved favorites for this user and server, mapping channel id to channel name. It is loaded
	 * in onCreate, updated on OK and on confirmed removal, and returned to the caller as favList.
	 */
	private HashMap<String, String> mFavoriteList = new HashMap<String, String>();
	private String mDssVersion;
	private PreviewInstance mPreviewInstance;
	private String mIp;
	private SQLiteDatabase db;

	/**
	 * Channels ticked in this session but not yet saved; the OK button inserts all of them into
	 * the database.
	 */
	private ArrayList<ListElement> tempList = new ArrayList<ListElement>();
	/**
	 * deleteId and tempView carry the channel id and its check-mark view from the click handler to
	 * the confirmation dialog, which reads them only when the user confirms.
	 */
	private String deleteId;
	private View tempView;
	/**
	 * Read from the dss_config preference treeType, default 1. Types 1 and 2 expand rows inline
	 * with indentation; type 3 shows one department at a time with a breadcrumb bar.
	 */
	private int mTreeType;
	private Button mBack;
	private LinearLayout mCatalogLayout;

	/**
	 * Duplicate guard for getChannelByDepart3_0, keyed in one map by department coding and by
	 * device and channel ids.
	 */
	private HashMap<String, Integer> tempMap = new HashMap<String, Integer>();
	/**
	 * Duplicate guards for getChannelByDepart: department, device and channel ids each have their
	 * own map, so an item reached twice in the tree is listed once.
	 */
	private HashMap<String, Integer> DepTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> DevTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> CTempMap = new HashMap<String, Integer>();

	private TreeViewAdapter mTreeViewAdapter = null;

	/**
	 * Normal and offline (down) pictures for DVR and IPC devices, chosen in getView.
	 */
	private static final int DVRNormalImage = R.drawable.dvr_channel;
	private static final int IPCNormalImage = R.drawable.ipc_channel;
	private static final int DVRDownImage = R.drawable.dvr_down;
	private static final int IPCDownImage = R.drawable.ipc_down;

	/**
	 * Set while a share-video prompt is pending, so repeated funShareVideo callbacks open only
	 * one.
	 */
	private boolean mIsShow = false;

	/**
	 * Built during field initialisation on the activity's thread, so runnables posted to it run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Parent id and level of the department the back button returns to in tree type 3. They are
	 * set when a department is opened and move one step up each time BackClick goes back.
	 */
	private String mParentId = null;
	private int mLevel = 0;

	/**
	 * 编码设备类型范围的下限
	 */
	private final long DEVICE_BASE = 65536;
	/**
	 * 编码设备类型范围的上限（不含）
	 */
	private final long DECODER_BASE = 65536 * 2;

	/**
	 * Reads the session (user id, server ip, version) from the client singletons, registers for
	 * network callbacks, loads the existing favorites used for check marks, then builds the tree.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		mDssVersion = DSSInfo.getDssVersion();

		// Drops the window background so only the layout paints behind the list.
		getWindow().setBackgroundDrawable(null);

		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
		mTreeType = this.getSharedPreferences("dss_config", MODE_PRIVATE).getInt(
				"treeType", 1);

		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.instance().setDMSListeners(this);
		mPreviewInstance = PreviewInstance.getInstance();

		db = this.openOrCreateDatabase("favorite.db", Context.MODE_PRIVATE,
				null);

		// userId is a long appended as digits, while ip is bound as a parameter. Each row puts
		// column 1 (channelId) as the key and column 3 (channelName) as the value into
		// mFavoriteList.
		Cursor cursor = db
				.rawQuery(
						"select deviceId,channelId,channelNum,channelName from favorite where userId= "
								+ mUserId + " and ip= ?",
						new String[] { String.valueOf(mIp) });
		while (cursor.moveToNext()) {
			mFavoriteList.put(cursor.getString(1), cursor.getString(3));
		}
		cursor.close();

		getViewElement();
	}

	/**
	 * Wires the title bar, builds the tree from the root department, and installs the adapter and
	 * the row click handler. With no department data it clears both listeners and finishes with
	 * result code 1; the adapter is still set up on the empty list in that case.
	 */
	@SuppressWarnings("unchecked")
	private void getViewElement() {

		mTreeList = (ListView) findViewById(R.id.listTree);

		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();

		Button titleLeft = (Button) findViewById(R.id.title_left);
		titleLeft.setVisibility(View.GONE);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(R.string.favorite);

		Button titleRight = (Button) findViewById(R.id.title_right);
		titleRight.setText(R.string.ok);
		titleRight.setVisibility(View.VISIBLE);
		titleRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each pending pick becomes one row keyed by ip, user and channel, stored with its
				// parent (the device id) and channel number. The map gains the same entry so the
				// caller sees it at once.
				int len = tempList.size();
				ListElement l = null;
				for (int i = 0; i < len; i++) {
					l = tempList.get(i);
					db.execSQL(
							"insert into favorite(ip,userId,deviceId,channelId,channelNum,channelName) values(?,?,?,?,?,?)",
							new Object[] { mIp, mUserId, l.getParent(),
									l.getId(), l.getNum(), l.getOutlineTitle() });
					mFavoriteList.put(l.getId(), l.getOutlineTitle());
				}
				Intent data = new Intent();
				data.putExtra("favList", mFavoriteList);
				setResult(RESULT_OK, data);
				FavoriteTree.this.finish();
			}
		});

		// In drill-down mode the title's left button becomes the back button, and the breadcrumb
		// bar stays hidden until a department is opened.
		if (mTreeType == 3) {
			mBack = (Button) findViewById(R.id.title_left);
			mCatalogLayout = (LinearLayout) findViewById(R.id.root);
			mCatalogLayout.setVisibility(View.GONE);
			mBack.setOnClickListener(new BackClick(mLevel, mParentId));
		}

		DHCFLGetFileResponse.Department rootD = DHClientManager
				.getCMSClientSingleInstance().getMDepartments();

		if (rootD == null) {
			DHClientManager.instance().setDMSListeners(null);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(
					null);
			setResult(1, null);
			FavoriteTree.this.finish();
		} else {
			// Starts the depth-first build at level 0 with no parent.
			getChannelByDepart(rootD, 0, null);
		}

		// The list passed here is the same list getCount and getView read.
		mTreeViewAdapter = new TreeViewAdapter(FavoriteTree.this,
				R.layout.changel_item, mDeportmentsList);
		mTreeList.setAdapter(mTreeViewAdapter);

		mTreeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Rows that have children or no parent are handled as folders that expand or
				// collapse; any other row is treated as a channel and toggles its check mark.
				if (mDeportmentsList.get(position).isMhasChild()
						|| !mDeportmentsList.get(position).isMhasParent()) {
					if (mTreeType == 1 || mTreeType == 2) {

						// Collapsing removes the run of following rows deeper than this row,
						// stopping at the first row at the same or a shallower level. For a row at
						// level 1 followed by levels 2, 3, 2, 1, the first three go.
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position)
									.setExpanded(false);
							ListElement l = mDeportmentsList.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							for (int i = position + 1; i < mDeportmentsList.size(); i++) {
								if (l.getLevel() < mDeportmentsList.get(i)
										.getLevel()) {
									temp.add(mDeportmentsList.get(i));
								} else {
									break;
								}
							}

							mDeportmentsList.removeAll(temp);
							mTreeViewAdapter.notifyDataSetChanged();
						} else {

							// Only rows with status 1 expand, so an offline device's channels stay
							// hidden; departments are built with status 1. Children are taken from
							// mDevicesList in reverse, each inserted at position + 1, which leaves
							// them in master-list order: children A, B, C are inserted as C, then
							// B above it, then A.
							if (mDeportmentsList.get(position).getIsOnline() == 1) {
								mDeportmentsList.get(position)
										.setExpanded(true);
								int level = mDeportmentsList.get(position)
										.getLevel() + 1;
								for (int i = mDevicesList.size() - 1; i > 0; i--) {
									ListElement deviceElement = mDevicesList
											.get(i);
									String p = deviceElement.getParent();
									boolean hasChild = deviceElement
											.isMhasChild();
									String pId = mDeportmentsList.get(position)
											.getId();
									int type = mDeportmentsList.get(position)
											.getDeviceTypeID();
									// Under a row with id "-1" every child is added. Then the type
									// decides: a row with type -1, as departments are built, takes
									// only children that have children, and any other row takes
									// only childless ones.
									if ("-1".equals(pId)) {
										if (p != null && p.equals(pId)) {
											deviceElement.setLevel(level);
											deviceElement.setExpanded(false);
											mDeportmentsList.add(position + 1,
													deviceElement);
										}
									}
									if (type == -1) {
										if ((p != null && p.equals(pId))
												&& hasChild) {
											deviceElement.setLevel(level);
											deviceElement.setExpanded(false);
											mDeportmentsList.add(position + 1,
													deviceElement);
										}
									} else {
										if ((p != null && p.equals(pId))
												&& !hasChild) {
											deviceElement.setLevel(level);
											deviceElement.setExpanded(false);
											mDeportmentsList.add(position + 1,
													deviceElement);
										}
									}

								}
								mTreeViewAdapter.notifyDataSetChanged();
							}
						}

					} else if (mTreeType == 3) {
						// Opening a department replaces the whole visible list with its folder
						// children and appends a breadcrumb; a device still expands inline below
						// itself.
						mCatalogLayout.setVisibility(View.VISIBLE);
						if (mDeportmentsList.get(position).getDeviceTypeID() == -1) {
							mDeportmentsList.get(position).setExpanded(true);
							int level = mDeportmentsList.get(position)
									.getLevel();
							int nextLevel = level + 1;
							String titleString = mDeportmentsList.get(position)
									.getOutlineTitle();
							String pId = mDeportmentsList.get(position).getId();
							// Back from here should show this department's siblings, so the target
							// is its parent one level up. For example, a department at level 1
							// under root R sets mLevel 0 and mParentId R.
							mLevel = level - 1;
							mParentId = mDeportmentsList.get(position)
									.getParent();
							mBack.setVisibility(View.VISIBLE);
							mDeportmentsList.clear();
							for (int i = mDevicesList.size() - 1; i > 0; i--) {
								ListElement deviceElement = mDevicesList.get(i);
								String p = deviceElement.getParent();
								boolean hasChild = deviceElement.isMhasChild();
								if (p != null && p.equals(pId) && hasChild) {
									deviceElement.setLevel(nextLevel);
									deviceElement.setExpanded(false);
									mDeportmentsList.add(0, deviceElement);
								}
							}
							mTreeViewAdapter.notifyDataSetChanged();

							// The breadcrumb keeps the same target, so tapping it later returns to
							// the list this department was opened from.
							int nLevel = level - 1;
							String nParentId = mParentId;
							TextView child = new TextView(FavoriteTree.this);
							child.setText(Html.fromHtml("<u>" + titleString
									+ "</u>"));
							child.append(">");
							child.setTextSize(20);

							child.setOnClickListener(new BackClick(nLevel,
									nParentId));
							mCatalogLayout.addView(child);
						} else {
							if (mDeportmentsList.get(position).isExpanded()) {
								mDeportmentsList.get(position)
										.setExpanded(false);
								ListElement l = mDeportmentsList.get(position);
								ArrayList<ListElement> temp = new ArrayList<ListElement>();
								for (int i = position + 1; i < mDeportmentsList
										.size(); i++) {
									if (l.getLevel() < mDeportmentsList.get(i)
											.getLevel()) {
										temp.add(mDeportmentsList.get(i));
									} else {
										break;
									}
								}

								mDeportmentsList.removeAll(temp);
								mTreeViewAdapter.notifyDataSetChanged();
							} else {
								// Inline expansion in this mode adds only childless rows, using
								// the same reverse walk and insertion at position + 1.
								if (mDeportmentsList.get(position)
										.getIsOnline() == 1) {
									mDeportmentsList.get(position).setExpanded(
											true);
									int level = mDeportmentsList.get(position)
											.getLevel() + 1;
									for (int i = mDevicesList.size() - 1; i > 0; i--) {
										ListElement deviceElement = mDevicesList
												.get(i);
										String p = deviceElement.getParent();
										String pId = mDeportmentsList.get(
												position).getId();
										boolean hasChild = deviceElement
												.isMhasChild();
										if (p != null && p.equals(pId)
												&& hasChild == false) {
											deviceElement.setLevel(level);
											deviceElement.setExpanded(false);
											mDeportmentsList.add(position + 1,
													deviceElement);
										}
									}
									mTreeViewAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				} else {

					// 获取父布局，用于获取右边的对号的图标
					RelativeLayout r = (RelativeLayout) view;
					// The fourth child of the row is treated as the check mark; invisible means
					// the channel is neither saved nor picked.
					if (r.getChildAt(3).getVisibility() == View.INVISIBLE) {

						ListElement l = null;
						// Finds the owning device to build a pending entry titled "device -
						// channel" at level 3. setShow(true) on the visible row lets getView keep
						// its check mark when the row view is recycled.
						for (int i = mDevicesList.size() - 1; i > 0; i--) {
							ListElement deviceElement = mDevicesList.get(i);

							ListElement le = mDeportmentsList.get(position);

							if (deviceElement.getId() == le.getParent()) {
								l = new ListElement(le.getId(), le.getNum(),
										deviceElement.getOutlineTitle() + " - "
												+ le.getOutlineTitle(), true,
										false, le.getParent(), 3, false, 1,
										-1, -1);
								le.setShow(true);
								break;
							}
						}
						tempList.add(l);
						r.getChildAt(3).setVisibility(View.VISIBLE);
						view.invalidate();
					} else {
						String channelId = mDeportmentsList.get(position)
								.getId();
						// A ticked channel that is only pending is dropped from tempList by id
						// with no prompt. A saved favorite needs the confirmation dialog because
						// removal deletes its database row.
						if (!mFavoriteList.containsKey(channelId)) {
							// 从待收藏列表中移除
							int len = tempList.size();
							for (int i = 0; i < len; i++) {
								if (tempList
										.get(i)
										.getId()
										.equals(mDeportmentsList
												.get(position).getId())) {
									tempList.remove(i);
									break;
								}
							}
							r.getChildAt(3).setVisibility(View.INVISIBLE);
							mDeportmentsList.get(position).setShow(false);
						} else {
							// Stashed for the dialog's confirm handler.
							deleteId = channelId;
							tempView = r.getChildAt(3);
							showDialog(CANCEL);
						}
					}
				}
			}
		});
	}

	/**
	 * Recursive depth-first build of mDevicesList: each department comes before its
	 * sub-departments, then its devices, each followed by its channels, so every child sits after
	 * its parent. Devices take level + 1 and channels level + 2. In type 1 only departments with
	 * an encoding device get a row, always at level 0 and all shown at once; other types list
	 * every department but show only the level-0 root at first.
	 */
	private void getChannelByDepart(DHCFLGetFileResponse.Department rootD,
			int level, String parentID) {

		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();

		int len = devices.size();

		if (mTreeType == 1) {

			if (len > 0 && hasCodeDevice(devices)) {
				level = 0;
				if (!DepTempMap.containsKey(rootD.getId())) {
					ListElement department = new ListElement(rootD.getId(),
							null, rootD.getName(), false, true, null, level,
							false, 1, -1, -1);
					mDeportmentsList.add(department);
					mDevicesList.add(department);
					DepTempMap.put(rootD.getId(), 1);
				}
			}
		} else {
			if (!DepTempMap.containsKey(rootD.getId())) {
				ListElement department = null;
				if (level == 0) {
					department = new ListElement(rootD.getId(), null,
							rootD.getName(), false, true, null, level, false,
							1, -1, -1);
					mDeportmentsList.add(department);
				} else {
					department = new ListElement(rootD.getId(), null,
							rootD.getName(), false, true, parentID, level,
							false, 1, -1, -1);
				}

				mDevicesList.add(department);
				DepTempMap.put(rootD.getId(), 1);
			}
		}

		Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++) {
				getChannelByDepart(otherDs.get(j), level + 1, rootD.getId());
			}
		}

		for (int i = 0; i < len; i++) {
			DHCFLGetFileResponse.Device device = devices.get(i);
			Stack<DHCFLGetFileResponse.Channel> channels = device.getChannel();
			int clen = channels.size();

			// Status defaults to 2 and takes the value from the shared DeviceStatus map when
			// present, read under that map's own lock.
			int s = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				HashMap<String, Integer> devicesStatus = DeviceStatus
						.getInstance().devicesStatus;
				if (devicesStatus.containsKey(device.getId())) {
					int state = devicesStatus.get(device.getId());
					if (s != state) {
						s = state;
					}
				}
			}
			// 用来记录下来在遍历部门信息时已经在设备列表当中，那么这个设备就不会被加入到节点当中
			if (!DevTempMap.containsKey(device.getId())) {
				// A device with a channel count of 0 gets no row of its own.
				if (device.getChannelCount() != 0) {
					ListElement deviceEle = new ListElement(device.getId(),
							null, device.getTitle(), true, true,
							rootD.getId(), level + 1, false, s,
							device.getTypeid(), -1);
					mDevicesList.add(deviceEle);
					DevTempMap.put(device.getId(), 1);
				}
			}

			for (int j = 0; j < clen; j++) {
				DHCFLGetFileResponse.Channel channel = channels.get(j);
				if (!CTempMap.containsKey(channel.getId())) {
					ListElement channelEle = new ListElement(channel.getId(),
							channel.getNum(), channel.getTitle(), true, false,
							device.getId(), level + 2, false, 1, -1, -1);
					mDevicesList.add(channelEle);
					CTempMap.put(channel.getId(), 1);
				}
			}
		}

	}

	/**
	 * 
	 * 3.0版本下按部门编码构建设备树
	 * 
	 * */
	private void getChannelByDepart3_0(DHCFLGetFileResponse.Department rootD,
			int level, String parentID) {

		// Same walk as getChannelByDepart, with these differences: departments are keyed and
		// linked by coding, one tempMap guards all three kinds, and a device counts as having
		// children only when its channel stack is non-empty. The device type comes from
		// Integer.parseInt of getType, which throws NumberFormatException for non-numeric text.
		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();

		int len = devices.size();

		if (mTreeType == 1) {

			if (hasCodeDevice(devices)) {
				level = 0;
				if (!tempMap.containsKey(rootD.getCoding())) {
					ListElement department = new ListElement(
							rootD.getCoding(), null, rootD.getName(), false,
							true, null, level, false, 1, -1, -1);
					mDeportmentsList.add(department);
					mDevicesList.add(department);
					tempMap.put(rootD.getCoding(), 1);
				}
			}
		} else {
			if (!tempMap.containsKey(rootD.getCoding())) {
				ListElement department = null;
				if (level == 0) {
					department = new ListElement(rootD.getCoding(), null,
							rootD.getName(), false, true, null, level, false,
							1, -1, -1);
					mDeportmentsList.add(department);
				} else {
					department = new ListElement(rootD.getCoding(), null,
							rootD.getName(), false, true, parentID, level,
							false, 1, -1, -1);
				}

				mDevicesList.add(department);
				tempMap.put(rootD.getCoding(), 1);
			}
		}

		Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++) {
				getChannelByDepart3_0(otherDs.get(j), level + 1,
						rootD.getCoding());
			}
		}

		for (int i = 0; i < len; i++) {
			DHCFLGetFileResponse.Device device = devices.get(i);
			Stack<DHCFLGetFileResponse.Channel> channels = device.getChannel();
			int clen = channels.size();
			boolean hasChannel = false;
			if (clen > 0) {
				hasChannel = true;
			}

			int s = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				HashMap<String, Integer> devicesStatus = DeviceStatus
						.getInstance().devicesStatus;
				if (devicesStatus.containsKey(device.getId())) {
					int state = devicesStatus.get(device.getId());
					if (s != state) {
						s = state;
					}
				}
			}
			// 用来记录下来在遍历部门信息时已经在设备列表当中，那么这个设备就不会被加入到节点当中
			if (!tempMap.containsKey(device.getId())) {
				if (device.getChannelCount() != 0) {
					ListElement deviceEle = new ListElement(device.getId(),
							null, device.getName(), true, hasChannel,
							rootD.getCoding(), level + 1, false, s,
							Integer.parseInt(device.getType()), -1);
					mDevicesList.add(deviceEle);
					tempMap.put(device.getId(), 1);
				}
			}

			for (int j = 0; j < clen; j++) {
				DHCFLGetFileResponse.Channel channel = channels.get(j);
				if (!tempMap.containsKey(channel.getId())) {
					ListElement channelEle = new ListElement(channel.getId(),
							channel.getNum(), channel.getName(), true, false,
							device.getId(), level + 2, false, 1, -1, -1);
					mDevicesList.add(channelEle);
					tempMap.put(channel.getId(), 1);
				}
			}
		}

	}

	/**
	 * For a version starting with 2.2 every department counts. Otherwise the result is true when
	 * any device type id lies in [DEVICE_BASE, DECODER_BASE): 65537 passes, while 131072 and 1 do
	 * not. An empty stack returns false outside 2.2.
	 */
	private boolean hasCodeDevice(Stack<DHCFLGetFileResponse.Device> devices) {

		if (!mDssVersion.startsWith("2.2")) {
			for (DHCFLGetFileResponse.Device d : devices) {
				int type = d.getTypeid();
				if (type >= DEVICE_BASE && type < DECODER_BASE) {
					return true;
				}
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * The activity keeps a dialog created here and reuses it for later showDialog(CANCEL) calls,
	 * so the confirm handler reads deleteId and tempView from fields at click time. Confirming
	 * deletes the matching row for this user and server, drops the map entry and hides the check
	 * mark.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CANCEL:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.cancel_favorite)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									db.delete("favorite",
											"channelId=? and userId=? and ip=?",
											new String[] {
													deleteId,
													String.valueOf(mUserId),
													mIp });
									mFavoriteList.remove(deleteId);
									tempView.setVisibility(View.INVISIBLE);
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
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;

	}

	/**
	 * Closes the favorites database opened in onCreate; the click and dialog handlers use db until
	 * then.
	 */
	@Override
	protected void onDestroy() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		super.onDestroy();
	}

	/**
	 * Called when the connection drops; the dialog is posted to the main thread and skipped while
	 * finishing. Confirming detaches this activity from both listener slots and clears the pending
	 * download list before finishing with MainActivity.DISCONNECT.
	 */
	@Override
	public int disconnect() {
		if (!this.isFinishing()) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(FavoriteTree.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											DHClientManager.instance()
													.setDMSListeners(null);
											DHClientManager
													.getCMSClientSingleInstance()
													.setNetEventListener(null);
											if (mPreviewInstance
													.getmDownloadInfos() != null) {
												mPreviewInstance
														.getmDownloadInfos()
														.clear();
											}
											setResult(MainActivity.DISCONNECT, null);
											FavoriteTree.this.finish();
										}
									}).show();
				}
			});
		}
		return 0;
	}

	/**
	 * Nothing to do on reconnect; returns 0 as disconnect does.
	 */
	@Override
	public int reconnect() {
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("favList", mFavoriteList);
			// Back returns the favorites map just as the OK button does, but entries picked in
			// tempList this session are not written to the database.
			setResult(RESULT_OK, data);
			FavoriteTree.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 实现接口，当在线状态改变时更新列表和刷新页面
	 * */
	@Override
	public void deviceStatusChange(final String deviceID, final int deviceStatus) {
		// The callback comes on a network thread; the rows belong to the UI thread, so run there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				public void run() {
					deviceStatusChange(deviceID, deviceStatus);
				}
			});
			return;
		}
		int i = 0;
		boolean refresh = false;
		int index = 0;
		Log.d("aa", "deviceid: " + deviceID + "satau: " + deviceStatus);

		// Only the first visible row with this id and a different status is updated and remembered
		// for collapsing.
		int len = mDeportmentsList.size();
		for (i = 0; i < len; i++) {
			if (mDeportmentsList.get(i).getId().equals(deviceID)
					&& deviceStatus != mDeportmentsList.get(i).getIsOnline()) {
				mDeportmentsList.get(i).setIsOnline(deviceStatus);
				refresh = true;
				index = i;
				break;
			}
		}
		// The master list is searched too, for rows not on screen. A visible row is the same
		// object, already updated above, so this loop passes over it.
		for (i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId().equals(deviceID)
					&& deviceStatus != mDevicesList.get(i).getIsOnline()) {
				mDevicesList.get(i).setIsOnline(deviceStatus);
				break;
			}
		}

		// On any status change the row is collapsed and the list redrawn, so a device that goes
		// offline hides its channels and stays closed until it is tapped again while online.
		if (refresh) {
			final int position = index;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (!FavoriteTree.this.isFinishing()) {
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement l = mDeportmentsList.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							for (int i = position + 1; i < mDeportmentsList
									.size(); i++) {
								if (l.getLevel() < mDeportmentsList.get(i)
										.getLevel()) {
									temp.add(mDeportmentsList.get(i));
								} else {
									break;
								}
							}

							mDeportmentsList.removeAll(temp);
						}
						mTreeViewAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void deviceGPS(String deviceId, long longitude, long latitude) {
	}

	@Override
	public void pictureData(String deviceId, int channel, ByteBuffer data) {
	}

	@Override
	public void funMessage(int functionId, String msgId, String key,
			String desc, String strVal) {
	}

	/**
	 * mIsShow keeps one share prompt at a time, and either button resets it. Confirming opens the
	 * share-video list and ends this screen with RESULT_CANCELED, so tempList picks are not saved.
	 */
	@Override
	public void funShareVideo(
			List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
		if (!mIsShow) {
			mIsShow = true;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(FavoriteTree.this)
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
											startActivity(intent);
											setResult(RESULT_CANCELED, null);
											FavoriteTree.this.finish();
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

	/**
	 * Draws mDeportmentsList rows. getCount reads the outer field rather than the list handed to
	 * super, and getItem returns the position itself, not the element.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {
		private int mIconCollapse = R.drawable.micon;
		private int mIconExpand = R.drawable.icon_choose;
		private LayoutInflater mInflater;

		public TreeViewAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDeportmentsList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled row views keep their old state, so each call first resets the expand icon to
		 * collapsed and visible and the check mark to hidden, then sets them per row kind. Indent
		 * is level * 35 pixels in types 1 and 2, so a channel at level 2 shifts 70; type 3 uses no
		 * indent except 35 for channels.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();

				holder.Expandicon = (ImageView) convertView
						.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.changel_icon);
				holder.textTitle = (TextView) convertView
						.findViewById(R.id.changel_item_desc);
				holder.chooseIcon = (ImageView) convertView
						.findViewById(R.id.change_item_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ListElement l = mDeportmentsList.get(position);
			int level = l.getLevel();
			if (mTreeType == 1 || mTreeType == 2) {
				holder.Expandicon.setPadding(level * 35,
						holder.Expandicon.getPaddingTop(), 0,
						holder.Expandicon.getPaddingBottom());
			} else if (mTreeType == 3) {
				holder.Expandicon.setPadding(0,
						holder.Expandicon.getPaddingTop(), 0,
						holder.Expandicon.getPaddingBottom());
			}
			holder.textTitle.setText(mDeportmentsList.get(position)
					.getOutlineTitle());
			holder.Expandicon.setVisibility(View.VISIBLE);
			holder.Expandicon.setImageResource(mIconCollapse);
			holder.chooseIcon.setVisibility(View.INVISIBLE);

			// No parent means a department row.
			if (!l.isMhasParent()) {
				holder.deviceIcon
						.setBackgroundResource(R.drawable.dss_department);
				if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);
				}
			} else if (l.isMhasChild()) {

				// Device picture by type: 3.0 servers use 65537 for DVR and 65538 for IPC, others
				// use 1 and 2, and any other type keeps the DVR pictures. A status other than 1
				// swaps in the down picture and leaves the collapsed icon.
				int normalImage = DVRNormalImage;
				int downImage = DVRDownImage;
				if (mDssVersion.startsWith("3.0")) {
					switch (l.getDeviceTypeID()) {
					case 65537:
						normalImage = DVRNormalImage;
						downImage = DVRDownImage;
						break;
					case 65538:
						normalImage = IPCNormalImage;
						downImage = IPCDownImage;
						break;
					}

				} else {
					switch (l.getDeviceTypeID()) {
					case 1:
						normalImage = DVRNormalImage;
						downImage = DVRDownImage;
						break;
					case 2:
						normalImage = IPCNormalImage;
						downImage = IPCDownImage;
						break;
					}

				}

				holder.deviceIcon.setBackgroundResource(normalImage);
				if (l.getIsOnline() != 1) {
					holder.deviceIcon.setBackgroundResource(downImage);
				} else {
					if (!l.isExpanded()) {
						holder.Expandicon.setImageResource(mIconCollapse);
					} else {
						holder.Expandicon.setImageResource(mIconExpand);
					}
				}

			} else {
				// 用来判断收藏的设备是否被选择
				if (mFavoriteList.containsKey(l.getId())) {
					holder.chooseIcon.setVisibility(View.VISIBLE);
				}
				// isShow marks pending picks, so saved and pending channels both show the check.
				if (l.isShow()) {
					holder.chooseIcon.setVisibility(View.VISIBLE);
				}
				if (mTreeType == 3) {
					holder.Expandicon
							.setPadding(35, holder.Expandicon.getPaddingTop(),
									0, holder.Expandicon.getPaddingBottom());
				}
				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setBackgroundResource(R.drawable.dss_channel);
			}

			return convertView;
		}

		class ViewHolder {
			ImageView Expandicon;
			ImageView deviceIcon;
			TextView textTitle;
			ImageView chooseIcon;
		}
	}

	/**
	 * Returns the drill-down view to the children of parentId, shown at level + 1. Level -1 means
	 * the top, where rows with no parent are shown and the bar and back button hide. The back
	 * button uses the live mLevel and mParentId, while a breadcrumb uses the values it was built
	 * with.
	 */
	public class BackClick implements View.OnClickListener {
		private int level = 0;
		private String parentId = null;

		public BackClick(int level, String parentId) {
			this.level = level;
			this.parentId = parentId;
		}

		@Override
		public void onClick(View view) {
			if (view == mBack) {
				level = mLevel;
				parentId = mParentId;
			}
			int nextLevel = level + 1;

			if (level == -1) { // 到根节点
				mDeportmentsList.clear();
				mCatalogLayout.setVisibility(View.GONE);
				for (int i = mDevicesList.size() - 1; i >= 0; i--) {
					ListElement deviceElement = mDevicesList.get(i);
					String p = deviceElement.getParent();
					if (p == null) {
						deviceElement.setLevel(nextLevel);
						deviceElement.setExpanded(false);
						mDeportmentsList.add(0, deviceElement);
					}
				}
				mTreeViewAdapter.notifyDataSetChanged();
				mBack.setVisibility(View.GONE);
			} else {
				boolean bIsfirst = true;
				mDeportmentsList.clear();
				// The reverse walk with insertion at 0 keeps master-list order. Meeting the parent
				// itself moves the back target up one step: with root R at level 0 and child S
				// opened, back shows R's children and sets mParentId null and mLevel -1, so the
				// next back reaches the top.
				for (int i = mDevicesList.size() - 1; i >= 0; i--) {
					ListElement deviceElement = mDevicesList.get(i);
					String p = deviceElement.getParent();
					if (p != null && p.equals(parentId)) {
						deviceElement.setLevel(nextLevel);
						deviceElement.setExpanded(false);
						mDeportmentsList.add(0, deviceElement);
					}
					if (deviceElement.getId().equals(parentId) && bIsfirst) {
						bIsfirst = false;
						mParentId = deviceElement.getParent();
						mLevel = deviceElement.getLevel() - 1;
					}
				}
				mTreeViewAdapter.notifyDataSetChanged();
			}

			// The back button pops only the last breadcrumb.
			if (view == mBack) {
				mCatalogLayout
						.removeViewAt(mCatalogLayout.getChildCount() - 1);
				return;
			}

			// A breadcrumb removes itself and every crumb after it, since those lie deeper than
			// the list now shown.
			int len = mCatalogLayout.getChildCount();
			boolean isRemove = false;
			List<View> childs = new ArrayList<View>();
			for (int i = 0; i < len; i++) {
				if (isRemove) {
					childs.add(mCatalogLayout.getChildAt(i));
				}
				if (mCatalogLayout.getChildAt(i) == view) {
					isRemove = true;
					childs.add(view);
				}
			}

			for (int i = 0; i < childs.size(); i++) {
				mCatalogLayout.removeView(childs.get(i));
			}

		}
	}

}
