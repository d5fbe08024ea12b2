/*
 * Plays a recorded file in a GL surface, with a seek bar, play/pause, sound toggle and snapshot
 * button. onCreate registers the screen as listener with the client manager, builds the views,
 * then calls openRecord. openRecord creates and starts the player on a worker thread and reports
 * back through mHandler as PLAYBACKSUCCESS or PLAYBACKFAILED. Player and network callbacks change
 * views mostly through mHandler or runOnUiThread. Layout follows orientation from getSurfaceSize:
 * portrait shows the title and a fixed seek bar, while landscape puts the menu on the right and
 * auto-hides the bar through HideControlBarThread. mStartTime comes from the first position report
 * and is the base for turning bar progress in seconds into absolute times.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.FilePlayer;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.PlayerListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.ProtocolDefine;
import com.dh.mm.android.client.Time;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FilePlayBackActivity extends Activity implements IViewListener,
		NetEventListener, PlayerListener {

	/**
	 * Anchor view for showing the drag-time popup at screen coordinates.
	 */
	private RelativeLayout mRootView;
	// title
	private RelativeLayout mTitleLayout;
	/**
	 * Render target handed to the player; rendering follows the play state, and clear() uninits it
	 * and sets it to null.
	 */
	private BasicGLSurfaceView mSurfaceView;
	// 图像播放界面
	private RelativeLayout mSurfaceBack;

	/**
	 * Null until the worker thread in openRecord assigns it, and null again after close(); most
	 * handlers check it before use.
	 */
	private FilePlayer mSurfacePlayer;
	// preview
	private PreviewInstance mPreviewInstance;

	/**
	 * Shown while the file opens; dismissed by the first onPlayPos call or by the failure dialog.
	 */
	private ProgressDialog mProgressDialog = null;
	// 菜单
	private LinearLayout mMenuLayout;
	// 音频按钮
	private ImageButton mMenuSound;
	// 截图按钮
	private ImageButton mMenuCamera;
	// 菜单宽度/高度
	private static final int MENUHEIGHT = 70;
	// 图片质量
	private static final int IMAGEQUALITY = 100;
	// 底线高度
	private int mLowSizeHeight = 0;

	private Activity mActivity;

	// 音频工具
	private MusicTool mMusicCapture;
	// 定时截图
	private Timer mCaptureTimer;
	/**
	 * Cancelled and cleared with mCaptureTimer in clear().
	 */
	private TimerTask mCaptureTimerTask;

	// 进度条
	private RelativeLayout mSeekBarPanel;
	/**
	 * Its progress is seconds elapsed since mStartTime, with max set to the recording length by
	 * updateSeek.
	 */
	private DVRSeekBar mSeekBar;
	private TextView mStartTimeView;
	private TextView mEndTimeView;
	private ImageView mPlayPauseView;
	private TextView mCurrentTimeView;

	/**
	 * Size for mSurfaceBack, computed by getSurfaceSize and read by the surface and menu layouts.
	 */
	private int mSurfaceBackWidth;
	private int mSurfaceBackHeight;

	/**
	 * Slide-out animation for the landscape seek bar; its end listener hides the panel.
	 */
	private Animation mAnimation;
	// 录像开始时间
	private Time mStartTime;

	/**
	 * Seconds counted by the hide thread; startHide, resetHide and stopHide set it back to 0.
	 */
	private int mShowSecond = 0;

	/**
	 * True when width <= height, so a square screen counts as portrait.
	 */
	private boolean mIsPortrait = true;
	/**
	 * Drives the play/pause icon and whether rendering is on; the play button also passes it as
	 * the pause flag.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Set while the user drags the bar; onPlayPos then skips progress updates so they don't pull
	 * the thumb back.
	 */
	private boolean mIsTouchSeekBar = false;

	/**
	 * The hide thread keeps looping only while this is set.
	 */
	private boolean mIsHideBar = false;
	/**
	 * Sound choice kept even without a player; onResume and onPause apply it.
	 */
	private boolean mIsSoundOn = false;

	private TextView mPopTimeText;
	/**
	 * Floats above the thumb during a drag, showing the clock time at the thumb.
	 */
	private PopupWindow mPopupWindow;

	// 图片路径
	private static final String PICTUREPATH = "/sdcard/snapshot/";

	private static final int BASECOUNT = 100;
	// 分享视频对话框是否显示
	private boolean mIsShow = false;

	/**
	 * Message codes for mHandler.
	 */
	private static final int HIDECONTROLBAR = 101;
	private static final int REFRESHPLAYVIEW = 102;
	private static final int EXCEPTIONCLOSE = 104;
	private static final int PLAYBACKFAILED = 105;
	private static final int PLAYBACKSUCCESS = 106;

	/**
	 * Listeners are registered first so no callback is missed. InitData must precede InitUI,
	 * because getSurfaceLayout in InitUI reads the sizes that getSurfaceSize computes. InitUI must
	 * precede openRecord, whose close() touches mPlayPauseView and the seek bar views. The intent
	 * needs a filePath extra; with no extras, getExtras returns null and getString throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		DHClientManager.instance().setDMSListeners(FilePlayBackActivity.this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(
				FilePlayBackActivity.this);
		mPreviewInstance = PreviewInstance.getInstance();
		setContentView(R.layout.file_playback);
		this.InitData();
		this.InitUI();
		Bundle mBundle = this.getIntent().getExtras();
		String filePath = mBundle.getString("filePath");
		openRecord(filePath);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Counts seconds while mIsHideBar is set and asks the handler to hide the landscape control
	 * bar once the count reaches 5. startHide and resetHide zero the count to restart the five
	 * seconds. stopHide clears the flag, and the loop ends after its current sleep; it also ends
	 * once startHide has put a newer thread in its place.
	 */
	private class HideControlBarThread extends Thread {

		/**
		 * Example: after startHide zeroes the count, the loop raises it to 1 through 5, sleeping
		 * one second each time, so the hide message goes out about five seconds later.
		 */
		@Override
		public void run() {
			while (mIsHideBar && mHideThread == this) {
				mShowSecond++;
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only equality is tested, so the message goes out once; the count keeps rising
				// past 5 until one of the hide methods zeroes it.
				if (mShowSecond == 5) {
					mHandler.sendEmptyMessage(HIDECONTROLBAR);
				}
			}
		}
	}

	/**
	 * Rendering comes back only if playback was running, mirroring onPause, which always turns it
	 * off.
	 */
	@Override
	protected void onResume() {
		if (mSurfacePlayer != null) {
			if (mIsPlaying) {
				mSurfaceView.enableRender(true);
			}
			if (mIsSoundOn) {
				mSurfacePlayer.playSound();
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mSurfacePlayer != null) {
			mSurfaceView.enableRender(false);
			if (mIsSoundOn) {
				mSurfacePlayer.stopSound();
			}
		}
		super.onPause();
	}

	/**
	 * clear() stops the player and releases the surface before the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		this.clear();
		super.onDestroy();
	}

	/**
	 * Back empties the app folder on external storage, one entry at a time; listFiles gives null
	 * when the folder is missing, and a failed delete returns false. Then exit() releases the
	 * player and surface, and the screen finishes with RESULT_OK.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			File file = new File("/sdcard/com.dh.mm.android.dssClient");
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					try {
						files[i].delete();
					} catch (Exception e) {
						System.out.println("ss");
					}
				}
			}
			exit();
			FilePlayBackActivity.this.setResult(RESULT_OK, null);
			mActivity.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A child result of RESULT_CANCELED also closes this screen. Any other result keeps it, so
		// it registers itself as listener again.
		if (resultCode == RESULT_CANCELED) {
			FilePlayBackActivity.this.setResult(RESULT_CANCELED, null);
			FilePlayBackActivity.this.finish();
		} else {
			DHClientManager.instance()
					.setDMSListeners(FilePlayBackActivity.this);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(
					FilePlayBackActivity.this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Orientation and sizes are recomputed first, because the three layout methods below read
	 * mIsPortrait and the surface size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getSurfaceSize();
		getMenuLayout();
		getSurfaceLayout();
		getSeekBarLayout();
	}

	/**
	 * 初始化数据
	 */
	private void InitData() {
		mActivity = FilePlayBackActivity.this;
		// Sets mIsPortrait and the surface size that InitUI's layout calls need.
		this.getSurfaceSize();// 获取界面大小
		// 音频提示
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);// 拍照声音
		// 控制栏隐藏动画
		mAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_top_to_bottom);
		// When the slide-out ends in landscape, the panel is hidden and the hide loop is told to
		// stop; in portrait the bar stays.
		mAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!mIsPortrait) {
					mSeekBarPanel.setVisibility(View.GONE);
					stopHide();
				}
			}
		});
	}

	/**
	 * 创建界面UI
	 * */
	private void InitUI() {
		mRootView = (RelativeLayout) findViewById(R.id.file_playBackRoot);
		mTitleLayout = (RelativeLayout) findViewById(R.id.file_playback_title);
		mTitleLayout.setVisibility(View.VISIBLE);

		Button leftButton = (Button) findViewById(R.id.title_left);
		// The left title button is not used on this screen.
		leftButton.setVisibility(View.GONE);

		TextView centerText = (TextView) findViewById(R.id.title_center);
		centerText.setText(R.string.playback);

		mSurfaceBack = (RelativeLayout) findViewById(R.id.file_playBack_SurfaceBack);
		mSurfaceView = (BasicGLSurfaceView) findViewById(R.id.file_playBack_Surface);
		// 屏幕
		mSurfaceView.init(this);

		// At this point no player exists yet, so the placeholder background is applied.
		getSurfaceLayout();
		// Taps act only in landscape with a player. If a hide countdown is running, the tap
		// restarts it; otherwise it shows the bar and starts a countdown.
		mSurfaceView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mIsPortrait) {
					if (mSurfacePlayer != null) {
						if (mIsHideBar) {
							resetHide();
						} else {
							mSeekBarPanel.setVisibility(View.VISIBLE);
							startHide();
						}
					}
				}
			}
		});

		mMenuLayout = (LinearLayout) findViewById(R.id.file_playBack_menu);

		mMenuSound = ((ImageButton) findViewById(R.id.file_hor_menusound));
		mMenuSound.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeSound(v);
			}
		});

		mMenuCamera = ((ImageButton) findViewById(R.id.file_hor_menucamera));
		mMenuCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				snapShot();
			}
		});

		// 菜单
		getMenuLayout();

		// 进度条模块
		mSeekBarPanel = (RelativeLayout) findViewById(R.id.file_playBack_seekbarPanel);

		// Needs mSeekBarPanel, which is looked up just above.
		getSeekBarLayout();

		// Popup content, with a padding of 20 at the bottom; the text is replaced on every
		// progress change.
		mPopTimeText = new TextView(getApplicationContext());
		mPopTimeText.setBackgroundResource(R.drawable.playtime);
		mPopTimeText.setGravity(Gravity.CENTER);
		mPopTimeText.setPadding(0, 0, 0, 20);
		mPopTimeText.setText("00:00:00");

		mPopupWindow = new PopupWindow(mPopTimeText,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);

		mStartTimeView = (TextView) findViewById(R.id.file_playBack_startTime);
		mCurrentTimeView = (TextView) findViewById(R.id.file_playBack_currentTime);
		mEndTimeView = (TextView) findViewById(R.id.file_playBack_endTime);

		mSeekBar = (DVRSeekBar) findViewById(R.id.file_playBack_seekbar);
		// location and y are filled in onStartTrackingTouch and reused by onProgressChanged for
		// the same drag.
		mSeekBar.setOnSeekBarChangeListener(new DVRSeekBar.OnDVRSeekBarChangeListener() {
			int y = 0;
			int thumbWidth = 0;
			int halfPopWidth = 40;
			int[] location = new int[2];

			// Progress is seconds into the recording, so the seek target is mStartTime's seconds
			// plus progress; progress 90 seeks 90 s past the start. seekPlay runs on its own
			// thread, and mIsTouchSeekBar is cleared only after it returns, so position reports
			// can't move the bar in between. Rendering turns on at once, and startHide acts only
			// in landscape.
			public void onStopTrackingTouch(DVRSeekBar seekBar) {
				if (mSurfacePlayer != null) {
					long nPassTime = seekBar.getProgress();
					long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					final long nCurTime = nStartTime + nPassTime;
					new Thread() {
						public void run() {
							int ret = mSurfacePlayer.seekPlay((int) nCurTime);
							if (ret == 0) {
								mIsPlaying = true;
								mHandler.sendEmptyMessage(REFRESHPLAYVIEW);
							}
							mIsTouchSeekBar = false;
						}
					}.start();
					mSurfaceView.enableRender(true);
					startHide();
					mPopupWindow.dismiss();
				}
			}

			public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition,
					float yPosition) {
				if (mSurfacePlayer != null) {
					mIsTouchSeekBar = true;
					// The drawable widths are read once, with thumbWidth == 0 meaning not yet
					// measured. halfPopWidth gets half the popup background's width and thumbWidth
					// the thumb's width.
					if (thumbWidth == 0) {
						Drawable playTimeDrawable = mActivity.getResources()
								.getDrawable(R.drawable.playtime);
						halfPopWidth = playTimeDrawable.getIntrinsicWidth() / 2;
						Drawable thumbDrawable = mActivity.getResources()
								.getDrawable(R.drawable.thumb);
						thumbWidth = thumbDrawable.getIntrinsicWidth();
					}

					// Keeps the landscape bar from hiding while the user drags.
					stopHide();
					seekBar.getLocationOnScreen(location);
					// Example: a touch at 100 on a bar whose left edge is at 20, with an 80 px
					// popup background and a 30 px thumb, gives x = 80, and the popup is shown at
					// 95. The popup sits 26 px plus thumbWidth above the bar.
					int x = (int) xPosition + location[0] - halfPopWidth;

					y = location[1] - 26 - thumbWidth;

					mPopupWindow.showAtLocation(mRootView, Gravity.LEFT
							| Gravity.TOP, x + thumbWidth / 2, y);
				}
			}

			// Uses the same offset as the drag start, so the popup tracks the thumb. The absolute
			// seconds go back through getAV_Time and print as hh:mm:ss.
			public void onProgressChanged(DVRSeekBar seekBar, float xPosition,
					float yPosition) {
				if (mSurfacePlayer != null) {
					int x = (int) xPosition + location[0] - halfPopWidth;

					long nPassTime = seekBar.getProgress();
					long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					long nCurTime = nStartTime + nPassTime;

					Time curTime = ProtocolDefine.getAV_Time(nCurTime);

					String msg = String.format("%02d:%02d:%02d",
							curTime.nHour, curTime.nMinute, curTime.nSecond);
					mPopTimeText.setText(msg);

					// -1 保持当前宽高不变
					mPopupWindow.update(x + thumbWidth / 2, y, -1, -1);
				}
			}
		});

		// The current state is passed as the pause flag: playing gives pausePlayback(true), paused
		// gives false. The flag is then flipped, rendering follows it, and the icon refresh is
		// sent to the handler.
		mPlayPauseView = (ImageView) findViewById(R.id.file_playback_play);
		mPlayPauseView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSurfacePlayer != null) {
					boolean bPause = mIsPlaying;
					mSurfacePlayer.pausePlayback(bPause);
					mIsPlaying = !mIsPlaying;
					mSurfaceView.enableRender(mIsPlaying);
					mHandler.sendEmptyMessage(REFRESHPLAYVIEW);
				}
			}
		});
	}

	/**
	 * The progress dialog can't be cancelled, and close() resets any earlier player and the bar.
	 * After 500 ms the blocking player setup runs on a worker thread. The listener is set before
	 * play() so early callbacks reach this screen. A negative result from play() sends
	 * PLAYBACKFAILED with the string id in the bundle; anything else sends PLAYBACKSUCCESS.
	 */
	private void openRecord(final String filePath) {
		mProgressDialog = ProgressDialog.show(mActivity, mActivity
				.getString(R.string.wait), mActivity
				.getString(R.string.open_file));
		mProgressDialog.setCancelable(false);
		this.close();
		getSurfaceLayout();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						// mSurfacePlayer is visible to UI handlers as soon as this runs, before
						// play() has returned.
						mSurfacePlayer = DHClientManager.getCMSClientSingleInstance()
								.creatFilePlayer(mSurfaceView, true, filePath);
						mSurfacePlayer.setPalyerListener(0,FilePlayBackActivity.this);
						int playFlag = mSurfacePlayer.play();
						if (playFlag < 0) {
							Message m = mHandler.obtainMessage();
							Bundle b = new Bundle();
							m.what = PLAYBACKFAILED;
							b.putInt("resId", R.string.openFileFailed);
							m.setData(b);
							mHandler.sendMessage(m);
						} else {
							Message m = mHandler.obtainMessage();
							Bundle b = new Bundle();
							m.what = PLAYBACKSUCCESS;
							m.setData(b);
							mHandler.sendMessage(m);
						}
					}
				}.start();
			}
		}, 500);
	}

	/**
	 * 获取播放框的大小
	 * */
	private void getSurfaceSize() {
		// 获取分辨率
		final Display display = this.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// Orientation comes from the display's width and height.
		mIsPortrait = (screenWidth <= screenHeight);

		// 适应不同分辨率问题
		if ((screenWidth < 480 && screenHeight < 800)
				|| (screenWidth < 800 && screenHeight < 480)) {
			// Screens under 480x800 in either orientation keep 20 px below the picture; 320x480
			// gives a 320x300 surface.
			mLowSizeHeight = 20;
		}

		// 播放画面的size
		if (mIsPortrait) {
			// The portrait picture is square, minus the low-size strip.
			mSurfaceBackWidth = screenWidth;
			mSurfaceBackHeight = (screenWidth - mLowSizeHeight);
		} else {
			// Landscape leaves MENUHEIGHT on the right for the menu column; 800x480 gives a
			// 730x480 surface.
			mSurfaceBackWidth = (screenWidth - MENUHEIGHT);
			mSurfaceBackHeight = (screenHeight);
		}
	}

	/**
	 * 设置播放界面的布局
	 * */
	private void getSurfaceLayout() {
		// Skipped while the activity is finishing. The title shows only in portrait.
		if (!mActivity.isFinishing()) {
			if (mIsPortrait) {
				mTitleLayout.setVisibility(View.VISIBLE);
			} else {
				mTitleLayout.setVisibility(View.GONE);
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mSurfaceBackWidth, mSurfaceBackHeight);
			params.addRule(RelativeLayout.BELOW, R.id.file_playback_title);
			mSurfaceBack.setLayoutParams(params);
			// The placeholder is applied, then cleared once a player exists, so it doesn't cover
			// the video.
			mSurfaceView.setBackgroundResource(R.drawable.dh_select_channel_n);
			if (mSurfacePlayer != null) {
				mSurfaceView.setBackgroundResource(0);
			} else {
				mSurfaceView.setBackgroundResource(R.drawable.dh_select_channel_n);
			}
		}
	}

	/**
	 * 进度条模块
	 * */

	private void getSeekBarLayout() {
		// Each orientation gets its own panel layout; see the two methods below.
		if (mIsPortrait) {
			this.getHeightSeekBar();
		} else {
			this.getWidthSeekBar();
		}
	}

	/**
	 * In landscape the panel sits at the bottom, left of the menu, and starts hidden; a tap on the
	 * surface shows it.
	 */
	private void getWidthSeekBar() {
		 RelativeLayout.LayoutParams params = new
		 RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		 LinearLayout.LayoutParams.WRAP_CONTENT);
		 params.addRule(RelativeLayout.LEFT_OF, R.id.file_playBack_menu);
		 params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		 params.bottomMargin = 20;
		 params.leftMargin = 10;
		 params.rightMargin = 10;
		 mSeekBarPanel.setLayoutParams(params);
		 mSeekBarPanel.setVisibility(View.GONE);
		 mSeekBarPanel.setBackgroundResource(R.drawable.seekbar_bg);
	}

	/**
	 * In portrait the panel sits between the surface and the menu and is always visible with no
	 * background.
	 */
	private void getHeightSeekBar() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.file_playBack_menu);
		params.addRule(RelativeLayout.BELOW, R.id.file_playBack_SurfaceBack);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mSeekBarPanel.setLayoutParams(params);

		mSeekBarPanel.setVisibility(View.VISIBLE);
		mSeekBarPanel.setBackgroundResource(0);
	}

	/**
	 * 设置菜单
	 * */

	private void getMenuLayout() {
		// Each orientation gets its own menu layout; see the two methods below.
		if (mIsPortrait) {
			this.getHeightMenu();
		} else {
			this.getWidthMenu();
		}
	}

	/**
	 * 水平菜单
	 * */
	private void getWidthMenu() {
		// The menu becomes a vertical column MENUHEIGHT wide on the right. The sound button is
		// (height + 2) / 2 tall, so a 480 px surface gives 241.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				MENUHEIGHT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mMenuLayout.setLayoutParams(params);
		mMenuLayout.setOrientation(LinearLayout.VERTICAL);
		mMenuLayout.setBackgroundResource(R.drawable.menu_h_back);

		mMenuSound.setBackgroundResource(R.drawable.menuselect_h);
		mMenuCamera.setBackgroundResource(R.drawable.menuselect_h);
		int height = (mSurfaceBackHeight + 2) / 2;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, height);
		param.gravity = Gravity.CENTER;
		mMenuSound.setLayoutParams(param);
	}

	/**
	 * 垂直菜单
	 * */
	private void getHeightMenu() {
		// The menu becomes a horizontal bar MENUHEIGHT tall at the bottom. The sound button is
		// (width + 2) / 2 wide, so a 320 px surface gives 161.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, MENUHEIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
		mMenuLayout.setLayoutParams(params);
		mMenuLayout.setBackgroundResource(R.drawable.title_back);

		mMenuSound.setBackgroundResource(R.drawable.menuselect);
		mMenuCamera.setBackgroundResource(R.drawable.menuselect);
		int width = (mSurfaceBackWidth + 2) / 2;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		mMenuSound.setLayoutParams(param);
	}

	/**
	 * 音频设置
	 */
	private void changeSound(View v) {
		// The icon and flag change even with no player; the flag is applied when playback resumes.
		if (mIsSoundOn) {
			((ImageButton) v).setImageResource(R.drawable.menusound_no);
			mIsSoundOn = false;
			if (mSurfacePlayer != null) {
				mSurfacePlayer.stopSound();
			}
		} else {
			((ImageButton) v).setImageResource(R.drawable.menusound);
			mIsSoundOn = true;
			if (mSurfacePlayer != null) {
				mSurfacePlayer.playSound();
			}
		}
	}

	// 截图
	private void snapShot() {
		if (mSurfacePlayer != null) {
			// Needs a player and mounted external storage.
			boolean sdcardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
			if (sdcardExist) {
				if (!mIsPlaying) {
					mSurfaceView.enableRender(false);
				}
				// Names have one-second resolution, so two snapshots in the same second share a
				// file name.
				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String strFileName = PICTUREPATH + df.format(now) + ".jpg";
				// The shutter sound plays before the capture, whatever its outcome.
				mMusicCapture.playSound(0, 0);
				if (mSurfaceView.snapPicture(strFileName, IMAGEQUALITY)) {
					Toast.makeText(this, R.string.snapshot_success, 2000)
							.show();
				} else {
					Toast.makeText(this, R.string.snapshot_failed, 200).show();
				}

			} else {
				Toast.makeText(mActivity, R.string.no_sdcard, 2000).show();
			}
		}
	}

	/**
	 * Does nothing in portrait. Nulling mHideThread makes the running thread fail its identity
	 * check and exit after its current sleep.
	 */
	private void stopHide() {
		if (!mIsPortrait) {
			mIsHideBar = false;
			mShowSecond = 0;
			mSeekBarPanel.clearAnimation();
			mHideThread = null;
		}
	}

	/**
	 * Keeps the current thread running and restarts its five-second count, bringing the panel back
	 * if the animation hid it.
	 */
	private void resetHide() {
		if (!mIsPortrait) {
			if (mSeekBarPanel.getVisibility() == View.GONE) {
				mSeekBarPanel.setVisibility(View.VISIBLE);
			}
			mAnimation.reset();
			mShowSecond = 0;

		}
	}

	/**
	 * The hide thread currently in charge; a new one is started only while this is null.
	 */
	private HideControlBarThread mHideThread;

	/**
	 * Does nothing in portrait. If a thread is already referenced, only the count and flag are
	 * reset.
	 */
	private void startHide() {
		if (!mIsPortrait) {
			mShowSecond = 0;
			mIsHideBar = true;
			if (mHideThread == null) {
				mHideThread = new HideControlBarThread();
				mHideThread.start();
			}
		}
	}

	/**
	 * The bar reset is posted to mHandler, while the player is stopped right away; mIsPlaying and
	 * mStartTime are left as they are.
	 */
	private void close() {
		mPlayPauseView.setImageResource(R.drawable.playback_play);
		clearSeekBar();
		if (mSurfacePlayer != null) {
			mSurfacePlayer.stopSound();
			mSurfacePlayer.stop();
			mSurfacePlayer = null;
		}
	}

	private void exit() {
		clear();
	}

	/**
	 * Final teardown: timers, player, then the surface, which is null afterwards.
	 */
	private void clear() {
		if (mCaptureTimerTask != null) {
			mCaptureTimerTask.cancel();
			mCaptureTimerTask = null;
		}

		if (mCaptureTimer != null) {
			mCaptureTimer.cancel();
			mCaptureTimer = null;
		}
		close();
		if (mSurfaceView != null) {
			mSurfaceView.uninit();
			mSurfaceView = null;
		}
	}

	/**
	 * The string id travels in arg1 here, not in a bundle as with PLAYBACKFAILED.
	 */
	private void sendExceptionMessage(int resId) {
		Message msg = new Message();
		msg.what = EXCEPTIONCLOSE;
		msg.arg1 = resId;
		mHandler.sendMessage(msg);
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDECONTROLBAR:
				// In portrait the bar is never animated away.
				if (!mIsPortrait) {
					mSeekBarPanel.startAnimation(mAnimation);
				}
				break;
			case REFRESHPLAYVIEW:
				if (mIsPlaying) {
					mPlayPauseView.setImageResource(R.drawable.playback_pause);
				} else {
					mPlayPauseView.setImageResource(R.drawable.playback_play);
				}
				break;
			// Each PLAYBACKFAILED shows this dialog, whether from openRecord, onResolutionChange
			// or onPlayEvent. Confirm dismisses the progress dialog if still open, tears
			// everything down and finishes with RESULT_OK.
			case PLAYBACKFAILED:
				mSurfaceView.setBackgroundResource(R.drawable.dh_select_channel_n);
				Bundle b = msg.getData();
				int resId = b.getInt("resId");
				close();
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.dahua)
						.setMessage(resId)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										if (mProgressDialog != null
												&& mProgressDialog.isShowing()) {
											mProgressDialog.dismiss();
											mProgressDialog = null;
										}
										FilePlayBackActivity.this.clear();
										FilePlayBackActivity.this.setResult(
												RESULT_OK, null);
										mActivity.finish();
									}
								}).show();
				break;
			// The layout runs again now that a player exists, so the placeholder background is
			// cleared.
			case PLAYBACKSUCCESS:
				getSurfaceLayout();
				mSurfaceView.enableRender(true);
				mIsPlaying = true;
				mHandler.sendEmptyMessage(REFRESHPLAYVIEW);
				break;
			// Shows the placeholder and a toast, stops the player, and restores the layout after 5
			// s if the screen is still open.
			case EXCEPTIONCLOSE:
				int eResId = msg.arg1;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mSurfaceView.setBackgroundResource(R.drawable.dh_select_channel_n);

				Toast.makeText(getApplicationContext(), getString(eResId), 2000)
						.show();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!mActivity.isFinishing()) {
							getSurfaceLayout();
						}
					}
				}, 5000);
				close();
				clearSeekBar();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The bar max is the recording length in seconds; 10:00:00 to 10:30:00 gives 1800. A zero
	 * length becomes 1 so the max is never 0. setMax runs on the caller's thread, and the
	 * remaining view updates run on the UI thread.
	 */
	private void updateSeek(Time startTime, Time endTime) {

		final long startSeconds = ProtocolDefine.getSeconds(startTime);

		long endSeconds = ProtocolDefine.getSeconds(endTime);

		long maxPro = (endSeconds - startSeconds);

		String sTime = String.format("%02d:%02d:%02d", startTime.nHour,
				startTime.nMinute, startTime.nSecond);

		String eTime = String.format("%02d:%02d:%02d", endTime.nHour,
				endTime.nMinute, endTime.nSecond);

		if (0 == maxPro) {
			maxPro = 1;
		}

		mSeekBar.setMax(maxPro);

		final String sTimeTxt = sTime;
		final String eTimeTxt = eTime;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSeekBar.setDVR(false);
				mSeekBar.setProgress(0);
				mStartTimeView.setText(sTimeTxt);
				mEndTimeView.setText(eTimeTxt);
				mCurrentTimeView.setText(sTimeTxt);
				mSeekBar.invalidate();
			}
		});
	}

	/**
	 * Posted to mHandler, so it runs on the main thread whichever thread calls it.
	 */
	private void clearSeekBar() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSeekBar.clear();
				mStartTimeView.setText("00:00:00");
				mEndTimeView.setText("00:00:00");
				mCurrentTimeView.setText("00:00:00");
				mSeekBar.invalidate();
			}
		});
	}

	/**
	 * Only message type 1 is handled; it closes playback with the low-memory notice.
	 */
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
		// 内存不足
		if (nMsgType == 1) {
			sendExceptionMessage(R.string.low_memory);
		}
	}

	/**
	 * Every state change closes the player on the main thread while the screen is open, whatever
	 * the state or reason.
	 */
	public void playStateChange(int flg, PlayerState playerState, int detailreason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					close();
				}
			}
		});
	}

	/**
	 * Anything wider than 1280 or taller than 720 fails: 1920x1080 and 720x1280 fail, while
	 * 1280x720 plays.
	 */
	@Override
	public void onResolutionChange(int flg, int nWidth, int nHeight) {
		if(nWidth>1280 || nHeight>720 ){
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = PLAYBACKFAILED;
			b.putInt("resId", R.string.resolutionNotSupport);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * The first report fixes mStartTime and the bar range; later reports only move the bar. While
	 * the user drags, updates are skipped. For a zero-length recording, progress is set to 1 to
	 * fill the bar whose max updateSeek forced to 1. The method returns 0 every time.
	 */
	public int onPlayPos(int flg, PlayPosInfo playPosInfo) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (mStartTime == null) {
			mStartTime = playPosInfo.startTime;
			updateSeek(mStartTime, playPosInfo.endTime);
		}

		if (!mIsTouchSeekBar) {
			final Time time = playPosInfo.currentTime;

			final Time endTime = playPosInfo.endTime;
			runOnUiThread(new Runnable() {
				public void run() {
					try {

						long nCurTime = ProtocolDefine.getSeconds(time);
						long nStartTime = ProtocolDefine.getSeconds(mStartTime);
						int progress = (int) (nCurTime - nStartTime);
						if (nStartTime == ProtocolDefine.getSeconds(endTime)) {
							progress = 1;
						}
						ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
						ClipRect clip = new ClipRect(0, progress);
						clips.add(clip);
						mSeekBar.setClipRects(clips);
						mSeekBar.setProgress(progress);

						String curTime = String.format("%02d:%02d:%02d",
								time.nHour, time.nMinute, time.nSecond);
						mCurrentTimeView.setText(curTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return 0;
	}

	@Override
	public void onPlaybackFinish(int flg) {
		// One second after the end, playback rewinds to the start, is paused with rendering off,
		// and the bar returns to 0. mIsPlaying is cleared, as the player is now paused.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mSurfacePlayer != null) {
					long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					mSurfacePlayer.seekPlay((int) nStartTime);
					mSurfacePlayer.resetPlayer();
					mSurfacePlayer.pausePlayback(true);
					mSurfaceView.enableRender(false);
					mIsPlaying = false;
					mHandler.sendEmptyMessage(REFRESHPLAYVIEW);
					mSeekBar.setProgress(0);
				}
			}

		}, 1000);
	}

	/**
	 * The dialog is built on the main thread. Confirm unregisters both listeners, empties the
	 * shared download list and finishes with MainActivity.DISCONNECT; onDestroy then releases the
	 * player.
	 */
	public int disconnect() {
		if (!isFinishing()) {
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(FilePlayBackActivity.this)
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
											FilePlayBackActivity.this
													.setResult(MainActivity.DISCONNECT, null);
											FilePlayBackActivity.this.finish();
										}
									}).show();
				}
			});
		}
		return 0;
	}

	/**
	 * Only empties the shared download list; playback goes on.
	 */
	@Override
	public int reconnect() {
		if (mPreviewInstance.getmDownloadInfos() != null) {
			mPreviewInstance.getmDownloadInfos().clear();
		}
		return 0;
	}

	public void deviceStatusChange(String deviceID, int deviceStatus) {

	}

	public void deviceGPS(String strDeviceID, long Longitude, long latitude) {

	}

	public void pictureData(String deviceId, int channelNum, ByteBuffer data) {

	}

	/**
	 * A file with no I-frames fails; the message is sent with a 20 ms delay.
	 */
	@Override
	public void onPlayEvent(int flg, PlayEvent event) {
		if(event.IFrameListSize<=0){
			Message m = mHandler.obtainMessage();
			 Bundle b = new Bundle();
			 m.what = PLAYBACKFAILED;
			 b.putInt("resId", R.string.record_data_not_enough);
			 m.setData(b);
			 mHandler.sendMessageDelayed(m, 20);
		}
		
	}

	 @Override
	    public void funMessage(int code , String param1, String param2 , String msg1 , String msg2) {
	         
	    }

	    /**
	     * mIsShow keeps a second prompt from stacking. Confirm releases playback, opens the share
	     * list for a result, and sets RESULT_CANCELED; onActivityResult then finishes this screen
	     * if the child cancels. The video list itself is not read.
	     */
	    @Override
	    public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
	        
	        if (!mIsShow) {
	            mIsShow = true;
	            mHandler.post(new Runnable() {

	                @Override
	                public void run() {
	                    new AlertDialog.Builder(FilePlayBackActivity.this)
	                            .setMessage(R.string.share_video)
	                            .setTitle(R.string.dahua)
	                            .setCancelable(false)
	                            .setPositiveButton(R.string.confirm,
	                                    new DialogInterface.OnClickListener() {
	                                        public void onClick(DialogInterface dialog, int which) {
	                                            exit();
	                                            Intent intent = new Intent();
	                                            intent.setClass(getApplicationContext(), ShareVideoListActivity.class);
	                                            startActivityForResult(intent, 1);
	                                            FilePlayBackActivity.this.setResult(RESULT_CANCELED, null);
	                                            mIsShow = false;
	                                        }
	                                    })
	                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
	                                @Override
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
