// Stand-in for the video renderer's view: a plain SurfaceView that keeps the last frame's size and time.
package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.mm.android.avplaysdk.IViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BasicGLSurfaceView extends SurfaceView {
	private IViewListener mListener;
	private volatile boolean mRender = true;
	private int mFrameWidth;
	private int mFrameHeight;
	private long mFrameTimeMs;

	public BasicGLSurfaceView(Context context) {
		super(context);
	}

	public BasicGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(IViewListener listener) {
		mListener = listener;
	}

	public void uninit() {
		mListener = null;
		synchronized (this) {
			mFrameWidth = 0;
			mFrameHeight = 0;
		}
	}

	public void enableRender(boolean enable) {
		mRender = enable;
	}

	/** Called by the players for every decoded frame; ignored while rendering is off. */
	public synchronized void onFrame(int width, int height, long timeMs) {
		if (!mRender)
			return;
		mFrameWidth = width;
		mFrameHeight = height;
		mFrameTimeMs = timeMs;
	}

	/**
	 * Writes the last frame as a JPEG of its size in one colour, making missing folders. False
	 * before any frame or when the file cannot be written.
	 */
	public boolean snapPicture(String path, int quality) {
		int width;
		int height;
		synchronized (this) {
			width = mFrameWidth;
			height = mFrameHeight;
		}
		if (width <= 0 || height <= 0)
			return false;
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			return false;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			return false;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
