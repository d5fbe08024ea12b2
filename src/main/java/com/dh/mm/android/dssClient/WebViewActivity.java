/*
 * Shows a web page in a WebView, taking its address from the URL extra and its title resource from
 * title_center. Like the other screens it makes itself the DHClientManager listener, so it can
 * raise a disconnect dialog or offer to open ShareVideoListActivity when a video is shared. Links
 * clicked in the page are filtered in shouldOverrideUrlLoading, and Back walks the page history
 * before leaving. When a child screen returns cancelled this one finishes too; otherwise it takes
 * the listeners back from the child.
 */
package com.dh.mm.android.dssClient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.List;

public class WebViewActivity extends Activity implements NetEventListener
{
	private WebView mWebview = null;
	private Handler mHandler = new Handler();
	private PreviewInstance mPreviewInstance;
	/**
	 * True while the share-video dialog is waiting for an answer, so later share events do not
	 * stack more dialogs; both buttons set it back to false.
	 */
	private boolean mIsShow = false;

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mywebview);
		// 设定回调监听
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		mPreviewInstance = PreviewInstance.getInstance();
		// 隐藏左上角的回退按钮
		Button titleLeft = (Button) findViewById(R.id.title_left);
		titleLeft.setVisibility(View.GONE);

		// 0 is the default when the extra is missing, and setText needs a real string resource, so
		// callers must pass title_center.
		int title = getIntent().getIntExtra("title_center", 0);
		TextView titleText = (TextView) findViewById(R.id.title_center);
		titleText.setText(title);

		mWebview = (WebView) findViewById(R.id.myWebView);

		// The initial scale is a percentage, so pages open at 65 percent of their size.
		mWebview.setInitialScale(65);

		WebSettings webSet = mWebview.getSettings();

		webSet.setBuiltInZoomControls(true);
		webSet.setJavaScriptEnabled(true);
		webSet.setAllowFileAccess(true);
		// Cached copies are used even when stale; the network is used only on a cache miss.
		webSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSet.setTextSize(WebSettings.TextSize.LARGEST);

		String url = this.getIntent().getStringExtra("URL");
		Log.i("web", url);
		mWebview.loadUrl(url);

		// Page script can call click on the object named WebViewTest; interface calls arrive off
		// the UI thread, so the call that makes the page run its wave function is posted through
		// mHandler.
		mWebview.addJavascriptInterface(new Object()
		{
			@SuppressWarnings("unused")
			public void click(String category, String action)
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{

						mWebview.loadUrl("javascript:wave()");

					}
				});
				if (action.equals("success"))
				{

				}

			}

		}, "WebViewTest");
		final WebViewActivity activity = this;

		mWebview.setWebViewClient(new WebViewClient()
		{

			public void onPageFinished(WebView view, String url)
			{

				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				// Load errors appear only as a short toast with the WebView's description.
				Toast.makeText(activity, "There is an error" + description,
						Toast.LENGTH_SHORT).show();

			}

			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Only the bundled help pages open here, with their script and file access.
				if (url.startsWith("file:///android_asset/htmls/"))
				{
					view.loadUrl(url);
				}
				// Returning true for every URL means links outside that prefix are not followed,
				// and no other app is asked to open them.
				return true;
			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		// Back first steps through the page history; only when none is left, or for any other key,
		// is RESULT_OK set and the key passed to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack())
		{
			mWebview.goBack();
		}
		else
		{

			WebViewActivity.this.setResult(Activity.RESULT_OK, null);
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{

		// ShareVideoListActivity finishes with RESULT_CANCELED after opening a live preview, so
		// this screen closes with it and passes the cancel on.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			this.setResult(Activity.RESULT_CANCELED, null);
			WebViewActivity.this.finish();
		}
		else
		{
			// 设定回调监听
			DHClientManager.instance().setDMSListeners(this);
			// The child made itself the listener in its onCreate, so this screen must take both
			// back to keep receiving events.
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public int disconnect()
	{
		// Nothing is shown once the activity is finishing; otherwise the dialog is posted to the
		// UI thread.
		if (!isFinishing())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					new AlertDialog.Builder(WebViewActivity.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua).setCancelable(false)
							.setPositiveButton(R.string.confirm,

							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int id)
								{
									// Listeners are cleared and downloads emptied before
									// MainActivity.DISCONNECT is reported.
									DHClientManager.instance().setDMSListeners(null);
									DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
									if(mPreviewInstance.getmDownloadInfos() != null){
										mPreviewInstance.getmDownloadInfos()
												.clear();
									}
									WebViewActivity.this.setResult(MainActivity.DISCONNECT, null);
									WebViewActivity.this.finish();								
								}
							})
							.show();
				}
			});
		}
			return 0;
	}

	@Override
	public int reconnect()
	{
		return 0;
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus)
	{

	}

	@Override
	public void deviceGPS(String strDeviceID, long Longitude, long latitude)
	{

	}

	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data)
	{

	}

	@Override
	public void funMessage(int curFunInfo, String info, String curUserName,
			String curNick, String displayName)
	{

	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> msgData)
	{
		// Only the first share event shows a dialog; later ones are dropped until the user answers
		// it.
		if (!mIsShow)
		{
			mIsShow = true;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{

					new AlertDialog.Builder(WebViewActivity.this)
							.setMessage(R.string.share_video)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											Intent intent = new Intent();
											intent.setClass(
													getApplicationContext(),
													ShareVideoListActivity.class);
											// onActivityResult ignores the request code and reacts
											// only to the result code.
											WebViewActivity.this
													.startActivityForResult(
															intent,
															1);
											mIsShow = false;
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											dialog.cancel();
											mIsShow = false;
										}
									}).show();
				}
			});

		}
	}
}
