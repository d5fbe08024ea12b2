/*
 * Shows recorded video in four playback windows, one of them chosen at a time as the target of the
 * menu, seek bar, play button and sound. A channel picked in the device-tree popup opens
 * DateActivity with the chosen window's index as request code, and onActivityResult takes the
 * player and record list from the shared PreviewInstance. Seeks and record changes run playBack on
 * a worker thread; it and the player and network callbacks post UI work through mHandler.
 * Per-window state lives in surfaceWindow; the tree keeps every row in mDevicesList and the shown
 * ones in mDeportmentsList.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.PlayBackPlayer;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.PlayerListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.ProtocolDefine;
import com.dh.mm.android.client.RecordInfo;
import com.dh.mm.android.dssClient.DVRSeekBar.OnDVRSeekBarChangeListener;
import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Channel;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Department;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Device;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class PlayBackActivity extends Activity implements IViewListener, OnTouchListener,NetEventListener, PlayerListener, OnGestureListener {
	/**
	 * Favourite channels are kept per login: each row carries the server ip and user id.
	 * InitDeviceData runs this statement before its query so the table exists on first use.
	 */
	private static final String sql = "CREATE TABLE IF NOT EXISTS favorite(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR)";

	/**
	 * Number of playback windows. The three resource arrays below and mSurfaceWindow are indexed 0
	 * to 3 by window, so they must hold this many entries.
	 */
	private static final int WINDOWCOUNT = 4;
	/**
	 * Entry i of each of these three arrays belongs to window i: its video view, the border layout
	 * 4 px larger around it, and the frame layout that holds the view.
	 */
	private static final int[] mSurfaceViewRes = { R.id.playBack1, R.id.playBack2, R.id.playBack3, R.id.playBack4 };
	private static final int[] mSurfaceBackRes = { R.id.playBack1_back, R.id.playBack2_back, R.id.playBack3_back, R.id.playBack4_back };
	private static final int[] mSurfaceFrameRes = { R.id.playBack1_fream, R.id.playBack2_fream, R.id.playBack3_fream, R.id.playBack4_fream };
	/**
	 * Backgrounds of a window with no player: the chosen one shows mSurfaceChooseRes and the
	 * others mSurfaceUnChooseRes. A window clears its background to 0 once video starts.
	 */
	private static final int mSurfaceUnChooseRes = R.drawable.dh_select_channel_n;
	private static final int mSurfaceChooseRes =  R.drawable.dh_select_channel_h;
	/**
	 * ARGB colours painted on a window's SurfaceBack border: opaque green for the chosen window,
	 * grey for the rest.
	 */
	private static final int mSurfaceBackChooseColor = 0xff00ff00;
	private static final int mSurfaceBackUnChooseColor = 0xff888888;
	/**
	 * Thickness in pixels of the menu bar: its height along the bottom in portrait, its width
	 * along the right edge in landscape. getSurfaceSize subtracts it from the long side of the
	 * screen.
	 */
	private static final int MENUHEIGHT = 70;
	/**
	 * JPEG quality handed to snapPicture.
	 */
	private static final int IMAGEQUALITY = 100;
	/**
	 * Snapshots are written here as yyyyMMddHHmmss.jpg, named by the time of capture.
	 */
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private static final int mSoundOffRes = R.drawable.menusound_no;
	private static final int mSoundOnRes = R.drawable.menusound;
	private static final int IPCDownImage = R.drawable.ipc_down; // ip 下线
	private static final int IPCNormalImage = R.drawable.ipc_channel; // ip 在线
	private static final int DVRDownImage = R.drawable.dvr_down; // dvr 下线
	private static final int DVRNormalImage = R.drawable.dvr_normal; // dvr 在线

	private SQLiteDatabase db;
	private String dssVersion;

	/**
	 * hasCodeDevice counts a device when its type id lies in [DEVICE_BASE, DECODER_BASE), that is
	 * 0x10000 up to 0x1FFFF: 0x10001 passes, 0x20000 does not.
	 */
	private final long DEVICE_BASE = 0x00010000;
	private final long DECODER_BASE = 0x00020000;
	/**
	 * One state object per window, created in initSurfaceWindow and set to null by exit.
	 */
	private surfaceWindow[] mSurfaceWindow = new surfaceWindow[WINDOWCOUNT];
	private LinearLayout mControlLayout;
	private ListView mTreeList; // 显示通道的list
	private RelativeLayout mRootLayout;
	private RelativeLayout mTitleLayout;
	private ProgressDialog mProgressDialog = null;
	private Button mBack;
	/**
	 * Read from settings. Values 1 and 2 show an indented tree that expands in place; 3 shows one
	 * folder at a time with a breadcrumb row and a back button. In mode 1 departments are
	 * flattened to level 0.
	 */
	private int mTreeType; // 显示通道的方式
	/**
	 * Index 0..3 of the chosen window. It is the target of the menu, seek bar and play button, and
	 * of a channel picked from the list.
	 */
	private int mCurrentChooseId = 0; // 当前选中的id
	/**
	 * Seconds counted by HideControlBarThread; resetHide and startHide set it back to 0.
	 */
	private int mShowSecond = 0;
	/**
	 * Set by SimpleClick when a tap lands on the window that is already chosen.
	 * onSingleTapConfirmed opens the channel list only then.
	 */
	private boolean isChoose = false;
	private boolean mSoundOn = false;
	private boolean isPortrait = true;
	private boolean isFullScreen = false;
	private int mWindowType;
	/**
	 * Height-to-width ratio of a window's video view in portrait: 1 for setting 1, 0.75 (4:3) for
	 * 2, 0.5625 (16:9) for 3. Landscape sizes ignore it.
	 */
	private double mWindowScale;
	/**
	 * True while the finger is on the seek bar, so onPlayPos leaves the bar where the user holds
	 * it.
	 */
	private boolean mbTrackSeekbar = false;
	/**
	 * Keeps HideControlBarThread looping; startHide sets it and stopHide clears it.
	 */
	private boolean mbHideBar = false;
	/**
	 * Stream source from settings, default 3. It is passed to the URL request and to DateActivity;
	 * with value 2 a channel click checks checkState first.
	 */
	private int mSource = 0;
	/**
	 * Lets the back key start exit only once.
	 */
	private boolean mCanClick = true;
	private HideControlBarThread mHideThread;
	private ImageView mCloseBtn;
	private ImageView mCloseAllBtn;
	private ImageView mCameraBtn;
	private ImageView mListBtn;
	private ImageView mSoundBtn;
	private ImageView mDownloadListBtn;
	private ImageView mPlayFormer;
	private ImageView mPlayNext;
	private ImageView mPlayButton;
	/**
	 * Rows shown by the list adapter now. The same ListElement objects also sit in mDevicesList,
	 * so level and expanded flags set through one list show in the other.
	 */
	private ArrayList<ListElement> mDeportmentsList = new ArrayList<ListElement>();
	/**
	 * Every row built for the tree, in build order: the favourites header at index 0, the
	 * favourite channels, then departments, devices and channels. Expanding a row and opening a
	 * folder copy rows out of it.
	 */
	private ArrayList<ListElement> mDevicesList = new ArrayList<ListElement>();
	/**
	 * Device objects by id, filled for each device row that getChannelByDepart adds.
	 */
	private HashMap<String, DHCFLGetFileResponse.Device> mDevices = new HashMap<String, DHCFLGetFileResponse.Device>();
	/**
	 * Seen-id sets whose values are always 1, so an id met twice while the tree is built adds one
	 * row. mTempMap serves getChannelByDepart3_0; the other three serve departments, devices and
	 * channels in getChannelByDepart.
	 */
	private HashMap<String, Integer> mTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> DepTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> DevTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> CTempMap = new HashMap<String, Integer>();
	private TreeViewAdapter mTreeViewAdapter = null;
	/**
	 * True while the channel list popup is up. The popup's dismiss listener clears it, and both
	 * openers check it so a second tap does not show the popup again.
	 */
	private boolean isShowWindow = false;
	/**
	 * In folder mode these say where the back button leads: mLevel is one less than the shown
	 * folder's level (-1 means the top) and mParentId is that folder's parent id.
	 */
	private int mLevel = 0;
	private String mParentId = null;
	private PreviewInstance mPreviewInstance;

	private Animation mAnimation;
	private RelativeLayout mRootView;
	private DVRSeekBar mSeekBar;
	private TextView mCurrentTimeText;
	private LinearLayout mCatalogLayout;
	private PopupWindow mPopupWindow;
	private TextView mStartTimeView;
	private TextView mEndTimeView;
	private int screenWidth;
	private int screenHeight;
	private int previewWidth;
	private int previewWidth_h;
	private int previewHeight_h;

	private MusicTool mMusicCapture;
	
	private int errorCode;

	private PopupWindow mDeviceListWindow;
	/**
	 * True while a reopen (playBack type 1) runs; the previous and next buttons ignore clicks
	 * meanwhile.
	 */
	private boolean isConnect = false;

	/**
	 * Window to close when its picture is larger than 704x576.
	 */
	private int notSupportIndex;
	private LinearLayout mMenuLayout;
	/**
	 * Set from DateActivity's result; onResume then closes notSupportIndex and shows a message.
	 */
	private boolean mNotSupportResolution = false;
	/**
	 * User id and server ip of the current login. Favourite rows are saved and filtered by both.
	 */
	private long mUserId;
	private String mIp;
	/**
	 * While true, onPlayPos drops positions so a reopen does not move the seek bar with stale
	 * times. playBack sets it during a "3.0" reopen and clears it once play succeeds.
	 */
	private boolean isDrag;

	/**
	 * Built with the activity on the main thread, so runnables posted from player and worker
	 * threads run there. It handles no messages of its own.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This screen registers as listener first, so that server disconnects and device status
		// changes reach it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback);
		dssVersion = DSSInfo.getDssVersion();
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		mPreviewInstance = PreviewInstance.getInstance();
		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
		SharedPreferences settings = getSharedPreferences("dss_config", MODE_PRIVATE);
		// Keys treeType (default 1), source (default 3) and window (default 1) are read from the
		// private dss_config preferences.
		mTreeType = settings.getInt("treeType", 1);
		mSource = settings.getInt("source", 3);
		mTreeType = settings.getInt("treeType", 1);
		mWindowType = settings.getInt("window", 1);
		// Any window setting other than 2 or 3 falls back to a square view.
		switch (mWindowType) {
		case 1:
			mWindowScale = 1;
			break;
		case 2:
			mWindowScale = 0.75;
			break;
		case 3:
			mWindowScale = 0.5625;
			break;
		default:
			mWindowScale = 1;
			break;
		}
		// Sound slot 0 holds the capture click that snapShot plays.
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		// Must come before getViewElement: the menu, the windows and the seek bar are all sized
		// from the values it computes.
		getSurfaceSize();
		InitData();
		getViewElement();
	}

	/**
	 * Two windows share each side, with 8 px left for borders. previewWidth is half the short side
	 * minus 8; previewWidth_h is half the long side minus 8 and the menu. For a 480x800 screen,
	 * previewWidth is (480-8)/2 = 236, previewWidth_h is (800-8-70)/2 = 361 and previewHeight_h is
	 * 236. The short and long sides swap roles, so the values are the same in either orientation.
	 * This method only ever clears isPortrait; onConfigurationChanged sets it to true itself.
	 */
	private void getSurfaceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		if (screenWidth > screenHeight) {
			isPortrait = false;
		}
		if (isPortrait) {
			previewWidth = (screenWidth - 8) / 2;
			previewWidth_h = (screenHeight - 8 - MENUHEIGHT) / 2;
			previewHeight_h = previewWidth;
		} else {
			previewWidth = (screenHeight - 8) / 2;
			previewWidth_h = (screenWidth - 8 - MENUHEIGHT) / 2;
			previewHeight_h = previewWidth;
		}
	}

	/**
	 * Order matters. The menu reads the preview sizes, and getHeightScreen and getWidthScreen lay
	 * out mControlLayout, which initSeekBar finds, so the orientation step runs last.
	 */
	public void getViewElement() {
		mRootLayout = (RelativeLayout) findViewById(R.id.playBackRoot);
		initTitle();
		initSurfaceWindow();
		initMenu();
		initSeekBar();
		initPlayBtn();
		initClickEvent();
		if (isPortrait) {
			getHeightScreen();
		} else {
			getWidthScreen();
		}
	}

	private void initTitle() {
		mTitleLayout = (RelativeLayout) findViewById(R.id.titie_include);
		TextView title_center = (TextView) findViewById(R.id.title_center);
		title_center.setText(R.string.playback);
		Button back = (Button) findViewById(R.id.title_left);
		back.setVisibility(View.GONE);
		// Landscape hides the title bar so that the windows and the side menu fill the screen.
		if (isPortrait) {
			mTitleLayout.setVisibility(View.VISIBLE);
		} else {
			mTitleLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Window 0 starts highlighted, matching mCurrentChooseId's initial value of 0.
	 */
	private void initSurfaceWindow() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			mSurfaceWindow[i] = new surfaceWindow();
			mSurfaceWindow[i].Init(i);
			if (i == 0) {
				mSurfaceWindow[i].choose();
			}
		}
	}

	private void initMenu() {
		mMenuLayout = (LinearLayout) findViewById(R.id.playBackMenu);
		mCloseBtn = (ImageView) findViewById(R.id.playback_menuclose);
		mCloseBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				close(mCurrentChooseId);
			}
		});
		mCloseAllBtn = (ImageView) findViewById(R.id.playback_menucloseall);
		mCloseAllBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				closeAll();
			}
		});

		mCameraBtn = (ImageView) findViewById(R.id.playback_menucamera);
		mCameraBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				snapShot();
			}
		});

		mListBtn = (ImageView) findViewById(R.id.playback_menulist);
		mListBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (!isShowWindow) {
					showDevicePopupWindow();
					isShowWindow = true;
				}
			}
		});

		mSoundBtn = (ImageView) findViewById(R.id.playback_menusound);
		mSoundBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				sound();
			}
		});
		mDownloadListBtn = (ImageView) findViewById(R.id.playback_menudown);
		mDownloadListBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				openDownloadList();
			}
		});
		// Sizes and styles the six buttons found above for the current orientation.
		getMenuLayout();
	}

	/**
	 * The seek bar counts seconds from the chosen window's startTime up to its endTime, so
	 * progress 0 is the start of the record being played. The listener keeps y and popWidth
	 * between its callbacks: the start callback computes them and the progress callback reuses
	 * them.
	 */
	private void initSeekBar() {
		mControlLayout = (LinearLayout) findViewById(R.id.playBackControl);
		mSeekBar = (DVRSeekBar) findViewById(R.id.PlayBackSeekBar);
		mSeekBar.setOnSeekBarChangeListener(new OnDVRSeekBarChangeListener() {
			int y = 0;
			int popWidth = 0;

			public void onStopTrackingTouch(DVRSeekBar seekBar) {

				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					int nPassTime = (int) seekBar.getProgress();
					int nStartTime = mSurfaceWindow[mCurrentChooseId].startTime;
					// Progress is an offset in seconds. With startTime 3600, progress 120 and max
					// 1800, nCurrentTime is 3720 and nEndTime is 5400.
					int nCurrentTime = nPassTime + nStartTime;
					int nEndTime = (int) seekBar.getMax() + nStartTime;
					// The seek applies to the record the window is playing now, the one at
					// currentIndex.
					RecordInfo recordInfo = mSurfaceWindow[mCurrentChooseId].surfaceRecordInfos.get(mSurfaceWindow[mCurrentChooseId].currentIndex);
					// On "3.0" servers the window is reopened, behind a progress dialog, with a
					// clock range from the new time to the record end. Otherwise the player moves
					// to the byte offset that getRangeBegin derives from the time.
					if (dssVersion.startsWith("3.0")) {
						mProgressDialog = ProgressDialog.show(PlayBackActivity.this, getString(R.string.wait), getString(R.string.connect));
						mProgressDialog.setCancelable(false);
						playBack(recordInfo, mCurrentChooseId, 1, nEndTime, nCurrentTime);
					} else {
						playBack(recordInfo, mCurrentChooseId, 3, 0, nCurrentTime);
					}
					// A seek also resumes a paused window, so rendering and the button icon switch
					// back to playing. On "3.0" servers the reopen's thread does that with a new
					// player, and the old one may already be stopped and cleared.
					if (!dssVersion.startsWith("3.0") && mSurfaceWindow[mCurrentChooseId].playState == PlayerState.Pause) {
						mSurfaceWindow[mCurrentChooseId].surfacePlayer.pausePlayback(false, false);
						mSurfaceWindow[mCurrentChooseId].SurfaceView.enableRender(true);
						mSurfaceWindow[mCurrentChooseId].playState = PlayerState.Playing;
						mPlayButton.setImageResource(R.drawable.playback_pause);
					}
					// Dragging has ended: onPlayPos may move the bar again, the landscape hide
					// timer restarts and the time popup closes.
					mbTrackSeekbar = false;
					startHide();
					mPopupWindow.dismiss();
				}
			}

			public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition, float yPosition) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					mbTrackSeekbar = true;
					int[] location = new int[2];
					seekBar.getLocationOnScreen(location);
					int x = (int) xPosition;
					// The popup is placed with Gravity.BOTTOM. Its y comes from the bar's screen
					// position, two preview heights and the 4 px gap. In portrait the menu bar at the
					// bottom adds its height.
					if (isPortrait) {
						y = location[1] - previewWidth * 2 + 4 + MENUHEIGHT;
					} else {
						y = location[1] - previewHeight_h * 2 + 4;
					}
					// The popup width is the thumb drawable's width plus 26 px, measured once and
					// kept for the progress callback. The popup is placed half that width to the
					// right of x.
					if (popWidth == 0) {
						Drawable d2 = getResources().getDrawable(R.drawable.thumb);
						popWidth = d2.getIntrinsicWidth() + 26;
					}
					mPopupWindow.showAtLocation(mRootView, Gravity.LEFT | Gravity.BOTTOM, popWidth / 2 + x, y); // 这里可以控制时间提示框的位置
				}
			}

			public void onProgressChanged(DVRSeekBar seekBar, float xPosition, float yPosition) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					int x = (int) xPosition;
					int nPassTime = (int) seekBar.getProgress();
					int nStartTime = mSurfaceWindow[mCurrentChooseId].startTime;
					int nCurTime = nStartTime + nPassTime;

					// The label shows HH:mm:ss. The popup follows the finger sideways and keeps
					// the y found when dragging started.
					String msg = toDate(nCurTime, 1);
					mCurrentTimeText.setText(msg);
					mPopupWindow.update(x + popWidth / 2, y, -1, -1); // 这里是更新时间提示框的位置
				}
			}
		});

		mRootView = (RelativeLayout) findViewById(R.id.playBackRoot);
		// The time popup is a plain TextView with the playtime background, padded 20 px at the
		// bottom. mPopupWindow shows it only while the bar is dragged.
		mCurrentTimeText = new TextView(getApplicationContext());
		mCurrentTimeText.setBackgroundResource(R.drawable.playtime);
		mCurrentTimeText.setGravity(Gravity.CENTER);
		mCurrentTimeText.setPadding(0, 0, 0, 20);
		mPopupWindow = new PopupWindow(mCurrentTimeText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		mStartTimeView = (TextView) findViewById(R.id.playBackStartTime);
		mEndTimeView = (TextView) findViewById(R.id.playBackEndTime);
	}

	private void initPlayBtn() {
		mPlayButton = (ImageView) findViewById(R.id.PlayBackPlay);
		mPlayButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles the chosen window between playing and paused. Rendering is off while
				// paused; the button shows the play icon while paused and the pause icon while
				// playing.
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					ImageView playView = (ImageView) v;
					if (mSurfaceWindow[mCurrentChooseId].playState == PlayerState.Playing) {
						mSurfaceWindow[mCurrentChooseId].surfacePlayer.pausePlayback(true, true);
						mSurfaceWindow[mCurrentChooseId].playState = PlayerState.Pause;
						mSurfaceWindow[mCurrentChooseId].SurfaceView.enableRender(false);
						playView.setImageResource(R.drawable.playback_play);
					} else {
						mSurfaceWindow[mCurrentChooseId].surfacePlayer.pausePlayback(false, false);
						mSurfaceWindow[mCurrentChooseId].playState = PlayerState.Playing;
						mSurfaceWindow[mCurrentChooseId].SurfaceView.enableRender(true);
						playView.setImageResource(R.drawable.playback_pause);
					}
				}
			}
		});
		mPlayFormer = (ImageView) findViewById(R.id.PlayBackSeekPre);
		mPlayFormer.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Previous record: refused at index 0. The index is decremented before the reopen,
				// so currentIndex names the new record even while it is still loading; playBack
				// gets begin and end of 0.
				if (!isConnect && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					if (mSurfaceWindow[mCurrentChooseId].currentIndex == 0) {
						Toast.makeText(PlayBackActivity.this, getString(R.string.no_former), 2000).show();
					} else {
						mProgressDialog = ProgressDialog.show(PlayBackActivity.this, getString(R.string.wait), getString(R.string.connect));
						mProgressDialog.setCancelable(false);
						playBack(mSurfaceWindow[mCurrentChooseId].surfaceRecordInfos.get(--mSurfaceWindow[mCurrentChooseId].currentIndex), mCurrentChooseId, 1, 0, 0);
					}
				}
			}
		});
		mPlayNext = (ImageView) findViewById(R.id.PlayBackSeekNext);
		mPlayNext.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Next record: refused when the window has no record list or already plays its
				// last record, for example index 2 of a list of 3.
				if (!isConnect && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					if (mSurfaceWindow[mCurrentChooseId].surfaceRecordInfos == null) {
						Toast.makeText(PlayBackActivity.this, getString(R.string.no_next), 2000).show();
					} else if (mSurfaceWindow[mCurrentChooseId].currentIndex == mSurfaceWindow[mCurrentChooseId].surfaceRecordInfos.size() - 1) {
						Toast.makeText(PlayBackActivity.this, getString(R.string.no_next), 2000).show();
					} else {
						mProgressDialog = ProgressDialog.show(PlayBackActivity.this, getString(R.string.wait), getString(R.string.connect));
						mProgressDialog.setCancelable(false);
						playBack(mSurfaceWindow[mCurrentChooseId].surfaceRecordInfos.get(++mSurfaceWindow[mCurrentChooseId].currentIndex), mCurrentChooseId, 1, 0, 0);
					}
				}
			}
		});
	}

	private GestureDetector mGestureDetector;

	private void initClickEvent() {
		// The activity itself is the gesture listener, and its callbacks all return false; only
		// the double-tap listener below acts.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setOnDoubleTapListener(new OnDoubleTapListener() {

			// Double tap toggles full screen for the chosen window. Entering it hides the other
			// three, stops their rendering and enlarges the chosen one. Leaving it shows all four
			// at normal size and restarts rendering wherever a player exists.
			public boolean onDoubleTap(MotionEvent e) {
				if (isFullScreen) {
					isFullScreen = false;
					for (int i = 0; i < WINDOWCOUNT; i++) {
						mSurfaceWindow[i].SurfaceBack.setVisibility(View.VISIBLE);
						mSurfaceWindow[i].SurfaceView.setVisibility(View.VISIBLE);
						resetSurfaceViewSize(i);
						if (mSurfaceWindow[i].surfacePlayer != null) {
							mSurfaceWindow[i].SurfaceView.enableRender(true);
						}
					}
					return false;
				} else {
					isFullScreen = true;
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (i != mCurrentChooseId) {
							if (mSurfaceWindow[i].surfacePlayer != null) {
								mSurfaceWindow[i].SurfaceView.enableRender(false);
							}
							mSurfaceWindow[i].SurfaceBack.setVisibility(View.GONE);
							mSurfaceWindow[i].SurfaceView.setVisibility(View.GONE);
						}
					}
					resetSurfaceViewSize(mCurrentChooseId);
				}
				return false;
			}

			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			// A confirmed single tap opens the channel list only when the chosen window is empty
			// and the tap hit it while it was already chosen.
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null) {
					if (isChoose && !isShowWindow) {
						showDevicePopupWindow();
						isShowWindow = true;
					}
				}
				return false;
			}
		});
	}

	private void InitData() {
		// onCreate built one already: its sound pool is released before this one replaces it.
		mMusicCapture.clear();
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_to_bottom);
		mAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// When the slide-out ends in landscape, the control bar is hidden and the hide thread
			// stopped. A later tap on a playing window shows the bar again.
			public void onAnimationEnd(Animation animation) {
				if (!isPortrait) {
					mControlLayout.setVisibility(View.GONE);
					stopHide();
				}
			}
		});

	}

	/**
	 * Clearing mbHideBar and mHideThread ends the running hide thread at its next check and lets
	 * startHide create a new one. It does nothing in portrait, so onConfigurationChanged calls it
	 * before it sets isPortrait back to true.
	 */
	private void stopHide() {
		if (!isPortrait) {
			mbHideBar = false;
			mShowSecond = 0;
			mControlLayout.clearAnimation();
			mHideThread = null;
		}
	}

	/**
	 * Restarts the five-second count of the running thread without creating a new one.
	 */
	private void resetHide() {
		if (!isPortrait) {
			mAnimation.reset();
			mShowSecond = 0;
		}
	}

	/**
	 * A new thread is created only while mHideThread is null; a repeated call just zeroes the
	 * count and keeps the running thread.
	 */
	private void startHide() {
		if (!isPortrait) {
			mShowSecond = 0;
			mbHideBar = true;
			if (mHideThread == null) {
				mHideThread = new HideControlBarThread();
				mHideThread.start();
			}
		}
	}

	/**
	 * Landscape only. Counts seconds while mbHideBar is set and on the fifth second starts the
	 * slide-out animation on the UI thread. When the animation ends it hides the bar and calls
	 * stopHide, which clears mbHideBar and ends this loop; a thread that startHide has replaced
	 * ends too. resetHide sets the count back to 0, so each tap restarts the five-second wait.
	 */
	private class HideControlBarThread extends Thread {
		/**
		 * The count rises before each one-second sleep and is tested after it. The animation is
		 * therefore posted once, about five seconds after the count was last zeroed; later counts
		 * of 6, 7 and so on post nothing until a reset.
		 */
		public void run() {
			while (mbHideBar && mHideThread == this) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mShowSecond == 5) {
					mHandler.post(new Runnable() {
						public void run() {
							if (!isPortrait) {
								mControlLayout.startAnimation(mAnimation);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Portrait puts the menu along the bottom, landscape along the right edge. The six buttons
	 * share the length of two windows plus the 4 px between them: previewWidth 236 gives
	 * (236*2+4)/6 = 79 px per button, and weight 1 spreads any spare space. Landscape uses
	 * previewHeight_h, which equals previewWidth, so the buttons keep the same size.
	 */
	private void getMenuLayout() {
		if (isPortrait) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, MENUHEIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mMenuLayout.setLayoutParams(params);
			mMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
			mMenuLayout.setBackgroundResource(R.drawable.rocket_title_bar);

			mCloseBtn.setBackgroundResource(R.drawable.menuselect);
			mCloseAllBtn.setBackgroundResource(R.drawable.menuselect);
			mCameraBtn.setBackgroundResource(R.drawable.menuselect);
			mListBtn.setBackgroundResource(R.drawable.menuselect);
			mSoundBtn.setBackgroundResource(R.drawable.menuselect);
			mDownloadListBtn.setBackgroundResource(R.drawable.menuselect);

			int width = (previewWidth * 2 + 4) / 6;
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER;
			param.weight = 1;
			mCloseBtn.setLayoutParams(param);
			mCloseAllBtn.setLayoutParams(param);
			mCameraBtn.setLayoutParams(param);
			mListBtn.setLayoutParams(param);
			mSoundBtn.setLayoutParams(param);
			mDownloadListBtn.setLayoutParams(param);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MENUHEIGHT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mMenuLayout.setLayoutParams(params);

			mMenuLayout.setOrientation(LinearLayout.VERTICAL);
			mMenuLayout.setBackgroundResource(R.drawable.menu_h_back);
			mCloseBtn.setBackgroundResource(R.drawable.menuselect_h);
			mCloseAllBtn.setBackgroundResource(R.drawable.menuselect_h);
			mCameraBtn.setBackgroundResource(R.drawable.menuselect_h);
			mListBtn.setBackgroundResource(R.drawable.menuselect_h);
			mSoundBtn.setBackgroundResource(R.drawable.menuselect_h);
			mDownloadListBtn.setBackgroundResource(R.drawable.menuselect_h);

			int height = (previewHeight_h * 2 + 4) / 6;
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
			param.gravity = Gravity.CENTER;
			param.weight = 1;
			mCloseBtn.setLayoutParams(param);
			mCloseAllBtn.setLayoutParams(param);
			mCameraBtn.setLayoutParams(param);
			mListBtn.setLayoutParams(param);
			mSoundBtn.setLayoutParams(param);
			mDownloadListBtn.setLayoutParams(param);
		}
	}

	/**
	 * Sizes a window's three layouts. In portrait the frame is square and the video view keeps
	 * mWindowScale: previewWidth 236 with scale 0.5625 gives a 236x132 view in a 236x236 frame.
	 * Full screen spans two cells plus the 4 px gap, 476 px. The border layout is 4 px larger than
	 * the frame, or 8 px in full screen. Landscape uses previewWidth_h by previewHeight_h and
	 * ignores the scale.
	 */
	private void resetSurfaceViewSize(int index) {
		LinearLayout surfaceFrame = mSurfaceWindow[index].SurfaceFrame;
		BasicGLSurfaceView surfaceView = mSurfaceWindow[index].SurfaceView;
		LinearLayout surfaceBack = mSurfaceWindow[index].SurfaceBack;
		if (isPortrait) {
			if (isFullScreen) {
				surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth * 2 + 4, (int) ((previewWidth * 2 + 4) * mWindowScale)));
				surfaceFrame.setLayoutParams(new LinearLayout.LayoutParams(previewWidth * 2 + 4, previewWidth * 2 + 4));
				surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth * 2 + 8, previewWidth * 2 + 8));
			} else {
				surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, (int) (previewWidth * mWindowScale)));
				surfaceFrame.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, previewWidth));
				surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth + 4, previewWidth + 4));
			}
		} else {
			if (isFullScreen) {
				surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h * 2 + 4, previewHeight_h * 2 + 4));
				surfaceFrame.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h * 2 + 4, previewHeight_h * 2 + 4));
				surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h * 2 + 8, previewHeight_h * 2 + 8));
			} else {
				surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h, previewHeight_h));
				surfaceFrame.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h, previewHeight_h));
				surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h + 4, previewHeight_h + 4));
			}
		}
	}

	/**
	 * The popup and its tree are built on the first call and reused later, so the tree is read
	 * from the server data once per screen. A background drawable is set because PopupWindow needs
	 * one to close on the back key or an outside touch. The dismiss listener, set once, stays on
	 * the same popup.
	 */
	private void showDevicePopupWindow() {
		if (mDeviceListWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View deviceView = inflater.inflate(R.layout.listtree, null);
			InitDeviceData(deviceView);
			mDeviceListWindow = new PopupWindow(deviceView, screenWidth, screenHeight);
			mDeviceListWindow.setWidth(LayoutParams.FILL_PARENT);
			mDeviceListWindow.setHeight(LayoutParams.FILL_PARENT);
			mDeviceListWindow.setBackgroundDrawable(new BitmapDrawable());
			mDeviceListWindow.setFocusable(true);
			mDeviceListWindow.update();
			mDeviceListWindow.showAtLocation(mRootLayout, Gravity.NO_GRAVITY, 0, 0);
			mDeviceListWindow.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					isShowWindow = false;
				}
			});
		} else {
			mDeviceListWindow.showAtLocation(mRootLayout, Gravity.NO_GRAVITY, 0, 0);
		}
	}

	/**
	 * Fills both row lists in order: the favourites header, the saved favourites of this user and
	 * server, then the department tree. In folder mode the back button starts hidden and the
	 * breadcrumb row stays hidden until a folder is opened.
	 */
	public void InitDeviceData(View view) {
		mTreeList = (ListView) view.findViewById(R.id.listTree);

		RelativeLayout listTitle = (RelativeLayout) view.findViewById(R.id.list_title);
		TextView title_center = (TextView) listTitle.findViewById(R.id.title_center);
		title_center.setText(getString(R.string.channelList));
		mBack = (Button) listTitle.findViewById(R.id.title_left);
		mBack.setVisibility(View.GONE);
		mCatalogLayout = (LinearLayout) view.findViewById(R.id.root);
		if (mTreeType == 3) {
			mBack = (Button) listTitle.findViewById(R.id.title_left);
			mBack.setOnClickListener(new BackClick(mLevel, mParentId));
			mCatalogLayout.setVisibility(View.GONE);
		}

		db = openOrCreateDatabase("favorite.db", Context.MODE_PRIVATE, null);
		db.execSQL(sql);
		Cursor cursor = db.rawQuery("select deviceId,channelId,channelNum,channelName from favorite where userId= ? and ip= ?", new String[] { String.valueOf(mUserId), String.valueOf(mIp) });
		// The favourites header has id "-1". Each favourite row names it as parent, keeps the
		// device id as its id and "channelId,channelNum" as its number; the click handler splits
		// that number again.
		ListElement favParent = new ListElement("-1", null, getString(R.string.favorite), false, true, null, 0,false, 1, -1,-1);
		mDeportmentsList.add(favParent);
		mDevicesList.add(favParent);
		while (cursor.moveToNext()) {
			ListElement l = new ListElement(cursor.getString(0), cursor.getString(1) + "," + cursor.getString(2), cursor.getString(3), true, false, "-1", 1, false, 1, -1,-1);
			mDevicesList.add(l);
		}
		cursor.close();
		db.close();
		db = null;
		DHCFLGetFileResponse.Department rootD = DHClientManager.getCMSClientSingleInstance().getMDepartments();
		// Without a department tree, no rows beyond the favourites are built and this screen stops
		// listening to the client.
		if (rootD == null) {
			DHClientManager.instance().setDMSListeners(null);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		} else {
			getChannelByDepart(rootD, 0, null);
		}

		// The adapter is given mDeportmentsList, and every later change to that list is followed
		// by notifyDataSetChanged.
		mTreeViewAdapter = new TreeViewAdapter(this, R.layout.changel_item, mDeportmentsList);
		mTreeList.setAdapter(mTreeViewAdapter);

		mTreeList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				ListElement l = mDeportmentsList.get(position);
				// A row without children is a channel. A row whose parent is "-1" is a favourite:
				// the device must still exist in the tree, and its rights are read from the tree's
				// own row for that channel.
				if (!l.isMhasChild()) {
					String deviceId = l.getParent();
					String channelId = l.getId();
					int num = 0;
					if (deviceId == null) {
						return;
					}
					if (deviceId.equals("-1")) {
						deviceId = l.getId();
						String[] temp = l.getNum().split(",");
						channelId = temp[0];
						num = Integer.parseInt(temp[1]);
						if (!hasDevice(deviceId, l)) {
							Toast.makeText(PlayBackActivity.this, getString(R.string.device_remove), 2000).show();
							return;
						}
						if (getPlaybackRight(channelId)) {
							l.setPlaybackRight(true);
						} else {
							l.setPlaybackRight(false);
						}

						if (getDownloadRight(channelId)) {
							l.setDownLoadRight(true);
						} else {
							l.setDownLoadRight(false);
						}
					} else {
						// A tree channel row carries its channel number as text.
						num = Integer.parseInt(mDeportmentsList.get(position).getNum());
					}
					boolean hasPlaybackRight = l.getPlaybackRight();
					boolean hasDownloadRight = l.getDownLoadRight();
					// With source 2 the channel opens only if no window plays it (result 1) and no
					// download of it is active (result 2). The camera id is "deviceId$n", where n
					// is the channel number on "3.0" servers and one less elsewhere: channel 1 of
					// device D becomes D$1 or D$0.
					if (mSource == 2) {
						String cameraid = null;
						if (dssVersion.startsWith("3.0")) {
							cameraid = new StringBuilder(String.valueOf(deviceId)).append("$").append(num).toString();
						} else {
							cameraid = new StringBuilder(String.valueOf(deviceId)).append("$").append(num - 1).toString();
						}
						int nRet = checkState(cameraid);
						switch (nRet) {
						case 0:
							getUrl(deviceId, num, channelId, hasPlaybackRight, hasDownloadRight);
							break;
						case 1:
							Toast.makeText(PlayBackActivity.this, getString(R.string.playback_channel_opened), 2000).show();
							break;
						case 2:
							Toast.makeText(PlayBackActivity.this, getString(R.string.playback_channel_loading), 2000).show();
							break;
						}
					} else {
						getUrl(deviceId, num, channelId, hasPlaybackRight, hasDownloadRight);
					}
				} else if (mTreeType == 1 || mTreeType == 2) {
					// Tree modes. Tapping an expanded row removes the rows after it that are
					// deeper than it: a device at level 1 followed by two channels at level 2 and
					// another device at level 1 loses the two channels, and the scan stops at the
					// next device.
					if (mDeportmentsList.get(position).isExpanded()) {
						mDeportmentsList.get(position).setExpanded(false);
						ListElement deviceElement = mDeportmentsList.get(position);
						ArrayList<ListElement> temp = new ArrayList<ListElement>();
						for (int i = position + 1; i < mDeportmentsList.size(); i++) {
							if (deviceElement.getLevel() >= mDeportmentsList.get(i).getLevel())
								break;
							temp.add(mDeportmentsList.get(i));
						}

						mDeportmentsList.removeAll(temp);
						mTreeViewAdapter.notifyDataSetChanged();
					} else {

						// Only rows whose online state is 1 expand. Children are searched in
						// mDevicesList from the end down to index 1, skipping the favourites
						// header at 0. Each match is inserted right after the tapped row, so the
						// children end up in build order. The favourites header takes every row
						// under "-1"; a row whose type id is -1 takes only children that have
						// children of their own; any other row takes children without children.
						if (mDeportmentsList.get(position).getIsOnline() == 1) {
							mDeportmentsList.get(position).setExpanded(true);
							int level = mDeportmentsList.get(position).getLevel();
							int nextLevel = level + 1;
							for (int i = mDevicesList.size() - 1; i > 0; i--) {
								ListElement deviceElement = mDevicesList.get(i);
								String p = deviceElement.getParent();
								boolean hasChild = deviceElement.isMhasChild();
								String pId = mDeportmentsList.get(position).getId();
								int type = mDeportmentsList.get(position).getDeviceTypeID();
								if ("-1".equals(pId)) {
									if (p != null && p.equals(pId)) {
										deviceElement.setLevel(nextLevel);
										deviceElement.setExpanded(false);
										mDeportmentsList.add(position + 1, deviceElement);
									}
								}
								if (type == -1) {
									if (p != null && p.equals(pId) && hasChild) {
										deviceElement.setLevel(nextLevel);
										deviceElement.setExpanded(false);
										mDeportmentsList.add(position + 1, deviceElement);
									}
								} else {
									if (p != null && p.equals(pId) && !hasChild) {
										deviceElement.setLevel(nextLevel);
										deviceElement.setExpanded(false);
										mDeportmentsList.add(position + 1, deviceElement);
									}
								}

							}
							mTreeViewAdapter.notifyDataSetChanged();
						}
					}
				} else if (mTreeType == 3) {
					// Folder mode. Tapping a row whose type id is -1 replaces the list with its
					// children and appends a breadcrumb entry whose BackClick returns to the
					// folder holding that row. mLevel and mParentId are saved first so that the
					// back button does the same. Other rows expand and collapse in place, as in
					// tree mode.
					mCatalogLayout.setVisibility(View.VISIBLE);
					if (mDeportmentsList.get(position).getDeviceTypeID() == -1) {
						mDeportmentsList.get(position).setExpanded(true);
						int level = mDeportmentsList.get(position).getLevel();
						int nextLevel = level + 1;
						String titleString = mDeportmentsList.get(position).getOutlineTitle();
						String pId = mDeportmentsList.get(position).getId();

						mLevel = level - 1;
						mParentId = mDeportmentsList.get(position).getParent();
						mBack.setVisibility(View.VISIBLE);
						mDeportmentsList.clear();
						for (int i = mDevicesList.size() - 1; i > 0; i--) {
							ListElement deviceElement = mDevicesList.get(i);
							String p = deviceElement.getParent();
							boolean hasChild = deviceElement.isMhasChild();
							if ("-1".equals(pId)) {
								if (p != null && p.equals(pId)) {
									deviceElement.setLevel(nextLevel);
									deviceElement.setExpanded(false);
									mDeportmentsList.add(0, deviceElement);
								}
							} else {
								if (p != null && p.equals(pId) && hasChild) {
									deviceElement.setLevel(nextLevel);
									deviceElement.setExpanded(false);
									mDeportmentsList.add(0, deviceElement);
								}
							}

						}
						mTreeViewAdapter.notifyDataSetChanged();
						int nLevel = level - 1;
						String nParentId = mParentId;
						TextView child = new TextView(PlayBackActivity.this);
						// The breadcrumb entry is the underlined title followed by ">".
						child.setText(Html.fromHtml("<u>" + titleString + "</u>"));
						child.append(">");
						child.setTextSize(20);
						child.setOnClickListener(new BackClick(nLevel, nParentId));
						mCatalogLayout.addView(child);
					} else {
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							for (int i = position + 1; i < mDeportmentsList.size(); i++) {
								if (deviceElement.getLevel() >= mDeportmentsList.get(i).getLevel())
									break;
								temp.add(mDeportmentsList.get(i));
							}

							mDeportmentsList.removeAll(temp);
							mTreeViewAdapter.notifyDataSetChanged();
						} else {
							if (mDeportmentsList.get(position).getIsOnline() == 1) {
								mDeportmentsList.get(position).setExpanded(true);
								int nextLevel = mDeportmentsList.get(position).getLevel() + 1;
								for (int i = mDevicesList.size() - 1; i > 0; i--) {
									ListElement deviceElement = mDevicesList.get(i);
									String p = deviceElement.getParent();
									boolean hasChild = deviceElement.isMhasChild();
									String pId = mDeportmentsList.get(position).getId();
									if ("-1".equals(pId)) {
										if (p != null && p.equals(pId)) {
											deviceElement.setLevel(nextLevel);
											deviceElement.setExpanded(false);
											mDeportmentsList.add(position + 1, deviceElement);
										}
									} else if (!hasChild) {
										if (p != null && p.equals(pId)) {
											deviceElement.setLevel(nextLevel);
											deviceElement.setExpanded(false);
											mDeportmentsList.add(position + 1, deviceElement);
										}
									}
								}
								mTreeViewAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}

		});
	}

	/**
	 * Returns 1 when a window with a player shows this camera, and 2 when the first download found
	 * for it is playing, paused or waiting. It returns 0 otherwise, including for a stopped or
	 * failed download or no download at all.
	 */
	private int checkState(String cameraid) {

		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i].surfacePlayer != null && mSurfaceWindow[i].cameraid.equals(cameraid)) {
				return 1;
			}
		}
		List<DownloadInfo> downloadInfos = mPreviewInstance.getmDownloadInfos();
		if (downloadInfos == null || downloadInfos.size() == 0) {
			return 0;
		} else {
			for (int i = 0; i < downloadInfos.size(); i++) {
				if (cameraid.equals(downloadInfos.get(i).getCameraid())) {
					PlayerState state = downloadInfos.get(i).getDownLoader().getState();
					switch (state) {
					case Playing:
						return 2;
					case Pause:
						return 2;
					case Stop:
						return 0;
					case Error:
						return 0;
					case Waitting:
						return 2;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * A tap on another window moves the selection. An empty old window loses its highlight, sound
	 * follows to the new window if it plays, the border colours swap, and the seek bar, time
	 * labels and play icon show the new window. A tap on the chosen window only sets isChoose.
	 * Either way, in landscape a tap on a playing window shows the control bar and restarts the
	 * five-second hide.
	 */
	public class SimpleClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v != mSurfaceWindow[mCurrentChooseId].SurfaceView) {
				isChoose = false;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (v == mSurfaceWindow[i].SurfaceView) {
						if (i != mCurrentChooseId) {
							if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null) {
								mSurfaceWindow[mCurrentChooseId].SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
							}
							if (mSoundOn && mSurfaceWindow[i].surfacePlayer != null) {
								for (int j = 0; j < WINDOWCOUNT; j++) {
									if (mSurfaceWindow[j].surfacePlayer != null) {
										mSurfaceWindow[j].surfacePlayer.stopSound();
									}
								}
								mSurfaceWindow[i].surfacePlayer.playSound();
							}
							mSurfaceWindow[mCurrentChooseId].SurfaceBack.setBackgroundColor(mSurfaceBackUnChooseColor);
							mCurrentChooseId = i;
							mPreviewInstance.setTempPreview(mSurfaceWindow[mCurrentChooseId].SurfaceView);
							if (!isPortrait && mSurfaceWindow[mCurrentChooseId].surfacePlayer == null) {
								mControlLayout.setVisibility(View.GONE);
								stopHide();
							}
							if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null) {
								mSurfaceWindow[mCurrentChooseId].SurfaceView.setBackgroundResource(mSurfaceChooseRes);
								mSeekBar.clear();
								mStartTimeView.setText("00:00");
								mEndTimeView.setText("00:00");
								mPlayButton.setImageResource(R.drawable.playback_play);
							} else {
								// The bar spans the record: max is endTime minus startTime in
								// seconds, and progress is the last reported position minus
								// startTime.
								mSeekBar.setMax(mSurfaceWindow[mCurrentChooseId].endTime - mSurfaceWindow[mCurrentChooseId].startTime);
								mSeekBar.setProgress(mSurfaceWindow[mCurrentChooseId].currentPlayTime - mSurfaceWindow[mCurrentChooseId].startTime);
								mStartTimeView.setText(toDate(mSurfaceWindow[mCurrentChooseId].startTime, 2));
								mEndTimeView.setText(toDate(mSurfaceWindow[mCurrentChooseId].endTime,2));
								if (mSurfaceWindow[mCurrentChooseId].playState == PlayerState.Playing) {
									mPlayButton.setImageResource(R.drawable.playback_pause);
								} else {
									mPlayButton.setImageResource(R.drawable.playback_play);
								}
							}
							mSurfaceWindow[mCurrentChooseId].SurfaceBack.setBackgroundColor(mSurfaceBackChooseColor);
							break;
						}
					}
				}
			} else {
				isChoose = true;
			}
			if (!isPortrait && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
				if (mbHideBar) {
					mControlLayout.setVisibility(View.VISIBLE);
					resetHide();
				} else {
					mControlLayout.setVisibility(View.VISIBLE);
					startHide();
				}
			}
		}
	}

	/**
	 * Per-window state. Times are seconds since the epoch: startTime and endTime bound the record
	 * being played, and currentPlayTime is the last position onPlayPos reported.
	 * surfaceRecordInfos and currentIndex hold the records from DateActivity and the one playing,
	 * and cameraid names the channel. canSnapshot turns true at the first resolution report.
	 */
	private class surfaceWindow {
		public LinearLayout SurfaceBack;
		public BasicGLSurfaceView SurfaceView;
		public LinearLayout SurfaceFrame;
		public int endTime;
		public PlayerState playState;
		public int startTime;
		public PlayBackPlayer surfacePlayer;
		// The playback session of surfacePlayer, released when a seek on it fails.
		public int urlSessionID;
		public List<RecordInfo> surfaceRecordInfos;
		public int currentIndex;
		public String cameraid;
		public boolean canSnapshot = false;
		public int currentPlayTime;
		private int endTimeofDay;

		/**
		 * Binds window i to its views and resets it to stopped. The view gets this activity as
		 * touch listener, which feeds the gesture detector, and a SimpleClick for selection.
		 */
		public void Init(int i) {
			SurfaceFrame = (LinearLayout) findViewById(mSurfaceFrameRes[i]);
			SurfaceBack = (LinearLayout) findViewById(mSurfaceBackRes[i]);
			SurfaceView = (BasicGLSurfaceView) findViewById(mSurfaceViewRes[i]);
			playState = PlayerState.Stop;
			startTime = 0;
			endTime = 0;
			endTimeofDay = 0;
			currentPlayTime = 0;
			SurfaceView.init(PlayBackActivity.this);
			if (isPortrait) {
				SurfaceView
						.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, (int) (previewWidth * mWindowScale)));
				SurfaceFrame.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, previewWidth));
				SurfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth + 4, previewWidth + 4));// 这个长度保持pr+4就可以了
			} else {
				SurfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h, previewHeight_h));
				SurfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h + 4, previewHeight_h + 4));
			}
			SurfaceView.setOnTouchListener(PlayBackActivity.this);
			SurfaceView.setOnClickListener(new SimpleClick());
		}

		public void choose() {
			SurfaceView.setBackgroundResource(mSurfaceChooseRes);
			SurfaceBack.setBackgroundColor(mSurfaceBackChooseColor);
		}
	}

	/**
	 * Handles breadcrumb entries and the back button. Level -1 rebuilds the top: every row with no
	 * parent, including the favourites header at index 0. Any other level shows the rows with
	 * children whose parent is parentId, and takes mLevel and mParentId from the parentId row, so
	 * the next back step goes one level higher. The scan runs backwards and inserts at 0, so rows
	 * keep build order.
	 */
	public class BackClick implements View.OnClickListener {
		private int level;
		private String parentId;

		public BackClick(int level, String parentId) {
			this.level = level;
			this.parentId = parentId;
		}

		public void onClick(View view) {
			// The back button's BackClick was built with fixed values, so a click on it reads the
			// current mLevel and mParentId instead.
			if (view == mBack) {
				level = mLevel;
				parentId = mParentId;
			}
			int nextLevel = level + 1;

			if (level == -1) {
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
				for (int i = mDevicesList.size() - 1; i >= 0; i--) {
					ListElement deviceElement = mDevicesList.get(i);
					String p = deviceElement.getParent();
					if (p != null && p.equals(parentId)) {
						if (deviceElement.isMhasChild()) {
							deviceElement.setLevel(nextLevel);
							deviceElement.setExpanded(false);
							mDeportmentsList.add(0, deviceElement);
						}
					}
					// Only the first match found walking backwards, the last such row in build
					// order, sets the next back step.
					if (deviceElement.getId().equals(parentId)) {
						if (bIsfirst) {
							bIsfirst = false;
							mParentId = deviceElement.getParent();
							mLevel = deviceElement.getLevel() - 1;
						}
					}
				}

				mTreeViewAdapter.notifyDataSetChanged();
			}
			// A breadcrumb tap removes its own entry and every entry after it: tapping B in "A> B>
			// C>" leaves "A>". The back button removes just the last entry.
			if (view != mBack) {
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
			} else {
				mCatalogLayout.removeViewAt(mCatalogLayout.getChildCount() - 1);
			}
		}
	}

	/**
	 * Draws the rows of mDeportmentsList. getCount reads that list directly, and getItem and
	 * getItemId return the position.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private int mIconCollapse = R.drawable.micon;
		private int mIconExpand = R.drawable.icon_choose;

		public TreeViewAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mDeportmentsList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through the ViewHolder tag. Tree modes indent 35 px per level, so level
		 * 2 gets 70 px; folder mode does not indent, except that channel rows get 35 px.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
				holder.textTitle = (TextView) convertView.findViewById(R.id.changel_item_desc);
				holder.chooseIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int level = mDeportmentsList.get(position).getLevel();
			if (mTreeType == 1 || mTreeType == 2) {// 如果是树形方式的话，处理缩进问题
				holder.Expandicon.setPadding(level * 35, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
			} else if (mTreeType == 3) {
				holder.Expandicon.setPadding(0, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
			}
			holder.textTitle.setText(mDeportmentsList.get(position).getOutlineTitle());
			ListElement l = mDeportmentsList.get(position);

			holder.Expandicon.setVisibility(View.VISIBLE);
			holder.Expandicon.setImageResource(mIconCollapse);
			// Rows that report no parent get the department icon. Rows with children get a device
			// icon chosen by type id: 0x10001 and 0x10002 on "3.0", 1 and 2 elsewhere, and the
			// default pair for any other type. An offline device gets the down image and keeps the
			// collapsed icon. The remaining rows are channels and get no expand icon.
			if (!l.isMhasParent()) {
				// 处理部门的图标
				holder.deviceIcon.setBackgroundResource(R.drawable.dss_department);
				if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);
				}
			} else if (l.isMhasChild()) {
				// 处理设备的图标
				int normalImage = R.drawable.dvr_channel;
				int downImage = DVRDownImage;
				if (dssVersion.startsWith("3.0")) {
					switch (l.getDeviceTypeID()) {
					case 0x10001:
						normalImage = DVRNormalImage;
						downImage = DVRDownImage;
						break;
					case 0x10002:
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
				} else if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);
				}

			} else {
				if (mTreeType == 3) {
					holder.Expandicon.setPadding(35, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
				}

				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setBackgroundResource(R.drawable.dss_channel);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView Expandicon; // 展开的图标
			ImageView deviceIcon; // 设备的图标
			TextView textTitle; // 文字说明
			ImageView chooseIcon;
		}
	}

	/**
	 * Walks the department tree depth first: the department's own row, then its sub-departments,
	 * then its devices at level+1 and their channels at level+2. In mode 1 only departments that
	 * pass hasCodeDevice get a row, all at level 0 without a parent. In other modes every
	 * department gets a row; level-0 rows also go into the visible list and deeper ones name
	 * parentID.
	 */
	private void getChannelByDepart(Department rootD, int level, String parentID) {

		Stack<Device> devices = rootD.getDevice();
		int len = devices.size();
		
		if (mTreeType == 1) {
			if (len > 0 && hasCodeDevice(devices)) {
				level = 0;
				if (!DepTempMap.containsKey(rootD.getId())) {
					ListElement department = new ListElement(rootD.getId(), null, rootD.getName(), false, true, null,
							level, false, 1, -1,-1);
					mDeportmentsList.add(department);
					mDevicesList.add(department);
					DepTempMap.put(rootD.getId(), 1);
				}
			}
		} else {
			if (!DepTempMap.containsKey(rootD.getId())) {
				ListElement department;
				if (level == 0) {
					department = new ListElement(rootD.getId(), null, rootD.getName(), false, true, null,
							level, false, 1, -1,-1);
					mDeportmentsList.add(department);
				} else {
					department = new ListElement(rootD.getId(), null, rootD.getName(), false, true, parentID,
							level, false, 1, -1,-1);
				}
				mDevicesList.add(department);
				DepTempMap.put(rootD.getId(), 1);
			}
		}

		Stack<Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++) {
				getChannelByDepart(otherDs.get(j), level + 1, rootD.getId());
			}
		}

		for (int i = 0; i < len; i++) {
			DHCFLGetFileResponse.Device device = devices.get(i);

			Stack<Channel> channels = device.getChannel();
			int clen = channels.size();
			// A device whose id is not in the shared status map gets state 2; otherwise the map's
			// value is used. The map is read while holding its own monitor.
			int s = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				HashMap<String, Integer> devicesStatus = DeviceStatus.getInstance().devicesStatus;
				if (devicesStatus.containsKey(device.getId())) {
					int state = devicesStatus.get(device.getId());
					if (s != state) {
						s = state;
					}
				}
			}
			if (!DevTempMap.containsKey(device.getId())) {
				// Only a device whose channel count is not 0 gets a row and an mDevices entry; its
				// channels are still handled below either way.
				if (device.getChannelCount() != 0) {
					ListElement deviceEle = new ListElement(device.getId(), null, device.getTitle(), true, true, rootD.getId(),
							level + 1, false, s, device.getTypeid(),device.getAssistStream());
					mDevicesList.add(deviceEle);
					DevTempMap.put(device.getId(), 1);
					mDevices.put(device.getId(), device);
				}
			}

			// Rights arrive as comma-separated 1-based channel numbers. They are stored 0-based
			// and matched against a channel's position j in the device's list, so "1,3" grants the
			// first and third channels. Each entry must parse as an integer, or Integer.valueOf
			// throws.
			String playbackRight = device.getPlaybackRight();
			Map<Integer, Integer> playbackRightMap = new HashMap<Integer, Integer>();
			if (playbackRight != null) {
				String[] rights = playbackRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					playbackRightMap.put(Integer.valueOf(rights[j]) - 1, 1);
				}
			}

			String downLoadRight = device.getDownloadRight();
			Map<Integer, Integer> downLoadRightMap = new HashMap<Integer, Integer>();
			if (downLoadRight != null) {
				String[] rights = downLoadRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					downLoadRightMap.put(Integer.valueOf(rights[j]) - 1, 1);
				}
			}

			for (int j = 0; j < clen; j++) {
				Channel channel = channels.get(j);
				if (!CTempMap.containsKey(channel.getId())) {
					ListElement channelEle = new ListElement(channel.getId(), channel.getNum(), channel.getTitle(),
							true, false, device.getId(), level + 2, false, 1, -1,device.getAssistStream());
				
					if(playbackRightMap.containsKey(j)){
						
						channelEle.setPlaybackRight(true);
					}else{
						channelEle.setPlaybackRight(false);
					}
					if(downLoadRightMap.containsKey(j)){
						channelEle.setDownLoadRight(true);
					}else{
						channelEle.setDownLoadRight(false);
					}
					mDevicesList.add(channelEle);
					CTempMap.put(channel.getId(), 1);
				}
			}
		}
	}

	/**
	 * Same walk as getChannelByDepart, with these differences: departments are keyed by their
	 * coding, and one seen-map holds departments, devices and channels. The device type id is
	 * parsed from text, no rights are set, and channels are added only together with their device.
	 */
	private void getChannelByDepart3_0(DHCFLGetFileResponse.Department rootD, int level, String parentID) {

		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
		int len = devices.size();
		if (mTreeType == 1) {
			if (len > 0 && hasCodeDevice(devices)) {
				level = 0;
				if (!mTempMap.containsKey(rootD.getCoding())) {
					ListElement department = new ListElement(rootD.getCoding(), null, rootD.getName(), false, true, null,
							level, false, 1, -1,-1);
					mDeportmentsList.add(department);
					mDevicesList.add(department);
					mTempMap.put(rootD.getCoding(), 1);
				}
			}
		} else {
			if (!mTempMap.containsKey(rootD.getCoding())) {
				ListElement department;
				if (level == 0) {
					department = new ListElement(rootD.getCoding(), null, rootD.getName(), false, true, null,
							level, false,1, -1,-1);
					mDeportmentsList.add(department);
				} else {
					department = new ListElement(rootD.getCoding(), null, rootD.getName(), false, true, parentID,
							level, false, 1, -1,-1);
				}
				mDevicesList.add(department);
				mTempMap.put(rootD.getCoding(), 1);
			}
		}

		Stack<Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++) {
				getChannelByDepart3_0(otherDs.get(j), level + 1, rootD.getCoding());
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
				HashMap<String, Integer> devicesStatus = DeviceStatus.getInstance().devicesStatus;
				if (devicesStatus.containsKey(device.getId())) {
					int state = devicesStatus.get(device.getId());
					if (s != state) {
						s = state;
					}
				}
			}
			if (!mTempMap.containsKey(device.getId())) {
				if (device.getChannelCount() != 0) {
					ListElement deviceEle = new ListElement(device.getId(), null, device.getName(), true, hasChannel,
							rootD.getCoding(), level + 1, false, s,Integer.parseInt(device.getType()),device.getAssistStream());
					mDevicesList.add(deviceEle);
					mTempMap.put(device.getId(), 1);
					for (int j = 0; j < clen; j++) {
						DHCFLGetFileResponse.Channel channel = channels.get(j);
						if (!mTempMap.containsKey(channel.getId())) {
							ListElement channelEle = new ListElement(channel.getId(), channel.getNum(),
									channel.getName(), true, false, device.getId(), level + 2, false,	1, -1,device.getAssistStream());
							mDevicesList.add(channelEle);
							mTempMap.put(channel.getId(), 1);
						}
					}
				}
			}
		}
	}

	/**
	 * On servers whose version starts with "2.2" it always returns true. Otherwise it is true when
	 * any device's type id lies in the DEVICE_BASE range, and false for an empty stack.
	 */
	private boolean hasCodeDevice(Stack<Device> devices) {
		if (!dssVersion.startsWith("2.2")) {
			for (Device d : devices) {
				int type = d.getTypeid();
				if (type >= DEVICE_BASE && type < DECODER_BASE) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Hands the channel to DateActivity, with the chosen window's index as request code so that
	 * onActivityResult knows which window to fill. The window's view and current player go through
	 * PreviewInstance, and the player used afterwards comes back the same way.
	 */
	private void getUrl(String deviceId, int num, String channelId, boolean hasPlaybackRight, boolean hasDownloadRight) {
		String cameraid = null;
		if (dssVersion.startsWith("3.0")) {
			cameraid = new StringBuilder(String.valueOf(deviceId)).append("$").append(num).toString();
		} else {
			cameraid = new StringBuilder(String.valueOf(deviceId)).append("$").append(num - 1).toString();
		}
		Intent intent = new Intent();
		intent.putExtra("index", mCurrentChooseId);
		intent.putExtra("cameraid", cameraid);
		intent.putExtra("source", mSource);
		intent.putExtra("highVersion", true);
		intent.putExtra("playbackRight", hasPlaybackRight);
		intent.putExtra("downloadRight", hasDownloadRight);
		intent.setClass(PlayBackActivity.this, DateActivity.class);
		mPreviewInstance.setTempPreview(mSurfaceWindow[mCurrentChooseId].SurfaceView);
		mPreviewInstance.setTempPlayBackPlayer(mSurfaceWindow[mCurrentChooseId].surfacePlayer);
		startActivityForResult(intent, mCurrentChooseId);
	}

	/**
	 * Sound is stopped before the player. The window keeps its record list, camera id and times.
	 * Snapshots stay off until a new player reports a resolution. The seek bar, time labels and
	 * play icon show the chosen window, so only its close resets them.
	 */
	private void close(int index) {
		if (index == mCurrentChooseId) {
			mSeekBar.clear();
			mStartTimeView.setText("00:00");
			mEndTimeView.setText("00:00");
			mPlayButton.setImageResource(R.drawable.playback_play);
		}
		if (mSurfaceWindow[index].surfacePlayer != null) {
			mSurfaceWindow[index].surfacePlayer.stopSound();
			mSurfaceWindow[index].surfacePlayer.stop();
			mSurfaceWindow[index].surfacePlayer = null;
			mSurfaceWindow[index].canSnapshot = false;
			if (index == mCurrentChooseId) {
				mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceChooseRes);
			} else {
				mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
			}
		}
	}

	/**
	 * Each index is closed in turn; the seek bar and labels are reset when the chosen index is
	 * reached.
	 */
	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			close(i);
		}
	}

	/**
	 * Only a playing window that has reported a resolution can be captured, and only while
	 * external storage is mounted. The click sound plays before the view writes the JPEG. A false
	 * return or unmounted storage shows a failure message; a window not yet ready shows nothing.
	 */
	private void snapShot() {
		if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
			if (mSurfaceWindow[mCurrentChooseId].canSnapshot) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Date now = new Date();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					String strFileName = PICTUREPATH + df.format(now) + ".jpg";
					mMusicCapture.playSound(0, 0);
					boolean ret = mSurfaceWindow[mCurrentChooseId].SurfaceView.snapPicture(strFileName, IMAGEQUALITY);
					if (ret) {
						Toast.makeText(this, R.string.snapshot_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Sound plays only on the chosen window. SimpleClick moves it when the selection changes, and
	 * onPause stops it.
	 */
	private void sound() {
		if (mSoundOn) {
			if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
				mSurfaceWindow[mCurrentChooseId].surfacePlayer.stopSound();
			}
			mSoundBtn.setImageResource(mSoundOffRes);
			mSoundOn = false;
		} else {
			mSoundBtn.setImageResource(mSoundOnRes);
			mSoundOn = true;
			if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
				mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
			}
		}
	}

	/**
	 * The download list opens with request code 5.
	 */
	private void openDownloadList() {
		Intent intent = new Intent();
		intent.setClass(PlayBackActivity.this, DownloadList.class);
		startActivityForResult(intent, 5);
	}

	/**
	 * Runs on a new thread and expects type 1, 2 or 3. Type 1 reopens: it stops the window's
	 * player, asks for a playback URL and session, builds a new player on the window's view and
	 * plays, on "3.0" servers with a clock range from beginTime to endTime. Type 2 moves the
	 * existing player by clock range, and type 3 by byte offset. Failures post an error dialog;
	 * success posts the Playing state only while a progress dialog is showing.
	 */
	private void playBack(RecordInfo recordInfo, int windowIndex, int type, int endTime, int beginTime) {
		StringBuffer urlTmp = new StringBuffer();
		final int index = windowIndex;
		Log.d("ee", index + "");
		Thread thread = new Thread() {
			public void run() {
				// getPlayBackurl fills urlTmp and this one-element array as out values.
				int[] urlSessionID = new int[1];
				if (type == 1) {
					isConnect = true;
					if (dssVersion.startsWith("3.0")) {
						isDrag = true;
					}
					// The window's old player is stopped before the new URL is requested, so the
					// old stream ends first.
					stopPlayBack(index);
					int nRet = DHClientManager.getCMSClientSingleInstance().getPlayBackurl(mSource, recordInfo.getmSsId(), recordInfo.getmFileHandle(), recordInfo.getmDiskId(), mSurfaceWindow[index].cameraid, recordInfo.getmFileName(), urlTmp, urlSessionID);
					if (nRet != 0) {
						// Known server codes get their own message, and any other non-zero code
						// shows the timeout text. The message id reaches the posted dialog through
						// the errorCode field; the dialog's button also closes the progress
						// dialog.
						switch (nRet) {
						case 432:
							errorCode = R.string.url_NO_DEVICE;
							break;
						case 431:
							errorCode = R.string.url_INVALID_CAMERA_ID;
							break;
						case 433:
							errorCode = R.string.url_SESSION_EXIST;
							break;
						case 1002:
							errorCode = R.string.url_NET_WAIT_TIMEOUT;
							break;
						case 1101:
							errorCode = R.string.url_LOGIC_USER_NOT_LOGIN;
							break;
						default:
							errorCode = R.string.login_WAIT_TIMEOUT;
						}
						if(!PlayBackActivity.this.isFinishing()){
							mHandler.post(new Runnable() {
								public void run() {
									if (index == mCurrentChooseId) {
										mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceChooseRes);
									} else {
										mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
									}
									new AlertDialog.Builder(PlayBackActivity.this).setMessage(errorCode).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											mProgressDialog.dismiss();
										}
									}).show();
								}
							});
						}
					} else {
						Log.d("ee", index + "");
						// The player is built from the URL, the window's view, the session id and
						// the record length.
						mSurfaceWindow[index].surfacePlayer = DHClientManager.getCMSClientSingleInstance().createPlayBackPlayer(urlTmp.toString(),
								mSurfaceWindow[index].SurfaceView, urlSessionID[0], true, recordInfo.getmLength());
						mSurfaceWindow[index].urlSessionID = urlSessionID[0];
						int playFlag = -1;
						if (dssVersion.startsWith("3.0")) {
							isDrag = true;
							String bTime = toClockDate(beginTime);
							String eTime = toClockDate(endTime);
							// The "3.0" player starts with "clock=" followed by the begin and end
							// times from toClockDate, joined by "-".
							String clock = "clock=" + bTime + "-" + eTime;
							playFlag = mSurfaceWindow[index].surfacePlayer.play3_0(clock);
						} else {
							Log.d("ee", index + "");
							playFlag = mSurfaceWindow[index].surfacePlayer.play(null);
						}
						if (mSoundOn) {
							mSurfaceWindow[index].surfacePlayer.playSound();
						}
						// On a failed start the session is released and the player dropped. The
						// error dialog and the progress dismissal happen only while the activity
						// is not finishing.
						if (playFlag < 0) {
							mHandler.post(new Runnable() {
								public void run() {
									mSeekBar.clear();
								}
							});
							DHClientManager.getCMSClientSingleInstance().stopPlaybackRequest(urlSessionID[0]);
							mSurfaceWindow[index].surfacePlayer = null;
							if(!PlayBackActivity.this.isFinishing()){
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
								}
							mHandler.post(new Runnable() {
								public void run() {
									if (index == mCurrentChooseId) {
										mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceChooseRes);
									} else {
										mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
									}
									new AlertDialog.Builder(PlayBackActivity.this).setMessage(getString(R.string.openChannelFailed)).setPositiveButton(R.string.confirm, null).show();
								}
							});
							isConnect = false;
							return;
							}
						}else{
							isDrag = false;
						}
						// Once playing, the window's background is cleared so the video shows, and
						// the bar's max becomes the record length in seconds, for example 5400 -
						// 3600 = 1800. Outside "3.0" the bar is cleared; on "3.0" it is left as
						// the seek set it.
						mHandler.post(new Runnable() {
							public void run() {
								mSurfaceWindow[index].SurfaceView.setBackgroundResource(0);
								if (!dssVersion.startsWith("3.0")) {
									mSeekBar.clear();
								}
								mSeekBar.setMax(recordInfo.getmEndTime() - recordInfo.getmStartTime());
								mStartTimeView.setText(toDate(recordInfo.getmStartTime(),2));
								mEndTimeView.setText(toDate(recordInfo.getmEndTime(),2));
							}
						});
						// The listener is registered with the window index, which player callbacks
						// pass back as flg to index mSurfaceWindow. currentPlayTime stays 0 until
						// the first position report.
						mSurfaceWindow[index].SurfaceView.enableRender(true);
						mSurfaceWindow[index].surfacePlayer.setPalyerListener(index, PlayBackActivity.this);
						mSurfaceWindow[index].startTime = recordInfo.getmStartTime();
						mSurfaceWindow[index].endTime = recordInfo.getmEndTime();
						mSurfaceWindow[index].currentPlayTime = 0;
					}
				} else {
					int playFlag = -1;
					if (type == 2) {
						if (dssVersion.startsWith("3.0")) {
							playFlag = mSurfaceWindow[index].surfacePlayer.move(toClockDate(beginTime), toClockDate(endTime));
						} else {
							playFlag = mSurfaceWindow[index].surfacePlayer.move(toClockDate(beginTime), toClockDate(endTime));
						}
					} else if (type == 3) {
						// Type 3 converts the time to a byte offset in the file and moves there.
						int rangeBegin = getRangeBegin(recordInfo, beginTime);
						playFlag = mSurfaceWindow[index].surfacePlayer.move(rangeBegin);
					}
					if (playFlag < 0) {
						// This thread asked for no URL: the window's own session is released.
						DHClientManager.getCMSClientSingleInstance().stopPlaybackRequest(mSurfaceWindow[index].urlSessionID);
						stopPlayBack(index);
						if(!PlayBackActivity.this.isFinishing()){
						mHandler.post(new Runnable() {
							public void run() {
								if (index == mCurrentChooseId) {
									mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceChooseRes);
								} else {
									mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
								}
								new AlertDialog.Builder(PlayBackActivity.this).setMessage(getString(R.string.openChannelFailed)).setPositiveButton(R.string.confirm, null).show();
							}
						});
						isConnect = false;
						return;
						}
					}
				}
				// Only callers that showed a progress dialog get the Playing state and the pause
				// icon set here, on the UI thread. A plain type 3 seek leaves that to
				// onStopTrackingTouch.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mHandler.post(new Runnable() {
						public void run() {
							isConnect = false;
							mSurfaceWindow[index].playState = PlayerState.Playing;
							mPlayButton.setImageResource(R.drawable.playback_pause);
							mProgressDialog.dismiss();
						}
					});
				}
			}
		};
		thread.start();
	}

	/**
	 * Works like close without the UI: it stops sound and player and empties the slot, leaving the
	 * seek bar, the background and canSnapshot as they are.
	 */
	private void stopPlayBack(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			mSurfaceWindow[index].surfacePlayer.stopSound();
			mSurfaceWindow[index].surfacePlayer.stop();
			mSurfaceWindow[index].surfacePlayer = null;
		}
	}

	private int getRangeBegin(RecordInfo recordInfo, int currentTime) {
		int fileLen = recordInfo.getmLength();
		int fileStartTime = recordInfo.getmStartTime();
		int fileEndTime = recordInfo.getmEndTime();
		// Maps a time linearly onto the file's byte length. A file from 1000 to 2000 s with 50000
		// bytes and a currentTime of 1250 gives 250 * 50000 / 1000 = 12500. The end time must be
		// greater than the start time, or the integer division throws. The product is long
		// arithmetic, so a long or large file does not overflow; the result is at most fileLen.
		int rangeBegin = (int) ((long) (currentTime - fileStartTime) * fileLen / (fileEndTime - fileStartTime));
		return rangeBegin;
	}

	/**
	 * With RESULT_OK from DateActivity, requestCode is the window to fill. Times and session come
	 * from the extras, the player and record list from PreviewInstance, and playing starts at
	 * record 0. The screen registers as listener again and closes the channel list.
	 * RESULT_CANCELED closes this screen as well, reporting RESULT_OK to its own caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			DHClientManager.instance().setDMSListeners(this);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
			mDeviceListWindow.dismiss();
			final int index = requestCode;
			mSurfaceWindow[requestCode].startTime = data.getExtras().getInt("startTime");
			mSurfaceWindow[requestCode].endTime = data.getExtras().getInt("endTime");
			mSurfaceWindow[requestCode].endTimeofDay = data.getExtras().getInt("endTimeOfDay");
			mSurfaceWindow[requestCode].SurfaceView.setBackgroundResource(0);
			mSurfaceWindow[requestCode].surfacePlayer = mPreviewInstance.getTempPlayBackPlayer();
			mSurfaceWindow[requestCode].urlSessionID = data.getExtras().getInt("urlSessionID");
			mSurfaceWindow[requestCode].surfaceRecordInfos = mPreviewInstance.getTempRecordInfos();
			mSurfaceWindow[requestCode].currentIndex = 0;
			mSurfaceWindow[requestCode].cameraid = data.getExtras().getString("cameraid");
			mSurfaceWindow[requestCode].playState = PlayerState.Playing;
			// The flag is only stored here; onResume, which runs after this result, closes the
			// window.
			mNotSupportResolution = data.getExtras().getBoolean("notSupportRevolution");
			if (mNotSupportResolution) {
				notSupportIndex = requestCode;
			}
			mSurfaceWindow[requestCode].surfacePlayer.setPalyerListener(index, this);
			mHandler.post(new Runnable() {
				public void run() {
					mStartTimeView.setText(toDate(mSurfaceWindow[index].startTime,2));
					mEndTimeView.setText(toDate(mSurfaceWindow[index].endTime,2));
					mSeekBar.clear();
					mSeekBar.setMax(mSurfaceWindow[index].endTime - mSurfaceWindow[index].startTime);
					mPlayButton.setImageResource(R.drawable.playback_pause);
				}
			});
			// After a new player joins, sound is moved to the chosen window.
			if (mSoundOn) {
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (mSurfaceWindow[i].surfacePlayer != null) {
						mSurfaceWindow[i].surfacePlayer.stopSound();
					}
				}
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_OK, null);
			exit();
		} else {
			// Back or cancel on the date screen or the download list: their listeners give way.
			DHClientManager.instance().setDMSListeners(this);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		}
	}

	/**
	 * Rendering stops on every window with a player, and sound stops on the chosen one, the only
	 * window that plays it. The null check matters because exit empties mSurfaceWindow before
	 * finish leads here.
	 */
	protected void onPause() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i] != null && mSurfaceWindow[i].surfacePlayer != null) {
				if (mSoundOn) {
					if (i == mCurrentChooseId) {
						mSurfaceWindow[mCurrentChooseId].surfacePlayer.stopSound();
					}
				}
				mSurfaceWindow[i].SurfaceView.enableRender(false);
			}
		}
		super.onPause();
	}

	protected void onResume() {

		// In full screen only the chosen window resumes rendering, because the others are hidden.
		// Sound comes back on the chosen window, where onPause stopped it.
		if (!isFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mSurfaceWindow[i].surfacePlayer != null) {
					mSurfaceWindow[i].SurfaceView.enableRender(true);
					if (mSoundOn && i == mCurrentChooseId) {
						mSurfaceWindow[i].surfacePlayer.playSound();
					}
				}
			}
		} else {
			if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
				mSurfaceWindow[mCurrentChooseId].SurfaceView.enableRender(true);
				if (mSoundOn) {
					mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
				}
			}
		}
		// Posting delays the close until the resume has completed; the toast and the close are
		// skipped if the screen is finishing.
		if (mNotSupportResolution) {
			mHandler.post(new Runnable() {
				public void run() {
					if(!PlayBackActivity.this.isFinishing()){
					Toast.makeText(PlayBackActivity.this, getString(R.string.resolutionNotSupport), 2000).show();
					close(notSupportIndex);
					mNotSupportResolution = false;
					notSupportIndex = 0;
					}
				}
			});
		}
		super.onResume();
	}

	/**
	 * All gesture and double-tap callbacks return false, so the touch is not consumed and the
	 * view's SimpleClick still runs.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {

	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Back is always consumed. The first press sends RESULT_OK to the caller and exits; later
	 * presses do nothing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCanClick) {
				mCanClick = false;
				setResult(RESULT_OK, null);
				exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * closeAll must run before the windows are nulled, since close reads them. Each view is
	 * uninitialised, and the sound pool, the popup reference and PreviewInstance's shared record
	 * list are released or cleared before finish.
	 */
	private void exit() {

		closeAll();
		mMusicCapture.clear();
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i] != null) {
				mSurfaceWindow[i].SurfaceView.uninit();
				mSurfaceWindow[i] = null;
			}
		}
		mDeviceListWindow = null;
		if (mPreviewInstance.getTempRecordInfos() != null) {
			mPreviewInstance.getTempRecordInfos().clear();
		}
		System.gc();
		finish();
	}

	/**
	 * True when some tree row other than listElement itself, and not under a parent containing
	 * "-1", has the id deviceId. Favourite rows are skipped, so a favourite cannot vouch for
	 * itself.
	 */
	private boolean hasDevice(String deviceId, ListElement listElement) {
		for (int i = 0; i < mDevicesList.size(); i++) {
			String parentId = mDevicesList.get(i).getParent();
			if (parentId != null && !parentId.contains("-1") && mDevicesList.get(i) != listElement) {
				if (deviceId.equals(mDevicesList.get(i).getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the right of the first row in mDevicesList whose id equals channelId, or false when
	 * no row does, as for a favourite channel no longer in the tree.
	 */
	private boolean getPlaybackRight(String channelId) {
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null) {
				if (mDevicesList.get(i).getId().equals(channelId)) {
					return mDevicesList.get(i).getPlaybackRight();
				}
			}
		}
		return false;
	}

	/**
	 * Same search as getPlaybackRight, for the download right.
	 */
	private boolean getDownloadRight(String channelId) {
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null) {
				if (mDevicesList.get(i).getId().equals(channelId)) {
					return mDevicesList.get(i).getDownLoadRight();
				}
			}
		}
		return false;
	}

	/**
	 * time is seconds since the epoch; the long cast keeps time * 1000 from overflowing int. The
	 * result uses the device's default time zone: type 2 gives HH:mm and any other type HH:mm:ss.
	 * In a UTC zone 3725 s gives 01:02:05, or 01:02 with type 2.
	 */
	private String toDate(int time,int type){
		Date nDate = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long millis = (long) time * 1000;
		nDate.setTime(millis);
		String[] date = dateFormat.format(nDate).split(" ");
		if(type == 2){
			return date[1].substring(0,5);
		}
		return date[1];

	}
	/**
	 * Formats seconds since the epoch with the pattern yyyyMMdd'T'HHmmss'Z' in the default time
	 * zone; T and Z are literal letters of the pattern.
	 */
	private String toClockDate(int time) {
		Date nDate = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		long millis = (long) time * 1000;
		nDate.setTime(millis);
		return dateFormat.format(nDate);
	}
	
	@Override
	public void onPlayEvent(int flg, PlayEvent event) {
		
	}

	/**
	 * Called with the window index the listener was registered with. The window is closed when it
	 * has no further record. Otherwise the next record opens behind a progress dialog, with the
	 * index moved before the reopen starts.
	 */
	public void onPlaybackFinish(int flg) {
		// With records 0..2 in the list, currentIndex 2 closes the window and currentIndex 1 opens
		// record 2.
		if(mSurfaceWindow[flg].surfaceRecordInfos == null && mSurfaceWindow[flg].currentIndex == 0){
			mHandler.post(new Runnable() {
				public void run() {
					close(flg);
				}
			});
		}else if(mSurfaceWindow[flg].currentIndex >= mSurfaceWindow[flg].surfaceRecordInfos.size() - 1){
			mHandler.post(new Runnable() {
				public void run() {
					close(flg);
				}
			});
		}else{
			mHandler.post(new Runnable() {
				public void run() {
					mProgressDialog = ProgressDialog.show(PlayBackActivity.this, getString(R.string.wait), getString(R.string.connect));
					mProgressDialog.setCancelable(false);
				}
			});
			playBack(mSurfaceWindow[flg].surfaceRecordInfos.get(++mSurfaceWindow[flg].currentIndex), flg, 1, 0, 0);
		}
		
	}

	/**
	 * Positions are dropped while isDrag is set. Otherwise the position, converted to seconds, is
	 * stored on the window. For the chosen window, when the bar is not being dragged, the bar
	 * moves on the UI thread: start 3600 and position 3720 give progress 120. Always returns 0.
	 */
	public int onPlayPos(int flg, PlayPosInfo playPosInfo) {
		if (!isDrag) {
			final int currentId = flg;
			final long nCurTime = ProtocolDefine.getSeconds(playPosInfo.currentTime);
			Log.d("curtime", nCurTime + "");
			mSurfaceWindow[currentId].currentPlayTime = (int) nCurTime;
			if (currentId == mCurrentChooseId) {
				if (!mbTrackSeekbar) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								Log.d("aa", "beginTime: "+mSurfaceWindow[currentId].startTime+" currentTime: "+String.valueOf(nCurTime) + " endTime: " +mSurfaceWindow[currentId].endTime);
								mSeekBar.setProgress(nCurTime - mSurfaceWindow[currentId].startTime);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
		return 0;
	}

	/**
	 * The first report enables snapshots. A picture wider than 704 or taller than 576 closes its
	 * window with a message: 1280x720 is closed, 704x576 stays.
	 */
	public void onResolutionChange(final int flg, int nWidth, int nHeight) {
		mSurfaceWindow[flg].canSnapshot = true;
		if(nWidth > 704 || nHeight > 576){
			notSupportIndex = flg;
			mHandler.post(new Runnable() {
				public void run() {
					if(!PlayBackActivity.this.isFinishing()){
					Toast.makeText(PlayBackActivity.this, getString(R.string.resolutionNotSupport), 2000).show();
					close(notSupportIndex);
					
					}
				}
			});
		}
		
	}

	public void playStateChange(int flg, PlayerState state, int errorCode) {
		
	}

	/**
	 * Switches the menu, seek bar and title to the new orientation, then recomputes sizes and
	 * resizes the windows. In full screen the flag is cleared while all four windows get their
	 * normal size, then set again to enlarge the chosen one; the hidden windows stay hidden. The
	 * time popup is closed because its position belongs to the old layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
			getWidthScreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// stopHide must run while isPortrait is still false, because it does nothing in
			// portrait.
			stopHide();
			isPortrait = true;
			getHeightScreen();
		}
		getSurfaceSize();
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		if (isFullScreen) {
			isFullScreen = false;
			for(int i = 0; i < WINDOWCOUNT; i ++){
				resetSurfaceViewSize(i);
			}
			isFullScreen = true;
			resetSurfaceViewSize(mCurrentChooseId);
		} else {
			for(int i = 0; i < WINDOWCOUNT; i ++){
				resetSurfaceViewSize(i);
			}
		}
		mSeekBar.invalidate();
	}

	/**
	 * In portrait the control bar sits between the window grid and the menu, with no background.
	 * In landscape it lies along the bottom, left of the side menu, with its own background.
	 */
	private void getSeekBarLayout() {
		RelativeLayout.LayoutParams params;
		if (isPortrait) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ABOVE, R.id.playBackMenu);
			params.addRule(RelativeLayout.BELOW, R.id.four_preview);
			mControlLayout.setBackgroundResource(0);
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.LEFT_OF, R.id.playBackMenu);
			mControlLayout.setBackgroundResource(R.drawable.seekbar_bg);
		}
		mControlLayout.setLayoutParams(params);
	}

	/**
	 * Landscape starts with the control bar hidden; a tap on a playing window shows it and starts
	 * the hide timer.
	 */
	private void getWidthScreen() {
		getMenuLayout();
		getSeekBarLayout();
		mTitleLayout.setVisibility(View.GONE);
		mControlLayout.setVisibility(View.GONE);
		mControlLayout.setBackgroundResource(R.drawable.seekbar_bg);
	}

	/**
	 * Portrait keeps the title and the control bar always shown. The stopHide here has an effect
	 * only when isPortrait is still false at the call.
	 */
	private void getHeightScreen() {
		getMenuLayout();
		getSeekBarLayout();
		mTitleLayout.setVisibility(View.VISIBLE);
		mControlLayout.setVisibility(View.VISIBLE);
		mControlLayout.setBackgroundResource(0);
		stopHide();
	}

	public void funMessage(int code, String param1, String param2, String msg1, String msg2) {
		
		
	}
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
		
	}

	/**
	 * Returns 0 at once and does its work on the UI thread: every window closes, and a dialog that
	 * cannot be cancelled waits for confirmation. Confirming unregisters this screen, clears the
	 * shared download list, reports RESULT_CANCELED and exits. Nothing is shown once the screen is
	 * finishing.
	 */
	@Override
	public int disconnect() {
		if(!PlayBackActivity.this.isFinishing()){
		mHandler.post(new Runnable() {
			public void run() {
				closeAll();
				new AlertDialog.Builder(PlayBackActivity.this).setMessage(R.string.breakout).setTitle(R.string.dahua).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DHClientManager.instance().setDMSListeners(null);
						DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
						if (mPreviewInstance.getmDownloadInfos() != null) {
							mPreviewInstance.getmDownloadInfos().clear();
						}
						setResult(RESULT_CANCELED, null);
						exit();
					}
				}).show();
			}
		});
		}
		return 0;
	}

	@Override
	public void deviceGPS(String arg0, long arg1, long arg2) {
		
	}

	@Override
	public void pictureData(String arg0, int arg1, ByteBuffer arg2) {
		
	}

	@Override
	public int reconnect() {
		return 0;
	}

	/**
	 * Stores the new online state on the first visible row and on the first stored row whose id
	 * matches and whose state differs. A visible row is the same object as its stored row, so the
	 * second loop then finds nothing more to change. When a visible row changed, the UI thread
	 * collapses it if expanded and redraws the list, so a device that goes offline hides its
	 * channels.
	 */
	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {
		Log.d("aa", "deviceid: "+ deviceID + "satau: " + deviceStatus);
		boolean refresh = false;
		int index = 0;
		int i = 0;
		int len = mDeportmentsList.size();
		for (; i < len; i++) {
			if (mDeportmentsList.get(i).getId().equals(deviceID)) {
				if (deviceStatus != mDeportmentsList.get(i).getIsOnline()) {
					mDeportmentsList.get(i).setIsOnline(deviceStatus);
					index = i;
					refresh = true;
					break;

				}
			}
		}
		for (i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId().equals(deviceID)) {
				if (deviceStatus != mDevicesList.get(i).getIsOnline()) {
					mDevicesList.get(i).setIsOnline(deviceStatus);
					break;
				}
			}
		}
		if (refresh) {
			final int position = index;
			mHandler.post(new Runnable() {
				public void run() {
					if(!PlayBackActivity.this.isFinishing()){
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							for (int i = position + 1; i < mDeportmentsList.size(); i++) {
								if (deviceElement.getLevel() >= mDeportmentsList.get(i).getLevel())
									break;
								temp.add(mDeportmentsList.get(i));
							}
							mDeportmentsList.removeAll(temp);
						}
						mTreeViewAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	
		
	}
	
}
