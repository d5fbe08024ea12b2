/*
 * Shows the favorite channels saved for the current user and server, taken from a local SQLite
 * table filtered by user id and server IP, and lets the user delete one after confirming or open
 * FavoriteTree to edit the set. onCreate creates the table if needed, reads the rows into the
 * favorite map and copies them into devData, which backs the list adapter. When an editor result
 * comes back as RESULT_OK with a "favList" extra, the table is read again and only channels named
 * in that extra are listed. The activity is the client manager's network listener, so disconnect
 * and share-video events arrive here and are shown as dialogs on the main thread.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 我的收藏组件
 */
public class FavoriteList extends Activity implements NetEventListener {	
	/**
	 * Request code for FavoriteTree; onActivityResult never checks requestCode, so the
	 * ShareVideoListActivity result started with code 1 takes the same paths.
	 */
	private static final int FAVCODE = 1003;
		
	private SimpleAdapter mAdapter;
	private PreviewInstance mPreviewInstance;
	private String mIp;
	private long mUserId;
	private ListView favoriteList;
	/**
	 * Rows are scoped by ip and userId, and channelId has no unique constraint, so a channel can
	 * appear twice; the map below keeps one name per channelId, the last row read.
	 */
	private static final String sql = "CREATE TABLE IF NOT EXISTS favorite(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR)";	
	private SQLiteDatabase db;
	
	/**
	 * Maps channelId to channelName; rows are added here but not removed, so after an edit the
	 * list is limited by the returned favList instead.
	 */
	private HashMap<String, String> favorite = new HashMap<String, String>();
	/**
	 * Rows for the adapter, each with "id" (channelId) and "name"; only "name" is shown. The
	 * adapter holds this same list, so it is changed in place and followed by
	 * notifyDataSetChanged.
	 */
	List<Map<String, Object>> devData = new ArrayList<Map<String, Object>>();
	
