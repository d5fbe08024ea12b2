/*
 * Browses the JPEG snapshots under the fixed snapshot folder as a thumbnail strip and a large
 * preview, and lets the user email or delete the selected one. onCreate collects file paths into
 * mGallery, which both the Gallery adapter and the ImageSwitcher read by index. Selecting a
 * thumbnail stores its index in mTempPosition and decodes a larger copy into the switcher. The
 * edit dialog acts on mTempPosition, and a deletion sets mChanged, so leaving by the back button
 * or key returns the remaining paths to the caller. Network-client callbacks reach this screen and
 * show their dialogs through mHandler.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements AdapterView.OnItemSelectedListener,
		ViewSwitcher.ViewFactory, NetEventListener {
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the email/delete menu.
	 */
	private static final int SHOWDIALOG = 111;

	/**
	 * Absolute paths of the found .jpg files; thumbnail positions, mTempPosition and the returned
	 * "paths" extra all index this list, and the delete action removes from it before calling
	 * notifyDataSetChanged so the Gallery re-reads it.
	 */
	private ArrayList<String> mGallery = new ArrayList<String>();

	private ImageSwitcher mSwitcher;
	private ImageAdapter mImageAdapter;
	private Gallery g;

	/**
	 * Last bitmap decoded for the large preview and last one decoded for a thumbnail; only these
	 * two are recycled in onDestroy.
	 */
	private Bitmap mBitmapS;
	private Bitmap mBitmapG;

	/**
	 * Index into mGallery of the current selection, first taken from the "index" extra (0 if
	 * absent) and then updated on each selection.
	 */
	private int mTempPosition;

	private static final String IMAGEPATH = "/sdcard/snapshot/";
	
	/**
	 * Set once a file is deleted; decides whether leaving reports result code 1 with the path list
	 * or RESULT_OK with no data.
	 */
	private boolean mChanged = false;
	
	/**
	 * Keeps funShareVideo from stacking a second share-video prompt while one is pending; either
	 * prompt button clears it.
	 */
	private boolean mIsShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);

		// Registers with both client singletons so disconnect and share-video events reach this
		// activity; the disconnect confirm handler sets both back to null.
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);

		mPreviewInstance = PreviewInstance.getInstance();
		mTempPosition = getIntent().getIntExtra("index", 0);

		Button titleLeft = (Button) findViewById(R.id.title_left);
		titleLeft.setVisibility(View.VISIBLE);
		titleLeft.setText(R.string.back);
		titleLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result code 1 (RESULT_FIRST_USER) with the surviving paths tells the caller the
				// list changed; onKeyDown applies the same rule to the hardware back key.
				if (mChanged) {
					Intent intent = new Intent();
					intent.putStringArrayListExtra("paths", mGallery);
					setResult(1, intent);
				} else {
					setResult(RESULT_OK, null);
				}

				PhotoActivity.this.finish();
			}
		});

		TextView titleText = (TextView) findViewById(R.id.title_center);
		titleText.setText(R.string.photo);
		titleText.setVisibility(View.VISIBLE);

		Button titleRight = (Button) findViewById(R.id.title_right);
		titleRight.setVisibility(View.VISIBLE);
		titleRight.setText(R.string.edit);
		titleRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu is offered only when at least one file exists, since both of its
				// actions index mGallery.
				if (mGallery != null && !mGallery.isEmpty()) {
					PhotoActivity.this.showDialog(SHOWDIALOG);
				}
			}
		});

		// Without mounted external storage nothing is scanned and the switcher and gallery are
		// left unconfigured.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			getFilePath(IMAGEPATH);
			mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
			mSwitcher.setFactory(PhotoActivity.this);
			mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			mSwitcher.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (mGallery != null && !mGallery.isEmpty()) {
						PhotoActivity.this.showDialog(SHOWDIALOG);
					}
					return false;
				}
			});

			g = (Gallery) findViewById(R.id.gallery);
			mImageAdapter = new ImageAdapter(PhotoActivity.this);
			g.setAdapter(mImageAdapter);
			g.setOnItemSelectedListener(PhotoActivity.this);

			g.setSelection(mTempPosition);
		} else {
			Toast.makeText(PhotoActivity.this, R.string.no_sdcard,
					2000).show();
		}
	}

	/**
	 * Appends to mGallery, in listFiles order, the paths of entries whose names end in .jpg,
	 * ignoring case. The filter runs before the directory test, so a subfolder is descended into
	 * only if its own name ends in .jpg. A missing or unreadable folder gives a null array and
	 * adds nothing.
	 */
	private void getFilePath(String filePath) {
		if (filePath != null) {
			File file = new File(filePath);
			File[] files = file.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					String name = pathname.getName().toLowerCase();
					return name.endsWith(".jpg");
				}
			});

			if (files != null) {
				for (File tempFile : files) {
					if (tempFile.isDirectory())
						getFilePath(tempFile.getPath());
					else
						mGallery.add(tempFile.getPath());
				}
			}
		}
	}

	/**
	 * Builds each child view the ImageSwitcher swaps between: black-backed, filling the frame,
	 * with the picture scaled to fit inside it.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Remembered so the dialog's email and delete actions apply to the picture now shown.
		mTempPosition = position;

		switcherGetView(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Adapter for the thumbnail strip; it keeps no data of its own and reads mGallery by position,
	 * so its count follows that list's size.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// Reads the first attribute of the Gallery1 styleable as a background resource id (0
			// when unset), then recycles the TypedArray, which must not be read afterwards.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		public int getCount() {
			return mGallery.size();
		}

		/**
		 * The item is just the boxed position; callers look the path up in mGallery themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Decodes a thumbnail on every call with no caching, reusing convertView when the Gallery
		 * supplies one and sizing it to a 120 by 120 cell.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ImageView(mContext);
			}

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Sample size 3 asks the decoder for a reduced copy to save memory; if either side
				// of that copy is under 100 pixels the file is decoded again at full size. A
				// source whose reduced copy comes back 80 by 60 therefore ends up shown unsampled.
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeFile(mGallery.get(position),
						options);
				// A null result (missing or undecodable file) leaves whatever image the view
				// already had.
				if (bitmap != null) {
					int tempW = bitmap.getWidth();
					int tempH = bitmap.getHeight();

					if (tempW < 100 || tempH < 100) {
						bitmap.recycle();
						options.inSampleSize = tempW / 3;
						mBitmapG = BitmapFactory.decodeFile(mGallery.get(position));
					} else {
						mBitmapG = bitmap;
					}

					((ImageView) convertView).setImageBitmap(mBitmapG);
					((ImageView) convertView)
							.setScaleType(ImageView.ScaleType.FIT_CENTER);
					((ImageView) convertView).setLayoutParams(new Gallery.LayoutParams(
							120, 120));
					((ImageView) convertView)
							.setBackgroundResource(mGalleryItemBackground);

				}
			} catch (OutOfMemoryError e) {
				// A reused cell must not keep another file's thumbnail.
				((ImageView) convertView).setImageDrawable(null);
			}

			return convertView;
		}
	}

	/**
	 * Decodes the file at position into mBitmapS and hands it to the switcher, which fades from
	 * the previous image. An index outside mGallery throws into the generic catch, which blanks
	 * the preview; deleting the only file asks for position -1 and takes this route.
	 */
	private void switcherGetView(int position) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Sample size 10 keeps memory low for large photos; when either side of the result is
			// under 300 pixels the file is decoded again with a sample size of width / 30. A
			// reduced width of 200 gives 200 / 30 = 6, a finer decode than the first pass.
			options.inSampleSize = 10;
			Bitmap b = BitmapFactory.decodeFile(mGallery.get(position), options);
			if (b != null) {
				int tempW = b.getWidth();
				int tempH = b.getHeight();

				if (tempW < 300 || tempH < 300) {
					b.recycle();
					options.inSampleSize = tempW / 30;
					mBitmapS = BitmapFactory.decodeFile(mGallery.get(position),
							options);
				} else {
					mBitmapS = b;
				}

				// Passing the resources lets the drawable size the bitmap for the display density.
				BitmapDrawable bd = new BitmapDrawable(getResources(), mBitmapS);
				mSwitcher.setImageDrawable(bd);
			}
		} catch (OutOfMemoryError e) {
			// The previous image must not stay up for the newly selected file.
			mSwitcher.setImageDrawable(null);
		} catch (Exception e) {
			mSwitcher.setImageDrawable(null);
			e.printStackTrace();
		}
	}

	/**
	 * Only records the result for the back key; super performs the default back handling, so the
	 * result is already set when the activity closes.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mChanged) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("paths", mGallery);
				setResult(1, intent);
			} else {
				setResult(RESULT_OK, null);
			}
		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * Builds the email/delete menu for SHOWDIALOG; any other id goes to the default
	 * implementation, which returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == SHOWDIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the menu closes only through an item or the cancel button.
			builder.setTitle(R.string.dahua)
					.setCancelable(false)
					.setItems(R.array.select_dialog_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									// Item 0 shares the selected file as a file URI through
									// ACTION_SEND_MULTIPLE with a generic binary type, and the
									// chooser lets the user pick any app that accepts it.
									case 0:
										ArrayList<Uri> list = new ArrayList<Uri>();

										Intent emailIntent = new Intent(
												android.content.Intent.ACTION_SEND_MULTIPLE);
										Uri U = Uri.parse("file://"
												+ mGallery.get(mTempPosition));

										list.add(U);
										emailIntent
												.putParcelableArrayListExtra(
														Intent.EXTRA_STREAM,
														list);

										emailIntent
												.setType("application/octet-stream");
										startActivity(Intent.createChooser(
												emailIntent, "Email:"));
										break;
									// Item 1 deletes the selected file. The neighbour is shown
									// before the entry is removed, because switcherGetView indexes
									// the list as it still is. For [a, b, c] with b selected, c is
									// shown, b is removed leaving [a, c], and index 1 is
									// reselected, which is now c; with the last entry selected,
									// the previous one is shown instead.
									case 1:
										File file = new File(
												mGallery.get(mTempPosition));
										if (file.exists()) {
											if (mTempPosition >= mGallery
													.size() - 1) {
												switcherGetView(mTempPosition - 1);
												mGallery.remove(mGallery.size() - 1);
											} else {
												switcherGetView(mTempPosition + 1);
												mGallery.remove(mTempPosition);
											}
											
											// Set before the file is deleted, so the caller is
											// told to refresh its list on return.
											mChanged = true;

											file.delete();
											
											// Lets the Gallery re-read the shortened list before
											// the selection is restored.
											mImageAdapter.notifyDataSetChanged();
											g.setSelection(mTempPosition);
										}
										break;
									default:
										break;
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;

	}

	/**
	 * Called by the network client when the connection drops; the confirm dialog is posted through
	 * mHandler, and nothing is shown once the activity is finishing. Always returns 0.
	 */
	@Override
	public int disconnect() {
		if (!isFinishing()) {
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(PhotoActivity.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(
									R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Unhooks this activity from both clients and empties
											// the shared download list before finishing with
											// MainActivity.DISCONNECT.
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
											PhotoActivity.this.finish();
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
	public void deviceStatusChange(String deviceID, int deviceStatus) {

	}

	/**
	 * mHandler is created along with the activity on the main thread, so runnables posted from
	 * client callbacks run on the UI thread, where dialogs can be built.
	 */
	private PreviewInstance mPreviewInstance;
	private Handler mHandler = new Handler();

	@Override
	public void deviceGPS(String strDeviceID, long Longitude, long latitude) {

	}

	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data) {

	}

	@Override
	public void funMessage(int code, String param1, String param2,
			String msg1, String msg2) {

	}

	/**
	 * Confirming opens ShareVideoListActivity and finishes this screen with RESULT_CANCELED;
	 * cancelling only closes the prompt. The video list passed in is not read here.
	 */
	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
		// The flag is set before posting, so calls arriving before the dialog appears are dropped
		// as well.
		if (!mIsShow) {
			mIsShow = true;
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(PhotoActivity.this)
							.setMessage(R.string.share_video)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setClass(getApplicationContext(), ShareVideoListActivity.class);
											startActivity(intent);
											setResult(RESULT_CANCELED, null);
											PhotoActivity.this.finish();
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
	 * Recycles only the most recently decoded preview and thumbnail bitmaps and clears the fields.
	 */
	@Override
	protected void onDestroy() {
		if (mBitmapS != null) {
			mBitmapS.recycle();
			mBitmapS = null;
		}

		if (mBitmapG != null) {
			mBitmapG.recycle();
			mBitmapG = null;
		}
		super.onDestroy();
	}

}
