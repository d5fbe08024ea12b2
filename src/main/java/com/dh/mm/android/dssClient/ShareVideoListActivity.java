/*
 * Shows the videos shared with this user, read from the ShareVideos singleton, and opens a chosen
 * one in LivePreviewActivity. On creation the activity makes itself the listener for
 * DHClientManager and its CMS client, so share and disconnect events reach it while it is in
 * front. funShareVideo only asks the adapter to redraw; rows are always read from ShareVideos by
 * position. A disconnect raises a blocking dialog whose confirm clears listeners, downloads and
 * shared videos and finishes with MainActivity.DISCONNECT.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.ShareVideos;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.List;

public class ShareVideoListActivity extends Activity implements
	NetEventListener
{
	/**
	 * Created with the activity on the main thread, so runnables posted to it from network
	 * callbacks run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	// Share Video
	private TreeViewAdapter mAdapter;
	private ListView mVideoListView;
	private PreviewInstance mPreviewInstance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 设定回调监听
		DHClientManager.instance().setDMSListeners(this);
		// Both registrations replace the previous listener; WebViewActivity takes them back in its
		// onActivityResult once this screen returns.
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		mPreviewInstance = PreviewInstance.getInstance();
		
		setContentView(R.layout.sharevideo_list);
		getViewElement();		
	}
	
	@Override
	public boolean onKeyDown (int keyCode,KeyEvent event)
	{
		// Back is consumed here: it sets RESULT_OK, finishes and returns true so super does not
		// handle it again; other keys go to super.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.setResult(Activity.RESULT_OK);
			finish();
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private void getViewElement()
	{
		TextView titleText = (TextView) findViewById(R.id.title_center);
		titleText.setText(R.string.share_video_list);
		
		// 隐藏左上角的回退按钮
		Button titleLeft = (Button) findViewById(R.id.title_left);
		titleLeft.setVisibility(View.GONE);
		
		mVideoListView = (ListView)findViewById(R.id.videoList);

		// The adapter counts the list handed over here, while getView and the click handler
		// re-read ShareVideos by position, so both must match in size and order.
		mAdapter = new TreeViewAdapter(getApplicationContext(),
				R.layout.sharevideo_item, ShareVideos.getIntance().getShareVideos());
		
		mVideoListView.setAdapter(mAdapter);
		
		mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LivePreviewActivity.class);
				// All three extras come from the entry at the clicked position, the same one the
				// row was drawn from.
				intent.putExtra("carmerId", ShareVideos.getIntance().getShareVideos().get(position).getCameraid());
				intent.putExtra("substream", ShareVideos.getIntance().getShareVideos().get(position).getSubstream());
				intent.putExtra("soundType", ShareVideos.getIntance().getShareVideos().get(position).getType());
				intent.putExtra("type", 2);
				ShareVideoListActivity.this.startActivity(intent);
				// Finishing without setResult leaves RESULT_CANCELED, which makes WebViewActivity,
				// when it started this screen, finish as well.
				ShareVideoListActivity.this.finish();
			}
		});
	}
	
	@Override
	public int disconnect() {
		// Skipped while finishing, so no dialog is attached to a closing activity.
		if (!isFinishing())
		{
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					new AlertDialog.Builder(ShareVideoListActivity.this)
					.setMessage(R.string.breakout)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, 
						new DialogInterface.OnClickListener() {				
					   public void onClick(DialogInterface dialog, int id) {
						   // Listeners are cleared first so no further events reach this finishing
						   // screen; downloads and shared videos are then emptied before the
						   // DISCONNECT result is set.
						   DHClientManager.instance().setDMSListeners(null);
						   DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
						   if(mPreviewInstance.getmDownloadInfos() != null){
								mPreviewInstance.getmDownloadInfos().clear();
							}
						   ShareVideos.getIntance().clear();
						   ShareVideoListActivity.this.setResult(MainActivity.DISCONNECT, null);
						   ShareVideoListActivity.this.finish();
					   	}
					})
					.show();
				}
			});			
		}
		// Returns 0 whether or not a dialog was posted.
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

	@Override
	public void funMessage(int curFunInfo, String info, String curUserName,
			String curNick, String displayName) {
		
	}
	
	@Override
	public void funShareVideo(final List<DHCFLFunShareVideoResponse.ShareVideo> msgData)
	{
		// msgData is not read; the redraw is moved onto the UI thread, where the adapter re-reads
		// ShareVideos.
		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	public class TreeViewAdapter extends ArrayAdapter<Object>{
		private LayoutInflater mInflater;

		public TreeViewAdapter(Context context, int textViewResourceId,
				@SuppressWarnings("rawtypes") List objects) {
			super(context, textViewResourceId, objects);
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount(){
			// Counts the list passed to the constructor.
			return super.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder = null;
			// Inflates and looks up the child views once per new row view and caches them in the
			// tag; recycled views reuse them.
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.sharevideo_item, null);		
				holder = new ViewHolder();	
				holder.cameraId = (TextView)convertView.findViewById(R.id.cameraId);
				holder.pusher = (TextView) convertView.findViewById(R.id.pusher);
				holder.message = (TextView) convertView.findViewById(R.id.message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each row reads the shared list by position instead of going through getItem.
			holder.cameraId.setText(ShareVideos.getIntance().getShareVideos().get(position).getCameraid());
			holder.pusher.setText(ShareVideos.getIntance().getShareVideos().get(position).getName());
			holder.message.setText(ShareVideos.getIntance().getShareVideos().get(position).getMessage());
			return convertView; 
		}
		
		class ViewHolder
		{
			TextView cameraId;
			TextView pusher;
			TextView message;
		}
	}

}
