// Stand-in for the video client library's intercom: sends audio frames to a device through the server.
package com.dh.mm.android.client;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * startTalk connects to the talk URL (TALKAUDIO) and a thread sends, in place of the microphone, a
 * StreamFormat header and a frame of silence every FRAME_MS (audioParam0 bits per sample at
 * audioParam1 samples a second) until stopTalk or the server ends the talk.
 */
public class Talker {
	private static final int TIMEOUT_MS = 10000;
	private static final int FRAME_MS = 100;

	final String mUrl;
	final String mDeviceId;
	final int mURLSessionID;
	final int mAudioParam0;
	final int mAudioParam1;
	final int mAudioType;
	volatile boolean mIsHk;
	/** Guarded by this. */
	private Socket mSocket;
	private boolean mStopped;

	Talker(String url, String deviceId, int urlSessionID, int audioParam0, int audioParam1, int audioType) {
		mUrl = url;
		mDeviceId = deviceId;
		mURLSessionID = urlSessionID;
		mAudioParam0 = audioParam0;
		mAudioParam1 = audioParam1;
		mAudioType = audioType;
	}

	/** The other audio framing; the server is told with hk=1. */
	public void setIsHk(boolean isHk) {
		mIsHk = isHk;
	}

	/** 0 when the talk connection opened, negative otherwise. */
	public int startTalk() {
		Socket socket = new Socket();
		synchronized (this) {
			if (mStopped || mSocket != null)
				return -1;
			mSocket = socket;
		}
		final OutputStream out;
		try {
			URI uri = new URI(mUrl);
			String path = uri.getPath();
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			Wire.writeLine(socket.getOutputStream(), Wire.line("TALKAUDIO", "session",
					DHClientManager.getCMSClientSingleInstance().mSession, "id",
					path.substring(path.lastIndexOf('/') + 1), "hk", mIsHk ? "1" : "0"));
			String reply = Wire.readLine(socket.getInputStream());
			if (reply == null || Wire.parse(reply).getInt("code", -1) != 0)
				throw new IOException("refused: " + reply);
			out = new BufferedOutputStream(socket.getOutputStream());
			StreamFormat.writeHeader(out, 0, 0, System.currentTimeMillis() / 1000, 0);
		} catch (Exception e) {
			Wire.close(socket);
			return -1;
		}
		final byte[] silence = new byte[Math.max(1, mAudioParam1 * FRAME_MS / 1000 * Math.max(1, mAudioParam0 / Byte.SIZE))];
		Thread sender = new Thread("talk " + mURLSessionID) {
			public void run() {
				try {
					while (true) {
						StreamFormat.writeFrame(out, System.currentTimeMillis(), true, silence);
						Thread.sleep(FRAME_MS);
					}
				} catch (IOException e) {
					// Stopped, or the server ended the talk.
				} catch (InterruptedException e) {
				}
				Wire.close(socket);
			}
		};
		sender.setDaemon(true);
		sender.start();
		return 0;
	}

	/** 0, or -1 when no talk was started or it was already stopped. */
	public int stopTalk() {
		Socket socket;
		synchronized (this) {
			if (mStopped || mSocket == null)
				return -1;
			mStopped = true;
			socket = mSocket;
		}
		Wire.close(socket);
		return 0;
	}
}
