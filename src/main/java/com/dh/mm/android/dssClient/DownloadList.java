/*
 * Shows the shared download queue as one row per entry, with name, progress bar and state text,
 * and lets the user cancel, pause or resume an entry from a popup menu, or clear all entries or
 * only the finished ones. It registers itself as the network event listener and as the listener of
 * each queued downloader. Progress callbacks find their row by URL session id and state callbacks
 * by local file name, and both redraw on the UI thread. Each removal also moves DownloadHelper's
 * currentIndex, or stops its loop when the queue empties, so the loop keeps pointing at the next
 * unstarted entry. Back detaches the downloader listeners before finishing, and a confirmed
 * disconnect also clears the queue.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.DownLoader;
import com.dh.mm.android.client.DownLoaderListener;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.RecordInfo;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the download queue. Child i of mDownloadListView is the row for entry i of the
 * download list. Every removal changes both at the same index, and callbacks find rows by that
 * index.
 */
public class DownloadList extends Activity implements NetEventListener, DownLoaderListener{

	// 列表显示
	private LinearLayout mDownloadListView;
	/**
	 * The queue lives in this shared instance, not in the activity, so it outlives the screen.
	 */
	private PreviewInstance mPreviewInstance;
	/**
	 * Shared with the background loop; removals here rewrite its index and flag.
	 */
	private DownloadHelper mDownloadHelper;

	// 弹出框
	private PopupWindow mFunctionWindow;

	private ArrayAdapter<String> mFunctionAdapter = null;
	private List<String> mFunctionItems = new ArrayList<String>();

