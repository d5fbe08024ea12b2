/*
 * Shows up to four live video streams in a grid of GL surfaces and lets the user open channels,
 * record, take snapshots, steer cameras and start a voice talk. Channels are picked from a popup
 * tree. InitDeviceData loads saved favorites from a local SQLite table and flattens the server's
 * department, device and channel hierarchy into mDevicesList, while mDeportmentsList holds the
 * rows currently shown. Choosing a row calls getUrl, which asks the server for a stream URL on a
 * worker HandlerThread and binds a new Player to the selected window. The selected window index
 * mCurrentChooseId is the shared state that nearly every action reads, and callbacks from network
 * and player threads reach the views by posting to mHandler.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.Html;
import android.util.FloatMath;
import android.util.Log;
import android.util.Xml;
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.DMSClient;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.Player;
import com.dh.mm.android.client.PlayerListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.Talker;
import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewActivity extends Activity implements NetEventListener,
		PlayerListener, IViewListener {
	/**
	 * PTZ speed from the "ptz" preference, default 5; cloudFunction casts it to a byte and sends
	 * it as both step arguments of each pan-tilt command.
	 */
	private int STEP;

	/**
	 * Pixels a fling must travel along its main axis; the drift allowed across that axis is this
	 * value plus 30, so 70 px.
	 */
	private static final int FLING_MIN_DISTANCE = 40;

	private static final int FLING_MIN_VELOCITY = 100;

	/**
	 * Change in finger spacing, in pixels, that counts as a pinch zoom in full-screen mode,
	 * measured between the second finger going down and a finger lifting.
	 */
	private static final int SCALE_MIN_DISTANCE = 150;

	/**
	 * Minimum gap in milliseconds between two camera gestures; onFling ignores a fling that comes
	 * sooner after the previous fling or pinch.
	 */
	private static final int FLING_MIN_TIME = 600;

	/**
	 * Number of video windows; every per-window array and loop is sized by it, and each resource
	 * id array below must hold exactly this many entries.
	 */
	private static final int WINDOWCOUNT = 4;

	/**
	 * Snapshots are written here as timestamped JPEG files; startRecord puts recordings and their
	 * thumbnails in the video subfolder.
	 */
	private static final String PICTUREPATH = "/sdcard/snapshot/";

	/**
	 * Message codes that FreshTimerTask sends to mHandler once a second; the handler then swaps
	 * the recording or calling icon of one window.
	 */
	private static final int RECORDREFRESH = 101;

	private static final int CALLINGREFRESH = 102;

	/**
	 * Favorites are kept per login: InitDeviceData reads only the rows whose userId and ip match
	 * the current account and server.
	 */
	private static final String sql = "CREATE TABLE IF NOT EXISTS favorite(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR)";

	private PreviewInstance mPreviewInstance;

	private LinearLayout mRootLayout;

	private int mPreviewWidth_h;

	private int mPreviewHeight_h;

	/**
	 * Entry i of each of these arrays belongs to window i; surfaceWindow.Init(i) looks up that
	 * window's views with them.
	 */
	private static final int[] mSurfaceViewRes = { R.id.preview1,
			R.id.preview2, R.id.preview3, R.id.preview4 };

	private static final int[] mSurfaceBackRes = { R.id.preview1_back,
			R.id.preview2_back, R.id.preview3_back, R.id.preview4_back };

	private static final int[] mSurfaceFrameRes = { R.id.preview1_fream,
			R.id.preview2_fream, R.id.preview3_fream, R.id.preview4_fream };

	private static final int[] mSurfaceCameras = { R.id.camera1, R.id.camera2,
			R.id.camera3, R.id.camera4 };

	private static final int[] mSurfaceCallers = { R.id.calling1,
			R.id.calling2, R.id.calling3, R.id.calling4 };

	/**
	 * Drawable and border colour for the selected and the unselected window; choose and unChoose
	 * apply them, and close puts the drawable back because getUrl clears it while a stream plays.
	 */
	private static final int mSurfaceChooseRes = R.drawable.dh_select_channel_h;

	private static final int mSurfaceUnChooseRes = R.drawable.dh_select_channel_n;

	private static final int mSurfaceBackChooseColor = 0xFF00FF00;

	private static final int mSurfaceBackUnChooseColor = 0xFF888888;

	/**
	 * The icon order fixes what each grid position does in the menu click handler: close, close
	 * all, snapshot, PTZ panel, record, talk. getGridAdapter replaces the last icon or drops it.
	 */
	private static final int[] menuGridImage = { R.drawable.menuclose,
			R.drawable.menucloseall, R.drawable.menucamera,
			R.drawable.menucontrol, R.drawable.record, R.drawable.calloff };

	private static final int DVRNormalImage = R.drawable.dvr_normal;

	private static final int DVRDownImage = R.drawable.dvr_down;

	private static final int IPCNormalImage = R.drawable.ipc_channel;

	private static final int IPCDownImage = R.drawable.ipc_down;

	/**
	 * Two frames each; mHandler picks frame count % 2 every second, so the icon blinks.
	 */
	private static final int[] mRecordIcon = { R.drawable.camera_1,
			R.drawable.camera_2 };

	private static final int[] mCallingIcon = { R.drawable.calling1,
			R.drawable.calling2 };

	private static final int IMAGEQUALITY = 100;

	/**
	 * Timer and task that blink the calling icon while a talk runs; stopTalk cancels both.
	 */
	private Timer mTalkTimer;

	private TimerTask mTalkTimerTask;

	private MusicTool mMusicCapture;

	/**
	 * Talk audio object, set from a successful creatTalker until stopTalk; stopTalk resets the
	 * talk icons only while it is set.
	 */
	private Talker mTalker;

	/**
	 * Camera of the open talk session; stopTalk does nothing while this is null, so clearing it
	 * marks the session as ended.
	 */
	private String mTalkingCameraId;

	private int mTalkingSession;

	private LinearLayout mFuncLayout;

	private GridView mMenuGrid;

	private GridView mCloudGrid;

	private RelativeLayout mSoundListParent;

	private Gallery mCloudGallery;

	private ImageView mSoundView;

	private ImageView mSwitchView;

	private ImageView mTalkView;

	private RelativeLayout mTitle_include;

	private LinearLayout mHeight_screen_menuLayout;

	private ImageButton mClose;

	private ImageButton mCloseAll;

	private ImageButton mSnap;

	private ImageButton mOpenList;

	private ImageButton mCloud;

	private ImageView mTalkBtn;

	/**
	 * hasCodeDevice accepts device type ids from DEVICE_BASE up to but not including DECODER_BASE,
	 * that is 65536 to 131071.
	 */
	private final long DEVICE_BASE = 0x10000;

	private final long DECODER_BASE = 0x20000;

	/**
	 * Holds everything about one video window: its views, the Player showing in it, the recording
	 * blink timer, the device id and the rights copied from the tree row that opened it.
	 */
	private class surfaceWindow {
		public RelativeLayout SurfaceFrame;

		public RelativeLayout SurfaceBack;

		public BasicGLSurfaceView SurfaceView;

		public ImageView SurfaceRecordView;

		public ImageView surfaceCallView;

		/**
		 * Null while the window is empty; most actions check it before they touch the stream.
		 */
		public Player surfacePlayer;

		public Timer cameraTimer;

		public TimerTask cameraTimerTask;

		public String deviceId;

		/**
		 * Counts RECORDREFRESH ticks for the blinking record icon; stopRecord resets it to 0.
		 */
		public int recordIndex;

		/**
		 * Copied from the chosen tree element when a stream opens, and reset by close and by a
		 * failed getUrl; they gate the PTZ panels and talk.
		 */
		public boolean ptzRight = false;

		public boolean talkRight = false;

		/**
		 * Becomes true only in onResolutionChange, once the player reports a frame size, and false
		 * again on close or reopen; snapshots and recording need it.
		 */
		public boolean canSnapshot = false;

		public boolean isRecording = false;

		/**
		 * Binds window i to its layout views and sizes them, so it must run after onCreate has
		 * computed mPreviewWidth and the landscape sizes. In portrait the frame is square and the
		 * video is centred with a height of width × mWindowScale; a 480 px wide screen with scale
		 * 0.75 and EXTLEN 0 gives a 236 × 177 view in a 236 × 236 frame with a 240 × 240 border.
		 */
		public void Init(int i) {
			SurfaceFrame = (RelativeLayout) findViewById(mSurfaceFrameRes[i]);
			SurfaceBack = (RelativeLayout) findViewById(mSurfaceBackRes[i]);
			SurfaceView = (BasicGLSurfaceView) findViewById(mSurfaceViewRes[i]);
			SurfaceView.init(LivePreviewActivity.this);
			SurfaceRecordView = (ImageView) findViewById(mSurfaceCameras[i]);
			surfaceCallView = (ImageView) findViewById(mSurfaceCallers[i]);
			if (mIsPortrait) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						mPreviewWidth,
						(int) (mPreviewWidth * mWindowScale) - EXTLEN);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				SurfaceView.setLayoutParams(params);
				SurfaceFrame.setLayoutParams(new RelativeLayout.LayoutParams(
						mPreviewWidth, (mPreviewWidth * 1 - EXTLEN)));
				SurfaceBack
						.setLayoutParams(new LinearLayout.LayoutParams(
								mPreviewWidth + 4,
								((mPreviewWidth + 4) * 1 - EXTLEN)));

			} else {
				SurfaceView
						.setLayoutParams(new RelativeLayout.LayoutParams(
								mPreviewWidth_h, mPreviewHeight_h));
				SurfaceFrame.setLayoutParams(new RelativeLayout.LayoutParams(
						mPreviewWidth_h, mPreviewHeight_h));
				SurfaceBack.setLayoutParams(new LinearLayout.LayoutParams(
						mPreviewWidth_h + 4, mPreviewHeight_h + 4));
			}
			// Each window gets its own detector, which turns flings and pinches into PTZ commands
			// and double taps into the full-screen toggle, while SimpleClick handles window
			// selection.
			mGestureListener listener = new mGestureListener();
			GestureDetectorClass detector = new GestureDetectorClass(
					LivePreviewActivity.this, listener);
			DoubleTapListener douListener = new DoubleTapListener();
			detector.setOnDoubleTapListener(douListener);

			SurfaceView.setOnTouchListener(detector);
			SurfaceView.setOnClickListener(new SimpleClick());

		}

		/**
		 * Highlights the window with the selected drawable and border colour; unChoose puts back
		 * the plain look.
		 */
		public void choose() {
			SurfaceView.setBackgroundResource(mSurfaceChooseRes);
			SurfaceBack.setBackgroundColor(mSurfaceBackChooseColor);
		}

		public void unChoose() {
			SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
			SurfaceBack.setBackgroundColor(mSurfaceBackUnChooseColor);
		}
	}

	/**
	 * Open only inside InitDeviceData, which closes it and sets it back to null.
	 */
	private SQLiteDatabase db;

	private long mUserId;

	private String mIp;

	private String mDssVersion;

	/**
	 * getViewElement fills it with four windows; onDestroy nulls the entries.
	 */
	private surfaceWindow[] mSurfaceWindow = new surfaceWindow[WINDOWCOUNT];

	/**
	 * Display size in pixels, read in onCreate and read again in Snap after a rotation.
	 */
	private int mScreenWidth;

	private int mScreenHeight;

	private int mPreviewWidth;

	/**
	 * 20 on small screens, at most 480 × 320 in either orientation, and 0 otherwise; portrait
	 * heights are reduced by it, twice over in full-screen.
	 */
	private int EXTLEN = 0;

	/**
	 * Index 0 to 3 of the selected window. Close, record, snapshot, PTZ, talk and sound act on it,
	 * and getUrl's worker reads it when the server answers, so the new player goes to whichever
	 * window is selected at that moment.
	 */
	private int mCurrentChooseId = 0;

	/**
	 * Height-to-width ratio of a portrait video view, from the "window" preference: 1 gives 1, 2
	 * gives 0.75, 3 gives 0.5625 and any other value 1.
	 */
	private double mWindowScale;

	/**
	 * Window whose device is in a talk, or -1 when none is; close and getUrl end the talk when
	 * they act on this window.
	 */
	private int mTalkingId = -1;

	private int mType = 1;

	/**
	 * Times in milliseconds that onFling uses to space out camera gestures; pinches also update
	 * the start time.
	 */
	private long mStartFlingTime = 0;

	private long mEndFlingTime = 0;

	/**
	 * True while the selected window fills the screen and the other three are hidden with
	 * rendering off.
	 */
	private boolean mIsFullScreen = false;

	private boolean mIsPortrait = true;

	/**
	 * SimpleClick sets it when the tap landed on the window that was already selected;
	 * onSingleTapConfirmed opens the channel list only then.
	 */
	private boolean mIsChoose = false;

	private boolean mSoundOn = false;

	/**
	 * Keeps MyTouchListener's repeat thread sending PTZ commands. Every direction button shares
	 * it, so any release stops whichever loop is running.
	 */
	private boolean mIsDown = true;

	/**
	 * The direction cells of the portrait PTZ grid get their touch listeners on the first touch of
	 * the grid, when its children exist.
	 */
	private boolean mIsInit = false;

	/**
	 * Lets the back key run exit only once.
	 */
	private boolean mCanClick = true;

	/**
	 * False while a talk is being set up, so a second tap cannot start another one.
	 */
	private boolean mCanTalkClick = true;

	/**
	 * Set on the UI thread once the talker has started; drives the talk icon in both menus and the
	 * sound toggle.
	 */
	private boolean mIsTalking = false;

	/**
	 * Keeps a second share-video prompt from opening while one is showing.
	 */
	private boolean mIsShow = false;

	private ListView mTreeList;

	private LinearLayout mCatalogLayout;

	/**
	 * Short-lived arrow shown by showFlingIcon; each gesture replaces it, and it is dismissed
	 * after 500 ms.
	 */
	private PopupWindow mPopupWindow;

	/**
	 * Channel list popup, created and filled once by showDevicePopupWindow and reused after that.
	 */
	private PopupWindow mDeviceListWindow;

	/**
	 * Target of the pulsed camera command; cloudFunction fills these from mDevice_num just before
	 * MyThread reads them.
	 */
	private String mDeviceId;

	private String mChannelId;

	private int mNum;

	/**
	 * Per window "deviceId,channelId,num", written by getUrl when a stream opens. cloudFunction
	 * splits it, so PTZ needs a stream opened through getUrl.
	 */
	private String[] mDevice_num = new String[WINDOWCOUNT];

	/** 级别 */
	private int mLevel;

	/** 父元素的Id */
	private String mParentId;

	/**
	 * Tree layout from the "treeType" preference, default 1. Type 1 lists the departments that
	 * have qualifying devices as top rows, type 2 nests departments, and type 3 drills into one
	 * department at a time with a breadcrumb and a back button.
	 */
	private int mTreeType;

	/** 返回按钮 */
	private Button mBack;

	private Button mBackButton;

	/**
	 * Rows currently shown in the channel list, backing TreeViewAdapter; expanding a row inserts
	 * rows after it and collapsing removes them.
	 */
	private ArrayList<ListElement> mDeportmentsList = new ArrayList<ListElement>();

	/**
	 * Every element the list knows. Index 0 is the favorites header, added first by
	 * InitDeviceData, followed by favorites, departments, devices and channels. Expansion copies
	 * rows from here, and the rights and stream lookups search it by id; the expansion loops stop
	 * before index 0, so the header is never added as a child.
	 */
	private ArrayList<ListElement> mDevicesList = new ArrayList<ListElement>();

	/**
	 * Device objects by id, filled as device rows are created and cleared by exit.
	 */
	private HashMap<String, DHCFLGetFileResponse.Device> mDevices = new HashMap<String, DHCFLGetFileResponse.Device>();

	/**
	 * Ids already added to the lists. getChannelByDepart3_0 uses this one shared map, while
	 * getChannelByDepart keeps departments, devices and channels in the three separate maps below.
	 */
	private HashMap<String, Integer> mTempMap = new HashMap<String, Integer>();

	private HashMap<String, Integer> DepTempMap = new HashMap<String, Integer>();

	private HashMap<String, Integer> DevTempMap = new HashMap<String, Integer>();

	private HashMap<String, Integer> CTempMap = new HashMap<String, Integer>();

	private TreeViewAdapter mTreeViewAdapter = null;

	/**
	 * Shared by getUrl and startTalk; getUrl starts no request while it is showing.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * True while the channel list is shown; the popup's dismiss listener resets it so the buttons
	 * can open the list again.
	 */
	private boolean isShowWindow = false;

	/**
	 * Labels for the stream choice dialog; the chosen index plus one gives stream type 1 or 2.
	 */
	private int[] mStreamTypes = { R.string.main, R.string.deputy };

	/**
	 * Preferred stream from the "streamType" preference, default 2; a value of 1 requests stream 1
	 * for every channel.
	 */
	private int mStreamType;

	/**
	 * Resource id of the latest error text, set on worker threads and read by dialogs posted to
	 * mHandler.
	 */
	private int mErrorCode;

	private int mTalkErrorCode;

	/**
	 * Starts the worker thread, registers for network events, reads preferences and screen
	 * metrics, then builds the views; the window sizes must be known before getViewElement creates
	 * the windows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		// Every getUrl request runs in turn on this thread's looper; onDestroy quits it.
		HandlerThread handlerThread = new HandlerThread("handlerThread");
		handlerThread.start();
		mWorkHandler = new Handler(handlerThread.getLooper());

		mDssVersion = DSSInfo.getDssVersion();

		mRootLayout = (LinearLayout) findViewById(R.id.four_preview);
		// Device status, disconnect and share-video events from here on come to this activity.
		DHClientManager.instance().setDMSListeners(this);
		// 实时流回调函数设置
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);

		mPreviewInstance = PreviewInstance.getInstance();
		// User id and server ip select this login's favorites in InitDeviceData.
		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
		SharedPreferences settings = getSharedPreferences("dss_config",
				Context.MODE_PRIVATE);
		// Preferences are read once here; a change takes effect the next time the activity starts.
		STEP = settings.getInt("ptz", 5);
		mStreamType = settings.getInt("streamType", 2);
		mTreeType = settings.getInt("treeType", 1);
		mWindowType = settings.getInt("window", 1);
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

		mMusicCapture = new MusicTool(this.getApplicationContext());
		mMusicCapture.SetRes(0, R.raw.capture);

		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		if ((mScreenWidth <= 480 && mScreenHeight <= 320)
				|| (mScreenWidth <= 320 && mScreenHeight <= 480)) {
			EXTLEN = 20;
		}
		if (mScreenWidth > mScreenHeight) {
			mIsPortrait = false;
		}

		// Two windows fit side by side, less 8 px of borders. A 480 × 800 portrait screen gives
		// mPreviewWidth (480 − 8) / 2 = 236, mPreviewWidth_h (800 − 74) / 2 = 363 and
		// mPreviewHeight_h 236, the last two used in landscape. The divisions are integer
		// divisions, so an odd pixel is dropped before Math.round.
		if (mIsPortrait) {
			mPreviewWidth = Math.round((mScreenWidth - 8) / 2);
			mPreviewWidth_h = Math.round((mScreenHeight - 74) / 2);
			mPreviewHeight_h = Math.round((mScreenWidth - 8) / 2);

		} else {
			mPreviewWidth = Math.round((mScreenHeight - 8) / 2);
			mPreviewWidth_h = Math.round((mScreenWidth - 74) / 2);
			mPreviewHeight_h = Math.round((mScreenHeight - 8) / 2);
		}

		getViewElement();

		// Type 2 opens straight into the shared video named by the "carmerId" extra; other types
		// start with empty windows.
		mType = getIntent().getIntExtra("type", 1);
		if (mType == 2) {
			String cameraId = getIntent().getStringExtra("carmerId");
			int subStream = getIntent().getIntExtra("substream", 2);
			int soundType = getIntent().getIntExtra("soundType", 1);
			openShareVideo(cameraId, subStream, soundType);
		}

	}

	/**
	 * Builds the menu grid items from the icon array. Position 5, the talk item, is left out for
	 * servers whose version starts with "3.0", which gives the five columns set in getViewElement;
	 * otherwise its icon shows whether a talk is active, which is why getHeightScreen rebuilds the
	 * adapter.
	 */
	private SimpleAdapter getGridAdapter(Context context, int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < imageResourceArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (i == 5) {
				if (!mDssVersion.startsWith("3.0")) {
					if (mIsTalking) {
						map.put("itemImage", R.drawable.callon);
						data.add(map);
					} else {
						map.put("itemImage", R.drawable.calloff);
						data.add(map);
					}
				}
			} else {
				map.put("itemImage", imageResourceArray[i]);
				data.add(map);
			}

		}
		return new SimpleAdapter(context, data,
				R.layout.menuitem, new String[] { "itemImage" },
				new int[] { R.id.menu_item_image });
	}

	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			close(i);
		}
	}

	/**
	 * Ends recording and talk before stopping the player, because stopRecord does nothing once
	 * surfacePlayer is null; an empty window is left as it is.
	 */
	private void close(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			if (mSurfaceWindow[index].isRecording) {
				stopRecord(index);
			}
			if (index == mTalkingId) {
				stopTalk(index);
			}
			mSurfaceWindow[index].surfacePlayer.stopSound();
			mSurfaceWindow[index].surfacePlayer.stop();
			mSurfaceWindow[index].surfacePlayer = null;
			mSurfaceWindow[index].canSnapshot = false;
			mSurfaceWindow[index].ptzRight = false;
			mSurfaceWindow[index].talkRight = false;
			// getUrl cleared the background to 0 while the stream played, so the selected or plain
			// drawable is put back.
			if (index == mCurrentChooseId) {
				mSurfaceWindow[index].SurfaceView
						.setBackgroundResource(mSurfaceChooseRes);
			} else {
				mSurfaceWindow[index].SurfaceView
						.setBackgroundResource(mSurfaceUnChooseRes);
			}
		}
	}

	/**
	 * Looks up and wires every view. Buttons in the landscape side menu and items in the portrait
	 * grid reach the same actions, and the four windows are created here with window 0 selected,
	 * matching the initial mCurrentChooseId.
	 */
	private void getViewElement() {
		mTitle_include = (RelativeLayout) findViewById(R.id.titie_include);
		mSoundListParent = (RelativeLayout) findViewById(R.id.dahua);
		mFuncLayout = (LinearLayout) findViewById(R.id.function);
		mMenuGrid = (GridView) findViewById(R.id.menu);
		// 3.0 servers get no talk item, so the grid has one column fewer.
		if (mDssVersion.startsWith("3.0"))
			mMenuGrid.setNumColumns(5);
		mHeight_screen_menuLayout = (LinearLayout) findViewById(R.id.height_screen_menu);
		mCloudGallery = (Gallery) findViewById(R.id.gallery);
		mCloudGallery.setAdapter(new ImageAdapter(this
				.getApplicationContext()));
		mCloudGallery.setSelection(3);
		// Gallery positions follow ImageAdapter's icons. Positions 0 to 3 are directions and have
		// their own touch listeners; positions 4 to 9 send pulsed camera commands through
		// cloudFunction with operation 1, 2 or 3 and type 1 or 2.
		mCloudGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					switch (arg2) {
					case 4:
						// 放大
						cloudFunction((byte) 4, 2, 1, 1, 0);
						break;
					case 5:
						// 缩小
						cloudFunction((byte) 4, 2, 1, 2, 0);
						break;
					case 6:
						cloudFunction((byte) 4, 2, 2, 1, 0);
						break;
					case 7:
						cloudFunction((byte) 4, 2, 2, 2, 0);
						break;
					case 8:
						cloudFunction((byte) 4, 2, 3, 1, 0);
						break;
					case 9:
						cloudFunction((byte) 4, 2, 3, 2, 0);
						break;
					}
				}
			}
		});

		// Portrait shows the title, control panel and menu grid; landscape shows a 62 px wide side
		// menu as tall as the screen.
		if (mIsPortrait) {
			mTitle_include.setVisibility(View.VISIBLE);
			mSoundListParent.setVisibility(View.VISIBLE);
			mMenuGrid.setVisibility(View.VISIBLE);
			mHeight_screen_menuLayout.setVisibility(View.GONE);
			mHeight_screen_menuLayout.setLayoutParams(new LinearLayout.LayoutParams(62, mScreenWidth));
		} else {
			mTitle_include.setVisibility(View.GONE);
			mSoundListParent.setVisibility(View.GONE);
			mMenuGrid.setVisibility(View.GONE);
			mHeight_screen_menuLayout.setVisibility(View.VISIBLE);
			mHeight_screen_menuLayout.setLayoutParams(new LinearLayout.LayoutParams(62, mScreenHeight));
		}

		mBackButton = (Button) findViewById(R.id.title_left);
		mBackButton.setVisibility(View.GONE);
		// Fills the portrait PTZ grid before the windows are built.
		openFunctionDialog();

		TextView title_center = (TextView) findViewById(R.id.title_center);
		title_center.setText(R.string.preview);

		for (int i = 0; i < WINDOWCOUNT; i++) {
			mSurfaceWindow[i] = new surfaceWindow();
			mSurfaceWindow[i].Init(i);
			if (i == 0) {
				mSurfaceWindow[i].choose();
			} else {
				mSurfaceWindow[i].unChoose();
			}
		}

		mMenuGrid.setAdapter(this.getGridAdapter(getApplicationContext(),
				menuGridImage));
		mMenuGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow menuGridImage.
				switch (position) {
				case 0:
					close(mCurrentChooseId);
					break;
				case 1:
					closeAll();
					break;
				case 2:
					snapShot();
					break;
				// The PTZ panel is refused only for an open stream without PTZ rights; on an empty
				// window it still toggles between the panel and the sound bar.
				case 3:
					if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
						if (!mSurfaceWindow[mCurrentChooseId].ptzRight) {
							Toast.makeText(LivePreviewActivity.this,
									R.string.channel_has_no_ptzpermission, 2000)
									.show();
							break;
						}
					}
					if (mSoundListParent.getVisibility() == View.GONE) {
						mSoundListParent.setVisibility(View.VISIBLE);
						mFuncLayout.setVisibility(View.GONE);
					} else {
						mSoundListParent.setVisibility(View.GONE);
						mFuncLayout.setVisibility(View.VISIBLE);
					}
					break;
				case 4:
					record(mCurrentChooseId);
					break;
				case 5:
					onAudioTalk(view, mCurrentChooseId);
					break;
				default:
					if (!mSurfaceWindow[mCurrentChooseId].ptzRight) {
						Toast.makeText(LivePreviewActivity.this,
								R.string.channel_has_no_ptzpermission, 2000)
								.show();
						break;
					}
					mSoundListParent.setVisibility(View.VISIBLE);
					mFuncLayout.setVisibility(View.GONE);
					break;
				}
			}

		});
		mSoundView = (ImageView) findViewById(R.id.sound);
		mSoundView.setImageResource(R.drawable.sound_select);
		// Sound and talk exclude each other: turning sound on ends an active talk, and onAudioTalk
		// turns sound off before a talk starts.
		mSoundView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSoundOn) {
					closeAudio();
				} else {
					if (mIsTalking) {
						mTalkView.setImageResource(R.drawable.calloff);
						stopTalk(mTalkingId);
					}
					openAudio();
				}
			}
		});

		mSwitchView = (ImageView) findViewById(R.id.menu_switch);
		mSwitchView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isShowWindow) {
					showDevicePopupWindow();
					isShowWindow = true;
				}

			}
		});

		// Slide the PTZ gallery in from the right edge and back out, each in 500 ms.
		final Animation animLeft = new TranslateAnimation(mScreenWidth, 0, 0, 0);
		animLeft.setDuration(500);
		final Animation animRight = new TranslateAnimation(0, mScreenWidth, 0,
				0);
		animRight.setDuration(500);

		mClose = (ImageButton) findViewById(R.id.menu1);
		mClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close(mCurrentChooseId);
			}
		});

		mCloseAll = (ImageButton) findViewById(R.id.menu2);
		mCloseAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAll();
			}
		});

		mSnap = (ImageButton) findViewById(R.id.menu3);
		mSnap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				snapShot();
			}
		});

		mCloud = (ImageButton) findViewById(R.id.menu4);
		mCloud.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rights check as grid position 3, then the gallery slides in or out.
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					if (!mSurfaceWindow[mCurrentChooseId].ptzRight) {
						Toast.makeText(LivePreviewActivity.this,
								R.string.channel_has_no_ptzpermission, 2000)
								.show();
						return;
					}
				}
				if (mCloudGallery.getVisibility() == View.GONE) {
					mCloudGallery.setVisibility(View.VISIBLE);
					mCloudGallery.startAnimation(animLeft);
				} else {
					mCloudGallery.startAnimation(animRight);
					mCloudGallery.setVisibility(View.GONE);
				}

			}
		});

		mOpenList = (ImageButton) findViewById(R.id.menu5);
		mOpenList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isShowWindow) {
					showDevicePopupWindow();
					isShowWindow = true;
				}
			}
		});

		mTalkBtn = (ImageView) findViewById(R.id.menu6);
		// Talk is not offered to 3.0 servers in landscape either.
		if (mDssVersion.startsWith("3.0")) {
			mTalkBtn.setVisibility(View.GONE);
		}

		mTalkBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onAudioTalk(view, mCurrentChooseId);
			}
		});

	}

	/**
	 * The first call inflates the list layout and loads the tree through InitDeviceData; later
	 * calls only show the same popup again, so the tree is loaded once per activity.
	 */
	private void showDevicePopupWindow() {
		if (mDeviceListWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View deviceView = mLayoutInflater.inflate(R.layout.listtree, null);
			InitDeviceData(deviceView);

			mDeviceListWindow = new PopupWindow(deviceView, mScreenWidth,
					mScreenHeight);
			mDeviceListWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			mDeviceListWindow.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			// A background drawable lets the focusable popup close on outside touches and the back
			// key, which runs the dismiss listener below.
			mDeviceListWindow.setBackgroundDrawable(new BitmapDrawable());
			mDeviceListWindow.setFocusable(true);
			mDeviceListWindow.update();
			mDeviceListWindow.showAtLocation(mRootLayout, Gravity.NO_GRAVITY,
					0, 0);
			mDeviceListWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							isShowWindow = false;
						}
					});

		} else {
			mDeviceListWindow.showAtLocation(mRootLayout, Gravity.NO_GRAVITY,
					0, 0);
		}
	}

	/**
	 * Closes the channel list after a stream or talk opens; does nothing when the list is not
	 * showing.
	 */
	private void hidePopWindow() {
		if (mDeviceListWindow != null && mDeviceListWindow.isShowing()) {
			mDeviceListWindow.dismiss();
		}
	}

	/**
	 * Toggles recording on a window with an open stream.
	 */
	private void record(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			boolean record = mSurfaceWindow[index].isRecording;
			if (record) {
				stopRecord(index);
			} else {
				startRecord(index);
			}

		}
	}

	/**
	 * Starts recording only after the stream has reported its resolution, the card is mounted and
	 * UIUtility.checkSDCard passes. Both files share a yyyyMMddHHmmss prefix plus the window
	 * index, so window 2 gets <prefix>2.dav and a <prefix>2.jpg thumbnail; the thumbnail is taken
	 * from the selected window, which is the window record is called for.
	 */
	private void startRecord(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			if (mSurfaceWindow[index].canSnapshot) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 判断图片目录,并创建保存图片
					if (UIUtility.checkSDCard()) {
						Date now = new Date();
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						String strFilePath = "/sdcard/snapshot/video/"
								+ df.format(now);
						String videoName = strFilePath + index + ".dav";
						String imageName = strFilePath + index + ".jpg";
						if (UIUtility.createFilePath(null, strFilePath)) {
							snapShot(imageName);
							// The blink timer fires at once and then every 1000 ms until
							// stopRecord cancels it.
							mSurfaceWindow[index].cameraTimer = new Timer();
							mSurfaceWindow[index].cameraTimerTask = new FreshTimerTask(
									RECORDREFRESH, index);
							mSurfaceWindow[index].cameraTimer.scheduleAtFixedRate(
									mSurfaceWindow[index].cameraTimerTask, 0, 1000);
							mSurfaceWindow[index].SurfaceRecordView
									.setVisibility(View.VISIBLE);
							mSurfaceWindow[index].surfacePlayer
									.startRecord(videoName);
							mSurfaceWindow[index].isRecording = true;
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.record_failed, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.sdcard_full, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.record_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Can run on the getUrl worker thread, so the record icon is hidden through mHandler. Both the
	 * task and its timer are cancelled, so no further blinks are posted.
	 */
	private void stopRecord(final int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			if (mSurfaceWindow[index].cameraTimerTask != null) {
				mSurfaceWindow[index].cameraTimerTask.cancel();
				mSurfaceWindow[index].cameraTimerTask = null;
			}

			if (mSurfaceWindow[index].cameraTimer != null) {
				mSurfaceWindow[index].cameraTimer.cancel();
				mSurfaceWindow[index].cameraTimer = null;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mSurfaceWindow[index].SurfaceRecordView
							.setVisibility(View.GONE);
				}
			});

			if (mSurfaceWindow[index].surfacePlayer != null)
				mSurfaceWindow[index].surfacePlayer.stopRecord();
			mSurfaceWindow[index].isRecording = false;
			mSurfaceWindow[index].recordIndex = 0;
		}
	}

	/**
	 * The talk icon is the first child of a portrait grid item, or the landscape button itself. A
	 * tap during a talk ends it; otherwise a talk starts only on a window that has a stream and
	 * talk rights, and only when no other start is in progress.
	 */
	private void onAudioTalk(View view, int index) {
		mTalkView = null;
		if (view instanceof RelativeLayout) {
			mTalkView = (ImageView) ((RelativeLayout) view).getChildAt(0);
		} else {
			mTalkView = (ImageView) view;
		}

		if (!mIsTalking) {
			if (mCanTalkClick) {
				if (mSurfaceWindow[index].surfacePlayer != null) {
					if (!mSurfaceWindow[index].talkRight) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.device_has_no_talkpermission),
								2000).show();
					} else {
						mCanTalkClick = false;
						closeAudio();
						startTalk(mSurfaceWindow[index].deviceId,
								index);
					}
				}
			}
		} else {
			stopTalk(mTalkingId);
		}
	}

	/**
	 * Opens the talk session on a new thread while a modal progress dialog shows. Server errors
	 * and unsupported audio types end with a message. On success a Talker is created from the
	 * returned URL and audio parameters, the talk icons switch on and a one-second timer blinks
	 * the window's calling icon.
	 */
	private void startTalk(final String cameraId, final int index) {
		mProgressDialog = ProgressDialog.show(LivePreviewActivity.this,
				getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		final StringBuffer urlTmp = new StringBuffer();
		new Thread() {
			public void run() {
				int[] urlSessionID = new int[1];
				// audioParam[0..2] come back from startTalk and go to creatTalker in the same
				// order. Index 2 is the audio type checked below.
				int[] audioParam = new int[3];
				int nRet = DHClientManager.getCMSClientSingleInstance()
						.startTalk(cameraId, 2, 1, 0, urlTmp, urlSessionID,
								audioParam);
				Log.d("state", urlTmp.toString());
				// Non-zero results are mapped to message resources; codes not listed use the
				// login_WAIT_TIMEOUT text.
				if (0 != nRet) {
					switch (nRet) {
					case 432:
						// "设备不在线"
						mTalkErrorCode = R.string.url_NO_DEVICE;
						break;
					case 427:
						// "已经对讲呼叫"
						mTalkErrorCode = R.string.url_TALK_SESSION_EXIST;
						break;
					case 549:
						// "设备处于对讲状态"
						mTalkErrorCode = R.string.url_DEVICE_IN_TALKING;
						break;
					default:
						// "对讲失败"
						mTalkErrorCode = R.string.login_WAIT_TIMEOUT;
						break;
					}
					if (!isFinishing()) {
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mCanTalkClick = true;
						} // 弹出对话确认框
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(LivePreviewActivity.this)
										.setMessage(mTalkErrorCode)
										.setPositiveButton(R.string.confirm,
												null).show();
							}
						});
						return;
					}
				} else {
					// The session and camera are stored first, so stopTalk can close the session
					// on any later failure.
					mTalkingSession = urlSessionID[0];
					mTalkingCameraId = cameraId;
					// Only audio types 0, 1, 2, 4 and 101 go on to a talker.
					boolean bSupport;
					int audioType = audioParam[2];
					// types 0 and 101 are handed to the talker as type 1
					switch (audioType) {
					case 0: {
						bSupport = true;
						audioParam[2] = 1;
						break;
					}
					case 1: {
						bSupport = true;
						break;
					}
					case 2: {
						bSupport = true;
						break;
					}
					case 4: {
						bSupport = true;
						break;
					}
					case 101: {
						bSupport = true;
						audioParam[2] = 1;
						break;
					}
					default: {
						bSupport = false;
						break;
					}
					}

					// An unsupported type closes the session at once; clearing mTalkingCameraId
					// turns any later stopTalk into a no-op.
					if (!bSupport) {
						DHClientManager.getCMSClientSingleInstance().stopTalk(
								mTalkingCameraId, mTalkingSession);
						mTalkingCameraId = null;
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mCanTalkClick = true;
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										R.string.talk_format_not_support,
										Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}

					mTalker = DHClientManager.getCMSClientSingleInstance()
							.creatTalker(urlTmp.toString(), mTalkingCameraId,
									urlSessionID[0], audioParam[0],
									audioParam[1], audioParam[2]);
					// audioType keeps the original value, so 101 is still recognised after
					// audioParam[2] was rewritten to 1.
					if (audioType == 101) {
						mTalker.setIsHk(true);
					}
					// On failure stopTalk closes the session and resets the icons, since mTalker
					// is already set.
					if (mTalker.startTalk() < 0) {
						stopTalk(index);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LivePreviewActivity.this,
										getString(R.string.talk_faild), 2000)
										.show();
							}
						});
					} else {
						// 呼叫成功，显示呼叫图示
						mTalkingId = index;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mTalkView.setImageResource(R.drawable.callon);
								mSurfaceWindow[index].surfaceCallView
										.setVisibility(View.VISIBLE);
								mIsTalking = true;
							}
						});
						// The icon alternates through CALLINGREFRESH every second until stopTalk
						// cancels the timer.
						mTalkTimer = new Timer();
						mTalkTimerTask = new FreshTimerTask(CALLINGREFRESH,
								index);
						mTalkTimer.scheduleAtFixedRate(mTalkTimerTask, 0, 1000);
					}
				}
				// Reached after a successful or a failed start; closes the channel list and allows
				// the next talk tap.
				mProgressDialog.dismiss();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hidePopWindow();
					}
				});
				mCanTalkClick = true;
			}
		}.start();
	}

	/**
	 * Ends the session named by mTalkingCameraId. When a talker exists it also resets the icons,
	 * stops the timer and the talker, and clears mIsTalking and mTalkingId. It may run on the UI
	 * thread or the talk thread, so view changes go through runOnUiThread or mHandler.
	 */
	private void stopTalk(final int index) {
		if (mTalkingCameraId != null) {
			DHClientManager.getCMSClientSingleInstance().stopTalk(
					mTalkingCameraId, mTalkingSession);
			mTalkingCameraId = null;
			if (mTalker != null) {
				// In portrait the icon is looked up again in grid item 5, since getGridAdapter may
				// have rebuilt the grid views. Both runnables run on the UI thread in order, so
				// the lookup comes before the icon reset.
				if (mIsPortrait) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mTalkView = (ImageView) mMenuGrid.getChildAt(5)
									.findViewById(R.id.menu_item_image);
						}
					});

				} else {
					mTalkView = mTalkBtn;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSurfaceWindow[index].surfaceCallView
								.setVisibility(View.GONE);
						mTalkView.setImageResource(R.drawable.calloff);
					}
				});

				if (mTalkTimerTask != null) {
					mTalkTimerTask.cancel();
					mTalkTimerTask = null;
				}

				if (mTalkTimer != null) {
					mTalkTimer.cancel();
					mTalkTimer = null;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSurfaceWindow[index].surfaceCallView
								.setVisibility(View.GONE);
					}
				});
				mTalker.stopTalk();
				mTalker = null;
				mIsTalking = false;
				mTalkingId = -1;
			}
		}
	}

	/**
	 * Stops sound on every window and shows the sound-off icon.
	 */
	private void closeAudio() {
		mSoundView.setImageResource(R.drawable.sound_select);
		mSoundOn = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i].surfacePlayer != null)
				mSurfaceWindow[i].surfacePlayer.stopSound();
		}
	}

	/**
	 * Only the selected window plays sound; SimpleClick moves it when the selection changes.
	 */
	private void openAudio() {
		mSoundView.setImageResource(R.drawable.sound_select_on);
		mSoundOn = true;
		if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
			mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
	}

	/**
	 * Fills the channel list once: favorites from SQLite first, then the server tree through
	 * getChannelByDepart, then the adapter and the click and long-click handlers. Only top rows go
	 * into mDeportmentsList; the rest wait in mDevicesList until a row is expanded.
	 */
	public void InitDeviceData(View view) {
		mTreeList = (ListView) view.findViewById(R.id.listTree);

		RelativeLayout listTitle = (RelativeLayout) view
				.findViewById(R.id.list_title);
		TextView title_center = (TextView) listTitle
				.findViewById(R.id.title_center);
		title_center.setText(getString(R.string.channelList));
		mBack = (Button) listTitle.findViewById(R.id.title_left);
		mBack.setVisibility(View.GONE);
		mCatalogLayout = (LinearLayout) view.findViewById(R.id.root);
		// Tree type 3 starts without a breadcrumb; the back button uses the current mLevel and
		// mParentId when it is clicked.
		if (mTreeType == 3) {
			mBack = (Button) listTitle.findViewById(R.id.title_left);
			mBack.setOnClickListener(new BackClick(mLevel, mParentId));
			mCatalogLayout.setVisibility(View.GONE);
		}
		db = openOrCreateDatabase("favorite.db", Context.MODE_PRIVATE, null);
		// Creates the favorite table when it does not exist yet, so the query below also works on
		// first use.
		db.execSQL(sql);
		Cursor cursor = db
				.rawQuery(
						"select deviceId,channelId,channelNum,channelName from favorite where userId= ? and ip= ?",
						new String[] { String.valueOf(mUserId),
								String.valueOf(mIp) });
		// Favorites header with id "-1". Favorite rows name it as their parent, which is how both
		// click handlers recognise them.
		ListElement favParent = new ListElement("-1", null,
				getString(R.string.favorite), false, true, null, 0, false, 1,
				-1, -1);
		mDeportmentsList.add(favParent);
		mDevicesList.add(favParent);

		// Each favorite row takes the device id as its id and stores "channelId,channelNum" in its
		// number field, which the click handlers split; "c7,3" gives channel c7 and number 3.
		while (cursor.moveToNext()) {
			ListElement l = new ListElement(cursor.getString(0),
					cursor.getString(1) + "," + cursor.getString(2),
					cursor.getString(3), true, false, "-1", 1, false, 1, -1, -1);
			mDevicesList.add(l);
		}
		cursor.close();
		db.close();
		db = null;

		DHCFLGetFileResponse.Department rootD = DHClientManager
				.getCMSClientSingleInstance().getMDepartments();

		// With no department tree from the server, the activity stops listening for network
		// events.
		if (rootD == null) {
			DHClientManager.instance().setDMSListeners(null);
			DHClientManager.getCMSClientSingleInstance()
					.setNetEventListener(null);
		} else {
			getChannelByDepart(rootD, 0, null);
		}

		mTreeViewAdapter = new TreeViewAdapter(getApplicationContext(),
				R.layout.changel_item, mDeportmentsList);

		mTreeList.setAdapter(mTreeViewAdapter);

		// A leaf opens its channel in the selected window. A row with children expands or
		// collapses, and in tree type 3 a department replaces the whole list with its contents.
		mTreeList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				String deviceId;
				String channelId;
				int num;
				int streamType;
				ListElement l = mDeportmentsList.get(position);
				if (!l.isMhasChild()) {
					deviceId = l.getParent();
					channelId = l.getId();
					if (deviceId != null) {
						// Favorite rows carry no rights of their own, so the device must still be
						// in the server tree, and the rights are copied from the channel's server
						// row.
						if (deviceId.equals("-1")) {
							deviceId = l.getId();

							String[] temp = l.getNum().split(",");
							channelId = temp[0];
							num = Integer.parseInt(temp[1]);
							streamType = getStreamType(channelId);
							if (!hasDevice(deviceId, l)) {
								Toast.makeText(LivePreviewActivity.this,
										getString(R.string.device_remove), 2000)
										.show();
								return;
							}
							if (getLiveRight(channelId)) {
								l.setLiveRight(true);
							} else {
								l.setLiveRight(false);
							}
							if (getPTZRight(channelId)) {
								l.setPtzRight(true);
							} else {
								l.setPtzRight(false);
							}
							if (getTalkRight(channelId)) {
								l.setTalkRight(true);
							} else {
								l.setTalkRight(false);
							}
						} else {

							num = Integer.parseInt(l.getNum());
							streamType = l.getStreamType();
						}
						if (!l.getLiveRight()) {
							mErrorCode = R.string.channel_has_no_livepermission;
							if (!isFinishing()) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												LivePreviewActivity.this)
												.setMessage(mErrorCode)
												.setPositiveButton(
														R.string.confirm, null)
												.show();
									}
								});
							}
							return;
						}
						// Rights are copied before the request; getUrl clears them again if it
						// fails.
						mSurfaceWindow[mCurrentChooseId].ptzRight = l
								.getPtzRight();
						mSurfaceWindow[mCurrentChooseId].talkRight = l
								.getTalkRight();
						// Picks the stream to request. Preference 1 always requests 1; otherwise a
						// channel whose stream type is 1 gets 2 and any other gets 1 with a
						// notice. Preference 2 and a channel of type 0 request stream 1 and show
						// stream_changed.
						int streamType2;
						if (mStreamType == 1) {
							streamType2 = 1;
						} else {
							if (streamType == 1) {
								streamType2 = 2;
							} else {
								streamType2 = 1;
								Toast.makeText(LivePreviewActivity.this,
										getString(R.string.stream_changed),
										2000).show();
							}
						}
						// Sizes the selected window for the current full-screen state before the
						// stream opens.
						resetSurfaceViewSize(mCurrentChooseId);
						getUrl(deviceId, num, channelId, streamType2);
					}

				} else {
					if (mTreeType == 1 || mTreeType == 2) {
						// Collapsing removes the rows right after the clicked one that have a
						// higher level, which are its descendants because expansion inserts them
						// there. With a level 1 device at 3, level 2 channels at 4 and 5 and a
						// level 0 department at 6, rows 4 and 5 go.
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList
									.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();

							for (int i = position + 1; i < mDeportmentsList
									.size(); i++) {
								if (deviceElement.getLevel() < mDeportmentsList
										.get(i).getLevel()) {
									temp.add(mDeportmentsList.get(i));
								} else {
									break;
								}
							}
							mDeportmentsList.removeAll(temp);
							mTreeViewAdapter.notifyDataSetChanged();
						} else {
							// Only rows whose getIsOnline() is 1 expand.
							if (mDeportmentsList.get(position).getIsOnline() == 1) {
								mDeportmentsList.get(position).setExpanded(true);
								int nextLevel = mDeportmentsList.get(position)
										.getLevel() + 1;

								ListElement deviceElement;
								String p;
								boolean hasChild = true;
								String pId;
								int type;
								// Walking mDevicesList backwards and inserting each match at
								// position + 1 leaves the children in their original order under
								// the clicked row; the loop stops before index 0, the favorites
								// header.
								for (int i = (mDevicesList.size() - 1); i > 0; i--) {
									deviceElement = mDevicesList.get(i);
									p = deviceElement.getParent();
									hasChild = deviceElement.isMhasChild();
									pId = mDeportmentsList.get(position)
											.getId();
									type = mDeportmentsList.get(position)
											.getDeviceTypeID();
									// Under the favorites header, only favorites whose channel has
									// live rights are shown.
									if ("-1".equals(pId)) {
										if (p != null && p.equals(pId)) {
											channelId = deviceElement
													.getNum().split(",")[0];
											if (getLiveRight(channelId)) {
												deviceElement
														.setLevel(nextLevel);
												deviceElement
														.setExpanded(false);
												mDeportmentsList.add(
														position + 1,
														deviceElement);
											}
										}
									} else {
										// A department row (type -1) shows the child rows that
										// have children, its subdepartments and devices; a device
										// row shows those of its channels that have live rights.
										if (type == -1) {
											if (p != null && p.equals(pId)
													&& hasChild) {

												deviceElement
														.setLevel(nextLevel);
												deviceElement
														.setExpanded(false);
												mDeportmentsList.add(
														position + 1,
														deviceElement);
											}
										} else {
											if (p != null && p.equals(pId)
													&& !hasChild) {
												if (deviceElement
														.getLiveRight()) {
													deviceElement
															.setLevel(nextLevel);
													deviceElement
															.setExpanded(false);
													mDeportmentsList.add(
															position + 1,
															deviceElement);
												}
											}
										}
									}
								}

								mTreeViewAdapter.notifyDataSetChanged();
							}
						}

					}
					// A department click replaces the list with that department's children, stores
					// its level minus one and its parent for the back button, and appends an
					// underlined breadcrumb whose BackClick returns to the list the department was
					// clicked in.
					if (mTreeType == 3) {
						mCatalogLayout.setVisibility(View.VISIBLE);
						if (mDeportmentsList.get(position).getDeviceTypeID() == -1) {
							mDeportmentsList.get(position).setExpanded(true);
							int level = mDeportmentsList.get(position)
									.getLevel();
							int nextLevel = level + 1;
							// 点击的节点名称,添加到目录中
							String titleString = mDeportmentsList.get(position)
									.getOutlineTitle();
							String pId = mDeportmentsList.get(position).getId();
							mLevel = level - 1;
							mParentId = mDeportmentsList.get(position)
									.getParent();
							mBack.setVisibility(View.VISIBLE);
							mDeportmentsList.clear();
							ListElement deviceElement;
							String p;
							boolean hasChild = true;
							for (int i = (mDevicesList.size() - 1); i > 0; i--) {
								deviceElement = mDevicesList.get(i);
								p = deviceElement.getParent();
								hasChild = deviceElement.isMhasChild();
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

							TextView child = new TextView(
									getApplicationContext());
							child.setText(Html.fromHtml("<u>" + titleString
									+ "</u>"));
							child.append(">");
							child.setTextSize(20);
							child.setOnClickListener(new BackClick(nLevel,
									nParentId));
							mCatalogLayout.addView(child);

							return;
						}
						// Devices in tree type 3 expand and collapse in place, as in the other
						// tree types.
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList
									.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();

							for (int i = position + 1; i < mDeportmentsList
									.size(); i++) {
								if (deviceElement.getLevel() < mDeportmentsList
										.get(i).getLevel()) {
									temp.add(mDeportmentsList.get(i));
								} else {
									break;
								}
							}
							mDeportmentsList.removeAll(temp);
							mTreeViewAdapter.notifyDataSetChanged();
						} else {
							if (mDeportmentsList.get(position).getIsOnline() == 1) {
								mDeportmentsList.get(position).setExpanded(true);
								int nextLevel = mDeportmentsList.get(position)
										.getLevel() + 1;

								ListElement deviceElement;
								String p;
								boolean hasChild = true;
								for (int i = (mDevicesList.size() - 1); i > 0; i--) {
									deviceElement = mDevicesList.get(i);
									p = deviceElement.getParent();
									hasChild = deviceElement.isMhasChild();
									String pId = mDeportmentsList.get(position)
											.getId();
									if ("-1".equals(pId)) {
										if (p != null && p.equals(pId)) {
											channelId = deviceElement
													.getNum().split(",")[0];
											if (getLiveRight(channelId)) {
												deviceElement
														.setLevel(nextLevel);
												deviceElement
														.setExpanded(false);
												mDeportmentsList.add(
														position + 1,
														deviceElement);
											}
										}
									} else {
										if (p != null && p.equals(pId)
												&& !hasChild) {
											if (deviceElement.getLiveRight()) {
												deviceElement
														.setLevel(nextLevel);
												deviceElement
														.setExpanded(false);
												mDeportmentsList.add(position
														+ 1, deviceElement);
											}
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

		// A long press on a channel whose stream type is 1 asks which stream to open. Rows with
		// stream type -1 are handled as favorites and take their rights and stream type from the
		// server rows; other rows return false, so the press is not consumed.
		mTreeList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				String deviceId;
				String channelId;
				int num;
				int nType;
				ListElement l = mDeportmentsList.get(position);
				if (!l.isMhasChild()) {
					if (l.getStreamType() != -1) {
						deviceId = l.getParent();
						channelId = l.getId();
						num = Integer.parseInt(l.getNum());
						nType = l.getStreamType();
					} else {
						deviceId = l.getId();
						String[] temp = l.getNum().split(",");
						channelId = temp[0];
						num = Integer.parseInt(temp[1]);
						nType = getStreamType(channelId);
						if (!hasDevice(deviceId, l)) {
							Toast.makeText(
									LivePreviewActivity.this,
									getString(R.string.device_remove), 2000)
									.show();
							return true;
						}
						if (getLiveRight(channelId)) {
							l.setLiveRight(true);
						} else {
							l.setLiveRight(false);
						}
						if (getPTZRight(channelId)) {
							l.setPtzRight(true);
						} else {
							l.setPtzRight(false);
						}
						if (getTalkRight(channelId)) {
							l.setTalkRight(true);
						} else {
							l.setTalkRight(false);
						}
					}
					if (!l.getLiveRight()) {
						mErrorCode = R.string.channel_has_no_livepermission;

						if (!isFinishing()) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(
											LivePreviewActivity.this)
											.setMessage(mErrorCode)
											.setPositiveButton(
													R.string.confirm, null)
											.show();
								}
							});
						}
						return true;
					}
					mSurfaceWindow[mCurrentChooseId].ptzRight = l.getPtzRight();
					mSurfaceWindow[mCurrentChooseId].talkRight = l
							.getTalkRight();
					if (nType == 1) {
						final String capturedDeviceId = deviceId;
						final int capturedNum = num;
						final String capturedChannelId = channelId;
						// The choice index plus one is the stream type passed to getUrl; the item
						// selected at first is mStreamType − 1.
						new AlertDialog.Builder(LivePreviewActivity.this)
								.setTitle(R.string.please_select)
								.setSingleChoiceItems(
										getStrings(mStreamTypes),
										mStreamType - 1,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												getUrl(capturedDeviceId,
														capturedNum,
														capturedChannelId,
														which + 1);
												dialog.dismiss();
											}

										}).setNegativeButton(R.string.cancel,
										null).create().show();
					} else {
						return false;
					}

				} else {
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Requests a stream URL for the channel and plays it in the selected window. The request runs
	 * on mWorkHandler's thread, so calls are handled one at a time, and a call made while the
	 * progress dialog shows is ignored.
	 */
	private void getUrl(final String deviceId, final int num,
			final String channelId, final int streamType) {
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(LivePreviewActivity.this,
					getString(R.string.wait), getString(R.string.connect));
			mProgressDialog.setCancelable(false);
			final StringBuffer urlTmp = new StringBuffer();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					int[] urlSessionID = new int[1];
					int nRet = DHClientManager.getCMSClientSingleInstance()
							.getVideoURL(deviceId, num, (byte) 3, streamType,
									urlTmp, urlSessionID);
					Log.d("state", urlTmp.toString());
					// A failure clears the rights copied for this window and shows the mapped
					// message; codes not listed use login_WAIT_TIMEOUT.
					if (0 != nRet) {
						switch (nRet) {
						case 431:
							// "请求的通道号无效"
							mErrorCode = R.string.url_INVALID_CAMERA_ID;
							break;
						case 432:
							// "设备不在线"
							mErrorCode = R.string.url_NO_DEVICE;
							break;
						case 433:
							mErrorCode = R.string.url_SESSION_EXIST;
							break;
						case 528:
							mErrorCode = R.string.url_SYSTEM_BUSY;
							break;
						case 1002:
							// "发送数据包等待通知消息超时"
							mErrorCode = R.string.url_NET_WAIT_TIMEOUT;
							break;
						case 1101:
							// "呼叫失败，用户没有登陆"
							mErrorCode = R.string.url_LOGIC_USER_NOT_LOGIN;
							break;
						default:
							// "系统未知错误"
							mErrorCode = R.string.login_WAIT_TIMEOUT;
							break;
						}
						if (!isFinishing()) {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							mSurfaceWindow[mCurrentChooseId].ptzRight = false;
							mSurfaceWindow[mCurrentChooseId].talkRight = false;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(
											LivePreviewActivity.this)
											.setMessage(mErrorCode)
											.setPositiveButton(
													R.string.confirm, null)
											.show();
								}
							});
							return;
						}
					} else {
						// A stream already in the window is ended first, recording and talk before
						// the player, because stopRecord needs the player.
						if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
							if (mSurfaceWindow[mCurrentChooseId].isRecording) {
								stopRecord(mCurrentChooseId);
							}
							if (mCurrentChooseId == mTalkingId) {
								stopTalk(mCurrentChooseId);
							}

							mSurfaceWindow[mCurrentChooseId].surfacePlayer
									.stopSound();
							// createPlayer replaces the reference below whether or not stop
							// succeeded.
							if (mSurfaceWindow[mCurrentChooseId].surfacePlayer
									.stop() == -1) {
								mSurfaceWindow[mCurrentChooseId].surfacePlayer = null;
							}
							mSurfaceWindow[mCurrentChooseId].canSnapshot = false;
						}
						mSurfaceWindow[mCurrentChooseId].surfacePlayer = DHClientManager
								.getCMSClientSingleInstance().createPlayer(
										urlTmp.toString(),
										mSurfaceWindow[mCurrentChooseId].SurfaceView,
										urlSessionID[0], true);
						// Rendering stays off until the UI thread has cleared the window's
						// background below.
						mSurfaceWindow[mCurrentChooseId].SurfaceView
								.enableRender(false);
						int playFlag = mSurfaceWindow[mCurrentChooseId].surfacePlayer
								.play();
						// A failed play releases the URL session and leaves the window empty.
						if (playFlag < 0) {
							DHClientManager.getCMSClientSingleInstance()
									.stopURLRequest(urlSessionID[0], "0");
							mSurfaceWindow[mCurrentChooseId].surfacePlayer = null;
							if (!isFinishing()) {
								if (mProgressDialog != null
										&& mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								mSurfaceWindow[mCurrentChooseId].ptzRight = false;
								mSurfaceWindow[mCurrentChooseId].talkRight = false;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												LivePreviewActivity.this)
												.setMessage(
														getString(R.string.openChannelFailed))
												.setPositiveButton(
														R.string.confirm, null)
												.show();
									}
								});
								return;
							}
						}
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mSurfaceWindow[mCurrentChooseId].SurfaceView
									.setBackgroundResource(0);
							mSurfaceWindow[mCurrentChooseId].SurfaceView
									.enableRender(true);
							if (!mSurfaceWindow[mCurrentChooseId].ptzRight) {
								if (mCloudGallery.getVisibility() == View.VISIBLE) {
									mCloudGallery.setVisibility(View.GONE);
								}
							}
						}
					});
					// The window index is registered with the player; playStateChange,
					// onResolutionChange and onPlayEvent use their flg argument as that window
					// index.
					mSurfaceWindow[mCurrentChooseId].surfacePlayer
							.setPalyerListener(mCurrentChooseId,
									LivePreviewActivity.this);

					mSurfaceWindow[mCurrentChooseId].deviceId = deviceId;
					// cloudFunction reads this to address PTZ commands to the channel.
					mDevice_num[mCurrentChooseId] = deviceId + "," + channelId
							+ "," + num;
					// With sound on, audio moves to the newly opened window.
					if (mSoundOn) {
						for (int i = 0; i < WINDOWCOUNT; i++) {
							if (mSurfaceWindow[i].surfacePlayer != null)
								mSurfaceWindow[i].surfacePlayer.stopSound();
						}
						if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
							mSurfaceWindow[mCurrentChooseId].surfacePlayer
									.playSound();
					}
					mProgressDialog.dismiss();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							hidePopWindow();
						}
					});
				}

			};
			mWorkHandler.post(r);
		}
	}

	/**
	 * Depth-first walk of one department. It appends department, device and channel rows to
	 * mDevicesList and top rows to mDeportmentsList, skipping ids already added. Device rows sit
	 * at level + 1 and channels at level + 2; in tree type 1 a department is listed only when
	 * hasCodeDevice accepts its devices, and it is then placed at level 0.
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
					this.mDeportmentsList.add(department);
					this.mDevicesList.add(department);
					this.DepTempMap.put(rootD.getId(), 1);
				}
			}

		} else {
			if (!DepTempMap.containsKey(rootD.getId())) {
				if (level == 0) {
					ListElement department = new ListElement(rootD.getId(),
							null, rootD.getName(), false, true, null, level,
							false, 1, -1, -1);
					this.mDeportmentsList.add(department);
					this.mDevicesList.add(department);
					this.DepTempMap.put(rootD.getId(), 1);
				} else {
					ListElement department = new ListElement(rootD.getId(),
							null, rootD.getName(), false, true, parentID, level,
							false, 1, -1, -1);
					this.mDevicesList.add(department);
					this.DepTempMap.put(rootD.getId(), 1);
				}
			}
		}
		// Subdepartments are walked before this department's devices, so their rows come first in
		// mDevicesList.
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
			// Status starts at 2 and takes the DeviceStatus entry for the device when one exists;
			// the shared map is read under its lock.
			int status = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				HashMap<String, Integer> devicesStatus = DeviceStatus
						.getInstance().devicesStatus;
				if (devicesStatus.containsKey(device.getId())) {
					int state = devicesStatus.get(device.getId());
					if (status != state) {
						status = state;
					}
				}
			}
			// A device gets a row only once, and only when it reports channels.
			if (!this.DevTempMap.containsKey(device.getId())
					&& device.getChannelCount() != 0) {
				ListElement deviceEle = new ListElement(device.getId(), null,
						device.getTitle(), true, true, rootD.getId(),
						level + 1, false, status, device.getTypeid(),
						device.getAssistStream());
				this.mDevicesList.add(deviceEle);
				this.DevTempMap.put(device.getId(), 1);
				this.mDevices.put(device.getId(), device);
			}
			// Rights arrive as comma lists of 1-based channel positions and are stored 0-based:
			// "1,3" gives keys 0 and 2, so the device's first and third channels get the right.
			String liveRight = device.getLiveright();
			Map<Integer, Integer> liveRightMap = new HashMap<Integer, Integer>();
			if (liveRight != null) {
				String rights[] = liveRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					liveRightMap
							.put(Integer.valueOf(rights[j]).intValue() - 1, 1);
				}
			}
			String ptzRight = device.getPtzright();
			Map<Integer, Integer> ptzRightMap = new HashMap<Integer, Integer>();
			if (ptzRight != null) {
				String rights[] = ptzRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					ptzRightMap
							.put(Integer.valueOf(rights[j]).intValue() - 1, 1);
				}
			}
			String talkRight = device.getTalkRight();
			Map<Integer, Integer> talkRightMap = new HashMap<Integer, Integer>();
			if (talkRight != null) {
				// A talk right of "ok" grants talk on every channel of the device, so no list is
				// parsed.
				if (!"ok".equals(talkRight)) {
					String rights[] = talkRight.split(",");
					for (int j = 0; j < rights.length; j++) {
						talkRightMap.put(
								Integer.valueOf(rights[j]).intValue() - 1, 1);
					}
				}
			}
			for (int j = 0; j < clen; j++) {
				DHCFLGetFileResponse.Channel channel = channels.get(j);
				// The channel's position j is what the rights maps are checked against.
				if (!this.CTempMap.containsKey(channel.getId())) {
					ListElement channelEle = new ListElement(channel.getId(),
							channel.getNum(), channel.getTitle(), true, false,
							device.getId(), level + 2, false, 1, -1,
							device.getAssistStream());
					if (liveRightMap.containsKey(j)) {
						channelEle.setLiveRight(true);
					} else {
						channelEle.setLiveRight(false);
					}
					if (ptzRightMap.containsKey(j)) {
						channelEle.setPtzRight(true);
					} else {
						channelEle.setPtzRight(false);
					}
					if ("ok".equals(talkRight)) {
						channelEle.setTalkRight(true);
					} else if (talkRightMap.containsKey(j)) {
						channelEle.setTalkRight(true);
					} else {
						channelEle.setTalkRight(false);
					}
					this.mDevicesList.add(channelEle);
					this.CTempMap.put(channel.getId(), 1);
				}
			}
		}
	}

	/**
	 * The same walk for 3.0 servers. Departments are keyed by their coding instead of their id,
	 * one map prevents duplicates of any kind, the device type is parsed from its string type,
	 * devices count as having children only when they have channels, channels are added only
	 * together with a new device row, and no rights are set.
	 */
	private void getChannelByDepart3_0(DHCFLGetFileResponse.Department rootD,
			int level, String parentID) {
		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
		int len = devices.size();
		if (mTreeType == 1) {
			if (len > 0 && hasCodeDevice(devices)) {
				level = 0;
				if (!mTempMap.containsKey(rootD.getCoding())) {
					ListElement department = new ListElement(rootD.getCoding(),
							null, rootD.getName(), false, true, null, level,
							false, 1, -1, -1);
					mDeportmentsList.add(department);
					mDevicesList.add(department);
					mTempMap.put(rootD.getCoding(), 1);
				}
			}

		} else {
			if (!mTempMap.containsKey(rootD.getCoding())) {
				ListElement department;
				if (level == 0) {
					department = new ListElement(rootD.getCoding(),
							null, rootD.getName(), false, true, null, level,
							false, 1, -1, -1);
					mDeportmentsList.add(department);
				} else {
					department = new ListElement(rootD.getCoding(),
							null, rootD.getName(), false, true, parentID,
							level, false, 1, -1, -1);
				}
				mDevicesList.add(department);
				mTempMap.put(rootD.getCoding(), 1);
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
			int status = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				HashMap<String, Integer> devicesStatus = DeviceStatus
						.getInstance().devicesStatus;
				if (devicesStatus.containsKey(device.getId())) {
					int state = devicesStatus.get(device.getId());
					if (status != state) {
						status = state;
					}
				}
			}
			if (!mTempMap.containsKey(device.getId())
					&& device.getChannelCount() != 0) {
				ListElement deviceEle = new ListElement(device.getId(), null,
						device.getName(), true, hasChannel, rootD.getCoding(),
						level + 1, false, status, Integer.parseInt(device
								.getType()), device.getAssistStream());
				mDevicesList.add(deviceEle);
				mTempMap.put(device.getId(), 1);
				for (int j = 0; j < clen; j++) {
					DHCFLGetFileResponse.Channel channel = channels.get(j);
					if (!mTempMap.containsKey(channel.getId())) {
						ListElement channelEle = new ListElement(
								channel.getId(), channel.getNum(),
								channel.getName(), true, false, device.getId(),
								level + 2, false, 1, -1,
								device.getAssistStream());
						mDevicesList.add(channelEle);
						mTempMap.put(channel.getId(), 1);
					}
				}
			}
		}
	}

	/**
	 * Opens a shared video full-screen in the selected window. The camera id is split on "$": part
	 * 0 is the device id and part 3 the channel number, so "d1$a$b$4" opens device d1, number 4,
	 * and the whole id goes to getUrl as the channel id. soundType 2 or 3 turns sound on first, so
	 * the stream starts with audio.
	 */
	private void openShareVideo(String cameraId, int subStream, int soundType) {
		mIsFullScreen = true;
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

		String[] strings = cameraId.split("\\$");
		String deviceId = strings[0];
		int num = Integer.valueOf(strings[3]);
		if (soundType == 2 || soundType == 3) {
			mSoundView.setImageResource(R.drawable.sound_select_on);
			mSoundOn = true;
		}

		getUrl(deviceId, num, cameraId, subStream);
	}

	/**
	 * Servers whose version starts with "2.2" always qualify; others need at least one device
	 * whose type id lies in [DEVICE_BASE, DECODER_BASE).
	 */
	private boolean hasCodeDevice(Stack<DHCFLGetFileResponse.Device> devices) {
		if (mDssVersion.startsWith("2.2")) {
			return true;
		} else {
			for (DHCFLGetFileResponse.Device d : devices) {
				int type = d.getTypeid();
				if (type >= DEVICE_BASE && type < DECODER_BASE) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Resolves the string resources in order.
	 */
	private String[] getStrings(int[] ids) {
		int size = ids.length;
		String[] strings = new String[size];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = getString(ids[i]);
		}
		return strings;
	}

	/**
	 * Returns the stream type of the first mDevicesList row with this id, or -1 when none matches;
	 * the three rights lookups below work the same way and return false when nothing matches.
	 */
	private int getStreamType(String channelId) {
		int streamType = -1;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null
					&& mDevicesList.get(i).getId().equals(channelId)) {
				streamType = mDevicesList.get(i).getStreamType();
				break;
			}
		}
		return streamType;
	}

	private boolean getLiveRight(String channelId) {
		boolean liveRight = false;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null
					&& mDevicesList.get(i).getId().equals(channelId)) {
				liveRight = mDevicesList.get(i).getLiveRight();
				break;
			}
		}
		return liveRight;
	}

	private boolean getPTZRight(String channelId) {
		boolean ptzRight = false;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null
					&& mDevicesList.get(i).getId().equals(channelId)) {
				ptzRight = mDevicesList.get(i).getPtzRight();
				break;
			}
		}
		return ptzRight;
	}

	private boolean getTalkRight(String channelId) {
		boolean talkRight = false;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null
					&& mDevicesList.get(i).getId().equals(channelId)) {
				talkRight = mDevicesList.get(i).getTalkRight();
				break;
			}
		}
		return talkRight;
	}

	/**
	 * True when mDevicesList holds another row with this id whose parent is set and does not
	 * contain "-1", that is, the device is still in the server tree and not only in the favorites.
	 */
	private boolean hasDevice(String deviceId, ListElement listElement) {
		boolean b = false;
		for (int i = 0; i < mDevicesList.size(); i++) {
			String parentId = mDevicesList.get(i).getParent();
			if (parentId != null && !parentId.contains("-1")
					&& mDevicesList.get(i) != listElement) {
				if (deviceId.equals(mDevicesList.get(i).getId())) {
					b = true;
					break;
				}
			}
		}
		return b;
	}

	/**
	 * Runs on a Timer thread and only posts a message that carries its code and window index, so
	 * the icon changes happen on the UI thread.
	 */
	public class FreshTimerTask extends TimerTask {
		private int mNo;

		private int mIndex;

		public FreshTimerTask(int no, int index) {
			mNo = no;
			mIndex = index;
		}

		@Override
		public void run() {
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = mNo;
			b.putInt("index", mIndex);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * Created together with the activity on the main thread, so it runs on the UI thread; worker
	 * threads post view work here.
	 */
	private Handler mHandler = new Handler() {
		// Counts calling ticks across all talks; only whether it is odd or even matters.
		int time = 0;

		@Override
		public void handleMessage(Message msg) {
			int i;
			switch (msg.what) {
			case RECORDREFRESH:
				i = msg.getData().getInt("index");
				int iRecordIndex = 0;
				// A closed window keeps index 0 and shows the first frame.
				if (mSurfaceWindow[i].surfacePlayer != null) {
					iRecordIndex = mSurfaceWindow[i].recordIndex++;
				}
				mSurfaceWindow[i].SurfaceRecordView.setImageResource(mRecordIcon[iRecordIndex % 2]);
				break;
			case CALLINGREFRESH:
				time++;
				i = msg.getData().getInt("index");
				mSurfaceWindow[i].surfaceCallView.setImageResource(mCallingIcon[time%2]);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sizes one window for the current orientation and full-screen state. Full-screen portrait
	 * spans two grid widths plus the 4 px gap, so mPreviewWidth 236 and scale 0.75 give a 476 ×
	 * 357 view in a 476 × 476 frame. Full-screen landscape uses 2 × mPreviewWidth_h + 4 by 2 ×
	 * mPreviewHeight_h + 4, which is 730 × 476 on an 800 × 480 screen.
	 */
	private void resetSurfaceViewSize(int index) {
		RelativeLayout surfaceFrame = mSurfaceWindow[index].SurfaceFrame;
		BasicGLSurfaceView surfaceView = mSurfaceWindow[index].SurfaceView;
		RelativeLayout surfaceBack = mSurfaceWindow[index].SurfaceBack;
		if (mIsPortrait) {
			if (mIsFullScreen) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						mPreviewWidth * 2 + 4,
						(int) ((mPreviewWidth * 2 + 4) * mWindowScale)
								- EXTLEN * 2);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				surfaceView.setLayoutParams(params);
				surfaceFrame.setLayoutParams(new RelativeLayout.LayoutParams(
						mPreviewWidth * 2 + 4, mPreviewWidth * 2 + 4
								- EXTLEN * 2));
				surfaceBack
						.setLayoutParams(new LinearLayout.LayoutParams(
								mPreviewWidth * 2 + 8, mPreviewWidth * 2 + 8
										- EXTLEN * 2));
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						mPreviewWidth, (int) (mPreviewWidth * mWindowScale)
								- EXTLEN);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				surfaceView.setLayoutParams(params);
				surfaceFrame.setLayoutParams(new RelativeLayout.LayoutParams(
						mPreviewWidth, mPreviewWidth - EXTLEN));
				surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(
						mPreviewWidth + 4, (mPreviewWidth + 4) - EXTLEN));

			}
		} else {
			if (mIsFullScreen) {
				surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
						mPreviewWidth_h * 2 + 4, mPreviewHeight_h * 2 + 4));
				surfaceFrame.setLayoutParams(new RelativeLayout.LayoutParams(
						mPreviewWidth_h * 2 + 4, mPreviewHeight_h * 2 + 4));
				surfaceBack
						.setLayoutParams(new LinearLayout.LayoutParams(
								mPreviewWidth_h * 2 + 8, mPreviewHeight_h * 2 + 8));
			} else {
				surfaceView
						.setLayoutParams(new RelativeLayout.LayoutParams(
								mPreviewWidth_h, mPreviewHeight_h));
				surfaceFrame.setLayoutParams(new RelativeLayout.LayoutParams(
						mPreviewWidth_h, mPreviewHeight_h));
				surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(
						mPreviewWidth_h + 4, mPreviewHeight_h + 4));
			}
		}
	}

	/**
	 * Saves a still from the selected window once it has reported a resolution, plays the capture
	 * sound and reports the result. The file name has one-second precision, so two shots within
	 * the same second get the same name.
	 */
	private void snapShot() {
		if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
			if (mSurfaceWindow[mCurrentChooseId].canSnapshot) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Date now = new Date();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					String strFileName = PICTUREPATH + df.format(now) + ".jpg";
					mMusicCapture.playSound(0, 0);
					if (mSurfaceWindow[mCurrentChooseId].SurfaceView
							.snapPicture(strFileName, IMAGEQUALITY))
						Toast.makeText(this, R.string.snapshot_success,
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(),
								R.string.snapshot_failed, Toast.LENGTH_SHORT)
								.show();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.snapshot_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Quiet variant for recording thumbnails: no resolution check and no message, and it always
	 * uses the selected window.
	 */
	private void snapShot(final String filePath) {
		if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mSurfaceWindow[mCurrentChooseId].SurfaceView.snapPicture(
						filePath, IMAGEQUALITY);
			}
		}
	}

	/**
	 * Sends one camera command twice, 200 ms apart, with a last argument of 0 and then 1, the
	 * start and stop values cloudFunction uses. It reads mDeviceId, mNum and mChannelId as
	 * cloudFunction left them.
	 */
	class MyThread extends Thread {
		private int operation;

		private int type;

		public MyThread(int operation, int type) {
			this.operation = operation;
			this.type = type;
		}

		@Override
		public void run() {
			if (mDssVersion.startsWith("3.0")) {
				DMSClient dmsClient = DHClientManager.instance()
						.getDMSClientByDeviecId3_0(mDeviceId);
				if (dmsClient != null) {
					dmsClient.cameraControl3_0(mDeviceId, mNum, mChannelId,
							(byte) operation, (byte) type, "1", (byte) 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dmsClient.cameraControl3_0(mDeviceId, mNum, mChannelId,
							(byte) operation, (byte) type, "1", (byte) 1);
				}
			} else {
				DMSClient dmsClient = DHClientManager.instance()
						.getDMSClientByDeviecId(mDeviceId);
				if (dmsClient != null) {
					dmsClient.cameraControl(mDeviceId, mNum, mChannelId,
							(byte) operation, (byte) type, (byte) 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dmsClient.cameraControl(mDeviceId, mNum, mChannelId,
							(byte) operation, (byte) type, (byte) 1);
				}
			}
		}
	}

	/**
	 * Sends a camera command to the selected window's channel, parsed from mDevice_num. mtype 1 is
	 * a pan-tilt move in direction direct at speed STEP with the stop flag; any other mtype starts
	 * a MyThread pulse with operation and type, and direct and stop go unused.
	 */
	private void cloudFunction(byte direct, int mtype, int operation, int type,
			int stop) {
		String temp[] = mDevice_num[mCurrentChooseId].split(",");
		mDeviceId = temp[0];
		mChannelId = temp[1];
		mNum = Integer.parseInt(temp[2]);
		if (mtype == 1) {
			if (mDssVersion.startsWith("3.0")) {
				DMSClient dmsClient = DHClientManager.instance()
						.getDMSClientByDeviecId3_0(mDeviceId);
				if (dmsClient != null) {
					dmsClient.ptzControl3_0(mDeviceId, mNum, direct, (byte) STEP,
							(byte) STEP, "1", (byte) stop);
				}
			} else {
				DMSClient dmsClient = DHClientManager.instance()
						.getDMSClientByDeviecId(mDeviceId);
				if (dmsClient != null) {
					dmsClient.ptzControl(mDeviceId, mNum, direct, (byte) STEP,
							(byte) STEP, (byte) stop);
				}
			}
		} else {
			new MyThread(operation, type).start();
		}
	}

	/**
	 * Shows a gesture arrow over the video area for 500 ms: 1 up, 2 down, 3 left and 4 right at
	 * the matching edge, 9 and 10 centred, and any other code an empty popup. Offsets use half the
	 * width of the fling_up and flingin images, so a 480 px wide root and a 60 px arrow put the up
	 * arrow at x 210.
	 */
	private void showFlingIcon(final int direction) {
		ImageView mFlingView = new ImageView(getApplicationContext());
		mFlingView.setAdjustViewBounds(true);
		mFlingView.setScaleType(ImageView.ScaleType.CENTER);
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		mPopupWindow = new PopupWindow(mFlingView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);

		int[] location = new int[2];
		mRootLayout.getLocationOnScreen(location);
		mFlingView.getMeasuredWidth();
		int temp = 0;
		Bitmap bitmap;
		bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.fling_up);
		temp = bitmap.getWidth() / 2;
		bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.flingin);
		int temp2 = bitmap.getWidth() / 2;
		bitmap.recycle();
		bitmap = null;
		switch (direction) {
		case 1:
			mFlingView.setImageResource(R.drawable.fling_up);
			mPopupWindow.showAtLocation(mRootLayout, Gravity.LEFT
					| Gravity.TOP, mRootLayout.getWidth() / 2 - temp,
					location[1]);
			break;
		case 2:
			mFlingView.setImageResource(R.drawable.fling_down);
			mPopupWindow.showAtLocation(mRootLayout, Gravity.LEFT
					| Gravity.TOP, mRootLayout.getWidth() / 2 - temp,
					mRootLayout.getHeight() + location[1] - (temp * 2));
			break;
		case 3:
			mFlingView.setImageResource(R.drawable.fling_left);
			mPopupWindow.showAtLocation(mRootLayout, Gravity.LEFT
					| Gravity.TOP, 0, (mRootLayout.getHeight() / 2)
					+ location[1] - temp);
			break;
		case 4:
			mFlingView.setImageResource(R.drawable.fling_right);
			mPopupWindow.showAtLocation(mRootLayout, Gravity.LEFT
					| Gravity.TOP, mRootLayout.getWidth(),
					(mRootLayout.getHeight() / 2) + location[1] - temp);
			break;
		case 9:
			mFlingView.setImageResource(R.drawable.flingin);
			mPopupWindow.showAtLocation(mRootLayout, Gravity.LEFT
					| Gravity.TOP, (mRootLayout.getWidth() / 2 - temp2),
					(mRootLayout.getHeight() / 2) + location[1] - temp2);
			break;
		case 10:
			mFlingView.setImageResource(R.drawable.flingout);
			mPopupWindow.showAtLocation(mRootLayout, Gravity.LEFT
					| Gravity.TOP, (mRootLayout.getWidth() / 2 - temp2),
					(mRootLayout.getHeight() / 2) + location[1] - temp2);
			break;
		default:
			break;
		}
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
			}

		}, 500);
	}

	/**
	 * Builds the portrait PTZ grid from the functionitems XML resource. Direction cells get
	 * press-and-hold listeners; the other cells send pulsed camera commands when clicked.
	 */
	private void openFunctionDialog() {
		mCloudGrid = (GridView) findViewById(R.id.cloud);
		SimpleAdapter adapter = new SimpleAdapter(this,
				parseFunctionItemsXml(R.raw.functionitems), R.layout.functionitem,
				new String[] { "image" }, new int[] { R.id.function_image });
		mCloudGrid.setAdapter(adapter);
		mCloudGrid.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mIsInit) {
					mIsInit = true;
					MyTouchListener listener;
					// Children 0, 5, 6 and 1 are the up, down, left and right cells, given
					// direction codes 1 to 4.
					View childUp = mCloudGrid.getChildAt(0);
					View childDown = mCloudGrid.getChildAt(5);
					View childLeft = mCloudGrid.getChildAt(6);
					View childRight = mCloudGrid.getChildAt(1);
					listener = new MyTouchListener((byte) 1, 1, 0, 0);
					childUp.setOnTouchListener(listener);
					listener = new MyTouchListener((byte) 2, 1, 0, 0);
					childDown.setOnTouchListener(listener);
					listener = new MyTouchListener((byte) 3, 1, 0, 0);
					childLeft.setOnTouchListener(listener);
					listener = new MyTouchListener((byte) 4, 1, 0, 0);
					childRight.setOnTouchListener(listener);
				}
				return false;
			}
		});
		// Cells 2, 3 and 4 send operations 1 to 3 with type 1; cells 7, 8 and 9 send the same
		// operations with type 2.
		mCloudGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					switch (arg2) {
					case 2:
						cloudFunction((byte) 4, 2, 1, 1, 0);
						break;
					case 3:
						cloudFunction((byte) 4, 2, 2, 1, 0);
						break;
					case 4:
						cloudFunction((byte) 4, 2, 3, 1, 0);
						break;
					case 7:
						cloudFunction((byte) 4, 2, 1, 2, 0);
						break;
					case 8:
						cloudFunction((byte) 4, 2, 2, 2, 0);
						break;
					case 9:
						cloudFunction((byte) 4, 2, 3, 2, 0);
						break;
					}
				}
			}

		});
	}

	/**
	 * Parses the item list with SAX. Each item's image, title and id go into currentItem, and a
	 * copy is appended when the item ends, so the list entries stay separate; a field an item
	 * lacks keeps the previous item's value. The image text is resolved as a resource name through
	 * getIdentifier, and any parse error is rethrown unchecked.
	 */
	private List<Map<String, Object>> parseFunctionItemsXml(int resId) {

		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		final Map<String, Object> currentItem = new HashMap<String, Object>();

		RootElement root = new RootElement("items");
		Element item = root.getChild("item");
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				items.add(new HashMap<String, Object>(currentItem));
			}
		});
		item.getChild("image").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String value) {
						int resId = getResources().getIdentifier(value, null,
								getPackageName());
						currentItem.put("image", resId);
					}
				});
		item.getChild("title").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String value) {
						currentItem.put("title", value);
					}
				});
		item.getChild("id").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String value) {
						currentItem.put("id", Integer.parseInt(value));
					}
				});
		try {
			Xml.parse(getResources().openRawResource(resId), Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return items;
	}

	/**
	 * Icons of the landscape PTZ gallery; each call makes a new view. The first four, the
	 * directions, get MyTouchListener with codes 1 to 4 in icon order.
	 */
	private class ImageAdapter extends BaseAdapter {
		private final Integer[] functionIcon = {

		R.drawable.goup_select, R.drawable.godown_select,
				R.drawable.goleft_select, R.drawable.goright_select,
				R.drawable.zoomin_select, R.drawable.zoomout_select,
				R.drawable.point1_select, R.drawable.point2_select,
				R.drawable.circle1_select, R.drawable.circle2_select };

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return functionIcon.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);

			i.setBackgroundResource(functionIcon[position]);

			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			if (position < 4) {
				MyTouchListener listener = new MyTouchListener(
						(byte) (position + 1), 1, 0, 0);
				i.setOnTouchListener(listener);
			}
			return i;

		}
	}

	private Handler mWorkHandler = null;

	/**
	 * Press-and-hold control for one direction. Down highlights the button, selects its gallery
	 * item and, with a stream open, starts a thread that sends the move every 100 ms while mIsDown
	 * holds. Up, cancel or outside restores the icon, clears mIsDown and sends the stop command.
	 * Every event is consumed.
	 */
	private class MyTouchListener implements OnTouchListener {
		private byte direct = 0;

		private int mtype = 0;

		private int operation = 0;

		private int type = 0;

		public MyTouchListener(byte direct, int mtype, int operation, int type) {
			this.direct = direct;
			this.mtype = mtype;
			this.operation = operation;
			this.type = type;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// direct − 1 is this direction's icon position in the gallery.
				mCloudGallery.setSelection(this.direct - 1, true);
				switch (direct) {
				case 1:
					v.setBackgroundResource(R.drawable.goup);
					break;
				case 2:
					v.setBackgroundResource(R.drawable.godown);
					break;
				case 3:
					v.setBackgroundResource(R.drawable.goleft);
					break;
				case 4:
					v.setBackgroundResource(R.drawable.goright);
					break;
				}
				mIsDown = true;
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					new Thread() {
						@Override
						public void run() {
							while (mIsDown) {
								cloudFunction(direct, mtype, operation, type, 0);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_POINTER_UP:
				// In portrait the pressed background is simply cleared; landscape buttons get
				// their idle images back.
				if (mIsPortrait) {
					v.setBackgroundResource(0);
				} else {
					switch (direct) {
					case 1:
						v.setBackgroundResource(R.drawable.goupun);
						break;
					case 2:
						v.setBackgroundResource(R.drawable.godownun);
						break;
					case 3:
						v.setBackgroundResource(R.drawable.goleftun);
						break;
					case 4:
						v.setBackgroundResource(R.drawable.gorightun);
						break;
					}
				}

				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					mIsDown = false;
					cloudFunction(direct, mtype, operation, type, 1);
				}
				break;
			}
			return true;
		}
	}

	/**
	 * On the window that is already selected, a tap sets mIsChoose for onSingleTapConfirmed. On
	 * another window it hides the PTZ controls when that window has no PTZ rights, moves sound
	 * there if sound is on, and moves the selection highlight. Backgrounds are only swapped on
	 * empty windows, since a playing window's background stays cleared.
	 */
	public class SimpleClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mSurfaceWindow[mCurrentChooseId].SurfaceView) {
				mIsChoose = true;
			} else {
				mIsChoose = false;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (v == mSurfaceWindow[i].SurfaceView) {
						if (mIsPortrait) {
							if (!mSurfaceWindow[i].ptzRight) {
								mSoundListParent.setVisibility(View.VISIBLE);
								mFuncLayout.setVisibility(View.GONE);
							}
						} else {
							if (!mSurfaceWindow[i].ptzRight) {
								if (mCloudGallery.getVisibility() == View.VISIBLE) {
									Animation animRight = new TranslateAnimation(
											0, mScreenWidth, 0, 0);
									mCloudGallery.startAnimation(animRight);
									mCloudGallery.setVisibility(View.GONE);
								}
							}
						}

						if (i != mCurrentChooseId) {
							if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null)
								mSurfaceWindow[mCurrentChooseId].SurfaceView
										.setBackgroundResource(mSurfaceUnChooseRes);
							for (int j = 0; j < WINDOWCOUNT; j++) {
								if (mSurfaceWindow[j].surfacePlayer != null)
									mSurfaceWindow[j].surfacePlayer
											.stopSound();
							}
							if (mSurfaceWindow[i].surfacePlayer != null
									&& mSoundOn)
								mSurfaceWindow[i].surfacePlayer.playSound();
							mSurfaceWindow[mCurrentChooseId].SurfaceBack
									.setBackgroundColor(mSurfaceBackUnChooseColor);
							mCurrentChooseId = i;
							if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null)
								mSurfaceWindow[mCurrentChooseId].SurfaceView
										.setBackgroundResource(mSurfaceChooseRes);
							mSurfaceWindow[mCurrentChooseId].SurfaceBack
									.setBackgroundColor(mSurfaceBackChooseColor);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Renders mDeportmentsList rows with recycled views. Tree types 1 and 2 indent 35 px per
	 * level; type 3 indents only channel rows. Device rows pick the DVRNormalImage or
	 * IPCNormalImage pair by type id, 65537 and 65538 on 3.0 servers and 1 and 2 otherwise, and
	 * use the down image when the device is not online; channel rows hide the expand icon, and
	 * rows without the parent flag get the department icon.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;

		private int mIconCollapse = R.drawable.micon;

		private int mIconExpand = R.drawable.icon_choose;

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

		class ViewHolder {
			ImageView Expandicon;

			ImageView deviceIcon;

			TextView textTitle;

			ImageView chooseIcon;
		}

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
			int level = mDeportmentsList.get(position).getLevel();
			if (mTreeType == 1 || mTreeType == 2) {
				holder.Expandicon.setPadding(35 * level,
						holder.Expandicon.getPaddingTop(), 0,
						holder.Expandicon.getPaddingBottom());
			} else if (mTreeType == 3) {
				holder.Expandicon.setPadding(0,
						holder.Expandicon.getPaddingTop(), 0,
						holder.Expandicon.getPaddingBottom());
			}
			holder.textTitle.setText(mDeportmentsList.get(position)
					.getOutlineTitle());
			ListElement l = mDeportmentsList.get(position);
			holder.Expandicon.setVisibility(View.VISIBLE);
			holder.Expandicon.setImageResource(mIconCollapse);
			if (l.isMhasParent()) {
				if (l.isMhasChild()) {
					int normalImage = R.drawable.dvr_channel;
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
						// 不能展开
					} else {
						// 可以展开
						if (l.isExpanded() == false) {
							holder.Expandicon.setImageResource(mIconCollapse);
						} else {
							holder.Expandicon.setImageResource(mIconExpand);

						}
					}
				} else {
					// 通道展示
					if (mTreeType == 3) {
						holder.Expandicon.setPadding(35,
								holder.Expandicon.getPaddingTop(), 0,
								holder.Expandicon.getPaddingBottom());
					}
					holder.Expandicon.setVisibility(View.INVISIBLE);
					holder.deviceIcon.setBackgroundResource(R.drawable.dss_channel);
				}
			} else {
				holder.deviceIcon
						.setBackgroundResource(R.drawable.dss_department);
				if (l.isExpanded() == false) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);

				}
			}
			return convertView;
		}
	}

	/**
	 * A double tap toggles full-screen. Entering hides the other windows and stops their
	 * rendering; leaving shows all four, resizes them and resumes rendering on the windows that
	 * play.
	 */
	private class DoubleTapListener implements OnDoubleTapListener {

		@Override
		public boolean onDoubleTap(MotionEvent arg0) {
			if (mIsFullScreen) {
				mIsFullScreen = false;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					mSurfaceWindow[i].SurfaceBack
							.setVisibility(RelativeLayout.VISIBLE);
					mSurfaceWindow[i].SurfaceView
							.setVisibility(RelativeLayout.VISIBLE);
					resetSurfaceViewSize(i);
					if (mSurfaceWindow[i].surfacePlayer != null) {
						mSurfaceWindow[i].SurfaceView.enableRender(true);
					}
				}
			} else {
				mIsFullScreen = true;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (i != mCurrentChooseId) {
						if (mSurfaceWindow[i].surfacePlayer != null) {
							mSurfaceWindow[i].SurfaceView.enableRender(false);
						}
						mSurfaceWindow[i].SurfaceBack
								.setVisibility(RelativeLayout.GONE);
						mSurfaceWindow[i].SurfaceView
								.setVisibility(RelativeLayout.GONE);
					}
				}
				resetSurfaceViewSize(mCurrentChooseId);
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent arg0) {
			return false;
		}

		/**
		 * Opens the channel list only when the selected window is empty and mIsChoose, set by
		 * SimpleClick, marks the tap as one on the selected window.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent arg0) {
			if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null) {
				if (mIsChoose) {
					showDevicePopupWindow();
					isShowWindow = true;
				}
			}
			return false;
		}
	}

	/**
	 * In grid mode every touch goes to the gesture detector. In full-screen a two-finger touch is
	 * read as a pinch: the spacing is taken when the second finger goes down and again when one
	 * lifts. Shrinking by more than 150 px shows icon 9 and sends operation 1 type 2, widening
	 * shows icon 10 and sends type 1; 300 px down to 120 px is a 180 px shrink.
	 */
	private class GestureDetectorClass extends GestureDetector implements
			OnTouchListener {
		float startLength = 0;

		float endLength = 0;

		public GestureDetectorClass(Context context, OnGestureListener listener) {
			super(context, listener);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!mIsFullScreen) {
				return onTouchEvent(event);
			} else {
				if (event.getPointerCount() > 1) {
					if (mIsFullScreen
							&& mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
						// Stamps the time, so onFling ignores a fling that follows a pinch too
						// closely.
						mStartFlingTime = System.currentTimeMillis();

						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
							startLength = spacing(event);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
							endLength = spacing(event);
							if (startLength > 0 && endLength > 0) {
								if (startLength - endLength > SCALE_MIN_DISTANCE) {
									showFlingIcon(9);
									cloudFunction((byte) 4, 2, 1, 2, 0);
								} else if (endLength - startLength > SCALE_MIN_DISTANCE) {
									showFlingIcon(10);
									cloudFunction((byte) 4, 2, 1, 1, 0);
								}
							}
							break;
						}
					}
					return false;
				} else {
					return onTouchEvent(event);
				}
			}
		}

		/**
		 * Distance between the first two pointers; dx 30 and dy 40 give 50.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
	}

	private class mGestureListener implements OnGestureListener {

		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		/**
		 * Turns a full-screen fling on an open stream into a short pan-tilt move; a fling within
		 * FLING_MIN_TIME of the last gesture only restarts the timer. A direction needs over 40 px
		 * along its axis, over 100 px/s and under 70 px of drift, so x 300 to 200 with 20 px drift
		 * at 800 px/s is a left fling. The left fling shows arrow 3 but sends 4, the code of
		 * MyTouchListener's right button, and each pair is swapped the same way. A stop follows
		 * 200 ms later, with code 0 when no direction matched.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (e1 == null || e2 == null)
				return false;
			if (!mIsFullScreen
					|| mSurfaceWindow[mCurrentChooseId].surfacePlayer == null)
				return false;
			mEndFlingTime = System.currentTimeMillis();
			if (mEndFlingTime - mStartFlingTime < FLING_MIN_TIME) {
				mStartFlingTime = System.currentTimeMillis();
			} else {
				mStartFlingTime = System.currentTimeMillis();
				byte direct = 0;
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > FLING_MIN_VELOCITY
						&& Math.abs(e1.getY() - e2.getY()) < (FLING_MIN_DISTANCE + 30)) {
					// Fling left
					showFlingIcon(3);
					cloudFunction((byte) 4, 1, 0, 0, 0);
					direct = 4;
				} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > FLING_MIN_VELOCITY
						&& Math.abs(e1.getY() - e2.getY()) < (FLING_MIN_DISTANCE + 30)) {
					// Fling right
					showFlingIcon(4);
					cloudFunction((byte) 3, 1, 0, 0, 0);
					direct = 3;
				} else if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE
						&& Math.abs(velocityY) > FLING_MIN_VELOCITY
						&& Math.abs(e1.getX() - e2.getX()) < (FLING_MIN_DISTANCE + 30)) {
					// Fling up
					showFlingIcon(1);
					cloudFunction((byte) 2, 1, 0, 0, 0);
					direct = 2;
				} else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE
						&& Math.abs(velocityY) > FLING_MIN_VELOCITY
						&& Math.abs(e1.getX() - e2.getX()) < (FLING_MIN_DISTANCE + 30)) {
					// Fling down
					showFlingIcon(2);
					cloudFunction((byte) 1, 1, 0, 0, 0);
					direct = 1;
				}
				final byte d = direct;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						cloudFunction(d, 1, 0, 0, 1);
					}
				}, 200);
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}
	}

	/**
	 * Navigation for tree type 3, used by the back button and by breadcrumb entries. The back
	 * button uses the current mLevel and mParentId; a breadcrumb uses the values it was built
	 * with. Level -1 shows the rows without a parent, the favorites header included. Any other
	 * level shows the children of parentId that have children, and moves mLevel and mParentId up
	 * to that parent's parent for the next back.
	 */
	public class BackClick implements OnClickListener {
		private int level;

		private String parentId;

		public BackClick(int level, String parentId) {
			this.level = level;
			this.parentId = parentId;
		}

		@Override
		public void onClick(View v) {
			if (v == mBack) {
				level = mLevel;
				parentId = mParentId;
			}

			int nextLevel = level + 1;
			if (level == -1) {
				mDeportmentsList.clear();
				mCatalogLayout.setVisibility(View.GONE);
				ListElement deviceElement;
				String p;
				for (int i = (mDevicesList.size() - 1); i >= 0; i--) {
					deviceElement = mDevicesList.get(i);
					p = deviceElement.getParent();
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
				ListElement deviceElement;
				String p;
				for (int i = (mDevicesList.size() - 1); i >= 0; i--) {
					deviceElement = mDevicesList.get(i);
					p = deviceElement.getParent();
					if (p != null && p.equals(parentId)
							&& deviceElement.isMhasChild()) {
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

			// A breadcrumb click removes that entry and every entry after it; the back button
			// removes only the last entry.
			if (v != mBack) {
				int len = mCatalogLayout.getChildCount();
				boolean isRemove = false;
				List<View> childs = new ArrayList<View>();
				for (int i = 0; i < len; i++) {
					if (isRemove) {
						childs.add(mCatalogLayout.getChildAt(i));
					}
					if (mCatalogLayout.getChildAt(i) == v) {
						isRemove = true;
						childs.add(v);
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

	private int mWindowType;

	/**
	 * Recomputes the screen metrics after a rotation with the same rules as onCreate, then lays
	 * out landscape for ori 1 and portrait otherwise. mIsPortrait comes from
	 * onConfigurationChanged; this method can only clear it.
	 */
	private void Snap(int ori) {
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

		if (mScreenWidth <= 480 && mScreenHeight <= 320
				|| mScreenWidth <= 320 && mScreenHeight <= 480) {
			EXTLEN = 20;
		}
		if (mScreenWidth > mScreenHeight) {
			mIsPortrait = false;
		}

		if (mIsPortrait) {
			mPreviewWidth = Math.round((mScreenWidth - 8) / 2);
			mPreviewWidth_h = Math.round((mScreenHeight - 74) / 2);
			mPreviewHeight_h = Math.round((mScreenWidth - 8) / 2);
		} else {
			mPreviewWidth = Math.round((mScreenHeight - 8) / 2);
			mPreviewWidth_h = Math.round((mScreenWidth - 74) / 2);
			mPreviewHeight_h = Math.round((mScreenHeight - 8) / 2);
		}

		if (ori == 1) {
			this.getWidthScreen();
		} else {
			this.getHeightScreen();
		}
	}

	/**
	 * Orientation stays 0 when the new value is neither landscape nor portrait, and Snap then uses
	 * the portrait layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = 0;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
			orientation = 1;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mIsPortrait = true;
			orientation = 2;
		}
		Snap(orientation);
	}

	/**
	 * Landscape: hides the portrait chrome, resizes the windows for the current mode and shows the
	 * side talk button's state from mIsTalking.
	 */
	private void getWidthScreen() {
		mTitle_include.setVisibility(View.GONE);
		mSoundListParent.setVisibility(View.GONE);
		mFuncLayout.setVisibility(View.GONE);
		mMenuGrid.setVisibility(View.GONE);
		if (!mIsFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++)
				resetSurfaceViewSize(i);
		} else {
			resetSurfaceViewSize(mCurrentChooseId);
		}
		mHeight_screen_menuLayout.setVisibility(View.VISIBLE);
		if (mIsTalking) {
			mTalkBtn.setImageResource(R.drawable.callon);
		} else {
			mTalkBtn.setImageResource(R.drawable.calloff);
		}
	}

	/**
	 * Portrait: brings back the title, sound bar and menu grid, hides the gallery, and rebuilds
	 * the grid so its talk icon reflects mIsTalking.
	 */
	private void getHeightScreen() {
		mTitle_include.setVisibility(View.VISIBLE);
		mSoundListParent.setVisibility(View.VISIBLE);
		mMenuGrid.setVisibility(View.VISIBLE);
		mCloudGallery.setVisibility(View.GONE);
		mHeight_screen_menuLayout.setVisibility(View.GONE);
		if (!mIsFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++)
				resetSurfaceViewSize(i);
		} else {
			resetSurfaceViewSize(mCurrentChooseId);
		}

		mMenuGrid.setAdapter(getGridAdapter(getApplicationContext(),
				menuGridImage));
	}

	/**
	 * Releases the GL views and ends the worker thread; streams are closed by exit, not here.
	 */
	@Override
	protected void onDestroy() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i] != null) {
				mSurfaceWindow[i].SurfaceView.uninit();
				mSurfaceWindow[i] = null;
			}
		}
		// Ends the worker thread started in onCreate.
		mWorkHandler.getLooper().quit();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Closes every stream, releases the capture sound, forgets the devices and finishes the
	 * activity.
	 */
	private void exit() {
		this.closeAll();
		mMusicCapture.clear();
		this.mDevices.clear();
		System.gc();
		this.finish();
	}

	/**
	 * Called when the server connection drops. On the UI thread the streams close and a message
	 * shows that cannot be cancelled; confirming it detaches the listeners, clears the download
	 * list, returns DISCONNECT to the caller and exits.
	 */
	@Override
	public int disconnect() {
		if (!isFinishing()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					closeAll();
					new AlertDialog.Builder(LivePreviewActivity.this)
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
											if (null != mPreviewInstance
													.getmDownloadInfos())
												mPreviewInstance
														.getmDownloadInfos()
														.clear();
											setResult(MainActivity.DISCONNECT, null);
											exit();
											dialog.dismiss();
										}
									}).show();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; only the first press exits, returning RESULT_OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCanClick) {
				mCanClick = false;
				setResult(RESULT_OK, null);
				this.exit();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void deviceStatusChange(final String deviceID, final int deviceStatus) {
		// The callback comes on a network thread; the rows belong to the UI thread, so run there
		// while the windows still exist.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				public void run() {
					if (!isFinishing())
						deviceStatusChange(deviceID, deviceStatus);
				}
			});
			return;
		}
		// On the UI thread, the first shown row and the first full-list row that have this id and
		// a different status take the new status.
		int len = mDeportmentsList.size();
		int index = 0;
		boolean refresh = false;
		Log.d("aa", "deviceid: " + deviceID + "satau: " + deviceStatus);
		for (int i = 0; i < len; i++) {
			if (mDeportmentsList.get(i).getId().equals(deviceID)) {
				if (deviceStatus != mDeportmentsList.get(i).getIsOnline()) {
					mDeportmentsList.get(i).setIsOnline(deviceStatus);
					index = i;
					refresh = true;
					break;
				}
			}
		}

		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId().equals(deviceID)) {
				if (deviceStatus != mDevicesList.get(i).getIsOnline()) {
					mDevicesList.get(i).setIsOnline(deviceStatus);
					break;
				}
			}
		}
		// A changed row that was expanded is collapsed, so its children are rebuilt on the next
		// expand, which needs status 1.
		if (refresh) {
			final int position = index;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList
									.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();

							for (int i = position + 1; i < mDeportmentsList
									.size(); i++) {
								if (deviceElement.getLevel() < mDeportmentsList
										.get(i).getLevel()) {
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

		// status 2: device went offline
		if (deviceStatus == 2) {
			// Every window showing the device is closed with a message.
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mSurfaceWindow[i].surfacePlayer != null
						&& deviceID.equals(mSurfaceWindow[i].deviceId)) {
					final int id = i;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							close(id);
							Toast.makeText(LivePreviewActivity.this,
									getString(R.string.device_down), 2000)
									.show();
						}
					});
				}
			}
		}

	}

	/**
	 * flg is the window index registered through setPalyerListener; any reported state change
	 * closes that window on the UI thread.
	 */
	@Override
	public void playStateChange(final int flg, PlayerState playerState,
			int detailReason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
					close(flg);
			}
		});
	}

	@Override
	public void onViewMessage(int arg0, SurfaceView arg1, int arg2) {
	}

	@Override
	public void deviceGPS(String arg0, long arg1, long arg2) {
	}

	@Override
	public void pictureData(String arg0, int arg1, ByteBuffer arg2) {
	}

	/**
	 * The first size report enables snapshots and recording. A stream wider than 1280 or taller
	 * than 720 is closed, so 1920 × 1080 is refused and 1280 × 720 plays.
	 */
	@Override
	public void onResolutionChange(final int flg, int nWidth, int nHeight) {
		mSurfaceWindow[flg].canSnapshot = true;
		if (nWidth > 1280 || nHeight > 720) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						Toast.makeText(LivePreviewActivity.this,
								getString(R.string.resolutionNotSupport), 2000)
								.show();
						close(flg);
					}
				}
			});
		}
	}

	@Override
	public int onPlayPos(int arg0, PlayPosInfo arg1) {
		return 0;
	}

	@Override
	public void onPlaybackFinish(int arg0) {
	}

	/**
	 * When the player reports a full card, recording on that window stops on the UI thread.
	 */
	@Override
	public void onPlayEvent(int flg, PlayEvent event) {
		final int index = flg;
		if (event.SDCardFull) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopRecord(index);
					Toast.makeText(
							LivePreviewActivity.this.getApplicationContext(),
							R.string.sdcard_full, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void funMessage(int arg0, String arg1, String arg2, String arg3,
			String arg4) {
	}

	/**
	 * Rendering resumes only on visible windows: every playing window in the grid, or only the
	 * selected one in full-screen; sound resumes on the selected window when it is on.
	 */
	@Override
	protected void onResume() {
		if (!mIsFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mSurfaceWindow[i].surfacePlayer != null) {
					mSurfaceWindow[i].SurfaceView.enableRender(true);
				}
			}
		} else {
			if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
				mSurfaceWindow[mCurrentChooseId].SurfaceView.enableRender(true);
		}
		if (mSoundOn && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
			mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
		super.onResume();
	}

	/**
	 * Rendering stops on every playing window, and so does their sound when it is on, while the
	 * activity is hidden.
	 */
	@Override
	protected void onPause() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i].surfacePlayer != null) {
				mSurfaceWindow[i].SurfaceView.enableRender(false);
				if (mSoundOn) {
					mSurfaceWindow[i].surfacePlayer.stopSound();
				}
			}
		}
		super.onPause();
	}

	/**
	 * Asks once whether to open the shared video list. Confirming starts ShareVideoListActivity
	 * and exits this activity, and either answer allows the next prompt.
	 */
	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> arg0) {
		if (!mIsShow) {
			mIsShow = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(LivePreviewActivity.this)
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
											exit();
											finish();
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
