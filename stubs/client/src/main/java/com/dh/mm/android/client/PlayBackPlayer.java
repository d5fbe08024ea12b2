// Stand-in for the video client library's playback player: reads a recording's stream from the server.
package com.dh.mm.android.client;

import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Each play or move opens the URL's stream anew (PLAYSTREAM on the server the URL names, which positions it)
 * and plays it at real-time pace (PacedPlayer). onPlayPos reports the record's start and end from the stream's
 * header. Clock times are yyyyMMdd'T'HHmmss'Z' in the default time zone, as PlayBackActivity writes them.
 */
public class PlayBackPlayer extends PacedPlayer {
	private static final int TIMEOUT_MS = 10000;

	final String mUrl;
	final int mURLSessionID;
	final boolean mHighVersion;
	/** Recording length in KB. */
	final int mFileLength;

	PlayBackPlayer(String url, SurfaceView view, int urlSessionID, boolean highVersion, int fileLength) {
		super(view);
		mUrl = url;
		mURLSessionID = urlSessionID;
		mHighVersion = highVersion;
		mFileLength = fileLength;
	}

	/** 0 when the stream opened, negative otherwise; a "clock=" param works as in play3_0, null plays it all. */
	public int play(String param) {
		return param == null ? open() : play3_0(param);
	}

	/** clock is "clock=<begin>-<end>" as PlayBackActivity builds it; a begin before the record plays it from its start. */
	public int play3_0(String clock) {
		String[] range = clock.substring(clock.indexOf('=') + 1).split("-");
		return range.length == 2 ? move(range[0], range[1]) : -1;
	}

	/** Restarts from an offset in the recording, in KB like the file length. */
	public int move(int offset) {
		return open("offset", String.valueOf(offset * 1024L));
	}

	/** Restarts over a clock range; an end not after the begin plays to the record's end. */
	public int move(String beginTime, String endTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		try {
			return open("from", String.valueOf(format.parse(beginTime).getTime() / 1000), "to",
					String.valueOf(format.parse(endTime).getTime() / 1000));
		} catch (ParseException e) {
			return -1;
		}
	}

	/** true pauses, false resumes; the second flag is not used here. */
	public int pausePlayback(boolean pause, boolean param) {
		return pause(pause);
	}

	public int stop() {
		return release();
	}

	/** The stream carries no audio, so there is nothing to switch: 0, or -1 when stopped. */
	public int playSound() {
		return released() ? -1 : 0;
	}

	public int stopSound() {
		return released() ? -1 : 0;
	}

	private int open(String... position) {
		if (released())
			return -1;
		halt();
		Socket socket = new Socket();
		try {
			URI uri = new URI(mUrl);
			String path = uri.getPath();
			String[] kv = new String[position.length + 4];
			kv[0] = "session";
			kv[1] = DHClientManager.getCMSClientSingleInstance().mSession;
			kv[2] = "id";
			kv[3] = path.substring(path.lastIndexOf('/') + 1);
			System.arraycopy(position, 0, kv, 4, position.length);
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			Wire.writeLine(socket.getOutputStream(), Wire.line("PLAYSTREAM", kv));
			String reply = Wire.readLine(socket.getInputStream());
			if (reply == null || Wire.parse(reply).getInt("code", -1) != 0)
				throw new IOException("refused: " + reply);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			StreamFormat.Header header = StreamFormat.readHeader(in);
			if (header == null)
				throw new IOException("no header");
			// A paused reader does not read: the server waits, so the stream needs no read timeout.
			socket.setSoTimeout(0);
			long stop = header.end;
			if (position.length == 4) {
				long from = Long.parseLong(position[1]);
				long to = Long.parseLong(position[3]);
				if (to > from && to < header.end)
					stop = to;
			}
			return start(header, in, socket, header.start, header.end, stop) ? 0 : -1;
		} catch (Exception e) {
			Wire.close(socket);
			return -1;
		}
	}
}
