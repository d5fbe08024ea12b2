/*
 * Shows the JPEG snapshots found under a fixed storage folder in a grid and opens a tapped one in
 * PhotoActivity. A long press or the menu key turns on a selection mode in which tapped photos are
 * marked, then mailed or deleted through a bottom popup. mFilePath is the path list that the
 * adapter, the click handlers and the delete thread all share, and mChooseFileList holds the
 * selected paths until selection mode ends. The activity registers as the network event listener,
 * answering a disconnect with a dialog that ends it with the DISCONNECT result and a share-video
 * event with an offer to open the share list.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GridPhotoActivity extends Activity implements NetEventListener {
    
	/**
	 * Root folder that getFilePath scans; the path is absolute, so it does not depend on the app's
	 * working folder.
	 */
	private static final String IMAGEPATH = "/sdcard/snapshot/";

	private ProgressDialog mProgressDialog = null;
	
    /**
     * Photo paths in grid order, so a grid position is an index into this list; the delete thread
     * and a result from PhotoActivity can each replace the whole list.
     */
    private ArrayList<String> mFilePath = new ArrayList<String>();

    private GridView mPhotoGrid;

    private ImageAdapter mAdapter;

    /**
     * Decode options shared by every thumbnail; onCreate sets them to a sample size of 3.
     */
    private BitmapFactory.Options mOptions;

    /**
     * Holds only the most recently decoded thumbnail, and that one is the only bitmap recycled in
     * onDestroy.
     */
    private Bitmap mBitmap;

    private PopupWindow mPopupWindow;

    /**
     * Paths the user has marked in selection mode; the email and delete actions read it, and it is
     * cleared whenever selection mode ends.
     */
    private ArrayList<String> mChooseFileList;

    /**
     * The adapter shows check marks only while this is true, so each change is followed by
     * notifyDataSetChanged.
     */
    private boolean mIsCheckMode = false;

    private PreviewInstance mPreviewInstance;

    /**
     * Set before a share-video dialog is posted and reset by either of its buttons, so callbacks
     * that arrive meanwhile open no second dialog.
     */
    private boolean mIsShow = false;
	
	/**
	 * Created on the main thread with the activity, so posted runnables run there, where dialogs
	 * can be built.
	 */
	private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_grid);

        // Registers this screen for both clients' events, so disconnect and share-video callbacks
        // reach it.
        DHClientManager.instance().setDMSListeners(this);
        DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
        mPreviewInstance = PreviewInstance.getInstance();
        // Runs before the adapter is attached, so the first layout already has paths to show.
        getFilePath(IMAGEPATH);
        mChooseFileList = new ArrayList<String>();
        mOptions = new BitmapFactory.Options();
        // A sample size of 3 decodes at one third of each side, e.g. a 1920x1080 JPEG decodes to
        // 640x360 before it is scaled down to 100x100.
        mOptions.inSampleSize = 3;
        mPhotoGrid = (GridView) findViewById(R.id.photo_grid);
        mAdapter = new ImageAdapter(this);
        mPhotoGrid.setAdapter(mAdapter);


        mPhotoGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                if (mIsCheckMode) {
                    // Toggle the selection state of the tapped photo
                    RelativeLayout layout = (RelativeLayout) arg1;
                    // Child 1 of the item layout is taken as the check image; its "off"/"on" tag,
                    // set by getView, records whether the photo is selected.
                    View checkView = layout.getChildAt(1);
                    int res;
                    if (checkView.getTag().equals("off")) {
                        checkView.setTag("on");
                        layout.setBackgroundColor(Color.GREEN);
                        res = R.drawable.grid_check_on;
                        // arg2 is the grid position, which indexes mFilePath directly.
                        mChooseFileList.add(mFilePath.get(arg2));
                    } else {
                        checkView.setTag("off");
                        res = R.drawable.grid_check_off;
                        layout.setBackgroundColor(Color.WHITE);
                        mChooseFileList.remove(mFilePath.get(arg2));
                    }
                    checkView.setBackgroundResource(res);
                    // Rebinding makes getView redraw every visible item from mChooseFileList, so
                    // recycled views stay consistent with the selection.
                    mAdapter.notifyDataSetChanged();
                } else {
                    Intent i = new Intent();
                    // Only the position is passed to PhotoActivity, not the path itself.
                    i.putExtra("index", arg2);
                    i.setClass(GridPhotoActivity.this.getApplicationContext(),PhotoActivity.class);
                    // The result comes back in onActivityResult, where result code 1 carries an
                    // updated path list.
                    startActivityForResult(i, 0);
                }
            }
        });
        mPhotoGrid.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                if (!mIsCheckMode) {
                    mIsCheckMode = true;
                    mAdapter.notifyDataSetChanged();
                    // Entering selection mode also shows the email/delete popup anchored to the
                    // bottom of the grid.
                    mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0, 0);  
                }
                return false;
            }
        });
        // mPopupWindow stays null until this call; the listeners above use it only on later user
        // input.
        initPopupWindow();
    }
    
    private void initPopupWindow() {
        View view = getLayoutInflater().inflate(R.layout.photo_menu, null);
        mPopupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        LinearLayout email = (LinearLayout) view.findViewById(R.id.photo_menu_email);
        email.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ArrayList<Uri> list = new ArrayList<Uri>();
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                for (int i = 0; i < mChooseFileList.size(); i++) {
                    Uri U = Uri.parse("file://" + mChooseFileList.get(i));
                    list.add(U);
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                // A generic binary type, so the chooser can offer any app that accepts attached
                // files.
                emailIntent.setType("application/octet-stream");
                startActivity(Intent.createChooser(emailIntent, "Email:"));
                // Selection ends as soon as the chooser is launched, whether or not a mail is
                // actually sent.
                mPopupWindow.dismiss();
                mIsCheckMode = false;
                mChooseFileList.clear();
                mAdapter.notifyDataSetChanged();
            }
        });
        LinearLayout delete = (LinearLayout) view.findViewById(R.id.photo_menu_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With no photo selected, the delete button does nothing and shows no dialog.
                if (mChooseFileList.size() > 0) {
                    new AlertDialog.Builder(GridPhotoActivity.this)
                        .setTitle(R.string.dahua)
                        .setMessage(R.string.photo_delete_choose)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mProgressDialog = ProgressDialog.show(GridPhotoActivity.this,
                    			getString(R.string.wait), 
                    			getString(R.string.delete_file));
                                // The progress dialog cannot be cancelled, so it covers the grid
                                // until the thread has finished.
                                mProgressDialog.setCancelable(false);
                                // The thread takes the paths out of a copy, which replaces the
                                // grid's list on the UI thread.
                                final ArrayList<String> paths = new ArrayList<String>(mFilePath);
                                // Delete the selected files off the UI thread
                                (new Thread()
                                {
                                	@Override
                                	public void run()
                                	{
		                                // Only files that still exist are taken out of the paths,
		                                // so a path whose file has already gone stays in the grid.
		                                for (int i = 0; i < mChooseFileList.size(); i++) {
		                                    File file = new File(mChooseFileList.get(i));
		                                    if (file.exists()) {
		                                        // Removes only the first equal entry, then stops
		                                        // scanning for that selected path.
		                                        for (Iterator<String> it = paths.iterator(); it.hasNext();) {
		                                            if(it.next().equals(mChooseFileList.get(i))) {
		                                                it.remove();
		                                                break;
		                                            }
		                                        }
		                                        // The path has already left the copy before the
		                                        // delete is attempted.
		                                        file.delete();
		                                    }
		                                }
		                                
		                                // The list swap and the grid refresh are posted to the
		                                // main thread, where adapter data and views have to
		                                // change.
		                                runOnUiThread(new Runnable()
		        						{
		        							@Override
		        							public void run()
		        							{
		        								// E.g. 5 paths with 2 selected files that still
		        								// exist leave a 3-entry list here.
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
                                }).start();
                                // The confirm dialog and the popup close at once, while the thread
                                // may still be running behind the progress dialog.
                                dialog.dismiss();
                                mPopupWindow.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                        
                }
            }
        });
        
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // The menu key toggles selection mode instead of showing a menu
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
        
        // Returning false stops the options menu itself from opening, so the menu key acts only as
        // a toggle.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An options menu with no items is not shown, so one item is added to make the menu key
        // reach onMenuOpened.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
    

    /**
     * Appends to mFilePath without clearing it, so callers clear the list first, as onResume does.
     * A null path or a folder that cannot be listed adds nothing. The ".jpg" filter also applies
     * to folders, so only subfolders whose names end in .jpg are scanned recursively.
     */
    private void getFilePath(String strPath) {
        if (strPath != null) {
            File f = new File(strPath);
            File[] files = f.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().toLowerCase().endsWith(".jpg");
                }
            });

            if (files != null) {
                int count = files.length;
                for (int i = 0; i < count; i++) {
                    File file = files[i];
                    if (file.isDirectory()) {
                        getFilePath(file.getPath());
                    } else {
                        mFilePath.add(file.getPath());
                    }
                }
            }
        }
    }

    private class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Guards against null because onDestroy sets mFilePath to null.
            return mFilePath != null ? mFilePath.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position alone; the data for a position is read from
            // mFilePath.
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
                convertView = mInflater.inflate(R.layout.photo_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.photo_image);
                holder.checkImg = (ImageView) convertView.findViewById(R.id.photo_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both branches reset the visibility, tag, drawable and background, because a recycled
            // convertView keeps whatever state its last photo left.
            if (mIsCheckMode && mChooseFileList != null) {
                holder.checkImg.setVisibility(View.VISIBLE);
                if (mChooseFileList.contains(mFilePath.get(position))) {
                    holder.checkImg.setTag("on");
                    holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
                    holder.photo.setBackgroundColor(Color.GREEN);
                } else {
                    holder.checkImg.setTag("off");
                    holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
                    holder.photo.setBackgroundColor(Color.WHITE); 
                }
            } else {
                holder.checkImg.setVisibility(View.GONE);
                holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
                holder.checkImg.setTag("off");
                holder.photo.setBackgroundColor(Color.WHITE);
            }
            // Decodes on the main thread for each bind; if decoding returns null, a recycled view
            // keeps its previous image.
            mBitmap = BitmapFactory.decodeFile(mFilePath.get(position), mOptions);
            if (mBitmap != null) {
                // A fixed 100x100 size ignores the aspect ratio, so a 640x360 decode is stretched
                // to a square.
                mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);
                holder.photo.setImageBitmap(mBitmap);
            }
            
            return convertView;
        }

        class ViewHolder {
            ImageView photo;

            ImageView checkImg;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first hides the popup. In selection mode it only ends the selection and consumes
        // the key; otherwise it sets RESULT_OK and lets the default handling finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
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

    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes a child's disconnect up to this activity's caller and closes this screen.
        if (resultCode == MainActivity.DISCONNECT) {
            setResult(MainActivity.DISCONNECT, null);
            finish();
        }
        // A cancelled child closes this screen too, reporting RESULT_CANCELED to its caller.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else {
            // Takes the listener role back after a child activity has run.
            DHClientManager.instance().setDMSListeners(this);
            DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
            // Result code 1 carries the child's remaining paths under "paths", which replace the
            // scanned list.
            if (resultCode == 1) {
                mFilePath = data.getStringArrayListExtra("paths");
                mAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Releases the path lists, adapter, last thumbnail and popup; getCount's null check covers
        // the cleared mFilePath.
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
    public void deviceStatusChange(String deviceID, int deviceStatus) {

    }

    @Override
    public int reconnect() {
        return 0;
    }

    @Override
    public void deviceGPS(String strDeviceID, long Longitude,
            long latitude) {

    }

    @Override
    public void pictureData(String deviceId, int channelNum, ByteBuffer data) {

    }

    @Override
    public int disconnect() {
    	// Shows nothing once the activity is finishing; otherwise the dialog is posted through
    	// mHandler so that it is built on the main thread.
    	if (!isFinishing()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(GridPhotoActivity.this)
                    .setMessage(R.string.breakout)
                    .setTitle(R.string.dahua)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Unregisters from both clients and clears the preview download list
                            // before finishing with DISCONNECT.
                            DHClientManager.instance().setDMSListeners(null);
                            DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
                            if (mPreviewInstance.getmDownloadInfos() != null) {
                                mPreviewInstance.getmDownloadInfos().clear();
                            }
                            setResult(MainActivity.DISCONNECT, null);
                            GridPhotoActivity.this.finish();
                        }
                    }).show();
                }
            });
        }
        // Returns 0 whether or not a dialog was posted.
        return 0;
    }

@Override
public void funMessage(int code, String param1, String param2,
		String msg1, String msg2)
{

}

    @Override
    public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
        // The flag is set before posting, so further callbacks are dropped until the user answers
        // the dialog.
        if (!mIsShow) {
            mIsShow = true;
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    new AlertDialog.Builder(GridPhotoActivity.this)
                    .setMessage(R.string.share_video)
                    .setTitle(R.string.dahua)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(GridPhotoActivity.this.getApplicationContext(), ShareVideoListActivity.class);
                            // Opens the share list for a result; onActivityResult branches on the
                            // result code, not on this request code.
                            startActivityForResult(intent, 1);
                            mIsShow = false;
                        }    
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        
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
    @Override
    protected void onResume() {
        // Rescans on every resume, so files added or removed while the screen was hidden show up;
        // on launch this repeats the scan that onCreate already made.
        mFilePath.clear();
        getFilePath(IMAGEPATH);
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }
}