	private Handler mHandler = new Handler();
	/**
	 * Set before the share-video dialog is posted and reset by either button, so repeated
	 * callbacks do not stack dialogs.
	 */
	private boolean mIsShow = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_manager);
	
		// Registering here sends DMS and CMS callbacks such as disconnect() and funShareVideo() to
		// this activity.
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		
		mPreviewInstance=PreviewInstance.getInstance();

		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
				
		// Opens favorite.db for reading and writing; the CREATE TABLE IF NOT EXISTS below makes a
		// first run work on an empty file.
		db=openOrCreateDatabase("favorite.db", SQLiteDatabase.OPEN_READWRITE, null);

		//收藏夹表
		db.execSQL(sql);
		
		Cursor cursor = db.rawQuery("select channelId,channelName from favorite where userId= ? and ip= ?",
				new String[]{String.valueOf(mUserId), String.valueOf(mIp)});
		while(cursor.moveToNext()){
			favorite.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();

		favoriteList = (ListView) findViewById(R.id.device_manager);
		
		// HashMap iteration order is unspecified, so the list order need not match the table's
		// insertion order.
		for(Iterator<Map.Entry<String, String>> it = favorite.entrySet().iterator(); it.hasNext();){
			Map.Entry<String, String> entry  = it.next();
			Map<String, Object> devMap = new HashMap<String, Object>();
			devData.add(devMap);
			devMap.put("id", entry.getKey());
			devMap.put("name",  entry.getValue());
		}
		
		mAdapter=new SimpleAdapter(this, devData,
                R.layout.device_item,
                new String[] { "name" },
                new int[] {R.id.device_item_desc});
		favoriteList.setAdapter(mAdapter);
		favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// The channelId is read from the clicked row, and the position is kept so that the
				// same row can be removed from devData after the delete.
				final String itemId = (String) (((Map) arg0.getAdapter()
						.getItem(arg2)).get("id"));
				final int position = arg2;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(FavoriteList.this)
						.setMessage(R.string.cancel_favorite)
						.setTitle(R.string.dahua)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletes every row with this channel for the current user and
								// server, duplicates included.
								db.delete("favorite", "channelId=? and userId=? and ip=?", new String[]{
										itemId, String.valueOf(mUserId), mIp});
								// Index removal works because devData positions are the adapter
								// positions.
								devData.remove(position);
								mAdapter.notifyDataSetChanged();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
					}
				});
			}
		});
		
		Button titleLeft = (Button) findViewById(R.id.title_left);
		titleLeft.setVisibility(View.GONE);
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(R.string.favorite);
		
		Button titleRight = (Button) findViewById(R.id.title_right);
		titleRight.setText(R.string.edit);
		titleRight.setVisibility(View.VISIBLE);
		// Opens FavoriteTree in edit mode; its result is handled in onActivityResult.
		titleRight.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				Intent i = new Intent();
				i.putExtra("title_right", "ok");
				i.setClass(FavoriteList.this, FavoriteTree.class);
				startActivityForResult(i, FAVCODE);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of DISCONNECT or RESULT_CANCELED is passed straight up to this activity's
		// caller, which then finishes too. Any other result re-registers this activity as the
		// listener, because the child activity may have taken over the client callbacks.
		if(resultCode == MainActivity.DISCONNECT){
			setResult(MainActivity.DISCONNECT, null);
			finish();
		}else if(resultCode == RESULT_CANCELED){
			setResult(RESULT_CANCELED, null);
			finish();
		}else {
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
			DHClientManager.instance().setDMSListeners(this);
		}
		// The RESULT_OK path also takes the else branch above, so the listeners are re-registered before
		// the list is refreshed.
		if(resultCode == RESULT_OK && data!=null){
			// Only the keys of favList are used, as the set of channelIds to keep showing.
			HashMap<String, String> favList = (HashMap<String, String>) data.getSerializableExtra("favList");
			Cursor cursor = db.rawQuery("select channelId,channelName from favorite where userId= ? and ip= ?",
					new String[]{String.valueOf(mUserId), String.valueOf(mIp)});
			while(cursor.moveToNext()){
				favorite.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
			// Rebuilt in place so the adapter, which holds this list, sees the new rows.
			devData.clear();
			for(Iterator<Map.Entry<String, String>> it = favorite.entrySet().iterator(); it.hasNext();){
				Map.Entry<String, String> entry  = it.next();
				if(favList.containsKey(entry.getKey())){
					Map<String, Object> devMap = new HashMap<String, Object>();
					devData.add(devMap);
					devMap.put("id", entry.getKey());
					devMap.put("name",  entry.getValue());
				}
			}
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate; the delete dialog is the other user of db.
		db.close();
		super.onDestroy();
	}
		
	//连接断	
	@Override
    public int disconnect() {
		//dss断线回调只保留前台
		if (!this.isFinishing()) {
			// mHandler was made on the main thread with the activity, so the dialog is built there
			// whatever thread the callback came from.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(FavoriteList.this)
					.setMessage(R.string.breakout)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Clears both listeners before finishing so no further callbacks reach
							// this activity, then empties the preview's download list and reports
							// DISCONNECT to the caller.
							DHClientManager.instance().setDMSListeners(null);
							DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
							if(mPreviewInstance.getmDownloadInfos() != null) {
								mPreviewInstance.getmDownloadInfos().clear();
							}
							setResult(MainActivity.DISCONNECT, null);
							finish();
						}
					}).show();
				}
			});
		}	
		// The same 0 is returned whether or not a dialog was posted.
		return 0;
    }
	
	@Override
    public int reconnect() {
		return 0;
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back reports RESULT_OK, which the caller treats like the refresh result this activity
			// expects from FavoriteTree.
			setResult(RESULT_OK, null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {		
	}
	
	@Override
	public void deviceGPS(String arg0, long arg1, long arg2) {
	}
	
	@Override
	public void pictureData(String arg0, int arg1, ByteBuffer arg2) {
	}
	
	@Override
	public void funMessage(int nReason,String ClientIP, String loginName, String loginType, String UUID) {

	}
	
	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> shareVideos) {
		// Only one share-video prompt is shown at a time; events that arrive while it is open are
		// dropped.
		if(!mIsShow) {
			mIsShow = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(FavoriteList.this)
					.setMessage(R.string.share_video)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {				
							Intent intent=new Intent();   
							intent.setClass(getApplicationContext(), ShareVideoListActivity.class);			   
							// Its result returns through onActivityResult, where only resultCode
							// decides what happens.
							startActivityForResult(intent,1);  
							mIsShow = false;
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