	private Button mCancelAllBtn;
	private Button mDeleteFinishedBtn;
	/**
	 * Entry whose popup is open: set on a row click and nulled by the popup's dismiss listener;
	 * the menu actions act on it.
	 */
	private DownloadInfo mCurrentSelect;
	/**
	 * Lowered while a clear button's handler runs and raised again before the handler returns.
	 */
	private boolean mCanClick=true;
    /**
     * Built with the activity on the main thread, so its looper is the UI looper that the download
     * callbacks compare against.
     */
    private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_list);

		// 初始化回调函数
		DHClientManager.instance().setDMSListeners(this);
        DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		mPreviewInstance = PreviewInstance.getInstance();
		mDownloadHelper = DownloadHelper.getInstance();
		getViewElement();
		// Routes progress and state callbacks from every queued downloader to this screen, once its
		// rows exist. They are detached again on back and on disconnect.
		for (int i = 0; i < mPreviewInstance.getmDownloadInfos().size(); i++) {
            mPreviewInstance.getmDownloadInfos().get(i).getDownLoader().setDownloadListener(this);
		}
	}

	private void getViewElement() {
		initListTree();
		initBtn();
	}

	/**
	 * 功能：初始化下载列表 输入参数：无 返回值： 空
	 * 
	 */
	private void initListTree() {
		// Rows are built in queue order, so row i shows entry i.
		mDownloadListView = (LinearLayout) findViewById(R.id.download_list);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < mPreviewInstance.getmDownloadInfos().size(); i++) {
		    final DownloadInfo downloadInfo = mPreviewInstance.getmDownloadInfos().get(i);
            final DownLoader downLoader = downloadInfo.getDownLoader();
            RecordInfo recordInfo=downloadInfo.getRecordInfo();
            View deviceView = layoutInflater.inflate(
					R.layout.download_item, null);
            TextView fileName = (TextView) deviceView
					.findViewById(R.id.download_filename);
            ProgressBar progressBar = (ProgressBar) deviceView
					.findViewById(R.id.download_progress);
            TextView state = (TextView) deviceView
					.findViewById(R.id.download_state);
			fileName.setText(getName(recordInfo.getmLocalFileName()));
			// The maximum is getFileLen() times 1024 and the progress is getLoadedLen() as it is,
			// the same scaling that onDownloadPos uses.
			progressBar.setMax(downLoader.getFileLen()*1024);
			progressBar.setProgress((int) downLoader.getLoadedLen());

			// No default branch, so a state not listed leaves the text from the layout.
			switch (downLoader.getState()) {
			case Playing:
				state.setText(getString(R.string.downloading));
				break;
			case Pause:
				state.setText(getString(R.string.download_pause));
				break;
			case Stop:
				state.setText(getString(R.string.download_finish));
				break;
			case Error:
				state.setText(getString(R.string.download_error));
				break;
			case Waitting:
				state.setText(getString(R.string.download_wait));
				break;
			}
			// Fixed when the row is built; deleteTask finds the entry itself, by object or by URL
			// session id, instead of using this position.
			final int index=i;
			// showDevicePopupWindow reads this tag back with Integer.parseInt.
			deviceView.setTag(i);
			deviceView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    mCurrentSelect=downloadInfo;
					showDevicePopupWindow(v, downLoader, index, v);
				}
			});
			// Adding at index i keeps the row order the same as the queue order.
			mDownloadListView.addView(deviceView, i);
		}
	}

	private void initBtn() {
		mCancelAllBtn = (Button) findViewById(R.id.clear_all);
		mCancelAllBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
                if(mCanClick)
                {
                    mCanClick=false;
                    // If the current downloader is Playing or Pause, it is stopped and its partial
                    // file deleted; files of entries already finished are kept.
                    if(mPreviewInstance.getCurrentDownLoader()!=null)
                    {
                        if(mPreviewInstance.getCurrentDownLoader().getState()==PlayerState.Playing||mPreviewInstance.getCurrentDownLoader().getState()==PlayerState.Pause)
                        {
                            mPreviewInstance.getCurrentDownLoader().stop();
                            mPreviewInstance.getCurrentDownLoader().deleteFile();
                        }
                    }
    				// Queue and rows are emptied together, and the loop is stopped with its index
    				// reset, so a later run starts again from entry 0.
    				mPreviewInstance.getmDownloadInfos().clear();
    				mDownloadListView.removeAllViews();
    				mDownloadHelper.setLoad(false);
    				mDownloadHelper.setCurrentIndex(0);
    				mCanClick=true;
                }
			}
		});

		mDeleteFinishedBtn = (Button) findViewById(R.id.clear_finished);
		mDeleteFinishedBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			    if(mCanClick)
			    {
		            mCanClick=false;
                    // One pass collects each Stop entry and its row: position follows the row
                    // index and index counts the entries taken.
                    List<DownloadInfo> finishedList=new ArrayList<DownloadInfo>();
                    int index=0;                 
                    int position=0;
                    List<View> ids=new ArrayList<View>();
                    for(DownloadInfo downloadInfo:mPreviewInstance.getmDownloadInfos())
                    {
                        if (downloadInfo.getDownLoader().getState()==PlayerState.Stop)
                        {
                            finishedList.add(downloadInfo);
                            ids.add(mDownloadListView.getChildAt(position));
                            ++index;
                        }
                        ++position;
                    }
                    if (finishedList.size()>0)
                    {
                        // Rows are removed by View reference, so removing an earlier row does not
                        // shift the rows still to be removed.
                        mPreviewInstance.getmDownloadInfos().removeAll(finishedList);
                        for(View view:ids)
                        {
                            mDownloadListView.removeView(view);
                        }

					}
                    if (mDownloadListView.getChildCount()==0) {
                        mDownloadHelper.setLoad(false);
                        mDownloadHelper.setCurrentIndex(0);
					}
                    else {
                       // Stop entries were all started and lie below currentIndex, so subtracting
                       // their count keeps the same next entry; for example, with currentIndex 3
                       // and entries 0 and 1 finished, it becomes 1, which is where the old entry
                       // 3 now sits.
                       int cIndex=mDownloadHelper.getCurrentIndex();
                       mDownloadHelper.setCurrentIndex(cIndex-index);
    				}
                    mCanClick=true;
			    }
			}
		});
	}

	/**
	 * 功能：显示下载项弹出框 输入参数：View view 显示弹出框的控件，DownLoader downLoader 下载器，int position 位置，View loadItem 下载项控件 返回值：空
	 * 
	 * **/
	private void showDevicePopupWindow(View view, DownLoader downLoader, int position, View loadItem) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View deviceView = layoutInflater.inflate(
				R.layout.popuwindow_list, null);
		// The position comes from the row's tag rather than from the position argument.
		initFunctionList(deviceView, downLoader, Integer.parseInt(view.getTag()
				.toString()), loadItem);
		// The popup is 220 px wide. An x offset of getRight() minus 220 lines its right edge up
		// with the row's right edge: a row 720 px wide gives an offset of 500, so the popup spans
		// 500 to 720. The y offset of minus the row height moves it up from below the row to the
		// row's top.
		mFunctionWindow = new PopupWindow(deviceView, 220,
				LayoutParams.WRAP_CONTENT);
		// A background drawable lets the focusable popup close on an outside touch or the back
		// key.
		mFunctionWindow.setBackgroundDrawable(new BitmapDrawable());
		mFunctionWindow.setFocusable(true);
		mFunctionWindow.update();
		mFunctionWindow.showAsDropDown(view, view.getRight() - 220,
				-view.getHeight());
		mFunctionWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				mCurrentSelect = null;
			}
		});
	}

	/**
	 * 功能：初始化功能列表的list 输入参数：View view 根控件
	 * 
	 * **/
	private void initFunctionList(View view, final DownLoader downLoader,
			final int listPosition, final View deviceView) {
		ListView mDeviceFunctionList;
		mDeviceFunctionList = (ListView) view.findViewById(R.id.fun_list);
		// The shared item list is rebuilt on each open: item 0 is always cancel, item 1 is pause
		// when Playing or start when Pause, and no second item appears for other states.
		mFunctionItems.clear();
		mFunctionItems.add(getString(R.string.download_cancle));
        switch (downLoader.getState()) {
        case Playing:
            mFunctionItems.add(getString(R.string.download_pause));
            break;
        case Pause:
            mFunctionItems.add(getString(R.string.download_start));
            break;
        }
		mFunctionAdapter = new ArrayAdapter<String>(this,
				R.layout.list_item_text, mFunctionItems);
		mDeviceFunctionList.setAdapter(mFunctionAdapter);
		mDeviceFunctionList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				switch (position) {
				case 0: // 删除任务
					// deleteTask runs before dismiss because the dismiss listener sets
					// mCurrentSelect to null.
					deleteTask(mCurrentSelect, listPosition, deviceView);
					mFunctionWindow.dismiss();
					break;
				case 1:
				    // The state is read again at click time; pause(true) pauses and pause(false)
				    // resumes.
				    switch (mCurrentSelect.getDownLoader().getState()) {
                    case Playing:
                        mCurrentSelect.getDownLoader().pause(true);
                        mFunctionWindow.dismiss();
                        break;
                    case Pause:
                        mCurrentSelect.getDownLoader().pause(false);
                        mFunctionWindow.dismiss();
                        break;
                    default:
                        mFunctionWindow.dismiss();
                        break;
                    }
				    break;
				default:
					mFunctionWindow.dismiss();
					break;
				}
			}
		});
		mFunctionAdapter.notifyDataSetChanged();
	}


	/**
	 * Removes one entry and its row, and moves the loop's index or stops the loop to match.
	 */
	private void deleteTask(DownloadInfo downloadInfo, int position, View deviceView) {
	    DownLoader downLoader =downloadInfo.getDownLoader();

		// A Waitting entry and its row are removed by object, and currentIndex is left as it is.
		if (downLoader.getState() == PlayerState.Waitting) {
	        mPreviewInstance.getmDownloadInfos().remove(downloadInfo);
		    mDownloadListView.removeView(deviceView);
			return;
		} else {
			// A running or paused download is stopped and its partial file deleted; a Stop or
			// Error entry keeps its file.
			if (downLoader.getState() != PlayerState.Stop
					&& downLoader.getState() != PlayerState.Error) {
				downLoader.stop();
				downLoader.deleteFile();
			}
			for (int i = 0; i < mPreviewInstance.getmDownloadInfos().size(); i++) {
				DownLoader tempDownLoader = mPreviewInstance.getmDownloadInfos().get(i).getDownLoader();
				// The entry is matched by URL session id, and the entry and the row at the same
				// index are removed together.
				if (tempDownLoader.getURLSessionID() == downLoader.getURLSessionID()) {
                    mPreviewInstance.getmDownloadInfos().remove(i);
                    mDownloadListView.removeViewAt(i);
					if (mPreviewInstance.getmDownloadInfos().size() == 0) {
						mDownloadHelper.setLoad(false);
				        mDownloadHelper.setCurrentIndex(0);
					}
                    else
                    {
                        int index = mDownloadHelper.getCurrentIndex();
                        // Each such removal lowers the index by one, for example from 3 to 2.
                        mDownloadHelper.setCurrentIndex(index - 1);
                    }
					break;						
				}
			}
		}


	}
	 /**
	  * Returns the last path segment up to its first dot, so "/a/b/cam1.2.mp4" gives "cam1".
	  */
	 private String getName(String filePath)
	 {
	     String fileName = null;
	   String strings[] = filePath.split("/");
	  if (strings.length > 0) 
	  {
	   String names[] = strings[strings.length - 1].split("\\.");
	   if (names.length > 0)
	   {
	    fileName = names[0];
	   }
	  }
	  return fileName;
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The listeners are detached so downloads keep running without calling back into the
		// finished screen; the result code is 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    for (int i = 0; i < mPreviewInstance.getmDownloadInfos().size(); i++) {
                mPreviewInstance.getmDownloadInfos().get(i).getDownLoader().setDownloadListener(null);
            }
			setResult(1, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 屏幕旋转后，重画后取消menu控件
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		if (mFunctionWindow != null && mFunctionWindow.isShowing())
			mFunctionWindow.dismiss();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public int disconnect() {
        // The dialog is posted to the UI thread, and is skipped once the screen is finishing.
        if (!isFinishing()) {
            mHandler.post(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(DownloadList.this)
                    .setMessage(R.string.breakout)
                    .setTitle(R.string.dahua)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // On confirm, all listeners are detached and the queue cleared
                                    // before the screen finishes with RESULT_CANCELED.
                                    DHClientManager.instance().setDMSListeners(
                                            null);
                                    DHClientManager.getCMSClientSingleInstance()
                                            .setNetEventListener(null);
                                    if (mPreviewInstance
                                            .getmDownloadInfos() != null) {
                                        for (int i = 0; i < mPreviewInstance
                                                .getmDownloadInfos().size(); i++) {
                                            mPreviewInstance
                                                    .getmDownloadInfos()
                                                    .get(i)
                                                    .getDownLoader()
                                                    .setDownloadListener(null);
                                        }

                                        mPreviewInstance.getmDownloadInfos()
                                                .clear();
                                    }
                                    setResult(RESULT_CANCELED, null);
                                    finish();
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

	/**
	 * The remaining network callbacks do nothing on this screen.
	 */
	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {
		
	}

	@Override
	public void deviceGPS(String strDeviceID, long Longitude, long latitude) {
		
	}

	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data) {
		
	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
		
	}

	@Override
	public void funMessage(int code, String param1, String param2,
			String msg1, String msg2) {
		
	}



    @Override
    public void onDownloadPos(final int flg, final int loadLen) {
        // The download thread calls this: it runs again on the UI thread, where the list and rows
        // change.
        if (Looper.myLooper() != mHandler.getLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadPos(flg, loadLen);
                }
            });
            return;
        }
        // Skipped when no rows exist, for example after Clear all; otherwise the entry whose URL
        // session id equals flg is updated.
        if (mDownloadListView.getChildCount()!=0)
        {
            for(int i=0;i<mPreviewInstance.getmDownloadInfos().size();i++)
            {
                DownLoader downLoader=mPreviewInstance.getmDownloadInfos().get(i).getDownLoader();
                int sessionId=downLoader.getURLSessionID();
                if (sessionId==flg) {
                    // The code expects each row to be a RelativeLayout whose first child holds the
                    // progress bar at child 1 and the state text at child 2.
                    RelativeLayout relativeLayout=(RelativeLayout)mDownloadListView.getChildAt(i);
                    final LinearLayout linearLayout=(LinearLayout) relativeLayout.getChildAt(0);
                    final DownLoader mDownLoader=downLoader;
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            ProgressBar progressBar=(ProgressBar)linearLayout.getChildAt(1);
                            // The maximum is set again on each update because startDownLoad may
                            // set the file length after the row was built.
                            progressBar.setMax(mDownLoader.getFileLen()*1024);
                            progressBar.setProgress(loadLen);
                        }
                    });
                    
                    break;
                }
            }
        }
        
    }

    @Override
    public void onDownloadState(final String flg, final PlayerState state) {
        // As in onDownloadPos, the list and rows are read on the UI thread.
        if (Looper.myLooper() != mHandler.getLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadState(flg, state);
                }
            });
            return;
        }
        // The entry is matched by local file name, which is the name startDownLoad passes when it
        // reports Error.
        for(int i=0;i<mPreviewInstance.getmDownloadInfos().size();i++)
        {
            DownLoader downLoader=mPreviewInstance.getmDownloadInfos().get(i).getDownLoader();
            String fileName=downLoader.getFileName();
            if (fileName.equals(flg)) {
                // The downloader is stopped when it reports Stop or Error, and on Error its
                // partial file is also deleted.
                if (state==PlayerState.Stop||state==PlayerState.Error) {
                    downLoader.stop();
                    if (state==PlayerState.Error) {
                        downLoader.deleteFile();
                    }
                }
                RelativeLayout relativeLayout=(RelativeLayout)mDownloadListView.getChildAt(i);
                final LinearLayout linearLayout=(LinearLayout) relativeLayout.getChildAt(0);
                final PlayerState mstate=state;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same mapping as initListTree; a state not listed leaves the text
                        // unchanged.
                        TextView textView=(TextView)linearLayout.getChildAt(2);
                        switch (mstate) {
                        case Playing:
                            textView.setText(R.string.downloading);
                            break;
                        case Pause:
                            textView.setText(R.string.download_pause);
                            break;
                        case Stop:
                            textView.setText(R.string.download_finish);
                            break;
                        case Error:
                            textView.setText(R.string.download_error);
                            break;
                        case Waitting:
                            textView.setText(R.string.download_wait);
                            break;
                        }
                    }
                });
                break;
            }
        }
        
    }

}
